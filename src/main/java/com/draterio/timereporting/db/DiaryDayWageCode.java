/*
 * Builds a view of wage-code time entries per diary day, following the same two-branch shape as
 * DiaryDayProject. Server entries are kept for days with no client day on the same date. They are
 * united with client entries that have non-zero hours. Both branches join the wage code table for
 * code, name, group and time modifier, and both emit the same twelve columns in the same order.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.DbView;

public class DiaryDayWageCode extends DbView {
	/**
	 * Static table instances shared by every instance; they supply names for the column
	 * definitions and the generated SQL.
	 */
	private static final DiaryDayWageCodeServer serverTab = new DiaryDayWageCodeServer();
	private static final DiaryDayWageCodeClient clientTab = new DiaryDayWageCodeClient();
	private static final WageCode wageCodeTab = new WageCode();
	
	/**
	 * server_id is built from the server table's row id and client_id from the client table's row
	 * id. In each branch, the side it does not read from comes out as NULL.
	 */
	public final LongColumn serverId = new LongColumn("server_id", serverTab.rowId);
	public final LongColumn clientId = new LongColumn("client_id", clientTab.rowId);
	public final DateColumn dayDate = new DateColumn("day_date");	
	
	public final StringColumn objId = new StringColumn(serverTab.objId);
	public final StringColumn objVersion = new StringColumn(serverTab.objVersion);
	/**
	 * Built from the server table's wage code id; the unsynced branch passes the client table's
	 * column instead.
	 */
	public final LongColumn wCodeId = new LongColumn(serverTab.wageCodeId);
	public final StringColumn wCode = new StringColumn(wageCodeTab.wCode);
	public final StringColumn wCodeName = new StringColumn(wageCodeTab.wCodeName);
	public final StringColumn wCodeGroup = new StringColumn(wageCodeTab.wCodeGroup);
	public final StringColumn wCodeGroupId = new StringColumn(wageCodeTab.wCodeGroupId);
	/**
	 * Comes from the wage code table, which both branches join, so it is emitted the same way in
	 * each.
	 */
	public final LongColumn timeModifier =  new LongColumn(wageCodeTab.timeModifier);
	
	public final DecimalColumn hours = new DecimalColumn(serverTab.hours);

	@Override
	public String getName() {
		return "diary_day_wage_code";
	}

	@Override
	public String getSelectStatement() {
		StringBuilder sql = new StringBuilder();
		
		DiaryDayServer serverDay = new DiaryDayServer();
		DiaryDayClient clientDay = new DiaryDayClient();
		
		// Synced diary days
		
		sql.append(serverId.getStatement()).append(",").append("\n");
		sql.append(clientId.getStatement()).append(",").append("\n");
		sql.append(dayDate.getStatement(serverDay.dayDate)).append(",").append("\n");

		sql.append(objId.getStatement()).append(",").append("\n");				
		sql.append(objVersion.getStatement()).append(",").append("\n");
		sql.append(wCodeId.getStatement()).append(",").append("\n");	
		sql.append(wCode.getStatement()).append(",").append("\n");
		sql.append(wCodeName.getStatement()).append(",").append("\n");
		sql.append(wCodeGroup.getStatement()).append(",").append("\n");
		sql.append(wCodeGroupId.getStatement()).append(",").append("\n");
		sql.append(timeModifier.getStatement()).append(",").append("\n");
				
		sql.append(hours.getStatement()).append("\n");
		
		sql.append("FROM ").append(serverTab.getName()).append("\n");
		sql.append("INNER JOIN ").append(serverDay.getName()).append("\n");
		// The inner join drops server entries that have no matching server day row.
		sql.append("  ON (").append(serverTab.dayId.getQualifiedName()).append(" = ").append(serverDay.rowId.getQualifiedName()).append(")").append("\n");
		sql.append("INNER JOIN ").append(wageCodeTab.getName()).append("\n");
		// Entries whose wage code id has no row in the wage code table are dropped by this inner
		// join.
		sql.append("  ON (").append(serverTab.wageCodeId.getQualifiedName()).append(" = ").append(wageCodeTab.rowId.getQualifiedName()).append(")").append("\n");

		sql.append("LEFT OUTER JOIN ").append(clientDay.getName()).append("\n");
		// Client days are matched by date, so the WHERE clause below can drop server days that
		// also exist on the client.
		sql.append("  ON (").append(clientDay.dayDate.getQualifiedName()).append(" = ").append(serverDay.dayDate.getQualifiedName()).append(")").append("\n");
		sql.append("LEFT OUTER JOIN ").append(clientTab.getName()).append("\n");
		sql.append("  ON (").append(clientTab.rowId.getQualifiedName()).append(" = -1").append(")").append("\n"); // No rows match, so the client columns stay null
		// For example, if both the server and the client have a day with the same date, that
		// date's wage-code entries come only from the client branch.
		sql.append("WHERE ").append(clientDay.dayDate.getQualifiedName()).append(" IS NULL").append("\n");
		
		sql.append("UNION").append("\n");

		// Unsynced diary days
		
		sql.append("SELECT ").append("\n");
		sql.append("NULL ").append(serverId.getName()).append(",").append("\n"); // null server
		sql.append(clientId.getStatement()).append(",").append("\n");
		sql.append(dayDate.getStatement(clientDay.dayDate)).append(",").append("\n");
		
		// Client values are aliased to the server-defined column names so that both branches line
		// up by name and by position.
		sql.append(clientTab.objId.getQualifiedName()).append(" ").append(objId.getName()).append(",").append("\n");
		sql.append(clientTab.objVersion.getQualifiedName()).append(" ").append(objVersion.getName()).append(",").append("\n");
		sql.append(wCodeId.getStatement(clientTab.wageCodeId)).append(",").append("\n");
		sql.append(wCode.getStatement()).append(",").append("\n");
		sql.append(wCodeName.getStatement()).append(",").append("\n");
		sql.append(wCodeGroup.getStatement()).append(",").append("\n");
		sql.append(wCodeGroupId.getStatement()).append(",").append("\n");
		sql.append(timeModifier.getStatement()).append(",").append("\n");
		
		sql.append(clientTab.hours.getQualifiedName()).append(" ").append(hours.getName()).append("\n");
		
		sql.append("FROM ").append(clientTab.getName()).append("\n");
		sql.append("INNER JOIN ").append(clientDay.getName()).append("\n");
		sql.append("  ON (").append(clientTab.dayId.getQualifiedName()).append(" = ").append(clientDay.rowId.getQualifiedName()).append(")").append("\n");		
		sql.append("INNER JOIN ").append(wageCodeTab.getName()).append("\n");
		sql.append("  ON (").append(clientTab.wageCodeId.getQualifiedName()).append(" = ").append(wageCodeTab.rowId.getQualifiedName()).append(")").append("\n");
		
		// Zero-hour client entries are left out, and so are NULL hours, because NULL fails the
		// comparison.
		sql.append("WHERE ").append(clientTab.hours.getQualifiedName()).append(" != 0").append("\n");

		return sql.toString();
	}
	
}
