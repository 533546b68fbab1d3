/*
 * Client-side table of diary day work orders, linked by day_id to client diary days and carrying a
 * sent_to_server flag.
 */
package com.draterio.timereporting.db;

import android.database.sqlite.SQLiteDatabase;

public class DiaryDayWorkOrderClient extends AbstractDiaryDayWorkOrder {
	public final LongColumn dayId = new LongColumn("day_id").foreignKey(new DiaryDayClient());	
	public final BoolColumn sentToServer = new BoolColumn("sent_to_server");

	@Override
	public String getName() {
		return "diary_day_work_order_client";
	}

	@Override
	protected boolean onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
		// Databases older than version 8 lack sent_to_server, so it is added here; the method
		// returns true on every call.
		if (oldDbVersion < 8) {
			db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + sentToServer.getDefinition());
		}
		
		return true;
	}
}
