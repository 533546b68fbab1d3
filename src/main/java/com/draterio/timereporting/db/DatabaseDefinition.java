/*
 * Declares the database file name, the current schema version, and the oldest stored version that
 * can still be upgraded. It also lists every table and view to build. Each list is built fresh on
 * each call.
 */
package com.draterio.timereporting.db;

import com.draterio.appframework.db.DbTable;
import com.draterio.appframework.db.DbView;
import com.draterio.appframework.db.IDatabaseDefinition;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseDefinition implements IDatabaseDefinition {

	@Override
	public String getDbName() {
		return "database.db";
	}

	@Override
	public int getDbVersion() {
		return 8;
	}

	@Override
	public int getOldestUpgradableVersion() {
		// With the current version at 8, stored versions 5, 6 and 7 fall in the upgradable range.
		return 5;
	}

	@Override
	public List<DbTable> getTables() {
		ArrayList<DbTable> list = new ArrayList<DbTable>();
		list.add(new ProjectActivity());
		list.add(new ProjectActivitySearchResult());
		list.add(new ProjectActivityCache());
		list.add(new WageCode());
		list.add(new WorkOrder());
		list.add(new WorkOrderSearchResult());
		
		// Server-side diary tables; the DiaryDay view reads DiaryDayServer for scheduled hours and
		// server confirmation.
		list.add(new DiaryDayServer());
		list.add(new DiaryDayProjectServer());
		list.add(new DiaryDayWageCodeServer());
		list.add(new DiaryDayWorkOrderServer());
		
		// Client-side counterparts; the DiaryDay view matches these to server rows by day date.
		list.add(new DiaryDayClient());
		list.add(new DiaryDayProjectClient());
		list.add(new DiaryDayWageCodeClient());
		list.add(new DiaryDayWorkOrderClient());
		
		list.add(new Craft());
		list.add(new SalesPart());
		return list;
	}

	@Override
	public List<DbView> getViews() {
		// DiaryDay reads from the DiaryDayProject, DiaryDayWorkOrder and DiaryDayWageCode views,
		// which are listed ahead of it.
		ArrayList<DbView> list = new ArrayList<DbView>();
		list.add(new DiaryDayProject());
		list.add(new DiaryDayWageCode());
		list.add(new DiaryDayWorkOrder());
		list.add(new DiaryDayOverview());
		list.add(new DiaryDay());
		list.add(new RecentlyUsedCode());
		return list;
	}

}
