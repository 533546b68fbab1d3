/*
 * On provider start, supplies a new DatabaseDefinition that names the database and lists its
 * tables and views.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.DataProvider;
import com.draterio.appframework.db.IDatabaseDefinition;

public final class Database extends DataProvider {

	@Override
	public IDatabaseDefinition onProviderStart() {
		return new DatabaseDefinition();
	}

}
