/*
 * Server copy of a diary day, adding scheduled hours and a sync timestamp to the inherited day
 * columns.
 */
package com.draterio.timereporting.db;

public class DiaryDayServer extends AbstractDiaryDay {
	public final DecimalColumn scheduledHours = new DecimalColumn("scheduled_hours");

	public final DateColumn syncTimestamp = new DateColumn("sync_timestamp");

	@Override
	public String getName() {
		return "diary_day_server";
	}
}
