package com.draterio.appframework.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

/**
 * One cloud account registered through {@link IFSAccountManager}. Its details are kept as the
 * account's user data and its token under the manager's auth-token type.
 */
public final class IFSAccount {

	private static final String TAG = IFSAccount.class.getSimpleName();

	private final AccountManager accountManager;
	private final Account account;

	IFSAccount(AccountManager accountManager, Account account) {
		this.accountManager = accountManager;
		this.account = account;
	}

	public String getUniqueId() {
		return accountManager.getUserData(account, IFSAccountManager.KEY_UNIQUE_ID);
	}

	public String getName() {
		return getUserName() + "@" + getSystemID();
	}

	public String getCloudAddress() {
		return accountManager.getUserData(account, IFSAccountManager.KEY_CLOUD_ADDRESS);
	}

	public String getUserName() {
		return accountManager.getUserData(account, IFSAccountManager.KEY_USER_NAME);
	}

	public String getSystemID() {
		return accountManager.getUserData(account, IFSAccountManager.KEY_SYSTEM_ID);
	}

	/**
	 * Blocks, so it is called off the UI thread. Returns null when no token can be had.
	 */
	public String getAuthToken(boolean notifyAuthFailure) {
		try {
			return accountManager.blockingGetAuthToken(account, IFSAccountManager.AUTH_TOKEN_TYPE, notifyAuthFailure);
		} catch (Exception e) {
			Log.w(TAG, "No auth token for " + account.name, e);
			return null;
		}
	}

	public void invalidateAuthToken(String token) {
		accountManager.invalidateAuthToken(IFSAccountManager.ACCOUNT_TYPE, token);
	}
}
