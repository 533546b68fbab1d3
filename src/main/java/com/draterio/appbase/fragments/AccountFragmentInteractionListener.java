package com.draterio.appbase.fragments;

/**
 * Implemented by the activity hosting the account fragments, which report the user's account
 * choices through it.
 */
public interface AccountFragmentInteractionListener {

	void onAccountSelected(String accountGuid);

	void onNoAccountsAvailable();

	void onNoAccountManagerAvailable();

	void onAccountManagerAvailable();

	void onAccountSelectionConfirmed();

	void onNewAccount();
}
