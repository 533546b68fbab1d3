/*
 * Shows the work orders that the online search stores in the WorkOrderSearchResult table. Each
 * time its view is created, it deletes the stored rows in the background, and its loader lists
 * every row in that table. While the fragment is resumed, a local broadcast receiver waits for
 * WorkOrderSearchService. When a broadcast arrives, the receiver shows an error dialog if an error
 * text came with it, and then always tells the parent that the search finished. Row taps go to the
 * host activity's OnReportCodeSelectedListener, in the same way as the local search list.
 */
package com.draterio.timereporting.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import com.draterio.timereporting.db.WorkOrder;
import com.draterio.timereporting.db.WorkOrderSearchResult;
import com.draterio.timereporting.services.WorkOrderSearchService;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

public class WorkOrderSearchOnlineFragment extends ListFragment {

	private static final String TAG = WorkOrderSearchOnlineFragment.class.getSimpleName();
	private OnReportCodeSelectedListener onRCSListener;
	/**
	 * Created in onCreate, registered in onResume and unregistered in onPause.
	 */
	private SearchReceiver searchReceiver;

	public static WorkOrderSearchOnlineFragment newInstance() {
		return new WorkOrderSearchOnlineFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof OnReportCodeSelectedListener)) {
			throw new ClassCastException(activity.toString() + " must implement OnReportCodeSelectedListener");
		}
		onRCSListener = (OnReportCodeSelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logMethodStart("onCreate()");
		super.onCreate(savedInstanceState);
		SearchResultAdapter adapter = new SearchResultAdapter();
		setListAdapter(adapter);
		// Loader 0 lists every stored search result, with no filter.
		getLoaderManager().initLoader(0, null, adapter);
		searchReceiver = new SearchReceiver();
	}

	// clear stored search results using async task
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The delete runs on a background thread, and this method returns without waiting for it.
		new ClearSearchResult().execute();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// register to receive broadcast on completion of search
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver,
				new IntentFilter(WorkOrderSearchService.INTENT_ACTION));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (onRCSListener != null) {
			// The result row is assigned to a WorkOrder variable, so WorkOrderSearchResult is a
			// WorkOrder subtype and can be wrapped in the same way.
			WorkOrder object = ((SearchResultAdapter) getListAdapter()).getItem(position);
			WorkOrderTimeParam timeParam = new WorkOrderTimeParam(object);
			Bundle bundle = new Bundle();
			bundle.putParcelable(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM, timeParam);
			onRCSListener.onReportCodeSelected(bundle);

		}
	}

	@Override
	public void onPause() {
		// This is paired with the registration in onResume. A broadcast sent while the fragment is
		// paused is not received.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchReceiver);
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		onRCSListener = null;
	}

	/**
	 * The body is empty, so the calls to this method have no effect.
	 */
	private static void logMethodStart(String method) {
	}

	class SearchResultAdapter extends DbObjectAdapter<WorkOrderSearchResult> {

		public SearchResultAdapter() {
			super(getActivity(), new WorkOrderSearchResult());
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			logMethodStart("onCreateLoader(): " + id);
			// Selects every row of the result table, with no WHERE clause and no sort order.
			return LoaderHelper.query(mContext, QueryBuilder.selectAllFrom(templateObject).getQuery());
		}

		class ViewHolder { // holder pattern
			TextView title;
			TextView subTitle;
			TextView code;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.include_report_code_header, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.subTitle = (TextView) view.findViewById(R.id.reportItemHeaderSubTitle);
			holder.title = (TextView) view.findViewById(R.id.reportItemHeaderTitle);
			holder.code = (TextView) view.findViewById(R.id.reportItemHeaderReportCode);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, WorkOrderSearchResult object) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.subTitle.setText(object.pmType.getValue());
			holder.title.setText(object.description.getValue());
			holder.code.setText(object.woNo.getValue());
		}
	}

	// receiver class
	class SearchReceiver extends BroadcastReceiver {

		/**
		 * An error text decides only whether the dialog is shown. Completion is reported in both
		 * cases.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// check for error, show dialog if error occurs
			String errorText = intent.getStringExtra(WorkOrderSearchService.INTENT_EXTRA_ERROR);
			if (errorText != null) {
				SearchErrorDialog errorDialog = new SearchErrorDialog();
				Bundle bnd = new Bundle();
				bnd.putString(SearchErrorDialog.class.getName(), errorText);
				errorDialog.setArguments(bnd);
				// Shown through this fragment's own fragment manager with no tag.
				errorDialog.show(getFragmentManager(), null);
			}
			// dismiss dialog
			Fragment parentFragment = getParentFragment();
			// instanceof is false for a null parent, so the notification is skipped when there is
			// no parent that implements the interface.
			if (parentFragment instanceof ProjectSearchOnlineFragment.SearchStatusNotificationInterface) {
				((ProjectSearchOnlineFragment.SearchStatusNotificationInterface) parentFragment).searchCompleted();
			}
		}

	}

	// dialog class
	public static class SearchErrorDialog extends DialogFragment {

		private String errorMessage;

		@SuppressLint("NewApi")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Reads the message under the class name key that SearchReceiver wrote.
			errorMessage = getArguments().getString(SearchErrorDialog.class.getName());
			AlertDialog.Builder builder = null;
			// The Builder constructor that takes a theme exists only from Honeycomb on, and the
			// SuppressLint annotation silences the lint warning for it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(getActivity(), getTheme());
			} else {
				builder = new AlertDialog.Builder(getActivity());
			}
			builder.setMessage(errorMessage);
			// The user can close the dialog with the back key as well as with the OK button.
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			return builder.create();
		}
	}

	// Async task to clear the stored search results
	class ClearSearchResult extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Deletes every stored result row within one transaction, from begin to commit.
			final Transaction tx = DbHelper.createTransaction(getActivity());
			WorkOrderSearchResult template = new WorkOrderSearchResult();
			tx.begin();
			tx.delete(QueryBuilder.deleteFrom(template).getQuery());
			tx.commit();
			return null;
		}
	}

}
