/*
 * Defines the "craft" table with craft id, description and a numeric default flag. fromResource
 * builds a new Craft instance and fills these three columns from the matching CraftResource
 * fields.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.AppDataTable;
import com.draterio.timereporting.cloud.CraftResource;

public class Craft extends AppDataTable {

	public final StringColumn craftId = new StringColumn("craft_id");
	public final StringColumn description = new StringColumn("description");
	public final LongColumn isDefCraft = new LongColumn("is_def_craft");

	@Override
	public String getName() {
		return "craft";
	}

	public static Craft fromResource(CraftResource resource) {
		Craft craft = new Craft();
		craft.craftId.setValue(resource.craftId);
		craft.description.setValue(resource.description);
		craft.isDefCraft.setValue(Long.valueOf(resource.isDefCraft));
		return craft;
	}

}
