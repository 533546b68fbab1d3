/*
 * Server-side project entry table; its day_id points at a DiaryDayServer row.
 */
package com.draterio.timereporting.db;

public class DiaryDayProjectServer extends AbstractDiaryDayProject {
	public final LongColumn dayId = new LongColumn("day_id").foreignKey(new DiaryDayServer());

	@Override
	public String getName() {
		return "diary_day_project_server";
	}
	
	@Override
	protected void onCreate() {
		// The unique index allows at most one server entry per account and object id pair.
		addIndex(new Index(accountId, objId).setUnique());
	}
}
