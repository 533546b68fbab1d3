/*
 * Transaction failure carrying only a message; as an SQLException, it is unchecked.
 */
package com.draterio.appframework.db;

import android.database.SQLException;

public class TransactionException extends SQLException {
	
	private static final long serialVersionUID = -3255708537862783205L;

	public TransactionException (String message) {
		super(message);
	}
}
