package com.draterio.appframework.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DbBooter extends SQLiteOpenHelper {
	
	private static final String TAG = DbBooter.class.getSimpleName();
	private FrameworkDatabaseDefinition definition;
	
	DbBooter(Context context, IDatabaseDefinition definition) {
		super(context, definition.getDbName(), null, definition.getDbVersion());
		this.definition = (FrameworkDatabaseDefinition) definition;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
		createViews(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop the things we should not care about when upgrading the database
		dropAllObjectsOfType(db, "trigger");
		dropAllObjectsOfType(db, "index", "sqlite_autoindex_%");
		dropAllObjectsOfType(db, "view");
		
		List<DbTable> frameworkTables = this.definition.getFrameworkTables();
		int fromVersion = definition.getFrameworkDbVersionFromStoredVersion(oldVersion);
		int toVersion = definition.getFrameworkDbVersionFromStoredVersion(newVersion);
		
		// Upgrade framework tables
		for (DbTable table : frameworkTables) {
			upgradeTable(db, table, fromVersion, toVersion);
		}
		
		List<DbTable> appTables = this.definition.getAppTables();
		fromVersion = definition.getAppDbVersionFromStoredVersion(oldVersion);
		toVersion = definition.getAppDbVersionFromStoredVersion(newVersion);
		
		// Upgrade application tables
		for (DbTable table : appTables) {
			upgradeTable(db, table, fromVersion, toVersion);
		}
		
		// Recreate views - should always be recreated
		createViews(db);
		
		// Remove all tables that is not part of our definition 
		List<String> tableNames = new ArrayList<String>();
		for (DbTable table : frameworkTables) {
			tableNames.add(table.getTableName());
		}
		for (DbTable table : appTables) {
			tableNames.add(table.getTableName());
		}
		tableNames.add("sqlite_master");
		tableNames.add("android_metadata");
		tableNames.add("sqlite_sequence");
		dropAllObjectsOfType(db, "table", tableNames.toArray(new String[tableNames.size()]));
	}
	
	private void upgradeTable(SQLiteDatabase db, DbTable table, int fromVersion, int toVersion) {
		String tableName = table.getTableName();
		
		// check if the table exists
		boolean exists = objectExists(db, "table", tableName);

		if (exists) {
			// table exists
			table.onUpgrade(db, fromVersion, toVersion);
		}
		
		// Check if the table exists once again. Create it, and load initial data if it was missing.
		exists = objectExists(db, "table", tableName);
		table.create(db);
		if (!exists) {
			table.onLoadInitialData(db);
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	private void createTables(SQLiteDatabase db) {
		List<DbTable> tables = this.definition.getTables();

		if (tables != null) {
			for (DbTable table : tables) {
				table.create(db);
				table.onLoadInitialData(db);
			}
		}
	}
	
	private void createViews(SQLiteDatabase db) {
		List<DbView> views = this.definition.getViews();
		
		if (views != null) {
			for (DbView view : views) {
				view.create(db);
			}
		}
	}
	
	/**
	 * Drop all objects from the database of the specified type.
	 * 
	 * @param db The database with the objects.
	 * @param type The type of object to retrieve (table, view, index..)
	 * @param exclude Exact name or match pattern (with %) to exclude.
	 */
	private void dropAllObjectsOfType(SQLiteDatabase db, String type, String... exclude) {
		List<String> objects = findAllObjectsOfType(db, type, exclude);
		
		// try to drop all objects. objects that could not be dropped are tried again
		// until all of them are gone.
		while (objects.size() > 0) {
			int before = objects.size();
			SQLException failure = null;
			// iterate through all objects to delete
			for (Iterator<String> iterator = objects.iterator(); iterator.hasNext();) {
				String object = iterator.next();
				// drop it (remove from iterator if dropped, do not remove if not)
				try {
					db.execSQL("drop " + type + " " + object);
					iterator.remove();
				} catch (SQLException e) {
					failure = e;
				}
			}
			// A pass that drops nothing would only fail the same way again.
			if (objects.size() == before) {
				throw failure;
			}
		}
	}
	
	/**
	 * Return all objects in the database that matches the specified type.
	 * 
	 * @param db The database to search.
	 * @param type The type.
	 * @param exclude Pattern of names to exclude from results.
	 * @return The names of the found objects.
	 */
	private List<String> findAllObjectsOfType(SQLiteDatabase db, String type, String... exclude) {
		StringBuilder excludeStatement = new StringBuilder();
		
		if (exclude.length > 0) {
			excludeStatement.append("and not (");
			
			for (int i = 0;i < exclude.length;i++) {
				if (i > 0) {
					excludeStatement.append(" or "); 
				}
				
				excludeStatement.append("name ");
				
				if (exclude[i].contains("%")) {
					excludeStatement.append("like ");
				} else {
					excludeStatement.append("= ");
				}
				
				excludeStatement.append("'").append(exclude[i]).append("' ");
			}
			
			excludeStatement.append(") ");
		}
		
		String stmt = "select name from sqlite_master where type = '" + type + "' " + excludeStatement.toString() + "order by name";
		ArrayList<String> objects = new ArrayList<String>();
		
		
		Cursor c = db.rawQuery(stmt, null);
		if (c.moveToFirst()) {
			do {
				objects.add(c.getString(c.getColumnIndex("name")));
			} while (c.moveToNext());
		}
		c.close();
		
		return objects;
	}
	
	/**
	 * Return true if a specific object of the specified type exists in the database.
	 * 
	 * @param db The database to check.
	 * @param type The type (table, index, view etc.).
	 * @param name The name of the object.
	 * @return true if the object exists.
	 */
	private boolean objectExists(SQLiteDatabase db, String type, String name) {
		String stmt = "select name from sqlite_master where type = '" + type + "' and name = '" + name + "'";
		boolean exists = false;
		
		Cursor c = db.rawQuery(stmt, null);
		if (c.moveToFirst()) {
		    exists = true;
		}
		c.close();
	
		return exists;
	}
}
