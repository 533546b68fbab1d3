/*
 * Builds the SQL for a view that lists day work orders from server-stored and client-stored rows
 * as one result set. getSelectStatement writes two SELECT branches joined by UNION, and the join
 * helpers below append JOIN and ON text to the same StringBuilder in the order they are called.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.AppDataTable;
import com.draterio.appframework.db.DbTable;
import com.draterio.appframework.db.DbView;

/**
 * A view showing day work orders from both server and client side.
 */
public class DiaryDayWorkOrder extends DbView {
	/**
	 * Table descriptors shared by every instance; the view uses only their names and columns to
	 * write SQL text.
	 */
	private static final DiaryDayWorkOrderClient clientTab = new DiaryDayWorkOrderClient();
	private static final DiaryDayWorkOrderServer serverTab = new DiaryDayWorkOrderServer();
	private static final WorkOrder workOrderTab = new WorkOrder();
	
	/**
	 * serverId and clientId expose the row ids of the server and client tables under separate
	 * names, so one view row can carry both.
	 */
	public final LongColumn serverId = new LongColumn("server_id", serverTab.rowId);
	public final LongColumn clientId = new LongColumn("client_id", clientTab.rowId);
	public final DateColumn dayDate = new DateColumn("day_date");
	public final StringColumn objId = new StringColumn(serverTab.objId);
	public final StringColumn objVersion = new StringColumn(serverTab.objVersion);
	public final LongColumn workOrderId = new LongColumn(serverTab.workOrderId);
	public final StringColumn woNo = new StringColumn(workOrderTab.woNo);
	public final StringColumn description = new StringColumn(workOrderTab.description);
	public final StringColumn craftId = new StringColumn(serverTab.craftId);
	public final StringColumn salesPartNo = new StringColumn(serverTab.salesPartNo);
	public final StringColumn pmType = new StringColumn(workOrderTab.pmType);
	public final DecimalColumn hours = new DecimalColumn(serverTab.hours);
	
	@Override
	public String getName() {
		return "diary_day_work_order";
	}

	@Override
	public String getSelectStatement() {
		StringBuilder sb = new StringBuilder();

		DiaryDayServer serverDay = new DiaryDayServer();
		DiaryDayClient clientDay = new DiaryDayClient();

		// returns data that exists on server
		sb.append(serverId.getStatement()).append(",\n");
		sb.append(clientId.getStatement()).append(",\n");
		// dayDate comes from the server day here and from the client day in the second branch.
		sb.append(dayDate.getStatement(serverDay.dayDate)).append(",\n");
		sb.append(objId.getStatement()).append(",\n");
		sb.append(objVersion.getStatement()).append(",\n");
		sb.append(workOrderId.getStatement()).append(",\n");
		sb.append(woNo.getStatement()).append(",\n");
		sb.append(description.getStatement()).append(",\n");
		sb.append(pmType.getStatement()).append(",\n");
		sb.append(craftId.getStatement()).append(",\n");
		sb.append(salesPartNo.getStatement()).append(",\n");
		sb.append(hours.getStatement()).append("\n");
		sb.append("FROM ").append(serverTab.getName()).append("\n");
		innerJoin(serverDay, sb);
		on(serverTab.dayId, serverDay.rowId, sb);
		innerJoin(workOrderTab, sb);
		on(serverTab.workOrderId, workOrderTab.rowId, sb);
		// Client days are matched by date, not id, so a server day and a client day with the same
		// date pair up here, and the WHERE below then drops those server rows.
		leftOuterJoin(clientDay, sb);
		on(clientDay.dayDate, serverDay.dayDate, sb);
		leftOuterJoin(clientTab, sb);
		// Joins the client table only where its row id equals -1, so clientId in this branch is
		// NULL unless a client row has that id.
		on(clientTab.rowId.getQualifiedName(), "-1", sb);
		
		// exclude days that also exist on the client side
		sb.append("WHERE ").append(clientDay.dayDate.getQualifiedName()).append(" IS NULL").append("\n");

		// UNION pairs columns by position, so both branches must list the same twelve columns in
		// the same order; it also drops duplicate rows.
		sb.append("UNION").append("\n");

		// returns client side work orders
		sb.append("SELECT ").append("\n");
		// Client rows have no server id, so NULL is selected under the server_id name.
		sb.append("NULL ").append(serverId.getName()).append(",\n");
		sb.append(clientId.getStatement()).append(",\n");
		sb.append(dayDate.getStatement(clientDay.dayDate)).append(",\n");
		sb.append(clientTab.objId.getQualifiedName()).append(" ").append(objId.getName()).append(",\n");
		sb.append(clientTab.objVersion.getQualifiedName()).append(" ").append(objVersion.getName()).append(",\n");
		sb.append(workOrderId.getStatement(clientTab.workOrderId)).append(",\n");
		sb.append(woNo.getStatement()).append(",\n");
		sb.append(description.getStatement()).append(",\n");
		sb.append(pmType.getStatement()).append(",\n");
		sb.append(clientTab.craftId.getQualifiedName()).append(" ").append(craftId.getName()).append(",\n");
		sb.append(clientTab.salesPartNo.getQualifiedName()).append(" ").append(salesPartNo.getName()).append(",\n");
		sb.append(clientTab.hours.getQualifiedName()).append(" ").append(hours.getName()).append("\n");
		sb.append("FROM ").append(clientTab.getName()).append("\n");
		innerJoin(clientDay, sb);
		on(clientTab.dayId, clientDay.rowId, sb);
		innerJoin(workOrderTab, sb);
		on(clientTab.workOrderId, workOrderTab.rowId, sb);
		// Client rows with zero hours are left out of the view.
		sb.append("WHERE ").append(clientTab.hours.getQualifiedName()).append(" != 0").append("\n");

		return sb.toString();
	}

	public void innerJoin(AppDataTable table, StringBuilder sb) {
		join("INNER ", table, sb);
	}
	
	public void leftOuterJoin(AppDataTable table, StringBuilder sb) {
		join("LEFT OUTER ", table, sb);
	}

	/**
	 * Appends one join line, for example "INNER JOIN work_order"; joinType must end in a space.
	 */
	public void join(String joinType, AppDataTable table, StringBuilder sb) {
		sb.append(joinType).append("JOIN ").append(table.getName()).append("\n");
	}
	
	public void on(DbTable.Column<?> columnLeft, DbTable.Column<?> columnRight, StringBuilder sb) {
		on(columnLeft.getQualifiedName(), columnRight.getQualifiedName(), sb);
	}
	
	/**
	 * Appends " ON (left = right)" on its own line, so it must be called right after its join.
	 */
	public void on(String onLeft, String onRight, StringBuilder sb) {
		sb.append(" ON (").append(onLeft).append(" = ").append(onRight).append(")\n");
	}
}
