package com.draterio.appframework.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.draterio.appframework.db.tables.Dual;

/**
 * <p>Utility class for direct execution of queries or manual management of transaction</p>
 * 
 * <p>All statements are passed to the application's data content provider. Statements
 * belonging to a transaction are addressed to the provider using the transaction ID.</p>
 *
 */
public final class DbHelper {
	/**
	 * Name of the column the provider uses to report an error message.
	 */
	private static final String DB_ERROR_MSG = "__data_error_message__";
	private static final String LATEST_ERROR_PATH = "__latest_error_message__";
	private static final String STORAGE_URI_TEMPLATE = "content://%s.data";
	private static final String TX_BEGIN_PATH = "__tx_begin__";
	private static final String TX_COMMIT_PATH = "__tx_commit__";
	private static final String TX_ROLLBACK_PATH = "__tx_rollback__";

	private static final String TAG = DbHelper.class.getSimpleName();
	
	/**
	 * These URIs are computed lazily from the first context seen and then reused. Concurrent first
	 * calls may each compute them, but they build equal values.
	 */
	private static volatile Uri storageUri;
	private static volatile Uri txBeginUri;
	private static volatile Uri txCommitUri;
	private static volatile Uri txRollbackUri;

	private DbHelper() { }
	
	/**
	 * Create a new <em>system</em> transaction
	 * @param context
	 */
	public static Transaction createTransaction(Context context) {
		return new BaseTransaction(context);
	}

	/**
	 * Create a new transaction given a user ID
	 * @param context
	 * @param userId
	 */
	public static Transaction createTransaction(Context context, String userId) {
		return new UserTransaction(context, userId);
	}

	/**
	 * Executes a query given a context and matching query object.
	 * 
	 * @param context
	 * @param query
	 * @throws SQLException
	 */
	public static <T extends DbObject> ListCursor<T> query(Context context, QueryBuilder.Query<T> query) throws SQLException {
		Uri contentUri = Uri.withAppendedPath(getStorageUri(context), query.getPath());
		return new ListCursor<T>(query(context.getContentResolver(), 
				contentUri, query.getColumns(), query.getWhere(), query.getParams(), query.getOrderBy()), query.getFromObject());
	}

	/**
	 * Executes a query returning the first matching row given a context and matching query object.
	 * 
	 * @param context
	 * @param query
	 * @return the first matching row, or null if there is none
	 * @throws SQLException
	 */
	public static <T extends DbObject> T get(Context context, QueryBuilder.Query<T> query) throws SQLException {
		T r = null;

		// Only the first row is read. The cursor is closed before returning, so the result does
		// not depend on it.
		ListCursor<T> lc = query(context, query);
		if (lc.hasNext()) {
			r = lc.next();
		}
		lc.close();

		return r;
	}

	/**
	 * Executes a query and returns true if the query matches at least one row. The where
	 * clause should evaluate to a boolean true or false.
	 * 
	 * @param context
	 * @param query
	 * @throws SQLException
	 */
	public static boolean exists(Context context, QueryBuilder.Query<?> query) throws SQLException {
		Dual dual = new Dual();
		// The query's own where clause and params are nested inside an EXISTS. The dual table then
		// returns a row only when the inner select matches.
		String where = "exists (select 1 from " + query.getPath() + (query.getWhere() != null ? " where " + query.getWhere() : "") + ")";
		Uri contentUri = Uri.withAppendedPath(getStorageUri(context), dual.getName());
		Cursor c = query(context.getContentResolver(), 
				contentUri, new String[]{dual.x.getName()}, where, query.getParams(), null);
		boolean exists = false;
		if (c.moveToFirst()) {
			exists = true;
		}
		c.close();
		return exists;
	}

	static long insert(BaseTransaction tx, String tableName, ContentValues values) throws SQLException {
		// Transactional statements are addressed as <storage>/<table>/txid/<txId>. The provider
		// runs them only under that transaction's lock.
		Uri contentUri = Uri.withAppendedPath(getStorageUri(tx.context), tableName + "/txid");
		Uri txUri = Uri.withAppendedPath(contentUri, tx.txId);
		
		Uri result = tx.cr.insert(txUri, values);
		if (result == null) {
			throw new SQLException("Insert failed. " + getErrorMessage(tx));
		}
		
		// The last path segment holds the new row id. A failed insert comes back with id 0, so
		// zero or less counts as failure.
		long rowId = Long.parseLong(result.getLastPathSegment());
		if (rowId <= 0) {
			throw new SQLException("Insert failed. " + getErrorMessage(tx));
		}
		
		return rowId;
	}
	
	static long update(BaseTransaction tx, String tableName, ContentValues values, String where, String[] whereArgs) throws SQLException {
		Uri contentUri = Uri.withAppendedPath(getStorageUri(tx.context), tableName + "/txid");
		Uri txUri = Uri.withAppendedPath(contentUri, tx.txId);

		long rowCount = tx.cr.update(txUri, values, where, whereArgs);
		// Zero affected rows is a valid result. Only a negative count marks a failure.
		if (rowCount < 0) {
			throw new SQLException("Update failed. " + getErrorMessage(tx));
		}

		return rowCount;
	}
	
	static long delete(BaseTransaction tx, String tableName, String where, String[] whereArgs) throws SQLException {
		Uri contentUri = Uri.withAppendedPath(getStorageUri(tx.context), tableName + "/txid");
		Uri txUri = Uri.withAppendedPath(contentUri, tx.txId);

		long rowCount = tx.cr.delete(txUri, where, whereArgs);		
		if (rowCount < 0) {
			throw new SQLException("Delete failed. " + getErrorMessage(tx));
		}

		return rowCount;
	}

	static Cursor query(BaseTransaction tx, String path, String[] params, String where, String[] whereArgs, String sortOrder) throws SQLException {
		Uri contentUri = Uri.withAppendedPath(getStorageUri(tx.context), path + "/txid");
		Uri txUri = Uri.withAppendedPath(contentUri, tx.txId);

		return query(tx.cr, txUri, params, where, whereArgs, sortOrder);
	}
	
	/**
	 * Begin, commit and rollback are sent as queries to special paths. The caller owns and must
	 * close the returned cursor.
	 */
	static Cursor beginTransaction(BaseTransaction tx) {
		Uri txUri = Uri.withAppendedPath(getTxBeginUri(tx.context), tx.txId);
		return txOperation(tx, txUri);
	}
	
	static Cursor commitTransaction(BaseTransaction tx) {
		Uri txUri = Uri.withAppendedPath(getTxCommitUri(tx.context), tx.txId);
		return txOperation(tx, txUri);
	}

	static Cursor rollbackTransaction(BaseTransaction tx) {
		Uri txUri = Uri.withAppendedPath(getTxRollbackUri(tx.context), tx.txId);
		return txOperation(tx, txUri);
	}

	private static Cursor txOperation(BaseTransaction tx, Uri uri) {
		return tx.cr.query(uri, null, null, null, null);
	}
	
	/**
	 * A null cursor is passed back unchanged to the caller.
	 */
	private static Cursor query(ContentResolver cr, Uri uri, String[] params, String where, String[] whereArgs, String sortOrder) throws SQLException {
		Cursor c = cr.query(uri, params, where, whereArgs, sortOrder);

		// a failed query is reported through a cursor holding the error message column
		if (c != null && c.getColumnIndex(DB_ERROR_MSG) >= 0) {
				// The cursor is closed before throwing, so a failed query never leaks it.
				c.moveToFirst();
				String msg = c.getString(c.getColumnIndex(DB_ERROR_MSG));
				c.close();
				throw new SQLException("Query failed. " + msg);
		}

		return c;
	}

	/**
	 * Fetches the provider's latest error message with a separate query. Returns null when no
	 * message is available.
	 */
	private static String getErrorMessage(BaseTransaction tx) {
		String msg = null;
		Log.d(TAG, "getErrorMessage(): Obtaining error message");
		
		Uri errorMsgUri = Uri.withAppendedPath(getStorageUri(tx.context), LATEST_ERROR_PATH);

		Cursor error = tx.cr.query(errorMsgUri, null, null, null, null);
		if (error != null) {
			if (error.moveToFirst()) {
				msg = error.getString(error.getColumnIndex(DB_ERROR_MSG));
			}
			error.close();
		}

		Log.d(TAG, "getErrorMessage(): Error message is: " + msg);
		return msg;
	}

	private static Uri getStorageUri(Context ctx) {
		if (storageUri == null) {
			storageUri = Uri.parse(String.format(STORAGE_URI_TEMPLATE, ctx.getApplicationInfo().packageName));
		}
		return storageUri;
	}

	private static Uri getTxBeginUri(Context ctx) {
		if (txBeginUri == null) {
			txBeginUri = Uri.withAppendedPath(getStorageUri(ctx), TX_BEGIN_PATH);
		}
		return txBeginUri;
	}

	private static Uri getTxCommitUri(Context ctx) {
		if (txCommitUri == null) {
			txCommitUri = Uri.withAppendedPath(getStorageUri(ctx), TX_COMMIT_PATH);
		}
		return txCommitUri;
	}

	private static Uri getTxRollbackUri(Context ctx) {
		if (txRollbackUri == null) {
			txRollbackUri = Uri.withAppendedPath(getStorageUri(ctx), TX_ROLLBACK_PATH);
		}
		return txRollbackUri;
	}

}
