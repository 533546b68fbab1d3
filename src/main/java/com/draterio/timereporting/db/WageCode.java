/*
 * Table of wage codes, unique by w_code, whose time_modifier is derived from w_code_group_id by an
 * insert trigger and, for older databases, by an upgrade update.
 */
package com.draterio.timereporting.db;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.appframework.db.AppDataTable;

public class WageCode extends AppDataTable {
	public final StringColumn wCode = new StringColumn("w_code");
	public final StringColumn wCodeName = new StringColumn("w_code_name");
	public final StringColumn wCodeGroup = new StringColumn("w_code_group");
	public final StringColumn wCodeGroupId = new StringColumn("w_code_group_id");
	public final LongColumn timeModifier = new LongColumn("time_modifier");
	public final DateColumn lastUsed = new DateColumn("last_used");

	@Override
	protected void onCreate() {
		// The unique index rejects a second row with the same w_code. After each insert the
		// trigger sets that row's time_modifier: groups O, M and A give 1, F and W give -1, any
		// other gives 0, so a new code in group F is stored with -1.
		addIndex(new Index(wCode).setUnique());
		// attach updateTimeModifier trigger
		addTrigger(new OnInsertTrigger("update_time_modifier",
				"UPDATE " + getTableName() + " SET " + timeModifier.getName() + " = CASE WHEN " + wCodeGroupId.getName()
				+ " IN ('O', 'M', 'A') THEN 1 WHEN " + wCodeGroupId.getName()
				+ " IN ('F', 'W') THEN -1 ELSE 0 END WHERE " + rowId.getName() + " = NEW." + rowId.getName()));
	}
	
	@Override
	public String getName() {
		return "wage_code";
	}
	
	@Override
	protected boolean onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
		boolean upgraded = false;
		
		if (oldDbVersion < 5) {
			String stmt = "ALTER TABLE " + getTableName() + " ADD COLUMN " + timeModifier.getDefinition();
			db.execSQL(stmt);

			// The trigger acts only on new inserts, so rows already present before version 5 get
			// the same mapping here.
			stmt = "UPDATE " + getTableName() + " SET " + timeModifier.getName() + " = CASE WHEN "
					+ wCodeGroupId.getName() + " IN ('O', 'M', 'A') THEN 1 WHEN " + wCodeGroupId.getName()
					+ " IN ('F', 'W') THEN -1 ELSE 0 END";
			db.execSQL(stmt);
			upgraded = true;
		}
		
		return upgraded;
	}	
}
