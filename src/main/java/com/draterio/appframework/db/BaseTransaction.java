/*
 * Implements a single-use database transaction whose begin, commit, rollback and data operations
 * all go through DbHelper, tagged by a random UUID made once per instance. The started and
 * finished flags only move forward: begin must succeed first, and a successful commit or a
 * rollback ends the transaction for good. Begin, commit and rollback return a cursor whose first
 * row holds a result code and message, which checkResult turns into a TransactionException.
 * Rollback listeners fire only on rollback and are cleared after either ending.
 */
package com.draterio.appframework.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.UUID;

/**
 * An implementation of {@link Transaction} that runs its operations through {@link DbHelper}.
 * Central concepts are documented on the interface.
 * 
 */
class BaseTransaction implements Transaction {
	
	/**
	 * A control call succeeds only when the first row's result column equals "ok"; otherwise the
	 * exception column supplies the error message.
	 */
	private final static String RESULT_OK = "ok";
	private final static String COL_RESULT = "result";
	private final static String COL_MESSAGE = "exception";
	
	Context context;
	ContentResolver cr;
	String txId;
	private ArrayList<RollbackListener> rollbackListeners;
	/**
	 * Volatile so that the unsynchronized isStarted, isFinished and isActive see values written
	 * inside the synchronized begin, commit and rollback.
	 */
	private volatile boolean started = false;
	private volatile boolean finished = false;
	
	BaseTransaction(Context context) {
		this.context = context;
		this.cr = context.getContentResolver();
		
		// Transaction ID must be consistent for the same transaction and
		// uniquely identify any given transaction.
		this.txId = UUID.randomUUID().toString();
		rollbackListeners = new ArrayList<RollbackListener>();
	}
	
	@Override
	synchronized public void begin() throws TransactionException {
		if (started) {
			if (!finished) {
				throw new IllegalStateException("Transaction already in progress");
			}
			throw new IllegalStateException("Transaction has finished and cannot be reused");
		}
		// started is set only after the check passes, so a failed begin throws, leaves the
		// transaction unstarted, and begin may be called again.
		checkResult(DbHelper.beginTransaction(this));
		started = true;
	}

	@Override
	synchronized public void commit() throws TransactionException {
		if (!started) {
			throw new IllegalStateException("Transaction not started");
		}
		if (finished) {
			throw new IllegalStateException("Transaction has already finished");
		}
		// A failed commit throws before finished is set, so the transaction stays active and
		// rollback can still be called.
		checkResult(DbHelper.commitTransaction(this));
		finished = true;	
		clearListeners();
	}

	@Override
	synchronized public void rollback() {
		if (!started) {
			throw new IllegalStateException("Transaction not started");
		}
		if (finished) {
			throw new IllegalStateException("Transaction has already finished");
		}
		try {
			// The finally block notifies listeners even when DbHelper reports a failed rollback.
			checkResult(DbHelper.rollbackTransaction(this));
		} catch (TransactionException e) {
			// Ignored since we don't really mind.
		} finally {
			notifyListeners();
		}
		finished = true;	
		// Clearing after an ending means each registered listener fires at most once.
		clearListeners();
	}

	@Override
	public boolean isStarted() {
		return started;
	}
	
	@Override
	public boolean isFinished() {
		return finished;
	}
	
	@Override
	public boolean isActive() {
		return started && !finished;
	}

	@Override
	public long insert(String tableName, ContentValues values) throws SQLException {
		// Requires a successful begin and no completed commit or rollback.
		checkActive();
		return DbHelper.insert(this, tableName, values);
	}

	@Override
	public long update(String tableName, ContentValues values, String whereClause, String[] whereParams) throws SQLException {
		checkActive();
		return DbHelper.update(this, tableName, values, whereClause, whereParams);
	}

	@Override
	public long delete(String tableName, String whereClause, String[] whereParams) throws SQLException {
		checkActive();
		return DbHelper.delete(this, tableName, whereClause, whereParams);
	}
	
	@Override
	public long delete(QueryBuilder.Query<?> query) throws SQLException {
		return DbHelper.delete(this, query.getPath(), query.getWhere(), query.getParams());
	}

	@Override
	public <T extends DbObject> ListCursor<T> query(QueryBuilder.Query<T> query) throws SQLException {
		return new ListCursor<T>(DbHelper.query(this, query.getPath(), query.getColumns(),
				query.getWhere(), query.getParams(), query.getOrderBy()), query.getFromObject());
	}

	@Override
	public <T extends DbObject> T get(QueryBuilder.Query<T> query) throws SQLException {
		// Returns the first row mapped to T, or null when nothing matches; the cursor is closed
		// even if reading throws.
		T r = null;
		ListCursor<T> lc = query(query);
		try {
			if (lc.hasNext()) { 
				r = lc.next();
			}
		} finally {
			lc.close();
		}
		return r;
	}

	@Override
	public Context getContext() {
		return context;
	}
	
	private void checkResult(Cursor c) throws TransactionException {
		try {
			// An empty result cursor counts as a failure with a generic message.
			if (!c.moveToFirst()) {
				throw new TransactionException("Unknown error");
			}
			if (!RESULT_OK.equals(c.getString(c.getColumnIndex(COL_RESULT)))) {
				throw new TransactionException(c.getString(c.getColumnIndex(COL_MESSAGE)));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	private void checkActive() {
		if (!isActive()) {
			throw new IllegalStateException("Transaction is not started or is already finished.");
		}
	}

	@Override
	public void addRollbackListener(RollbackListener listener) {
		// A listener already present by equals is not added again, so it runs once per rollback.
		if (!rollbackListeners.contains(listener)) {
			rollbackListeners.add(listener);
		}
	}

	@Override
	public void removeRollbackListener(RollbackListener listener) {
		rollbackListeners.remove(listener);
	}
	
	private void clearListeners() {
		if (rollbackListeners != null) {
			rollbackListeners.clear();
		}
	}
	
	private void notifyListeners() {
		if (rollbackListeners != null) {
			for (RollbackListener l : rollbackListeners) {
				l.onRollback();
			}
		}
	}
}
