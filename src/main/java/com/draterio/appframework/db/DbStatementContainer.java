/*
 * Carries one database statement between threads: the requester fills the operation code and
 * inputs, the executor thread writes queryResult, resultUri, execResult or exception, then calls
 * setOperationComplete while the requester blocks in waitForResult.
 */
package com.draterio.appframework.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Container to fascilitate waiting and easy access to the result of the statement 
 * execution.
 */
final class DbStatementContainer {
	static final int TX_BEGIN = 1;
	static final int TX_COMMIT = 2;
	static final int TX_ROLLBACK = 3;
	static final int QUERY = 5;
	static final int INSERT = 6;
	static final int UPDATE = 7;
	static final int DELETE = 8;
	static final int RAW = 9;

	int operation;
	DataProvider.UriInfo uInfo;
	Uri uri;
	String[] projection;
	String selection;
	String[] selectionArgs;
	String sortOrder;
	ContentValues values;

	Cursor queryResult;
	Uri resultUri;
	long execResult;
	
	Exception exception;
	String txId;

	/**
	 * Read and written only while holding this object's monitor.
	 */
	private boolean ready = false;
	
	synchronized void setOperationComplete() {
		this.ready = true;
		notify();
	}
	
	synchronized void waitForResult() throws InterruptedException {
		// Returns at once if completion came before the wait, and the loop absorbs spurious
		// wakeups.
		while (!ready) {
			wait();
		}			
	}
}
