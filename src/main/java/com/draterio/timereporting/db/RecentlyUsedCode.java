/*
 * Builds a view that merges project activities, wage codes and work orders into one list of
 * reportable codes, each row tagged with its code type and last_used date. getSelectStatement
 * writes three SELECT branches joined by UNION that map each source table's columns onto the same
 * seven view columns.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.DbView;

public class RecentlyUsedCode extends DbView {
	public enum CodeType {
		/**
		 * These numbers are written into the SQL as each branch's code_type, so changing one
		 * changes the code_type the view reports for that source.
		 */
		PROJECT(1), WORK_ORDER(2), WAGE_CODE(3);

		private final long dbValue;

		private CodeType(long dbValue) {
			this.dbValue = dbValue;
		}

		public long getDbValue() {
			return dbValue;
		}
	}

	public final LongColumn codeType = new LongColumn("code_type");
	public final LongColumn timeModifier = new LongColumn("time_modifier");
	public final DateColumn lastUsed = new DateColumn("last_used");
	public final LongColumn rowId = new LongColumn("_id");
	public final StringColumn reportCode = new StringColumn("report_code");
	public final StringColumn title = new StringColumn("title");
	public final StringColumn subTitle = new StringColumn("sub_title");
	
	@Override
	public String getName() {
		return "recently_used_code";
	}

	@Override
	public String getSelectStatement() {
		ProjectActivity projectActivity = new ProjectActivity();
		WageCode wageCode = new WageCode();
		WorkOrder workOrder = new WorkOrder();

		StringBuilder sb = new StringBuilder();

		// Project rows get code type 1 and a constant time_modifier of 1.
		sb.append(CodeType.PROJECT.getDbValue()).append(" ").append(codeType.getName()).append(",\n");
		sb.append("1 ").append(timeModifier.getName()).append(",\n");
		sb.append(lastUsed.getStatement(projectActivity.lastUsed)).append(",\n");
		sb.append(rowId.getStatement(projectActivity.rowId)).append(",\n");
		// The report code is the short name and report code joined by a dot, so A and 10 give
		// A.10; in SQLite a NULL part makes the whole value NULL.
		sb.append(projectActivity.activityShortName.getQualifiedName()).append(" || '.' || ").append(projectActivity.reportCode.getQualifiedName()).append(" ").append(reportCode.getName()).append(",\n");
		sb.append(title.getStatement(projectActivity.activityDesc)).append(",\n");
		// The subtitle reads sub-project, comma, project, for example "Sub, Main".
		sb.append(projectActivity.subProjectDesc.getQualifiedName()).append(" || ', ' || ").append(projectActivity.projectDesc.getQualifiedName()).append(" ").append(subTitle.getName()).append("\n");
		sb.append("FROM ").append(projectActivity.getName()).append("\n");
		// UNION pairs columns by position, so each branch must keep the same seven-column order.
		sb.append("UNION").append("\n")
			.append("SELECT").append("\n");
		sb.append(CodeType.WAGE_CODE.getDbValue()).append(" ").append(codeType.getName()).append(",\n");
		// Only wage codes carry their own time_modifier; the other two branches use the constant
		// 1.
		sb.append(timeModifier.getStatement(wageCode.timeModifier)).append(",\n");
		sb.append(lastUsed.getStatement(wageCode.lastUsed)).append(",\n");
		sb.append(rowId.getStatement(wageCode.rowId)).append(",\n");
		sb.append(reportCode.getStatement(wageCode.wCode)).append(",\n");
		sb.append(title.getStatement(wageCode.wCodeName)).append(",\n");
		sb.append(subTitle.getStatement(wageCode.wCodeGroup)).append("\n");
		sb.append("FROM ").append(wageCode.getName()).append("\n");
		sb.append("UNION").append("\n")
			.append("SELECT").append("\n");
		sb.append(CodeType.WORK_ORDER.getDbValue()).append(" ").append(codeType.getName()).append(",\n");
		sb.append("1 ").append(timeModifier.getName()).append(",\n");
		sb.append(lastUsed.getStatement(workOrder.lastUsed)).append(",\n");
		sb.append(rowId.getStatement(workOrder.rowId)).append(",\n");
		sb.append(reportCode.getStatement(workOrder.woNo)).append(",\n");
		sb.append(title.getStatement(workOrder.description)).append(",\n");
		sb.append(subTitle.getStatement(workOrder.pmType)).append("\n");
		sb.append("FROM ").append(workOrder.getName()).append("\n");
		
		return sb.toString();
	}
}
