/*
 * Declares the columns for work order hours on a diary day; unlike the project and wage code
 * tables, work_order_id has no foreign key, and craft and sales part are plain strings.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.AppDataTable;

public abstract class AbstractDiaryDayWorkOrder extends AppDataTable {
	
	public final LongColumn workOrderId = new LongColumn("work_order_id");
	public final StringColumn objId = new StringColumn("obj_id");
	public final StringColumn objVersion = new StringColumn("obj_version");
	public final StringColumn craftId = new StringColumn("craft_id");
	public final StringColumn salesPartNo = new StringColumn("sales_part_no");
	public final DecimalColumn hours = new DecimalColumn("hours");

}
