package com.draterio.appframework;

import android.content.Context;

import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;
import com.draterio.appframework.db.tables.AccountTable;

import java.util.HashMap;

/**
 * The AccountHelper is a tool class to centralize Cloud account functionality.
 *
 */
public final class AccountHelper {
	/**
	 * Package of the account-manager app, also the type of the accounts it keeps.
	 */
	public static final String ACCOUNT_MANAGER = "com.draterio.accountmanager";
	
	/**
	 * This is a lazily created singleton. Only the first caller's context is used.
	 */
	private static volatile AccountHelper instance;
	@SuppressWarnings("unused") private final Context appContext;
	
	/**
	 * AccountHelper is a singleton.
	 * Get the static instance.
	 * @return the one and only instance of AccountHelper
	 */
	public static AccountHelper getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept, so an activity passed in is not held by the
			// singleton.
			instance = new AccountHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Private constructor: singleton.
	 */
	private AccountHelper(Context context) {
		appContext = context;
	}
	
	/**
	 * Get the current active account.
	 * 
	 * @return the current active account. If the current account is a try-me account
	 * or no matching account is registered, null is returned.
	 */
	public static IFSAccount getCurrentAccount(Context context) {
		AccountTable currentAccountRow = AccountTable.getCurrentAccount(context);
		// Try-me rows have no registered account, so null is returned without asking the account
		// manager.
		if (currentAccountRow.tryMe.getValue()) {
			return null;
		} else {
			HashMap<String, IFSAccount> accountMap = getAndroidAccountMap(context);
			// This is null when no registered account carries the row's GUID.
			return accountMap.get(currentAccountRow.guid.getValue());
		}
	}

	/**
	 * Read the accounts registered with the IFSAccountManager and map them by their
	 * unique id (GUID). The same GUID is stored in the local DB row of the account,
	 * which lets a DB row be matched with its registered account.
	 *  
	 * @return a map from GUIDs to registered accounts.
	 */
	private static HashMap<String, IFSAccount> getAndroidAccountMap(Context context) {
		HashMap<String, IFSAccount> accountMap = new HashMap<String, IFSAccount>();
		
		// read the registered accounts from the account manager.
		IFSAccountManager iam = IFSAccountManager.get(context);	
		IFSAccount[] accounts = iam.getAccounts();
		
		// An empty account list gives an empty map.
		for (IFSAccount account : accounts) {
			String guid = account.getUniqueId();
			// If two accounts share a GUID, the one read later replaces the earlier one.
			accountMap.put(guid, account);
		}
		return accountMap;
	}

}
