/*
 * Client-side wage-code entry table; its day_id points at a DiaryDayClient row.
 */
package com.draterio.timereporting.db;

public class DiaryDayWageCodeClient extends AbstractDiaryDayWageCode {
	public final LongColumn dayId = new LongColumn("day_id").foreignKey(new DiaryDayClient());

	@Override
	public String getName() {
		return "diary_day_wage_code_client";
	}
	
}
