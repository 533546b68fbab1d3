/*
 * Server-side table of diary day work orders, each linked by day_id to a server diary day row.
 */
package com.draterio.timereporting.db;

public class DiaryDayWorkOrderServer extends AbstractDiaryDayWorkOrder {
	public final LongColumn dayId = new LongColumn("day_id").foreignKey(new DiaryDayServer());	

	@Override
	public String getName() {
		return "diary_day_work_order_server";
	}
}
