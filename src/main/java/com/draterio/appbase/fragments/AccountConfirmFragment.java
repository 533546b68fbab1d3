/*
 * Lists the accounts that are marked as logged in and lets the user confirm that selection. A
 * cursor loader, started on every resume and destroyed on every pause, reads the guids of rows
 * whose loggedIn flag is true. onLoadFinished keeps only the account manager's accounts whose
 * unique id is among those guids and binds their names and addresses into the list. Tapping any
 * row or the confirm button sends the same confirmation to the hosting activity, without saying
 * which row was chosen.
 */
package com.draterio.appbase.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.draterio.appbase.R;
import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;
import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.tables.AccountTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountConfirmFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader id checked in onCreateLoader and onLoadFinished. Any other id produces no loader and
	 * is ignored on delivery.
	 */
	private static final int LOADER_SELECTED_ACCOUNTS = 7;

	private AccountFragmentInteractionListener listener;

	public static AccountConfirmFragment newInstance() { 
		return new AccountConfirmFragment();
    }
	
	public AccountConfirmFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_confirm, container, false);
		
		Button confirmAccountSelectionButton = (Button) v.findViewById(R.id.accountConfirmFragmentConfirmButton);
		confirmAccountSelectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAccountSelectionConfirmed();
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getLoaderManager().initLoader(LOADER_SELECTED_ACCOUNTS, null, this);
	}

	/**
	 * The loader is destroyed here and recreated in onResume, so the list is queried again every
	 * time the screen returns.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getLoaderManager().destroyLoader(LOADER_SELECTED_ACCOUNTS);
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
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * The clicked position is not passed on, so every row leads to the same confirmation.
	 */
	@Override
 	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (listener != null) {
			listener.onAccountSelectionConfirmed();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;
		if (id == LOADER_SELECTED_ACCOUNTS) {
			AccountTable tbl = new AccountTable();
			// Selects only the guid column, from rows whose loggedIn flag is true.
			QueryBuilder.Query<AccountTable> query = QueryBuilder.selectFrom(tbl, tbl.guid).where(tbl.loggedIn).is(true).getQuery();
			loader = LoaderHelper.query(getActivity(), query);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (cursorLoader.getId() == LOADER_SELECTED_ACCOUNTS) {

			List<String> selectedAccounts = new ArrayList<String>();
			ListCursor<AccountTable> selectedAccountsCursor = new ListCursor<AccountTable>(cursor, new AccountTable());
			for (AccountTable acc : selectedAccountsCursor) {
				selectedAccounts.add(acc.guid.getValue());
			}
			
			IFSAccountManager iam = IFSAccountManager.get(getActivity());
			IFSAccount[] iAccounts = iam.getAccounts();
			
			List<HashMap<String, ?>> accountList = new ArrayList<HashMap<String, ?>>();
			// Each account is compared with every selected guid, stopping at the first match. An
			// account therefore appears once even if its guid repeats, and accounts with no
			// matching guid are left out.
			for (IFSAccount account : iAccounts) {
				
				// filter by selected account
				boolean selected = false;
				for (String selectedGuid : selectedAccounts) {
					if (selectedGuid.equals(account.getUniqueId())) {
						selected = true;
						break;
					}
				}
				
				if (selected) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("name", account.getName());
					item.put("url", account.getCloudAddress());
					// The stored icon value is not displayed, because the view binder below
					// ignores it and sets image level 1.
					item.put("icon", 1);
					accountList.add(item);
				}
			}
			
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), 
					accountList, 
					R.layout.include_account, 
					new String[] {"name", "url", "icon"},
					new int[] {R.id.accountItemAccountNameField, R.id.accountItemServerUrlField, R.id.accountItemIcon});

			// The binder returns false for the name and address views, so SimpleAdapter still sets
			// their text itself. Only the icon view is fully bound here.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean handled = true;

					if (view.getId() == R.id.accountItemServerUrlField) {
						// Hides the address line when it equals the default address that the add
						// form uses, and shows it otherwise. For example, an account on a custom
						// server shows its address under its name.
						if (!textRepresentation.equals("https://main.example:8080/")) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					}

					if (view.getId() == R.id.accountItemIcon) {
						((ImageView) view).setImageLevel(1);
					} else {
						handled = false;
					}

					return handled;
				}
			});

			setListAdapter(adapter);
		}
	}

	/**
	 * There is nothing to release, because the adapter is built from maps rather than from the
	 * cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}
}
