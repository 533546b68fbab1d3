/*
 * Declares the columns for wage code hours on a diary day: a foreign key to the wage code table,
 * object id and version strings, and decimal hours.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.AppDataTable;

public abstract class AbstractDiaryDayWageCode extends AppDataTable {

	public final LongColumn wageCodeId = new LongColumn("wage_code_id").foreignKey(new WageCode());
	public final StringColumn objId = new StringColumn("obj_id");
	public final StringColumn objVersion = new StringColumn("obj_version");
	public final DecimalColumn hours = new DecimalColumn("hours");

}
