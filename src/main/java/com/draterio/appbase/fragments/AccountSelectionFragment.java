/*
 * Lists the account manager's accounts, rebuilding the list on every resume, and forwards each
 * choice to the hosting activity through AccountFragmentInteractionListener. The activity becomes
 * the listener in onAttach and is dropped in onDetach, so each callback checks for null before
 * use. The accounts array filled in onResume backs both the adapter rows and the click lookup,
 * which keeps list positions and array indexes in step.
 */
package com.draterio.appbase.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.draterio.appbase.R;
import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the registered accounts. A pick logs that account in; the new-account button asks for
 * the add form.
 */
public class AccountSelectionFragment extends ListFragment {

	/**
	 * Null outside the attached lifetime; the click handlers can still fire around detach, hence
	 * the null checks.
	 */
	private AccountFragmentInteractionListener listener;
	private IFSAccount[] accounts;

	public static AccountSelectionFragment newInstance() {
		return new AccountSelectionFragment();
	}

	public AccountSelectionFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_selection, container, false);
		v.findViewById(R.id.accountSelectionFragmentNewAccountButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onNewAccount();
				}
			}
		});
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (AccountFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a host that lacks the interface
			// fails at attach time rather than on first use.
			throw new ClassCastException(activity.toString() + " must implement AccountFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on each resume, so an account created in the add form appears when this list
		// returns to the screen.
		accounts = IFSAccountManager.get(getActivity()).getAccounts();
		// An empty result is reported to the host, but the code still goes on to set an empty
		// adapter.
		if (accounts.length == 0 && listener != null) {
			listener.onNoAccountsAvailable();
		}

		List<HashMap<String, ?>> accountList = new ArrayList<HashMap<String, ?>>();
		for (IFSAccount account : accounts) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", account.getName());
			item.put("url", account.getCloudAddress());
			// A placeholder so the icon view is passed to the view binder; the binder ignores this
			// value.
			item.put("icon", 0);
			accountList.add(item);
		}

		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				accountList,
				R.layout.include_account,
				new String[] {"name", "url", "icon"},
				new int[] {R.id.accountItemAccountNameField, R.id.accountItemServerUrlField, R.id.accountItemIcon});

		// As in AccountConfirmFragment: the default cloud address is not shown, and the icon shows
		// level 0, an account that is not logged in.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view.getId() == R.id.accountItemServerUrlField) {
					view.setVisibility(textRepresentation.equals("https://main.example:8080/") ? View.GONE : View.VISIBLE);
				}
				if (view.getId() == R.id.accountItemIcon) {
					((ImageView) view).setImageLevel(0);
					// True tells SimpleAdapter the icon is fully bound; the false below lets it
					// set the text fields itself, including the address field whose visibility was
					// just set.
					return true;
				}
				return false;
			}
		});
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (listener != null) {
			// Rows were added in array order, so the list position indexes the same account in the
			// array.
			listener.onAccountSelected(accounts[position].getUniqueId());
		}
	}
}
