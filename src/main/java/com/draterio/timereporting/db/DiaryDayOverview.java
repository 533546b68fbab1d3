/*
 * Builds the SQL body of a read-only view that stacks project, wage-code and work-order diary
 * entries into one fifteen-column row shape for the diary overview. getSelectStatement creates one
 * instance of each source view, then emits three select branches joined by UNION. Each branch maps
 * its source columns onto the same overview columns in the same order. The constant written into
 * codeType tells readers which source a row came from. Columns a source lacks are filled with
 * empty strings, so every branch keeps the same width.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.DbView;

/**
 * Unionizes data from DiaryDayProject, DiaryDayWageCode and DiaryDayWorkOrder to the diary overview.
 */
public class DiaryDayOverview extends DbView {		
	/**
	 * Holds the per-branch type constant rather than a row id, so readers tell project, wage-code
	 * and work-order rows apart by this value.
	 */
	public final LongColumn codeType = new LongColumn("_id");
	
	/**
	 * These column objects are shared by all three branches; each branch passes its own source
	 * column to getStatement, so the output name stays fixed while the source changes.
	 */
	public final LongColumn serverId = new LongColumn("server_id");
	public final LongColumn clientId = new LongColumn("client_id");
	public final LongColumn codeId = new LongColumn("code_id");
	public final StringColumn objId = new StringColumn("obj_id");
	public final StringColumn objVersion = new StringColumn("obj_version");
	public final DateColumn dayDate = new DateColumn("day_date");	
	public final StringColumn reportCode = new StringColumn("report_code");
	public final StringColumn title = new StringColumn("title");
	public final StringColumn subTitle = new StringColumn("sub_title");
	public final DecimalColumn hours = new DecimalColumn("hours");
	public final StringColumn invoiceComments = new StringColumn("invoice_comments");
	public final StringColumn internalComments = new StringColumn("internal_comments");
	public final StringColumn craftId = new StringColumn("craft_id");
	public final StringColumn salesPartNo = new StringColumn("sales_part_no");
	
	/**
	 * Each branch writes one of these values into codeType; changing one changes how callers
	 * classify overview rows.
	 */
	public static final int TYPE_PROJECT = 1;
	public static final int TYPE_WAGE_CODE = 2;
	public static final int TYPE_WORK_ORDER = 3;
	
	@Override
	public String getName() {
		return "diary_day_overview";
	}
	
	@Override
	public String getSelectStatement() {
		// These view instances serve only as holders of table and column names for the generated
		// SQL.
		DiaryDayProject projectTab = new DiaryDayProject();
		DiaryDayWageCode wageCodeTab = new DiaryDayWageCode();
		DiaryDayWorkOrder workOrderTab = new DiaryDayWorkOrder();
		
		// The text starts directly with the first column. The three branches must list exactly the
		// same fifteen columns in the same order, because UNION matches columns by position, not
		// by name.
		StringBuilder sql = new StringBuilder();
		
		// Projects
		sql.append(TYPE_PROJECT).append(" ").append(codeType.getName()).append(",").append("\n");
		sql.append(serverId.getStatement(projectTab.serverId)).append(",").append("\n");
		sql.append(clientId.getStatement(projectTab.clientId)).append(",").append("\n");

		sql.append(codeId.getStatement(projectTab.projectActivityId)).append(",").append("\n");
		sql.append(objId.getStatement(projectTab.objId)).append(",").append("\n");
		sql.append(objVersion.getStatement(projectTab.objVersion)).append(",").append("\n");
		sql.append(dayDate.getStatement(projectTab.dayDate)).append(",").append("\n");
		
		// Joins the activity short name and the report code with a dot, so "ENG" and "100" give
		// "ENG.100". Under SQL concatenation rules, a NULL in either part makes the whole
		// report_code NULL.
		sql.append(projectTab.activityShortName.getQualifiedName()).append(" || '.' || ").append(projectTab.reportCode.getQualifiedName()).append(" ").append(reportCode.getName()).append(",").append("\n");
		sql.append(title.getStatement(projectTab.activityDesc)).append(",").append("\n");
		// Builds the subtitle as the sub-project description followed by the project description,
		// so "Design" and "Bridge" give "Design, Bridge"; a NULL in either part again yields NULL.
		sql.append(projectTab.subProjectDesc.getQualifiedName()).append(" || ', ' || ").append(projectTab.projectDesc.getQualifiedName()).append(" ").append(subTitle.getName()).append(",").append("\n");
		
		sql.append(hours.getStatement(projectTab.hours)).append(",").append("\n");
		sql.append(invoiceComments.getStatement(projectTab.invoiceComments)).append(",").append("\n");
		sql.append(internalComments.getStatement(projectTab.internalComments)).append(",").append("\n");

		sql.append("'' ").append(craftId.getName()).append(",").append("\n"); // craft_id is not applicable for project reporting.
		sql.append("'' ").append(salesPartNo.getName()).append("\n"); // sales_part_no is not applicable for project reporting.

		sql.append("FROM ").append(projectTab.getName()).append("\n");
		
		// UNION drops rows that are identical in all fifteen columns, unlike UNION ALL, which
		// would keep them.
		sql.append("UNION").append("\n");
		sql.append("SELECT").append("\n");
		
		// Wage codes
		sql.append(TYPE_WAGE_CODE).append(" ").append(codeType.getName()).append(",").append("\n");
		sql.append(serverId.getStatement(wageCodeTab.serverId)).append(",").append("\n");
		sql.append(clientId.getStatement(wageCodeTab.clientId)).append(",").append("\n");
		
		sql.append(codeId.getStatement(wageCodeTab.wCodeId)).append(",").append("\n");
		sql.append(objId.getStatement(wageCodeTab.objId)).append(",").append("\n");
		sql.append(objVersion.getStatement(wageCodeTab.objVersion)).append(",").append("\n");
		sql.append(dayDate.getStatement(wageCodeTab.dayDate)).append(",").append("\n");
		
		// Wage codes need no formatting: the code, name and group map straight onto report code,
		// title and subtitle.
		sql.append(reportCode.getStatement(wageCodeTab.wCode)).append(",").append("\n");
		sql.append(title.getStatement(wageCodeTab.wCodeName)).append(",").append("\n");
		sql.append(subTitle.getStatement(wageCodeTab.wCodeGroup)).append(",").append("\n");
		
		sql.append(hours.getStatement(wageCodeTab.hours)).append(",").append("\n");
		sql.append("'' ").append(invoiceComments.getName()).append(",").append("\n"); // invoice_comments are not applicable for wage code reporting.
		sql.append("'' ").append(internalComments.getName()).append(",").append("\n"); // internal_comments are not applicable for wage code reporting.

		sql.append("'' ").append(craftId.getName()).append(",").append("\n"); // craft_id is not applicable for wage code reporting.
		sql.append("'' ").append(salesPartNo.getName()).append("\n"); // sales_part_no is not applicable for wage code reporting.
		
		sql.append("FROM ").append(wageCodeTab.getName()).append("\n");
		
		sql.append("UNION").append("\n");
		sql.append("SELECT").append("\n");
		
		// Work orders
		sql.append(TYPE_WORK_ORDER).append(" ").append(codeType.getName()).append(",").append("\n");
		sql.append(serverId.getStatement(workOrderTab.serverId)).append(",").append("\n");
		sql.append(clientId.getStatement(workOrderTab.clientId)).append(",").append("\n");

		// codeId holds ids taken from three different sources, so a value is only meaningful
		// together with codeType.
		sql.append(codeId.getStatement(workOrderTab.workOrderId)).append(",").append("\n");
		sql.append(objId.getStatement(workOrderTab.objId)).append(",").append("\n");
		sql.append(objVersion.getStatement(workOrderTab.objVersion)).append(",").append("\n");
		sql.append(dayDate.getStatement(workOrderTab.dayDate)).append(",").append("\n");

		// The work order number, description and PM type fill report code, title and subtitle.
		sql.append(reportCode.getStatement(workOrderTab.woNo)).append(",").append("\n");
		sql.append(title.getStatement(workOrderTab.description)).append(",").append("\n");
		sql.append(subTitle.getStatement(workOrderTab.pmType)).append(",").append("\n");
		
		sql.append(hours.getStatement(workOrderTab.hours)).append(",").append("\n");
		sql.append("'' ").append(invoiceComments.getName()).append(",").append("\n"); // invoice_comments are not applicable for work order reporting.
		sql.append("'' ").append(internalComments.getName()).append(",").append("\n"); // internal_comments are not applicable for work order reporting.

		// Work orders are the only branch that supplies real craft and sales part values; the
		// other two branches write empty strings here.
		sql.append(craftId.getStatement(workOrderTab.craftId)).append(",").append("\n");
		sql.append(salesPartNo.getStatement(workOrderTab.salesPartNo)).append("\n");

		sql.append("FROM ").append(workOrderTab.getName()).append("\n");
				
		return sql.toString();
	}
	
}
