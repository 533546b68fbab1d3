/*
 * Lists work orders from the local database whose description, pmType or woNo match a search
 * string, and reloads the list when the parent passes a new term. The host activity must implement
 * OnReportCodeSelectedListener. Tapping a row wraps that WorkOrder in a WorkOrderTimeParam and
 * passes it to the listener in a Bundle.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.appframework.db.DbObjectAdapter;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.WorkOrder;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

public class WorkOrderSearchLocallyFragment extends ListFragment {

	/**
	 * The argument key written by newInstance and read in onCreate.
	 */
	private static final String SEARCH_ARG = "search_arg";
	private String searchString;
	private SearchResultAdapter adapter;
	/**
	 * Set in onAttach and cleared in onDetach, so clicks that arrive after detaching are ignored.
	 */
	private OnReportCodeSelectedListener onRCSListener;

	public static WorkOrderSearchLocallyFragment newInstance(String searchString) {
		WorkOrderSearchLocallyFragment fragment = new WorkOrderSearchLocallyFragment();
		Bundle bnd = new Bundle();
		bnd.putString(SEARCH_ARG, searchString);
		fragment.setArguments(bnd);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails as soon as the fragment is attached to a host that cannot receive selections.
		if (!(activity instanceof OnReportCodeSelectedListener)) {
			throw new ClassCastException(activity.toString() + " must implement OnReportCodeSelectedListener");
		}
		onRCSListener = (OnReportCodeSelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new SearchResultAdapter();
		setListAdapter(adapter);
		// Expects the fragment to have been built through newInstance, which puts this argument in
		// place.
		searchString = getArguments().getString(SEARCH_ARG);
		// The loader with id 0 uses the adapter as its callbacks. onCreateLoader reads
		// searchString, so the field must be set before this call.
		getLoaderManager().initLoader(0, null, adapter);
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
		// The adapter exists only after onCreate. Restarting loader 0 runs onCreateLoader again
		// with the new searchString.
		if (adapter != null) {
			getLoaderManager().restartLoader(0, null, adapter);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (onRCSListener != null) {
			// The cast relies on this adapter returning WorkOrder rows.
			WorkOrder object = (WorkOrder) getListAdapter().getItem(position);
			WorkOrderTimeParam timeParam = new WorkOrderTimeParam(object);
			Bundle bundle = new Bundle();
			bundle.putParcelable(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM, timeParam);
			onRCSListener.onReportCodeSelected(bundle);
		}
	}

	@Override
	public void onDetach() {
		onRCSListener = null;
		super.onDetach();
	}

	class SearchResultAdapter extends DbObjectAdapter<WorkOrder> {

		public SearchResultAdapter() {
			// The WorkOrder passed here acts as the template whose fields name the columns in the
			// query below.
			super(getActivity(), new WorkOrder());
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Matches searchString against each of the three columns with LIKE, joined by OR. The
			// results are sorted by description, then pmType, then woNo.
			QueryBuilder.Query<WorkOrder> query = QueryBuilder.selectAllFrom(templateObject).where(templateObject.description).like(searchString)
					.or(templateObject.pmType).like(searchString)
					.or(templateObject.woNo).like(searchString)
					.orderBy(templateObject.description).and(templateObject.pmType).and(templateObject.woNo)
					.getQuery();
			return LoaderHelper.query(getActivity(), query);
		}

		class ViewHolder { // holder pattern
			TextView title;
			TextView subTitle;
			TextView code;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Uses the same row layout as the online result list.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.include_report_code_header, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.subTitle = (TextView) view.findViewById(R.id.reportItemHeaderSubTitle);
			holder.title = (TextView) view.findViewById(R.id.reportItemHeaderTitle);
			holder.code = (TextView) view.findViewById(R.id.reportItemHeaderReportCode);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, WorkOrder object) {
			// The holder was stored as the view's tag in newView, so a reused row does not look up
			// its views again.
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.subTitle.setText(object.pmType.getValue());
			holder.title.setText(object.description.getValue());
			holder.code.setText(object.woNo.getValue());
		}

	}

}
