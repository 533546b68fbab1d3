/*
 * Lists the project activities stored as search results and hands a tapped row to the host
 * activity as a ProjectTimeParam. A loader started in onCreate feeds the adapter from the
 * database, sorted by activity short name and then by report code. When the view is created, a
 * background task deletes every stored result. While the fragment is resumed, a local broadcast
 * receiver waits for the search service's intent. On that intent it shows an error dialog if the
 * intent carries error text, then tells the parent fragment that the search has ended, if the
 * parent implements the interface.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.DbObjectAdapter;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.ProjectActivitySearchResult;
import com.draterio.timereporting.services.ProjectActivitySearchService;
import com.draterio.timereporting.utils.ProjectTimeParam;

/**
 * Shows the project activities found by ProjectActivitySearchService and listens for its
 * completion broadcast while resumed. On completion it tells the parent fragment.
 */
public class ProjectSearchOnlineFragment extends ListFragment {

	/**
	 * Implemented by the fragment hosting a search list, which is told when a search ends, with
	 * or without error.
	 */
	public interface SearchStatusNotificationInterface {
		/**
		 * Called from SearchReceiver for each completion broadcast, whether or not it carried
		 * error text, and only when the parent fragment implements this interface.
		 */
		void searchCompleted();
	}

	/**
	 * Holds the host activity from onAttach until onDetach; list clicks are ignored while it is
	 * null.
	 */
	private OnReportCodeSelectedListener onRCSListener;
	/**
	 * Created once in onCreate but registered only between onResume and onPause, so broadcasts
	 * sent while paused are not received.
	 */
	private SearchReceiver searchReceiver;

	public static ProjectSearchOnlineFragment newInstance() {
		return new ProjectSearchOnlineFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement the listener, otherwise attaching fails at once with a
		// ClassCastException naming the activity.
		if (!(activity instanceof OnReportCodeSelectedListener)) {
			throw new ClassCastException(activity.toString() + " must implement OnReportCodeSelectedListener");
		}
		onRCSListener = (OnReportCodeSelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter also acts as the loader callbacks, so the cursor from its own query is
		// delivered back to it.
		SearchResultAdapter adapter = new SearchResultAdapter();
		setListAdapter(adapter);
		// Loader id 0 is the only loader here; on a recreated fragment initLoader reuses an
		// existing loader with this id instead of starting a new one.
		getLoaderManager().initLoader(0, null, adapter);
		searchReceiver = new SearchReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Results of an earlier search are dropped before the new ones arrive.
		new ClearSearchResult().execute();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver,
				new IntentFilter(ProjectActivitySearchService.INTENT_ACTION));
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause so that no completion broadcast is handled once the
		// fragment leaves the foreground.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchReceiver);
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		onRCSListener = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (onRCSListener != null) {
			// The clicked result is wrapped in a ProjectTimeParam and passed in a Bundle under
			// PROJECT_TIME_PARAM, which is where the host reads it.
			ProjectActivitySearchResult object = ((SearchResultAdapter) getListAdapter()).getItem(position);
			Bundle bundle = new Bundle();
			bundle.putParcelable(ProjectTimeParam.PROJECT_TIME_PARAM, new ProjectTimeParam(object));
			onRCSListener.onReportCodeSelected(bundle);
		}
	}

	/**
	 * Cursor adapter over ProjectActivitySearchResult rows; templateObject supplies the table and
	 * the columns used to build the query.
	 */
	class SearchResultAdapter extends DbObjectAdapter<ProjectActivitySearchResult> {

		public SearchResultAdapter() {
			super(getActivity(), new ProjectActivitySearchResult());
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Selects every stored result, ordered by the same two columns that each row shows as
			// shortName.reportCode.
			return LoaderHelper.query(mContext, QueryBuilder.selectAllFrom(templateObject)
					.orderBy(templateObject.activityShortName).and(templateObject.reportCode).getQuery());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.include_report_code_header, parent, false);
		}

		/**
		 * A row shows the activity description as its title and "sub-project, project" as its
		 * subtitle; for example, sub-project A and project B give "A, B".
		 */
		@Override
		public void bindView(View view, Context context, ProjectActivitySearchResult object) {
			((TextView) view.findViewById(R.id.reportItemHeaderTitle)).setText(object.activityDesc.getValue());
			((TextView) view.findViewById(R.id.reportItemHeaderSubTitle)).setText(
					object.subProjectDesc.getValue() + ", " + object.projectDesc.getValue());
			((TextView) view.findViewById(R.id.reportItemHeaderReportCode)).setText(
					object.activityShortName.getValue() + "." + object.reportCode.getValue());
		}
	}

	class SearchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The error dialog shows the service's message: an error, no match or too much data.
			String errorText = intent.getStringExtra(ProjectActivitySearchService.INTENT_EXTRA_ERROR);
			// The dialog class comes from WorkOrderSearchOnlineFragment and reads its message from
			// the arguments, keyed by that class's name.
			if (errorText != null) {
				WorkOrderSearchOnlineFragment.SearchErrorDialog errorDialog = new WorkOrderSearchOnlineFragment.SearchErrorDialog();
				Bundle bnd = new Bundle();
				bnd.putString(WorkOrderSearchOnlineFragment.SearchErrorDialog.class.getName(), errorText);
				errorDialog.setArguments(bnd);
				errorDialog.show(getFragmentManager(), null);
			}
			// The parent is notified after both errors and successes; a missing parent is skipped,
			// since instanceof is false for null.
			Fragment parentFragment = getParentFragment();
			if (parentFragment instanceof SearchStatusNotificationInterface) {
				((SearchStatusNotificationInterface) parentFragment).searchCompleted();
			}
		}
	}

	class ClearSearchResult extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Every ProjectActivitySearchResult row is removed in one committed transaction, off
			// the main thread.
			final Transaction tx = DbHelper.createTransaction(getActivity());
			tx.begin();
			tx.delete(QueryBuilder.deleteFrom(new ProjectActivitySearchResult()).getQuery());
			tx.commit();
			return null;
		}
	}
}
