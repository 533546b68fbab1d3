/*
 * Builds a view of project time entries per diary day by merging server entries with entries
 * recorded on the client. Two select branches are joined by UNION. The first takes server entries
 * whose day has no client day on the same date. The second takes client entries with non-zero
 * hours. Both branches join project activity details, so a client day on a date replaces every
 * server entry for that date. Each branch emits the same seventeen columns in the same order, and
 * DiaryDayOverview reads them by name.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.DbView;

/**
 * Unions DiaryDayProjectServer & DiaryDayProjectClient.
 */
public class DiaryDayProject extends DbView {		
	/**
	 * Static table instances are shared by every DiaryDayProject and only supply table and column
	 * names for the view's columns and its SQL.
	 */
	private static final DiaryDayProjectServer serverTab = new DiaryDayProjectServer();
	private static final DiaryDayProjectClient clientTab = new DiaryDayProjectClient();
	private static final ProjectActivity projectActivityTab = new ProjectActivity();

	/**
	 * Built from the server table's row id; the unsynced branch writes a literal NULL under this
	 * name instead.
	 */
	public final LongColumn serverId = new LongColumn("server_id", serverTab.rowId);
	/**
	 * Built from the client table's row id. The synced branch joins the client table on a
	 * condition that never matches, so this column is NULL in that branch.
	 */
	public final LongColumn clientId = new LongColumn("client_id", clientTab.rowId);
	/**
	 * Has no source of its own; each branch passes the day date of the day table it reads from.
	 */
	public final DateColumn dayDate = new DateColumn("day_date");	
	
	/**
	 * These are defined from the server table. For that reason the unsynced branch writes out the
	 * client table's columns by hand, under these names, rather than calling getStatement without
	 * an argument.
	 */
	public final StringColumn objId = new StringColumn(serverTab.objId);
	public final StringColumn objVersion = new StringColumn(serverTab.objVersion);
	public final StringColumn invoiceComments = new StringColumn(serverTab.invoiceComments);
	public final StringColumn internalComments = new StringColumn(serverTab.internalComments);
	
	/**
	 * The unsynced branch passes the client table's column to getStatement, so there the id comes
	 * from the client entry.
	 */
	public final LongColumn projectActivityId = new LongColumn(serverTab.projectActivityId);
	/**
	 * Activity and project details come from the project activity table, which both branches join,
	 * so the same argument-less getStatement calls work in each branch.
	 */
	public final StringColumn activityShortName = new StringColumn(projectActivityTab.activityShortName);
	public final StringColumn activityDesc = new StringColumn(projectActivityTab.activityDesc);
	public final StringColumn projectId = new StringColumn(projectActivityTab.projectId);
	public final StringColumn projectDesc = new StringColumn(projectActivityTab.projectDesc);
	public final StringColumn subProjectId = new StringColumn(projectActivityTab.subProjectId);
	public final StringColumn subProjectDesc = new StringColumn(projectActivityTab.subProjectDesc);
	public final StringColumn reportCode = new StringColumn(projectActivityTab.reportCode);
	public final StringColumn reportCodeDesc = new StringColumn(projectActivityTab.reportCodeDesc);
	public final DecimalColumn hours = new DecimalColumn(serverTab.hours);

	@Override
	public String getName() {
		return "diary_day_project";
	}
	
	@Override
	public String getSelectStatement() {
		StringBuilder sql = new StringBuilder();
		
		DiaryDayServer serverDay = new DiaryDayServer();
		DiaryDayClient clientDay = new DiaryDayClient();
		
		// Synced diary days
		
		sql.append(serverId.getStatement()).append(",").append("\n");
		sql.append(clientId.getStatement()).append(",").append("\n");
		// Synced rows take their date from the server day row.
		sql.append(dayDate.getStatement(serverDay.dayDate)).append(",").append("\n");

		sql.append(objId.getStatement()).append(",").append("\n");		
		sql.append(objVersion.getStatement()).append(",").append("\n");
		sql.append(invoiceComments.getStatement()).append(",").append("\n");
		sql.append(internalComments.getStatement()).append(",").append("\n");
		
		sql.append(projectActivityId.getStatement()).append(",").append("\n");	
		sql.append(activityShortName.getStatement()).append(",").append("\n");
		sql.append(activityDesc.getStatement()).append(",").append("\n");
		sql.append(projectId.getStatement()).append(",").append("\n");
		sql.append(projectDesc.getStatement()).append(",").append("\n");
		sql.append(subProjectId.getStatement()).append(",").append("\n");
		sql.append(subProjectDesc.getStatement()).append(",").append("\n");
		sql.append(reportCode.getStatement()).append(",").append("\n");
		sql.append(reportCodeDesc.getStatement()).append(",").append("\n");
				
		sql.append(hours.getStatement()).append("\n");
		
		sql.append("FROM ").append(serverTab.getName()).append("\n");
		sql.append("INNER JOIN ").append(serverDay.getName()).append("\n");
		// The inner join drops server entries that have no matching server day row.
		sql.append("  ON (").append(serverTab.dayId.getQualifiedName()).append(" = ").append(serverDay.rowId.getQualifiedName()).append(")").append("\n");
		sql.append("INNER JOIN ").append(projectActivityTab.getName()).append("\n");
		// The inner join drops entries whose activity id has no row in the project activity table,
		// so those entries never appear in the view.
		sql.append("  ON (").append(serverTab.projectActivityId.getQualifiedName()).append(" = ").append(projectActivityTab.rowId.getQualifiedName()).append(")").append("\n");

		sql.append("LEFT OUTER JOIN ").append(clientDay.getName()).append("\n");
		// Client days are matched by date rather than by id, so the WHERE clause below can find
		// server days that also exist locally.
		sql.append("  ON (").append(clientDay.dayDate.getQualifiedName()).append(" = ").append(serverDay.dayDate.getQualifiedName()).append(")").append("\n");
		sql.append("LEFT OUTER JOIN ").append(clientTab.getName()).append("\n");
		sql.append("  ON (").append(clientTab.rowId.getQualifiedName()).append(" = -1").append(")").append("\n"); // No rows match, so the client columns stay null
		// Keeps only server entries whose date has no client day. For example, if the server and
		// the client each hold a day with the same date, only the unsynced branch contributes
		// entries for that date.
		sql.append("WHERE ").append(clientDay.dayDate.getQualifiedName()).append(" IS NULL").append("\n");
		
		sql.append("UNION").append("\n");

		// Unsynced diary days
		
		sql.append("SELECT ").append("\n");
		sql.append("NULL ").append(serverId.getName()).append(",").append("\n"); // null server
		sql.append(clientId.getStatement()).append(",").append("\n");
		// Unsynced rows take their date from the client day row.
		sql.append(dayDate.getStatement(clientDay.dayDate)).append(",").append("\n");
		
		// These client values are aliased to the server-defined column names so that both UNION
		// branches expose identical names.
		sql.append(clientTab.objId.getQualifiedName()).append(" ").append(objId.getName()).append(",").append("\n");
		sql.append(clientTab.objVersion.getQualifiedName()).append(" ").append(objVersion.getName()).append(",").append("\n");
		sql.append(clientTab.invoiceComments.getQualifiedName()).append(" ").append(invoiceComments.getName()).append(",").append("\n");
		sql.append(clientTab.internalComments.getQualifiedName()).append(" ").append(internalComments.getName()).append(",").append("\n");
		
		sql.append(projectActivityId.getStatement(clientTab.projectActivityId)).append(",").append("\n");
		sql.append(activityShortName.getStatement()).append(",").append("\n");
		sql.append(activityDesc.getStatement()).append(",").append("\n");
		sql.append(projectId.getStatement()).append(",").append("\n");
		sql.append(projectDesc.getStatement()).append(",").append("\n");
		sql.append(subProjectId.getStatement()).append(",").append("\n");
		sql.append(subProjectDesc.getStatement()).append(",").append("\n");
		sql.append(reportCode.getStatement()).append(",").append("\n");
		sql.append(reportCodeDesc.getStatement()).append(",").append("\n");
		
		sql.append(clientTab.hours.getQualifiedName()).append(" ").append(hours.getName()).append("\n");

		sql.append("FROM ").append(clientTab.getName()).append("\n");
		sql.append("INNER JOIN ").append(clientDay.getName()).append("\n");
		sql.append("  ON (").append(clientTab.dayId.getQualifiedName()).append(" = ").append(clientDay.rowId.getQualifiedName()).append(")").append("\n");		
		sql.append("INNER JOIN ").append(projectActivityTab.getName()).append("\n");
		// The inner join drops client entries whose activity is not in the project activity table.
		sql.append("  ON (").append(clientTab.projectActivityId.getQualifiedName()).append(" = ").append(projectActivityTab.rowId.getQualifiedName()).append(")").append("\n");
		
		// Leaves out client entries with zero hours. A NULL hours value also fails this comparison
		// and is left out. Server entries get no such filter.
		sql.append("WHERE ").append(clientTab.hours.getQualifiedName()).append(" != 0").append("\n");

		return sql.toString();
	}
	
}
