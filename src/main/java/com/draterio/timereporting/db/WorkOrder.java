/*
 * Work order table holding number, description, pm_type and a last_used date; RecentlyUsedCode and
 * DiaryDayWorkOrder read its columns.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.AppDataTable;

public class WorkOrder extends AppDataTable {
	public final StringColumn woNo = new StringColumn("wo_no");
	public final StringColumn description = new StringColumn("description");
	public final StringColumn pmType = new StringColumn("pm_type");
	public final DateColumn lastUsed = new DateColumn("last_used");

	@Override
	public String getName() {
		return "work_order";
	}
}
