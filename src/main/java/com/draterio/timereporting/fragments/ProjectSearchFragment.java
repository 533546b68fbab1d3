/*
 * Lets the user search project activities: shows the recent or cached list first, and on a search
 * swaps in the online result list and starts a background search service. A progress dialog is
 * shown for the duration and is closed by searchCompleted, which the online result fragment calls
 * through SearchStatusNotificationInterface. The reporting date from the arguments limits the
 * search to activities valid on that day.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draterio.appframework.services.AwakeServiceStarter;
import com.draterio.timereporting.ProjectActivity;
import com.draterio.timereporting.R;
import com.draterio.timereporting.services.ProjectActivitySearchService;
import com.draterio.timereporting.utils.DateParam;

/**
 * Hosts one result list in projectSearchResultFragment: the recent and cached projects, or the
 * results of an online search. searchCompleted closes the progress dialog when a search finishes.
 */
public class ProjectSearchFragment extends Fragment implements ProjectSearchOnlineFragment.SearchStatusNotificationInterface {

	private DateParam dateParam;
	private EditText searchTextField;
	private SearchProgressDialog progressDialog;

	public static ProjectSearchFragment newInstance(DateParam dateParam) {
		ProjectSearchFragment fragment = new ProjectSearchFragment();
		Bundle bnd = new Bundle();
		// The date travels in the arguments, so it survives recreation of the fragment.
		bnd.putParcelable("EXTRA_DATE_PARAM", dateParam);
		fragment.setArguments(bnd);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bnd = getArguments();
		// Without arguments or a date, a newly built DateParam is used instead.
		dateParam = bnd != null ? bnd.getParcelable("EXTRA_DATE_PARAM") : null;
		if (dateParam == null) {
			dateParam = new DateParam();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_project_search, container, false);
		// After recreation the child manager restores the shown list.
		if (getChildFragmentManager().findFragmentById(R.id.projectSearchResultFragment) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.projectSearchResultFragment, ProjectSearchRecentFragment.newInstance(dateParam))
					.commit();
		}
		searchTextField = (EditText) view.findViewById(R.id.projectSearchView);
		view.findViewById(R.id.projectSearchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown and the online list put in place before the service starts,
				// so the list exists to show the results and report completion.
				showProgressDialog();
				setOnlineSearchResultFragment();
				requestOnlineSearch(searchTextField.getText().toString());
			}
		});
		return view;
	}

	private void setOnlineSearchResultFragment() {
		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.projectSearchResultFragment);
		// A repeated search reuses the shown online list; Back returns to the recent list.
		if (!(fragment instanceof ProjectSearchOnlineFragment)) {
			FragmentTransaction ft = fm.beginTransaction();
			// Replaces the recent list and puts the swap on the child back stack.
			ft.replace(R.id.projectSearchResultFragment, ProjectSearchOnlineFragment.newInstance());
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Searches the project activities valid on the day being reported.
	 */
	private void requestOnlineSearch(String searchTerm) {
		Intent intent = new Intent(getActivity(), ProjectActivitySearchService.class);
		intent.putExtra(ProjectActivitySearchService.PARAM_SEARCH_STRING, searchTerm);
		// Valid-from and valid-to are the same instant in milliseconds, which limits the search to
		// activities valid on that one day.
		intent.putExtra(ProjectActivitySearchService.PARAM_VALID_FROM, dateParam.toJavaDate().getTime());
		intent.putExtra(ProjectActivitySearchService.PARAM_VALID_TO, dateParam.toJavaDate().getTime());
		AwakeServiceStarter.startWork(getActivity(), intent);
	}

	private void showProgressDialog() {
		progressDialog = new SearchProgressDialog();
		// The dialog is held in the child manager under a fixed tag; the field is what
		// searchCompleted uses to close it.
		progressDialog.show(getChildFragmentManager(), "searchProgress");
	}

	@Override
	public void onResume() {
		super.onResume();
		// ProjectTimeFragment changes the title, so it is set back when the search shows again.
		Activity activity = getActivity();
		// Only a ProjectActivity host gets its title reset; other hosts keep theirs.
		if (activity instanceof ProjectActivity) {
			activity.setTitle(R.string.title_activity_project_search);
		}
	}

	public static class SearchProgressDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			// Requests the dialog style without a title.
			setStyle(STYLE_NO_TITLE, getTheme());
			dialog.setMessage(getText(R.string.project_search_online));
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Cancelling the progress dialog behaves like pressing Back in the host activity; the
			// search service is not stopped here.
			getActivity().onBackPressed();
		}
	}

	@Override
	public void searchCompleted() {
		// The null check makes a second completion, or one with no dialog shown, do nothing;
		// clearing the field keeps an already dismissed dialog from being dismissed again.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
