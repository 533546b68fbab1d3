package com.draterio.appframework.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.draterio.appframework.AccountHelper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The app's view of the cloud accounts: a thin wrapper over the Android AccountManager. The
 * accounts are of the type of the account-manager app, which authenticates them.
 */
public final class IFSAccountManager {

	static final String ACCOUNT_TYPE = AccountHelper.ACCOUNT_MANAGER;
	static final String AUTH_TOKEN_TYPE = ACCOUNT_TYPE + ".cloud";
	static final String KEY_SYSTEM_ID = "system_id";
	static final String KEY_USER_NAME = "user_name";
	static final String KEY_CLOUD_ADDRESS = "cloud_address";
	static final String KEY_UNIQUE_ID = "unique_id";

	private final AccountManager accountManager;

	private IFSAccountManager(AccountManager accountManager) {
		this.accountManager = accountManager;
	}

	public static IFSAccountManager get(Context context) {
		return new IFSAccountManager(AccountManager.get(context.getApplicationContext()));
	}

	/**
	 * @return the registered accounts, an empty array when there are none.
	 */
	public IFSAccount[] getAccounts() {
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		IFSAccount[] result = new IFSAccount[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			result[i] = new IFSAccount(accountManager, accounts[i]);
		}
		return result;
	}

	/**
	 * Registers an authenticated account with its token. Its unique id is derived from the cloud
	 * address, system id and user name, so it is the same on every installation.
	 */
	public IFSAccount addAccount(String systemId, String username, String cloudAddress, String token) {
		String uniqueId = UUID.nameUUIDFromBytes((cloudAddress + "^" + systemId + "^" + username)
				.getBytes(StandardCharsets.UTF_8)).toString();
		Account account = new Account(username + "@" + systemId + " " + cloudAddress, ACCOUNT_TYPE);
		Bundle userData = new Bundle();
		userData.putString(KEY_SYSTEM_ID, systemId);
		userData.putString(KEY_USER_NAME, username);
		userData.putString(KEY_CLOUD_ADDRESS, cloudAddress);
		userData.putString(KEY_UNIQUE_ID, uniqueId);
		accountManager.addAccountExplicitly(account, null, userData);
		accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, token);
		return new IFSAccount(accountManager, account);
	}
}
