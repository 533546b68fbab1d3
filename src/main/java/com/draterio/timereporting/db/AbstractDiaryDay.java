/*
 * Declares the day date and confirmation flag that diary day tables share; the day date column is
 * marked unique.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.AppDataTable;

public abstract class AbstractDiaryDay extends AppDataTable {
	
	public final DateColumn dayDate = new DateColumn("day_date").setUnique();
	public final BoolColumn isConfirmed = new BoolColumn("is_confirmed");

}
