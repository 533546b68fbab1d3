/*
 * Runs the work order search screen: a text field, a search button and a child container whose
 * fragment switches between recent orders, a local database search and an online result list.
 * Typing non-empty text swaps the recent list for a local search fragment or updates the one
 * already shown, and clearing the text pops back to the recent list. The search button and the
 * user search menu action each do three things in order: show a progress dialog, put the online
 * result fragment in the container, and start WorkOrderSearchService. The online fragment later
 * calls searchCompleted, which dismisses the dialog held in progressDialog.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import com.draterio.appframework.services.AwakeServiceStarter;
import com.draterio.timereporting.R;
import com.draterio.timereporting.WorkOrderActivity;
import com.draterio.timereporting.services.WorkOrderSearchService;
import com.draterio.timereporting.utils.DateParam;

/**
 * Implements the status interface so that the online result child can reach this fragment through
 * getParentFragment and report that a search has finished.
 */
public class WorkOrderSearchFragment extends Fragment implements ProjectSearchOnlineFragment.SearchStatusNotificationInterface {

	/**
	 * Read from the arguments in onCreate and handed to the recent orders fragment, which is the
	 * first child loaded.
	 */
	private DateParam dateParam;
	private AutoCompleteTextView searchTextField;
	private ImageButton searchButton;
	/**
	 * Holds the dialog from the latest showProgressDialog call. It is set back to null once
	 * searchCompleted dismisses it.
	 */
	private SearchProgressDialog progressDialog;

	public static WorkOrderSearchFragment newInstance(DateParam dateParam) {
		WorkOrderSearchFragment fragment = new WorkOrderSearchFragment();
		Bundle bnd = new Bundle();
		// Stored under the same key that manageArgs reads, so the value is still there when the
		// framework re-creates the fragment.
		bnd.putParcelable("EXTRA_DATE_PARAM", dateParam);
		fragment.setArguments(bnd);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework does not invoke onCreateOptionsMenu, and the user search
		// action would not appear.
		setHasOptionsMenu(true);
		manageArgs();
	}

	private void manageArgs() {
		Bundle bnd = getArguments();
		if (bnd != null) {
			dateParam = bnd.getParcelable("EXTRA_DATE_PARAM");
		} else {
			// Used when the fragment was built without arguments, so dateParam is never null after
			// onCreate.
			dateParam = new DateParam();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_work_order_search, container, false);
		// load if not already loaded
		if (getChildFragmentManager().findFragmentById(R.id.workOrderSearchResultFragment) == null) {
			Fragment fragment = WorkOrderSearchRecentFragment.newInstance(dateParam);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.workOrderSearchResultFragment, fragment);
			ft.commit();

		}
		// The views must be stored in the fields before setListeners attaches listeners to them.
		findViews(view);
		setListeners();
		return view;
	}

	private void findViews(View parentView) {
		searchTextField = (AutoCompleteTextView) parentView.findViewById(R.id.workOrderSearchView);
		searchButton = (ImageButton) parentView.findViewById(R.id.workOrderSearchButton);
	}

	private void setListeners() {
		searchTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit. For example, typing "ab" swaps in the local search
				// fragment on "a", then on "b" passes "ab" to that same fragment.
				if (s.length() > 0) {
					requestLocalSearch(s.toString());
				} else {
					cancelLocalSearch();
				}
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				setOnlineSearchResultFragment();
				// The current text is passed exactly as it is, including an empty string.
				requestOnlineStrSearch(searchTextField.getText().toString());
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.work_order_search, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_search_user:
			showProgressDialog();
			setOnlineSearchResultFragment();
			requestOnlineUserSearch();
			handled = true;
			break;
		}
		// Items other than the user search action fall through to the default handling.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Has three cases. If the recent list is shown, it is replaced by a local search. If a local
	 * search is shown, its term is updated. For any other child, such as the online list or no
	 * child, nothing happens.
	 */
	private void requestLocalSearch(final String searchTerm) {
		// get search fragment
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.workOrderSearchResultFragment);
		// if fragment shows recent orders
		if (fragment != null && fragment instanceof WorkOrderSearchRecentFragment) {
			fragment = WorkOrderSearchLocallyFragment.newInstance(searchTerm);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.workOrderSearchResultFragment, fragment);
			// The back stack entry lets cancelLocalSearch, or the back key, bring the recent
			// orders list back.
			ft.addToBackStack(null);
			ft.commit();
		} else if (fragment != null && fragment instanceof WorkOrderSearchLocallyFragment) {
			((WorkOrderSearchLocallyFragment) fragment).setSearchString(searchTerm);
		}
	}

	/**
	 * Pops only when a local search is on screen. Clearing the text while online results are shown
	 * leaves them in place.
	 */
	private void cancelLocalSearch() {
		FragmentManager fragmentManager = getChildFragmentManager();
		// get search fragment
		Fragment fragment = fragmentManager.findFragmentById(R.id.workOrderSearchResultFragment);
		// ensure search fragment is inflated when back button is chosen and search text is cleared
		if (fragment != null && fragment instanceof WorkOrderSearchLocallyFragment) {
			fragmentManager.popBackStack();
		}
	}

	// Method to set search result fragment for fetching results from online Search
	private void setOnlineSearchResultFragment() {
		// load if not already loaded
		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.workOrderSearchResultFragment);
		// instanceof is also false for null, so an empty container gets the online fragment too.
		// Repeated online searches reuse the fragment already shown and do not add more back stack
		// entries.
		if (!(fragment instanceof WorkOrderSearchOnlineFragment)) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.workOrderSearchResultFragment, WorkOrderSearchOnlineFragment.newInstance());
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	// Method to start the Online String Search Service
	private void requestOnlineStrSearch(String searchTerm) {
		
		// The service receives the typed term as its search string.
		Intent intent = new Intent(getActivity(), WorkOrderSearchService.class);
		intent.putExtra(WorkOrderSearchService.EXTRA_SEARCH_STRING, searchTerm);
		AwakeServiceStarter.startWork(getActivity(), intent);
	}

	// Method to start the Online User Search Service
	private void requestOnlineUserSearch() {
		
		Intent intent = new Intent(getActivity(), WorkOrderSearchService.class);
		// This request carries only the user search flag and no search text.
		intent.putExtra(WorkOrderSearchService.EXTRA_SEARCH_USER, "TRUE");
		AwakeServiceStarter.startWork(getActivity(), intent);
	}

	private void showProgressDialog() {
		FragmentManager fm = getChildFragmentManager();
		progressDialog = new SearchProgressDialog();
		// Shown through the child fragment manager under the tag "searchProgress".
		progressDialog.show(fm, "searchProgress");
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		// The title is set only when the host is WorkOrderActivity.
		if (activity instanceof WorkOrderActivity) {
			activity.setTitle(R.string.title_activity_work_order_search);
		}
	}

	/**
	 * Declared static so the framework can re-create the dialog without an enclosing instance.
	 */
	public static class SearchProgressDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			setStyle(STYLE_NO_TITLE, getTheme());
			dialog.setMessage(getText(R.string.work_order_search_online));

			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Cancelling the dialog is passed on to the host activity as a back press.
			getActivity().onBackPressed();
		}
	}

	@Override
	public void searchCompleted() {
		// The null check makes a repeat call, or a call when no dialog was shown, do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

}
