/*
 * Hosts the account screens and chooses which one to show first. Every resume forces a background
 * check of the account manager package's version. A version below 8, or a missing package, is
 * reported as unavailable; otherwise availability is reported and the child placeholder is filled.
 * With no stored accounts the add form is placed. With accounts, a second loader picks the confirm
 * list when any account is logged in, and the selection list when none is. Each loader is
 * destroyed after its result so the next resume runs it again, and the public view setters let the
 * activity switch children later.
 */
package com.draterio.appbase.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draterio.appbase.R;
import com.draterio.appframework.AccountHelper;
import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.tables.AccountTable;

/**
 * A {@link Fragment} for selecting an account.
 */
public class AccountFragment extends Fragment {

	/**
	 * Loader ids. Each callback class checks its own id and returns no loader for any other.
	 */
	private static final int LOADER_AM_VERSION_CHECK = 1;
	private static final int LOADER_LOGGED_IN_ACCOUNT = 2;
	
	private AccountFragmentInteractionListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_account, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (AccountFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AccountFragmentInteractionListener");
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// forceLoad is needed because an AsyncTaskLoader does not start loading by itself. The
		// loader is destroyed after its result, so each resume creates a new one.
		getLoaderManager().initLoader(LOADER_AM_VERSION_CHECK, null, new AccountManagerCheckLoaderCallback()).forceLoad();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Shows the selection list unless it is already the current child. The replacement is added to
	 * the back stack, so back returns to the previous child.
	 */
	public void setSelectAccountsView() {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.accountFragmentChildPlaceholder);
		if (fragment == null || !(fragment instanceof AccountSelectionFragment)) {
			fragment = AccountSelectionFragment.newInstance();
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.accountFragmentChildPlaceholder, fragment);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Works like setSelectAccountsView, but for the add form.
	 */
	public void setNewAccountView() {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.accountFragmentChildPlaceholder);
		if (fragment == null || !(fragment instanceof AccountAddFragment)) {
			fragment = AccountAddFragment.newInstance();
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.accountFragmentChildPlaceholder, fragment);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Runs the logged-in query through this fragment's loader manager. If a loader with this id
	 * still exists, initLoader reuses it instead of starting a new query.
	 */
	void checkLoggedInAccount() {
		getLoaderManager().initLoader(LOADER_LOGGED_IN_ACCOUNT, null, new LoggedInAccountCheck());
	}
	
	static class AccountManagerVersionCheckLoader extends AsyncTaskLoader<Integer> {

		public AccountManagerVersionCheckLoader(Context context) {
			super(context);
		}

		/**
		 * Returns the version code of the account manager package, or -1 when that package is not
		 * installed, so the caller needs only a single numeric comparison.
		 */
		@Override
		public Integer loadInBackground() {
			PackageManager packageManager = getContext().getPackageManager();
			Integer versionCode;
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(AccountHelper.ACCOUNT_MANAGER, 0);
				versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException nnfe) {
				versionCode = -1;
			}
			return versionCode;
		}
	}
	
	class LoggedInAccountCheck implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> loader = null;
			if (id == LOADER_LOGGED_IN_ACCOUNT) {
				AccountTable accountTable = new AccountTable();
				// All columns are read, but only the row count is used.
				QueryBuilder.Query<AccountTable> query = QueryBuilder.selectAllFrom(accountTable).where(accountTable.loggedIn).is(true).getQuery();
				loader = LoaderHelper.query(getActivity(), query);
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// A child is chosen only when the placeholder is empty, so a screen the user already
			// navigated to is kept. This first child is not put on the back stack. A result that
			// arrives after the state is saved still commits; every resume checks again.
			if (loader.getId() == LOADER_LOGGED_IN_ACCOUNT) {
				Fragment fragment = getChildFragmentManager().findFragmentById(R.id.accountFragmentChildPlaceholder);
				if (fragment == null) {
					// Any logged-in row leads to the confirm list; no logged-in rows lead to the
					// selection list.
					if (cursor.getCount() > 0) {
						fragment = AccountConfirmFragment.newInstance();
					} else {
						fragment = AccountSelectionFragment.newInstance();
					}
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.replace(R.id.accountFragmentChildPlaceholder, fragment);
					ft.commitAllowingStateLoss();
				}
				// Destroyed so that the next check runs a fresh query instead of redelivering this
				// cursor.
				getLoaderManager().destroyLoader(loader.getId());
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) { }
	}
	
	class AccountManagerCheckLoaderCallback implements LoaderManager.LoaderCallbacks<Integer> {
		
		@Override
		public Loader<Integer> onCreateLoader(int id, Bundle args) {
			Loader<Integer> loader = null;
			if (id == LOADER_AM_VERSION_CHECK) {
				loader = new AccountManagerVersionCheckLoader(getActivity());
			}
			return loader;
		}
		
		@Override
		public void onLoadFinished(Loader<Integer> loader, Integer accountManagerVersion) {
			if (loader.getId() == LOADER_AM_VERSION_CHECK) {
				// The -1 returned for a missing package also falls below this threshold.
				if (accountManagerVersion < 8) {
					if (listener != null) {
						listener.onNoAccountManagerAvailable();
					}
				} else {
					if (listener != null) {
						listener.onAccountManagerAvailable();
					}
					
					// The child is still chosen when no listener is attached, since the listener
					// checks above guard only the notifications.
					IFSAccountManager iam = IFSAccountManager.get(getActivity());
					IFSAccount[] iAccounts = iam.getAccounts();
					if (iAccounts.length > 0) {
						checkLoggedInAccount();
					} else {
						// As in LoggedInAccountCheck, the add form goes only into an empty
						// placeholder and gets no back stack entry.
						Fragment fragment = getChildFragmentManager().findFragmentById(R.id.accountFragmentChildPlaceholder);
						if (fragment == null) {
							fragment = AccountAddFragment.newInstance();
							FragmentTransaction ft = getChildFragmentManager().beginTransaction();
							ft.replace(R.id.accountFragmentChildPlaceholder, fragment);
							ft.commitAllowingStateLoss();
						}
					}
				}
				getLoaderManager().destroyLoader(loader.getId());
			}
		}

		@Override
		public void onLoaderReset(Loader<Integer> loader) {
		}
	}
}
