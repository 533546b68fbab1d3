package com.draterio.appframework.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A ContentProvider implementation that abstracts CRUD operations to supporting tables and views.
 * Some additional operations that are not available by default has been added to allow the client 
 * to manage transactions from outside and to ease client implementation development.
 */
public abstract class DataProvider extends ContentProvider {
	private static final String TAG = DataProvider.class.getSimpleName();
	private static final String AUTH_TEMPLATE = "%s.data";
	private static final String DB_ERROR = "__data_error_message__";
	private static final String[] ERROR_CURSOR_COLUMNS = new String[] { BaseColumns._ID, DB_ERROR };
	private static final String TX_BEGIN_PATH = "__tx_begin__";
	private static final String TX_COMMIT_PATH = "__tx_commit__";
	private static final String TX_ROLLBACK_PATH = "__tx_rollback__";
	private static final String LATEST_ERROR_PATH = "__latest_error_message__";
	private static final String RAW_STMT_PATH = "__raw_statement__";
	private static final String RECREATE_DB = "__recreate_db__";

	private Object messageLock = new Object();
	private String auth;
	private String dir;
	private UriMatcher matcher;
	private SparseArray<UriInfo> uriMap;
	private DbBooter dbBooter;
	private DbStatementQueue dbQueue;
	private DbStatementExecutor dbExec;
	private int highInternalUriId;
	private String latestErrorMessage;
	
	/**
	 * Please implement the onProviderStart method and return an instance of IDatabaseDefinition.
	 * This instance will be used to create and maintain the database.
	 */
	public abstract IDatabaseDefinition onProviderStart();
	
	@Override
	public boolean onCreate() {
		Context ctx = getContext();
		ApplicationInfo aInfo = ctx.getApplicationInfo();
		
		auth = String.format(AUTH_TEMPLATE, aInfo.packageName);
		dir = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + auth;
		
		startDb();
		
		return true;
	}
	
	private void startDb() {
		IDatabaseDefinition dbDef = new FrameworkDatabaseDefinition(this.onProviderStart());
		
		InitDbHelper startHelper = new InitDbHelper(getContext(), dbDef.getDbName(), dbDef.getDbVersion(), dbDef.getOldestUpgradableVersion());
		startHelper.deleteDatabaseIfNeeded();
		
		this.dbBooter = new DbBooter(getContext(), dbDef);
		
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMap = new SparseArray<UriInfo>();
		highInternalUriId = createInternalUris();
		initializeUriMap();
		
		dbQueue = new DbStatementQueue();
		dbExec = new DbStatementExecutor(getContext(), dbBooter.getWritableDatabase(), auth, dbQueue);
		dbExec.start();
	}
	
	@Override
	public String getType(Uri uri) {
		int id = matchUri(uri);
		if (id > 0) {
			UriInfo info = uriMap.get(id);
			if (info != null) {
				return dir;
			}
		}
		
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		
		int uriId = matchUri(uri);
		if (uriId < 1) {
			String msg = "Unknown URI " + uri.toString();
			setErrorMessage(msg);
			Log.e(TAG, msg);
			cursor = createErrorCursor(msg);
		} else if (isInternalCall(uriId)) {
			cursor = processInternalCall(uri, uriId, selection);
		} else {
			UriInfo uInfo = uriMap.get(uriId);
			
			if (uInfo == null) {
				String msg = "Unknown URI " + uri.toString();
				Log.e(TAG, msg);
				cursor = createErrorCursor(msg);
			} else {
				DbStatementContainer op = new DbStatementContainer();
				op.operation = DbStatementContainer.QUERY;
				op.projection = projection;
				op.selection = selection;
				op.selectionArgs = selectionArgs;
				op.sortOrder = sortOrder;
				op.uInfo = uInfo;
				op.uri = uri;
				
				if (uInfo.uriType.startsWith("T")) {
					op.txId = uri.getLastPathSegment();
				}
				
				dbQueue.addOperation(op, 0);
				getResult(op);
				if (op.exception != null) {
					cursor = createErrorCursor(op.exception.getMessage());
				} else {
					cursor = op.queryResult;
				}
			}
		}
		
		return cursor;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		
		int id = matchUri(uri);
		if (id < 1) {
			String msg = "Unknown URI " + uri.toString();
			setErrorMessage(msg);
			Log.e(TAG, msg);
		} else {
			UriInfo uInfo = uriMap.get(id);
			
			if (uInfo == null) {
				String msg = "URI not found in uriMap: " + uri.toString();
				setErrorMessage(msg);
				Log.e(TAG, msg);
			} else {
				DbStatementContainer op = new DbStatementContainer();
				op.operation = DbStatementContainer.INSERT;
				op.txId = uri.getLastPathSegment();
				op.uInfo = uInfo;
				op.uri = uri;
				op.values = values;
				
				dbQueue.addOperation(op, 0);
				getResult(op);

				if (op.exception != null) {
					setErrorMessage(op.exception.getMessage());
				}
				resultUri = op.resultUri;
			}
		}
		
		return resultUri;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowCount = -1;
		
		int id = matchUri(uri);
		if (id < 1) {
			String msg = "Unknown URI " + uri.toString();
			setErrorMessage(msg);
			Log.e(TAG, msg);
		} else {
			UriInfo uInfo = uriMap.get(id);
			
			if (uInfo == null) {
				String msg = "URI not found in uriMap: " + uri.toString();
				setErrorMessage(msg);
				Log.e(TAG, msg);
			} else {
				DbStatementContainer op = new DbStatementContainer();
				if (uInfo.uriType.endsWith("D")) {
					op.txId = uri.getLastPathSegment();
				} else {
					List<String> pathSegments = uri.getPathSegments();
					if (pathSegments.size() > 2) {
						// path is a txid path, take the last segment minus the last one
						op.txId = pathSegments.get(pathSegments.size() - 2);
					} else {
						op.txId = "";
					}
				}
				
				op.operation = DbStatementContainer.UPDATE;
				op.selection = selection;
				op.selectionArgs = selectionArgs;
				op.uInfo = uInfo;
				op.uri = uri;
				op.values = values;
				
				dbQueue.addOperation(op, 0);
				getResult(op);

				// A failed statement keeps the result at -1, which the caller reads as failure.
				if (op.exception != null) {
					setErrorMessage(op.exception.getMessage());
				} else {
					rowCount = (int) op.execResult;
				}
			}
		}
		
		return rowCount;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowCount = -1;
		
		int id = matchUri(uri);
		if (id < 1) {
			String msg = "Unknown URI " + uri.toString();
			setErrorMessage(msg);
			Log.e(TAG, msg);
		} else {
			UriInfo uInfo = uriMap.get(id);
			
			if (uInfo == null) {
				String msg = "URI not found in uriMap: " + uri.toString();
				setErrorMessage(msg);
				Log.e(TAG, msg);
			} else {
				DbStatementContainer op = new DbStatementContainer();
				if (uInfo.uriType.endsWith("D")) {
					op.txId = uri.getLastPathSegment();
				} else {
					List<String> pathSegments = uri.getPathSegments();
					if (pathSegments.size() > 2) {
						// path is a txid path, take the last segment minus the last one
						op.txId = pathSegments.get(pathSegments.size() - 2);
					} else {
						op.txId = "";
					}
				}
				
				op.operation = DbStatementContainer.DELETE;
				op.selection = selection;
				op.selectionArgs = selectionArgs;
				op.uInfo = uInfo;
				op.uri = uri;
				
				dbQueue.addOperation(op, 0);
				getResult(op);
				
				if (op.exception != null) {
					setErrorMessage(op.exception.getMessage());
				} else {
					rowCount = (int) op.execResult;
				}
			}
		}
		
		return rowCount;
	}
	
	/**
	 * Call this method to set the latest error message.
	 * It can be read as a query result by the calling client.
	 * @param msg The error message.
	 */
	private void setErrorMessage(String msg) {
		synchronized (messageLock) {
			this.latestErrorMessage = msg;
		}
	}
	
	/**
	 * Method to create an error cursor to return as query results when DB access fails or
	 * some other unhandled exception occurs.
	 * @param msg The error message.
	 * @return A cursor holding the error message.
	 */
	private Cursor createErrorCursor(String msg) {
		setErrorMessage(msg);
		
		MatrixCursor c = new MatrixCursor(ERROR_CURSOR_COLUMNS);
		c.addRow(new String[] { "1", msg });
		return c;
	}
	
	/**
	 * Call this method to create a cursor that contains the latest error message.
	 * @return A cursor holding the latest error message.
	 */
	private Cursor getLatestErrorMessage() {
		String msg;
		
		synchronized (this.messageLock) {
			msg = this.latestErrorMessage;
		}
		
		MatrixCursor c = new MatrixCursor(ERROR_CURSOR_COLUMNS);
		c.addRow(new String[] { "1", msg });
		
		return c;
	}
	
	/**
	 * Method for creating all the internal Uris that will be used for provider 
	 * maintenance tasks.
	 * @return The number of defined URI's.
	 */
	private int createInternalUris() {
		int tmpUriKey = 0;
		
		tmpUriKey++;
		matcher.addURI(auth, TX_BEGIN_PATH + "/*", tmpUriKey);
		tmpUriKey++;
		matcher.addURI(auth, TX_COMMIT_PATH + "/*", tmpUriKey);
		tmpUriKey++;
		matcher.addURI(auth, TX_ROLLBACK_PATH + "/*", tmpUriKey);
		tmpUriKey++;
		matcher.addURI(auth, LATEST_ERROR_PATH, tmpUriKey);
		tmpUriKey++;
		matcher.addURI(auth, RAW_STMT_PATH + "/*", tmpUriKey);
		tmpUriKey++;
		matcher.addURI(auth, RECREATE_DB, tmpUriKey);
		
		return tmpUriKey;
	}
	
	/**
	 * Method to process a call to an internal Uri to request provider maintenance tasks.
	 * @param uri The requested Uri.
	 * @return A cursor with the result of the task.
	 */
	private Cursor processInternalCall(Uri uri, int key, String extra) {
		Cursor cursor;
		
		switch (key) {
		case 1:
			cursor = manageTransaction(DbStatementContainer.TX_BEGIN, uri);
			break;
		case 2:
			cursor = manageTransaction(DbStatementContainer.TX_COMMIT, uri);
			break;
		case 3:
			cursor = manageTransaction(DbStatementContainer.TX_ROLLBACK, uri);
			break;
		case 4:
			cursor = getLatestErrorMessage();
			break;
		case 5: 
			cursor = executeRawStatement(uri, extra);
			break;
		case 6: 
			cursor = recreateDatabase();
			break;
		default:
			throw new IllegalArgumentException("Unknown internal Uri " + uri.toString());
		}
		
		return cursor;
	}
	
	/**
	 * Method to check upon the uriMatcher if a key is found for the evaluated Uri.
	 * @param uri
	 * @return The matched Uri ID, or UriMatcher.NO_MATCH (-1) if no match could be found.
	 */
	private int matchUri(Uri uri) {
		int key = matcher.match(uri);
		if (key <= 0) {
			key = UriMatcher.NO_MATCH;
		}
		return key;
	}
	
	/**
	 * Method to initialize the internal Uri map used to map requested Uri's against matched Uri
	 * IDs.
	 * @return The highest Uri ID in use.
	 */
	private int initializeUriMap() {
		int key = highInternalUriId;
		
		SQLiteDatabase db = dbBooter.getReadableDatabase();
		Cursor c;
		HashMap<String, UriInfo> tableMap = new HashMap<String, UriInfo>();
		HashMap<String, ViewDependency> viewMap = new HashMap<String, ViewDependency>();
		
		// Tables query
		String query = "select name from sqlite_master where type = 'table' and name not in ('sqlite_master', 'android_metadata', 'sqlite_sequence') order by name";
		c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			String tableName;
			do {
				tableName = c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US);
				
				key++;
				UriInfo info = new UriInfo();
				info.tableName = tableName;
				info.uriType = "D";
				matcher.addURI(auth, info.tableName, key);
				uriMap.put(key, info);
				
				key++;
				UriInfo txInfo = new UriInfo();
				txInfo.tableName = tableName;
				txInfo.uriType = "TD";
				txInfo.notificationNames = new HashMap<String, Void>();
				txInfo.notificationNames.put(tableName, null);
				matcher.addURI(auth, tableName + "/txid/*", key);
				uriMap.put(key, txInfo);
				
				tableMap.put(tableName, txInfo);
			} while (c.moveToNext());
		}
		c.close();
		
		// Views query
		query = "select name, sql from sqlite_master where type = 'view' and name not in ('sqlite_master', 'android_metadata', 'sqlite_sequence') order by name";
		c = db.rawQuery(query, null);
		if (c.moveToFirst()) {
			String viewName;
			do {
				viewName = c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US);
				
				key++;
				UriInfo info = new UriInfo();
				info.tableName = viewName;
				info.uriType = "D";
				matcher.addURI(auth, info.tableName, key);
				uriMap.put(key, info);
				
				ViewDependency vd = new ViewDependency();
				vd.name = viewName;
				viewMap.put(vd.name, vd);
				
				key++;
				UriInfo txInfo = new UriInfo();
				txInfo.tableName = viewName;
				txInfo.uriType = "TD";
				matcher.addURI(auth, viewName + "/txid/*", key);
				uriMap.put(key, txInfo);
			} while (c.moveToNext());
			
			// Get view definitions
			String viewText, viewFrom;
			if (c.moveToFirst()) {
				do {
					viewName = c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US);
					viewText = c.getString(c.getColumnIndex("sql")).toLowerCase(Locale.US);
					int index = viewText.indexOf("from ");
					if (index > 0) {
						viewFrom = viewText.substring(index).replace("\n", " ");
						
						ViewDependency vd = viewMap.get(viewName);
						
						// resolve tables
						for (String table : tableMap.keySet()) {
							if (viewFrom.matches(".*\\b" + table + "\\b.*")) {
								vd.tables.put(table, null);
							}
						}
						
						// resolve views
						for (Map.Entry<String, ViewDependency> view : viewMap.entrySet()) {
							String currentViewName = view.getKey();
							if (!currentViewName.equals(viewName)) {
								if (viewFrom.matches(".*\\b" + currentViewName + "\\b.*")) {
									vd.views.put(currentViewName, null);
								}
							}
						}
					}
				} while (c.moveToNext());
			}
			
			// resolve view dependencies
			for (Map.Entry<String, ViewDependency> currentView : viewMap.entrySet()) {
				
				for (String s : currentView.getValue().views.keySet()) {
					// recursively find all table dependencies.
					resolveViewDependency(viewMap, currentView, s, new HashSet<String>());
				}			
			}
			
			// add dependencies to uri notification sets
			for (Map.Entry<String, ViewDependency> view : viewMap.entrySet()) {
				for (String tableName : view.getValue().tables.keySet()) {
					UriInfo i = tableMap.get(tableName);
					i.notificationNames.put(view.getKey(), null);
				}
			}
		}
		c.close();
				
		return key;
	}
	
	private void resolveViewDependency(HashMap<String, ViewDependency> viewMap, Map.Entry<String, ViewDependency> currentView, String viewName, Set<String> resolved) {
		ViewDependency vd = viewMap.get(viewName);
		for (String tableName : vd.tables.keySet()) {
			currentView.getValue().tables.put(tableName, null);
		}
		for (String v : vd.views.keySet()) {
			// Each view is followed once, so views that name each other end the recursion.
			if (!v.equals(viewName) && resolved.add(v)) {
				resolveViewDependency(viewMap, currentView, v, resolved);
			}
		}
	}
	
	/**
	 * Method for determining if an executed operation is an internal method call or not.
	 * @param uriId The matching Uri ID from uriMatcher
	 * @return true if this is an internal method call to perform provider maintenance tasks.
	 */
	private boolean isInternalCall(int uriId) {
		return (uriId <= highInternalUriId);
	}
	
	/**
	 * Internal method for starting, committing and roll backing transactions to the DB as managed
	 * from external clients.
	 */
	private TxResult manageTransaction(int operation, Uri uri) {
		TxResult result = new TxResult();
		String txId = uri.getLastPathSegment();
		
		DbStatementContainer op = new DbStatementContainer();
		op.operation = operation;
		op.txId = txId;
		
		dbQueue.addOperation(op, 0);
		getResult(op);
		
		if (op.exception == null) {
			result.setSuccess();
		} else {
			result.setFailure(op.exception);
		}
		
		return result;
	}
	
	/**
	 * Method for executing a raw insert or update statement.
	 */
	private TxResult executeRawStatement(Uri uri, String stmt) {
		TxResult result = new TxResult();
		
		DbStatementContainer op = new DbStatementContainer();
		op.operation = DbStatementContainer.RAW;
		op.txId = uri.getLastPathSegment();
		op.selection = stmt;
		
		dbQueue.addOperation(op, 0);
		getResult(op);
		
		if (op.exception == null) {
			result.setSuccess();
		} else {
			result.setFailure(op.exception);
		}
		
		return result;
	}
	
	
	/**
	 * Internal method that makes the calling thread wait until the execution of a queued
	 * operation is completed.
	 * 
	 * @param op The operation to wait for.
	 */
	private void getResult(DbStatementContainer op) {
		try {
			op.waitForResult();
		} catch (InterruptedException e) {
			e.printStackTrace();
			op.exception = e;
		}
	}
	
	/**
	 * Destroy the database and recreate it from scratch.
	 * 
	 */
	private Cursor recreateDatabase() {
		this.dbBooter.close();
		this.dbExec.interrupt();
		getContext().deleteDatabase(onProviderStart().getDbName());
		startDb();
		
		TxResult ok = new TxResult();
		ok.setSuccess();
		
		return ok;
	}
	
	/**
	 * Class for keeping track of all information that should be available for a specific Uri.
	 *
	 */
	static final class UriInfo {
		public String uriType;
		public String tableName;
		public HashMap<String, Void> notificationNames;
	}
	
	/**
	 * Helper class for figuring out if the database has to be deleted before opening it.
	 *
	 */
	private static class InitDbHelper extends SQLiteOpenHelper
	{            
	    private int oldVersion;
	    private String name;
	    private Context context;
	    private int oldestUpgradableVersion;

	    InitDbHelper(Context context, String name, int newVersion, int oldestUpgradableVersion)
	    {
	    	super(context, name, null, newVersion);
	        this.context = context;
	        this.name = name;
	        this.oldestUpgradableVersion = oldestUpgradableVersion;
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db)
	    {
	        oldVersion = -1;
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	    {
	        this.oldVersion = oldVersion;
	    }

	    void deleteDatabaseIfNeeded()
	    {
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	
	    	// Opening the database has stored the new version; put the old version back
	    	// when it can still be upgraded.
	    	if (oldVersion >= oldestUpgradableVersion) {
	    		try {
	    			db.beginTransaction();
	    			db.setVersion(oldVersion);
	    			db.setTransactionSuccessful();
	    		} finally {
	    			db.endTransaction();
	    		}
	    	}
	    	this.close();
	    	
	    	// Delete the database if it did not exist or is too old to upgrade.
	        if (oldVersion < 0 || (oldVersion > 0 && oldVersion < oldestUpgradableVersion)) {
	        	context.deleteDatabase(name);
	        }
	    }
	}
	
	/**
	 * Class for keeping track of how a named view in the DB is constructed.
	 * 
	 *
	 */
	private static class ViewDependency {
		String name;
		HashMap<String, Void> tables = new HashMap<String, Void>();
		HashMap<String, Void> views = new HashMap<String, Void>();
	}
}
