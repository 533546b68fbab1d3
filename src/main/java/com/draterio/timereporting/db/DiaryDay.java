/*
 * Builds the diary_day view, with one row per day found in the server table, the client table, or
 * both. Server days are left-joined to the client row with the same date. A second SELECT, added
 * with UNION, brings in client-only days, with NULL server id and scheduled hours. Both branches
 * compute job hours from the project and work order views, and weighted wage hours from the wage
 * code view, matched on the day date.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.DbView;

public class DiaryDay extends DbView {

	/**
	 * Static instances used to name the source tables and columns while the SQL text is assembled.
	 */
	private static final DiaryDayServer diaryDayServer = new DiaryDayServer();
	private static final DiaryDayClient diaryDayClient = new DiaryDayClient();
	
	/**
	 * Row ids of the server and client rows, exposed as server_id and client_id; for a client-only
	 * day, server_id is NULL.
	 */
	public final LongColumn serverId = new LongColumn("server_id", diaryDayServer.rowId);
	public final LongColumn clientId = new LongColumn("client_id", diaryDayClient.rowId);
	
	public final DateColumn dayDate = new DateColumn(diaryDayServer.dayDate);
	public final DecimalColumn scheduledHours = new DecimalColumn(diaryDayServer.scheduledHours);
	public final DecimalColumn jobHours = new DecimalColumn("job_hours");
	public final DecimalColumn wageHours = new DecimalColumn("wage_hours");
	public final BoolColumn isConfirmed = new BoolColumn(diaryDayServer.isConfirmed);
	public final StringColumn errorMessage = new StringColumn(diaryDayClient.errorMessage);

	@Override
	public String getName() {
		return "diary_day";
	}

	@Override
	public String getSelectStatement() {
		DiaryDayProject projectView = new DiaryDayProject();
		DiaryDayWorkOrder workOrderView = new DiaryDayWorkOrder();
		DiaryDayWageCode wageCodeView = new DiaryDayWageCode();
		StringBuilder q = new StringBuilder();
		q.append(serverId.getStatement()).append(",\n");
		q.append(clientId.getStatement()).append(",\n");
		q.append(dayDate.getStatement()).append(",\n");
		q.append(scheduledHours.getStatement()).append(",\n");
		// Job hours come from two one-row subqueries that each sum one view's hours for the date,
		// with IFNULL turning an empty sum into 0. The two results are then added: project hours
		// 2.5 and 3 plus work order hours 1.5 give 7.
		q.append("IFNULL((SELECT ").append(projectView.getName() + "_" + projectView.hours.getName()).append(" + ").append(workOrderView.getName() + "_" + workOrderView.hours.getName()).append("\n");
		q.append("FROM (SELECT IFNULL(SUM(").append(projectView.hours.getName()).append("), 0) ").append(projectView.getName() + "_" + projectView.hours.getName()).append("\n");
		q.append("FROM ").append(projectView.getName()).append("\n");
		q.append("WHERE ").append(projectView.dayDate.getQualifiedName()).append(" = ").append(diaryDayServer.dayDate.getQualifiedName()).append("),\n");
		q.append("(SELECT IFNULL(SUM(").append(workOrderView.hours.getName()).append("), 0) ").append(workOrderView.getName() + "_" + workOrderView.hours.getName()).append("\n");
		q.append("FROM ").append(workOrderView.getName()).append("\n");
		q.append("WHERE ").append(workOrderView.dayDate.getQualifiedName()).append(" = ").append(diaryDayServer.dayDate.getQualifiedName()).append(")), 0) ").append(jobHours.getName()).append(",\n");
		// Each wage code row is weighted by its time modifier: 8 hours at 1 and 2 hours at 0.5
		// give 9. A day with no wage rows gets 0.
		q.append("IFNULL((SELECT SUM(").append(wageCodeView.hours.getName()).append(" * ").append(wageCodeView.timeModifier.getName()).append(") FROM ").append(wageCodeView.getName()).append(" WHERE ").append(wageCodeView.dayDate.getQualifiedName()).append(" = ").append(diaryDayServer.dayDate.getQualifiedName()).append("), 0) ").append(wageHours.getName()).append(",\n");
		// A client confirmation flag that is not NULL overrides the server one.
		q.append("IFNULL(").append(diaryDayClient.isConfirmed.getQualifiedName()).append(", ").append(diaryDayServer.isConfirmed.getQualifiedName()).append(") ").append(isConfirmed.getName()).append(",\n");
		q.append(errorMessage.getStatement()).append("\n");
		q.append("FROM ").append(diaryDayServer.getName()).append("\n");
		// The left join keeps every server day. The client day_date is unique, so each server day
		// matches at most one client row, and gets NULL client columns when there is none.
		q.append("LEFT OUTER JOIN ").append(diaryDayClient.getName()).append("\n");
		q.append("  ON ").append(diaryDayServer.dayDate.getQualifiedName()).append(" = ").append(diaryDayClient.dayDate.getQualifiedName()).append("\n");
		// Days that exist only on the client
		q.append("UNION").append("\n");
		q.append("SELECT").append("\n");
		// Client-only days have no server row, so server id and scheduled hours are emitted as
		// NULL under the same aliases.
		q.append("NULL ").append(serverId.getName()).append(",\n");
		q.append(clientId.getStatement()).append(",\n");
		q.append(diaryDayClient.dayDate.getQualifiedName()).append(" ").append(dayDate.getName()).append(",\n");
		q.append("NULL ").append(scheduledHours.getName()).append(",\n");
		q.append("IFNULL((SELECT ").append(projectView.getName() + "_" + projectView.hours.getName()).append(" + ").append(workOrderView.getName() + "_" + workOrderView.hours.getName()).append("\n");
		q.append("FROM (SELECT IFNULL(SUM(").append(projectView.hours.getName()).append("), 0) ").append(projectView.getName() + "_" + projectView.hours.getName()).append("\n");
		q.append("FROM ").append(projectView.getName()).append("\n");
		// The same sums as above, keyed on the client date, since no server row is joined here.
		q.append("WHERE ").append(projectView.dayDate.getQualifiedName()).append(" = ").append(diaryDayClient.dayDate.getQualifiedName()).append("),\n");
		q.append("(SELECT IFNULL(SUM(").append(workOrderView.hours.getName()).append("), 0) ").append(workOrderView.getName() + "_" + workOrderView.hours.getName()).append("\n");
		q.append("FROM ").append(workOrderView.getName()).append("\n");
		q.append("WHERE ").append(workOrderView.dayDate.getQualifiedName()).append(" = ").append(diaryDayClient.dayDate.getQualifiedName()).append(")), 0) ").append(jobHours.getName()).append(",\n");
		q.append("IFNULL((SELECT SUM(").append(wageCodeView.hours.getName()).append(" * ").append(wageCodeView.timeModifier.getName()).append(") FROM ").append(wageCodeView.getName()).append(" WHERE ").append(wageCodeView.dayDate.getQualifiedName()).append(" = ").append(diaryDayClient.dayDate.getQualifiedName()).append("), 0) ").append(wageHours.getName()).append(",\n");
		q.append(diaryDayClient.isConfirmed.getQualifiedName()).append(" ").append(isConfirmed.getName()).append(",\n");
		q.append(errorMessage.getStatement()).append("\n");
		q.append("FROM ").append(diaryDayClient.getName()).append("\n");
		// Leaves out client days that exist in the server table, because the first branch already
		// covers them.
		q.append("WHERE ").append(diaryDayClient.dayDate.getQualifiedName()).append(" NOT IN (").append("SELECT ")
				.append(diaryDayServer.dayDate.getName()).append(" FROM ")
				.append(diaryDayServer.getName()).append(")").append("\n");
		return q.toString();
	}

}
