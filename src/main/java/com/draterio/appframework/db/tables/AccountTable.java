package com.draterio.appframework.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.DbTable;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;

/**
 * This table contains all accounts currently supported for this database. At most
 * one account can be marked as 'current'. At most one account can be marked as try me mode.
 * 
 * An account is always uniquely identified in the same way across all installations of the application,
 * so this can be used to match data across different devices or installations.
 * 
 * A very small amount of global, public static methods are provided to maintain and access data in this table
 * for the API user. The table is created with triggers which ensure that only one row is ever set as current,
 * and only one row is ever set as logged in, at any one time.
 */
public final class AccountTable extends DbTable {

	/**
	 * Fixed guid for an account row representing the try me account.
	 */
	public static final String TRY_ME_GUID = "tryme-fixed-account-guid";

    private static final String TAG = AccountTable.class.getSimpleName();

    /**
     * The guid of the user. This is an identifier which can be used across multiple devices.
     * This is needed in order to link the synced data with local user data in order to
     * support multiple user access.
     */
    public final StringColumn guid = new StringColumn("guid").setUnique();
    
    /**
     * Specifies whether the account has logged in service access or not. Only one account can be
     * set to logged in at a time. Also note that the try me row can never be logged in.
     */
    public final BoolColumn loggedIn = new BoolColumn("logged_in");

    /**
     * This column designates which account is currently chosen. Only one account should
     * ever be set as current at any given time. In try me mode the try me account is current.
     */
    public final BoolColumn current = new BoolColumn("current");
    
    /**
     * Marks the try me account. Try me mode is active while this row is also current.
     */
    public final BoolColumn tryMe = new BoolColumn("try_me");

    @Override
    public String getName() {
        return "account_tab";
    }
    
    /**
     * Each flag needs both an insert and an update trigger, because a row inserted already set
     * never fires the update trigger. The WHEN clause keeps the triggers' own writes of 0 from
     * firing them again.
     */
    @Override
    protected void onCreate() {
    	// Ensures at most one row has value 1 in the current column
        addTrigger(new OnUpdateTrigger("on_set_current_account",
        		"UPDATE " + getName() + " SET " + current.getName() + " = 0 WHERE " + rowId.getName() + " <> NEW." + rowId.getName())
        		.of(current).when("NEW." + current.getName() + " = 1"));

        // Covers rows inserted with current = 1, such as the try me row created by setTryMeMode.
        addTrigger(new OnInsertTrigger("on_add_current_account",
        		"UPDATE " + getName() + " SET " + current.getName() + " = 0 WHERE " + rowId.getName() + " <> NEW." + rowId.getName())
        		.when("NEW." + current.getName() + " = 1"));
        
    	// Ensures at most one row has value 1 in the logged_in column
        addTrigger(new OnUpdateTrigger("on_set_logged_in_account",
        		"UPDATE " + getName() + " SET " + loggedIn.getName() + " = 0 WHERE " + rowId.getName() + " <> NEW." + rowId.getName())
        		.of(loggedIn).when("NEW." + loggedIn.getName() + " = 1"));

        addTrigger(new OnInsertTrigger("on_add_logged_in_account",
        		"UPDATE " + getName() + " SET " + loggedIn.getName() + " = 0 WHERE " + rowId.getName() + " <> NEW." + rowId.getName())
        		.when("NEW." + loggedIn.getName() + " = 1"));
    }
    
    
    
    /////////////////////////
    // Interface methods
    //
    // All database access for this table should go through routines in this section
    //////////////////////////
    
    /**
     * Gets the account which is marked as current.
     * 
     * If try me mode is enabled, then this returns the try me account.
     * 
     * @return the current account (or try me account if in try me mode), or null if no such account exists
     */
    public static AccountTable getCurrentAccount(Context context) {
    	
		// The triggers keep current = 1 on at most one row, so this query yields zero or one row.
		AccountTable accountTab = new AccountTable();

		QueryBuilder.Query<AccountTable> query = QueryBuilder.selectAllFrom(accountTab)
				.where(accountTab.current).is(true)
				.getQuery();
		
		return DbHelper.get(context, query);
    }

    /**
     * Gets the account which is marked as current.
     * 
     * If try me mode is enabled, then this returns the try me account.
     * 
     * @return the current account (or try me account if in try me mode), or null if no such account exists
     */
    public static AccountTable getCurrentAccount(Transaction tx) {
    	
		AccountTable accountTab = new AccountTable();

		QueryBuilder.Query<AccountTable> query = QueryBuilder.selectAllFrom(accountTab)
				.where(accountTab.current).is(true)
				.getQuery();
		
		return tx.get(query);
    }

    /**
     * Adds an account.
     * 
     * It will be added with all default values. Note
     * that the new account will not be logged in
     * and not set to current.
     */
    public static AccountTable addAccount(Transaction tx, String guid) {

		// Every flag is set to false, so inserting this row fires none of the current or logged in
		// triggers.
		AccountTable accountTab = new AccountTable();
		accountTab.guid.setValue(guid);
		accountTab.loggedIn.setValue(false);
		accountTab.current.setValue(false);
		accountTab.tryMe.setValue(false);
		accountTab.internalSave(tx);
		return accountTab;
    }
    
    /**
     * Logs out the currently logged in account. The account must be logged in already. 
     * Only accounts dedicated for user data may be logged out. 
     * 
     * @throws	IllegalArgumentException	If the current user is not logged in, or is the try me account
     * @param keepUserData	Set to true to keep the user and only reset the 'logged in' flag.
     * 				If set to false the user will be deleted.
     */
	public static void logOutCurrentAccount(Context context, boolean keepUserData) {
		// An exception thrown below leaves tx active, so the finally block rolls it back. Only a
		// completed commit ends it without rollback.
		Transaction tx = DbHelper.createTransaction(context);

		try {
			tx.begin();

			AccountTable currentAccount = getCurrentAccount(tx);
			
			// With no current account nothing is changed, and the empty transaction is committed.
			if (currentAccount != null) {
				if (!currentAccount.loggedIn.getValue()) {
					throw new IllegalArgumentException("Current user is not logged in");
				}
				if (currentAccount.tryMe.getValue()) {
					throw new IllegalArgumentException("You can't log out the try me account! Unset try me mode instead");
				}
			
				// When kept, the row stays current with only logged_in cleared. When deleted, no
				// account is left current.
				if (keepUserData) {
					currentAccount.loggedIn.setValue(false);
					currentAccount.internalSave(tx);
				} else {
					currentAccount.delete(tx);
				}
			}

			tx.commit();
	    } finally {
	    	if (tx.isActive()) {
	    		tx.rollback();
	    	}
	    }
	}

	/**
     * Set the account identified by the supplied guid as logged in and current.
     * If there is a logged in user in the database it will be overwritten.
     * 
     * If the supplied account guid does not exist, or if it is set to try me mode, 
     * an IllegalArgumentException is thrown.
	 */
	public static void setLoggedIn(Transaction tx, String guid) {
		// Could take shortcut by only setting the logged_in column, but this only works due to the triggers
		// anyway so prefer the safe explicit solution.
		AccountTable accountTab = new AccountTable();
		// Both flags are written here. The triggers then clear them on every other row, so a
		// current try me row stops being current.
		final QueryBuilder.Query<AccountTable> accountQuery = 
				QueryBuilder.selectAllFrom(accountTab).where(accountTab.guid).is(guid).getQuery();

		AccountTable account = tx.get(accountQuery);
		if (account != null) {
			if (account.tryMe.getValue()) {
				throw new IllegalArgumentException("You can not set the try me account to the current logged in user");
			}
			
			account.loggedIn.setValue(true);
			account.current.setValue(true);
			account.internalSave(tx);
		} else {
			throw new IllegalArgumentException("No account found matching the supplied guid " + guid);
		}
	}

	/**
     * Set the account identified by the supplied guid as current account.
     * If there is a current account in the database it will be overwritten.
     * 
     * If the supplied account guid does not exist, an IllegalArgumentException is thrown.
	 */
	public static void setCurrentAccount(Transaction tx, String guid) {
		// Unlike setLoggedIn, this accepts the try me row and leaves logged_in untouched on every
		// row.
		AccountTable accountTab = new AccountTable();
		final QueryBuilder.Query<AccountTable> query = 
				QueryBuilder.selectAllFrom(accountTab).where(accountTab.guid).is(guid).getQuery();
		
		AccountTable user = tx.get(query);
		if (user != null) {
			user.current.setValue(true);
			user.internalSave(tx);
		} else {
			throw new IllegalArgumentException("No account found matching the supplied guid " + guid);
		}
    }

	/**
     * Enables or disables try me mode. Instead of manually changing
     * the tryMe column, use this method.
     * 
     * If tryMeMode is set to true and no try me account exists, it
     * will be created.
     * 
     * When enabling, the try me account will always be set as current.
     * 
     * If tryMeMode is set to false the try me row is deleted and the
     * logged in account, if any, is set as current again.
     * 
     * @param tryMeMode true if try me mode should be enabled, false if it should be disabled
     */
    public static void setTryMeMode(Context context, boolean tryMeMode) {
    	Transaction tx = DbHelper.createTransaction(context);
    	try {
    		tx.begin();
    		setTryMeMode(tx, tryMeMode);
    		tx.commit();
    	} finally {
    		if (tx.isActive()) tx.rollback();
    	}
    }
    
	/**
     * Enables or disables try me mode. Instead of manually changing
     * the tryMe column, use this method.
     * 
     * If tryMeMode is set to true and no try me account exists, it
     * will be created.
     * 
     * When enabling, the try me account will always be set as current.
     * 
     * If tryMeMode is set to false the try me row is deleted and the
     * logged in account, if any, is set as current again.
     * 
     * @param tryMeMode true if try me mode should be enabled, false if it should be disabled
     */
    public static void setTryMeMode(Transaction tx, boolean tryMeMode) {
		// This instance only supplies the columns for the query. The variable is then replaced by
		// the found row or null.
		AccountTable tryMe = new AccountTable();
		final QueryBuilder.Query<AccountTable> tryMeQuery = QueryBuilder.selectFrom(tryMe)
				.where(tryMe.tryMe).is(true)
				.getQuery();

		tryMe = tx.get(tryMeQuery);

		if (tryMeMode) {
			// New try me rows always get TRY_ME_GUID, so every installation uses the same guid for
			// this account.
			if (tryMe == null) {
				// Create a new try me row
				tryMe = new AccountTable();
				tryMe.guid.setValue(TRY_ME_GUID);
				tryMe.tryMe.setValue(true);
				tryMe.loggedIn.setValue(false);
			}
			// Setting current makes the triggers clear current on the logged in row. Its logged_in
			// flag stays set, so disabling can restore it.
			tryMe.current.setValue(true);
			tryMe.internalSave(tx);
		} else {
			// Delete the try me account if it exists
			if (tryMe != null) {
				// Deleting the row also removes its current flag. Without the step below, no
				// account would be current.
				tryMe.delete(tx);
			}
			
			// Since one row may be marked as both logged in and current,
			// we must resume the logged in account as current if in a try me 
			// session.
			AccountTable logged = new AccountTable();
			final QueryBuilder.Query<AccountTable> query = QueryBuilder.selectAllFrom(logged)
					.where(logged.loggedIn).is(true)
					.getQuery();
			logged = tx.get(query);
			// This also runs when the try me row was not current, so the logged in account becomes
			// current in that case as well.
			if (logged != null) {
				// A logged in account exists. Resume it as current.
				logged.current.setValue(true);
				logged.internalSave(tx);
			}
		}
    }

	/**
     * Returns true if the try me account is currently active
     * 
     * @return true if the try me account is currently active, false otherwise
     */
    public static boolean isTryMeMode(Context context) {
    	AccountTable accountTab = new AccountTable();

		// Both flags are required, so a try me row that lost current through setCurrentAccount
		// does not count as try me mode.
		QueryBuilder.Query<AccountTable> query = QueryBuilder.selectAllFrom(accountTab)
				.where(accountTab.tryMe).is(true)
				.and(accountTab.current).is(true)
				.getQuery();
		
		return DbHelper.exists(context, query);
    }

	/**
     * Get the account identified by the supplied guid, or null if no such account exists. 
     */
    public static AccountTable getAccount(Context context, String guid) {
    	
		AccountTable accountTab = new AccountTable();

		QueryBuilder.Query<AccountTable> query = QueryBuilder.selectAllFrom(accountTab)
				.where(accountTab.guid).is(guid)
				.getQuery();
		
		return DbHelper.get(context, query);
    }

	/**
     * Get the account identified by the supplied guid, or null if no such account exists. 
     */
    public static AccountTable getAccount(Transaction tx, String guid) {
    	
		AccountTable accountTab = new AccountTable();

		QueryBuilder.Query<AccountTable> query = QueryBuilder.selectAllFrom(accountTab)
				.where(accountTab.guid).is(guid)
				.getQuery();
		
		return tx.get(query);
    }

	
	/////////////////////////
    // Overridden methods
    //////////////////////////
	
	@Override
	protected boolean onUpgrade(SQLiteDatabase db, int dbVersion, int currentDbVersion) {
		boolean handled = false;

		// Version 1 databases lack both flag columns. The first existing account that is not a try
		// me row gets both flags set.
		if (dbVersion < 2) {
			db.execSQL("ALTER TABLE " + getName() + " ADD COLUMN " + loggedIn.getDefinition());		// Does not exist in version 1

			db.execSQL("ALTER TABLE " + getName() + " ADD COLUMN " + current.getDefinition());		// Added here in version 2

			// The first account that is not the try me account becomes logged in and current; the
			// flags allow one row each.
			String firstAccount = " AND " + rowId.getName() + " = (SELECT MIN(" + rowId.getName() + ") FROM " + getName() + " WHERE " + tryMe.getName() + " = '0')";
			db.execSQL("UPDATE " + getName() + " SET " + loggedIn.getName() + " = '1' " +
					"WHERE " + tryMe.getName() + " = '0'" + firstAccount);

			db.execSQL("UPDATE " + getName() + " SET " + current.getName() + " = '1' " +
					"WHERE " + tryMe.getName() + " = '0'" + firstAccount);
			
			handled = true;
		}

		// Call super only if no upgrade code has been run above 
		if (!handled) {
			handled = super.onUpgrade(db, dbVersion, currentDbVersion);
		}
		
		return handled;
	}
	
	@Override
    public void save(Transaction tx) {
		// Blocking save keeps all writes in the static methods, which keep the flags consistent;
		// those methods call internalSave instead.
		throw new UnsupportedOperationException("The data in this table may only be modified through its static interface methods");
    }

	/**
	 * Package-private route past the blocked save, used by the static interface methods.
	 */
	void internalSave(Transaction tx) {
		super.save(tx);
	}

}
