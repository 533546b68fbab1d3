package com.draterio.appframework.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>This is the worker thread that executes database statements one at a time.
 * It acts as a command pattern implementation together with the {@link DbStatementQueue}
 * and the {@link DbStatementContainer}. </p>
 * 
 * <p>While a transaction is running, only statements belonging to that transaction are
 * taken from the queue. A transaction that stays idle for longer than the transaction
 * timeout is rolled back by a watch dog.</p>
 * 
 *
 */
final class DbStatementExecutor extends Thread {

	private static final String TAG = DbStatementExecutor.class.getSimpleName();
	/**
	 * 60 * 100 = 6000 ms. A transaction idle for that long is rolled back by the watch dog.
	 */
	private static final long TRANSACTION_TIMEOUT = 60 * 100l;
	
	/**
	 * Updated before every operation. The watch dog measures idle time from this value.
	 */
	private long lastDbAccess = System.currentTimeMillis();

	private Uri auth;
	private SQLiteDatabase db;
	/**
	 * Used as a set of notification names touched in the current transaction. Notifications fire
	 * only after a commit, so rolled-back changes announce nothing.
	 */
	private HashMap<String, Void> modifications;
	private ContentResolver cr;
	private DbStatementQueue queue;
	/**
	 * Non-null while a transaction holds the lock. Only statements carrying this id are taken from
	 * the queue.
	 */
	private String txId;
	private TransactionWatchDog txWatchDog;
	
	DbStatementExecutor(Context ctx, SQLiteDatabase writeDb, String auth, DbStatementQueue queue) {
		super("DbStatementExecutor");		
		this.db = writeDb;
		// setLockingEnabled has no effect from API 16 on, so it is called only on older versions.
		if (Build.VERSION.SDK_INT < 16) {
			this.db.setLockingEnabled(false);
		}
		this.auth = Uri.parse("content://" + auth);
		this.queue = queue;
		modifications = new HashMap<String, Void>();
		cr = ctx.getContentResolver();
	}

	@Override
	public void run() {
		DbStatementContainer op = null;
		boolean doWork = true;

		while (doWork) {
			try {
				// Passing the current txId keeps other transactions' statements queued until this
				// one ends.
				op = queue.getFirstOperation(txId);
				if (op == null) {
					continue;
				}
				else {
					lastDbAccess = System.currentTimeMillis();
					switch (op.operation) {
					case DbStatementContainer.TX_BEGIN:
						beginTransaction(op);
						break;
					case DbStatementContainer.TX_COMMIT:
						commitTransaction(op);
						break;
					case DbStatementContainer.TX_ROLLBACK:
						rollbackTransaction(op);
						break;
					case DbStatementContainer.QUERY:
						query(op);
						break;
					case DbStatementContainer.INSERT:
						insert(op);
						break;
					case DbStatementContainer.UPDATE:
						update(op);
						break;
					case DbStatementContainer.DELETE:
						delete(op);
						break;
					case DbStatementContainer.RAW:
					    execRaw(op);
					    break;
					default:
						op.exception = new SQLException("Unknown database operation");
						break;
					}

					// operation is complete, notify client
					op.setOperationComplete();
				}
			} catch (InterruptedException e) {
				// Interruption is the only way this loop ends.
				doWork = false;
			} catch (RuntimeException e) {
				// Any other failure goes to the waiting caller, and the loop serves the next one.
				op.exception = e;
				op.setOperationComplete();
			}
		}
	}
	
	private void beginTransaction(DbStatementContainer op) {
		// Only one transaction may run at a time. A begin that arrives while one is open fails.
		if (txId != null) {
			op.exception = new SQLException("Attempt to begin transaction without tx lock");
		}
		else {
			try {
				this.modifications.clear();
				db.beginTransaction();
				// Set only once the transaction is open, so a failed begin leaves no lock behind.
				this.txId = op.txId;
				if (op.exception == null) {
					// If there was an exception while trying to begin the transaction, there is no reason to set the 
					// transaction watch dog
					transactionKeepAlive(op);
				}
			} catch (SQLException se) {
				op.exception = se;
			}
		}
	}

	private void commitTransaction(DbStatementContainer op) {
		if (op.txId == null || !op.txId.equals(this.txId)) {
			op.exception = new SQLException("Attempt to commit transaction without tx lock");
		}
		else {
			try {
				// The watch dog is cancelled first so it cannot queue a rollback for a transaction
				// that is already ending.
				cancelTxWatchDog();
				db.setTransactionSuccessful();
				db.endTransaction();
				fireNotifyChange();
			} catch (SQLException se) {
				op.exception = se;
			} finally {
				this.modifications.clear();
				this.txId = null;
			}
		}
	}	
	
	private void rollbackTransaction(DbStatementContainer op) {
		if (op.txId == null || !op.txId.equals(this.txId)) {
			op.exception = new SQLException("Attempt to roll back transaction without tx lock");
		}
		else {
			try {
				cancelTxWatchDog();
				// endTransaction without setTransactionSuccessful discards the transaction's
				// changes.
				db.endTransaction();
			} catch (SQLException se) {
				op.exception = se;
			} finally {
				this.modifications.clear();
				this.txId = null;
			}
		}
	}	
	
	private void transactionKeepAlive(DbStatementContainer op) {
		if (!op.txId.equals(this.txId)) {
			op.exception = new SQLException("Attempt to keep transaction alive without tx lock");
		}
		else {
			cancelTxWatchDog();
			// Each start replaces the previous timer, so there is at most one pending watch dog.
			txWatchDog = new TransactionWatchDog();
			txWatchDog.schedule(new TransactionInterruptor(), TRANSACTION_TIMEOUT);
		}
		
	}
	
	private synchronized void cancelTxWatchDog() {
		if (txWatchDog != null) {
			txWatchDog.cancel();
			txWatchDog = null;
		}
	}

	private void fireNotifyChange() {
		for (String notificationName : this.modifications.keySet()) {
			cr.notifyChange(Uri.withAppendedPath(auth, notificationName), null);
		}
		this.modifications.clear();
	}

	private void setModified(HashMap<String, Void> notificationNames) {
		this.modifications.putAll(notificationNames);
	}

	private void query(DbStatementContainer op) {
		try {
			Log.d(TAG, op.uInfo.tableName == null ? "  TABLE NAME NULL " : "  table name " + op.uInfo.tableName);
			Log.d(TAG, op.projection == null ? "  PROJECTION NULL " : "  projection length " + op.projection.length);
			Log.d(TAG, op.selection == null ? "  SELECTION NULL " : "  selection length " + op.selection.length());
			Cursor result = db.query(
					op.uInfo.tableName, 
					op.projection, 
					op.selection, 
					op.selectionArgs, 
					null,
					null, 
					op.sortOrder);
			// Observers of this cursor are notified through the same authority used by
			// fireNotifyChange.
			result.setNotificationUri(cr, Uri.withAppendedPath(auth, op.uInfo.tableName));
			// Moving to the first row makes the query run here on the executor thread. Stepping
			// back then leaves the cursor before the first row, so the caller can iterate with
			// moveToNext.
			result.moveToFirst();
			result.moveToPrevious();
			// Queries need no transaction lock.
			op.queryResult = result;
		} catch (SQLException e) {
			op.exception = e;
		}
	}

	private void insert(DbStatementContainer op) {
		if (op.txId == null || !op.txId.equals(this.txId)) {
			Log.e(TAG, "Attempt to insert row without tx lock or transaction watch dog timeout expired");
			op.exception = new SQLException("Attempt to insert row without tx lock or transaction watch dog timeout expired");
		}
		else {
			if (op.exception == null) {
				Uri resultUri = Uri.withAppendedPath(auth, op.uInfo.tableName);
				try {
					// Attempt to insert row

					if (op.values.containsKey(BaseColumns._ID)){
						// The row id is assigned by the database
						op.values.remove(BaseColumns._ID);
					}

					long rowId = db.insert(op.uInfo.tableName, "", op.values);
					if (rowId > 0) {
						op.execResult = rowId;
						op.resultUri = ContentUris.withAppendedId(resultUri, rowId);
						setModified(op.uInfo.notificationNames);
					}
					else {
						throw new SQLException("Unable to insert record into " + op.uInfo.tableName);
					}
				} catch (SQLException se) {
					// Id 0 in the result URI is what DbHelper.insert reads as failure.
					op.execResult = 0;
					op.resultUri = ContentUris.withAppendedId(resultUri, 0);
					op.exception = se;
				}
			}
		}
	}

	private void update(DbStatementContainer op) {
		if (op.txId == null || !op.txId.equals(this.txId)) {
			Log.e(TAG, "Attempt to update row(s) without tx lock");
			op.exception = new SQLException("Attempt to update row(s) without tx lock");
		}
		else {
			if (op.exception == null) {
				int updatedRows = -1;

				try {
					updatedRows = db.update(
							op.uInfo.tableName, 
							op.values, 
							op.selection, 
							op.selectionArgs);
				} catch (SQLException e) {
					op.exception = e;
					op.execResult = -1l;
				}

				// Notifications are recorded only when rows actually changed.
				if (updatedRows > 0) {
					setModified(op.uInfo.notificationNames);
				}

				// On an exception updatedRows is still -1, so the result stays negative and
				// DbHelper.update reports the failure.
				op.execResult = updatedRows;
			}
		}
	}

	private void delete(DbStatementContainer op) {
		if (op.txId == null || !op.txId.equals(this.txId)) {
			Log.e(TAG, "Attempt to delete row(s) without tx lock");
			op.exception = new SQLException("Attempt to delete row(s) without tx lock");
		}
		else {
			if (op.exception == null) {
				int deletedRows = -1;
				try {
					deletedRows = db.delete(op.uInfo.tableName, op.selection, op.selectionArgs);
				} catch (SQLException e) {
					op.exception = e;
					op.execResult = -1l;
				}

				if (deletedRows > 0) {
					setModified(op.uInfo.notificationNames);
				}

				op.execResult = deletedRows;
			}
		}
	}

    private void execRaw(DbStatementContainer op) {
        if (op.txId == null || !op.txId.equals(this.txId)) {
            Log.e(TAG, "Attempt to execute RAW statement without tx lock");
            op.exception = new SQLException("Attempt to execute RAW statement without tx lock");
        }
        else {
            if (op.exception == null) {
                try {
                    // The raw SQL text travels in the selection field.
                    db.execSQL(op.selection);
                } catch (SQLException se) {
                    op.exception = se;
                }
            }
        }
        
    }
	
	private static class TransactionWatchDog extends Timer {
		
		public TransactionWatchDog() {
			super("TxWatchDog");
		}
	}
	
	private class TransactionInterruptor extends TimerTask {

		/**
		 * Runs on the timer thread, not the executor thread. A rollback is therefore queued
		 * instead of being run directly.
		 */
		@Override
		public void run() {
			long duration = System.currentTimeMillis() - lastDbAccess;
			if (duration >= TRANSACTION_TIMEOUT) {
				DbStatementContainer op = new DbStatementContainer();
				op.operation = DbStatementContainer.TX_ROLLBACK;
				// Uses the transaction id current when the timer fires; null if the transaction has
				// just ended, which the rollback refuses.
				op.txId = txId;
				queue.addOperation(op, -1);
				try {
					// Blocks the timer thread until the executor has handled the rollback.
					op.waitForResult();
				} catch (InterruptedException e) {}
			}
			else {
				// Reschedules for the remaining idle time. For example, if the last access was
				// 4000 ms ago, the next check comes in 2000 ms. A watch dog cancelled meanwhile by a
				// commit or rollback is not rescheduled.
				synchronized (DbStatementExecutor.this) {
					if (txWatchDog != null) {
						txWatchDog.schedule(new TransactionInterruptor(), TRANSACTION_TIMEOUT - duration);
					}
				}
			}
		}
		
	}
}
