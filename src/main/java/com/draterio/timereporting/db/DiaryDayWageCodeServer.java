/*
 * Server-side wage-code entry table; its day_id points at a DiaryDayServer row.
 */
package com.draterio.timereporting.db;

public class DiaryDayWageCodeServer extends AbstractDiaryDayWageCode {
	public final LongColumn dayId = new LongColumn("day_id").foreignKey(new DiaryDayServer());

	@Override
	public String getName() {
		return "diary_day_wage_code_server";
	}
	
}
