/*
 * Reports a transaction's outcome as a cursor holding at most one row, with a result column and an
 * exception-message column. The frozen flag lets only one of setSuccess or setFailure run, and a
 * second call throws.
 */
package com.draterio.appframework.db;

import android.database.MatrixCursor;

final class TxResult extends MatrixCursor {

	private static final String NO_EXCEPTION = "";
	private static final String RESULT_FAIL = "fail";
	private static final String RESULT_OK = "ok";
	private static final String[] COLUMNS = new String[] { "result", "exception" };
	private static final String[] OK_ROW = new String[] { RESULT_OK, NO_EXCEPTION };
	
	private boolean frozen = false;
	
	TxResult() {
		super(COLUMNS);
	}

	void setSuccess() {
		if (frozen) throw new IllegalStateException("Result has already been set");
		addRow(OK_ROW);
		frozen = true;
	}
	
	void setFailure(Exception e) {
		if (frozen) throw new IllegalStateException("Result has already been set");
		addRow(new String[] { RESULT_FAIL, e.getMessage() });
		frozen = true;
	}
	
	boolean isSuccess() {
		return moveToFirst() ? RESULT_OK.equals(getString(0)) : false;
	}

	String getErrorMessage() {
		// With no row yet, neither setter has run, so a generic message is returned.
		return moveToFirst() ? getString(1) : "Unknown error";
	}

}
