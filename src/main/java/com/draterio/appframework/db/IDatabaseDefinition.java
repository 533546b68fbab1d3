/*
 * Supplies a database's name, version, tables, views and oldest upgradable version.
 */
package com.draterio.appframework.db;

import java.util.List;

public interface IDatabaseDefinition {

	public String getDbName();

	public int getDbVersion();

	public List<DbTable> getTables();

	public List<DbView> getViews();

	public int getOldestUpgradableVersion();
}
