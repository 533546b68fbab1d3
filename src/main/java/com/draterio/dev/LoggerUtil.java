package com.draterio.dev;

import android.database.Cursor;
import android.util.Log;

public class LoggerUtil {
	/**
	 * Logs the column names and values of the current row of a cursor.
	 * 
	 * @param c
	 *            Cursor whose current row is logged
	 */
	public static void LogCurrentCursorRow(Cursor c) {
		// Cursor positions are zero-based: position 0 is logged as START_RECORD_1.
		Log.d("LoggerUtil.LogCurrentCursorRow", "-----------------------------------------START_RECORD_" + (c.getPosition() + 1) + "-----------------------------------------");
		int count = c.getColumnCount();
		for (int i = 0; i < count; i++) {
			// Every column is read with getString and logged at debug level.
			Log.d("LoggerUtil.LogCurrentCursorRow", "Coulmn : " + c.getColumnName(i) + "; Value : " + c.getString(i));
		}
		Log.d("LoggerUtil.LogCurrentCursorRow", "-------------------------------------------------------------END-------------------------------------------------------------");
	}
}
