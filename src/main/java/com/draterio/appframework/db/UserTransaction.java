/*
 * Runs a transaction on behalf of one account guid. begin records the account that is current at
 * that moment and, if it differs, marks the given account current. commit restores the recorded
 * account before committing, so begin must run first.
 */
package com.draterio.appframework.db;

import android.content.Context;

import com.draterio.appframework.db.tables.AccountTable;

/**
 * Overrides begin() and commit() to make sure the
 * correct user is set as current throughout the
 * transaction.
 */
class UserTransaction extends BaseTransaction {

	private AccountTable currentAccount;
	private String transactionUserGuid;
	
	UserTransaction(Context context, String userId) {
		super(context);
		this.transactionUserGuid = userId;
	}

    @Override
    public synchronized void begin() throws TransactionException {
        super.begin();

        currentAccount = AccountTable.getCurrentAccount(this);
        
        if (!transactionUserGuid.equals(currentAccount.guid.getValue())) {
        	AccountTable.setCurrentAccount(this, transactionUserGuid);
        }
    }

    @Override
    public synchronized void commit() throws TransactionException {
        if (!transactionUserGuid.equals(currentAccount.guid.getValue())) {
        	AccountTable.setCurrentAccount(this, currentAccount.guid.getValue());
        }
        // Restoring first puts the switch-back inside the committed work.
        super.commit();
    }

}
