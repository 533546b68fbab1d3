/*
 * Declares the operations of a database transaction: begin, commit and rollback, listeners to be
 * told of a rollback, checks on its state, and reads and writes that take either a built
 * QueryBuilder query or a path with a raw selection and values.
 */
package com.draterio.appframework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

public interface Transaction {
	
	public interface RollbackListener {
		public void onRollback();
	}

	/**
	 * begin and commit can fail with TransactionException; rollback declares no failure.
	 */
	public void begin() throws TransactionException;
	public void commit() throws TransactionException;
	public void rollback();
	public void addRollbackListener(RollbackListener rl);
	public void removeRollbackListener(RollbackListener rl);
	public Context getContext();
	
	public boolean isStarted();
	public boolean isActive();
	public boolean isFinished();
	public <T extends DbObject> T get (QueryBuilder.Query<T> query) throws SQLException;
	public long insert (String path, ContentValues values) throws SQLException;
	public <T extends DbObject> ListCursor<T> query (QueryBuilder.Query<T> query) throws SQLException;
	public long update (String path, ContentValues values, String selection, String[] selectionArgs) throws SQLException;
	public long delete (QueryBuilder.Query<?> query) throws SQLException;
	public long delete (String path, String selection, String[] selectionArgs) throws SQLException;
}
