/*
 * Shows up to three recently used work orders under a "recently used" divider header and passes
 * the one the user taps to the host activity. The inner adapter both binds the rows and serves as
 * the loader callbacks. The header is built in onCreateView, then added to the list in
 * onActivityCreated before the adapter is set and its loader started. A tap is shifted past the
 * header row, wrapped in a WorkOrderTimeParam bundle and handed to the host's
 * OnReportCodeSelectedListener, which is held only between onAttach and onDetach.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.util.Log;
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
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

public class WorkOrderSearchRecentFragment extends ListFragment {

	public static final String TAG = WorkOrderSearchRecentFragment.class.getSimpleName();
	private static void logMethodStart(String method) {
	}

	private DateParam dateParam;
	/**
	 * Divider header built in onCreateView and attached to the list in onActivityCreated, so it is
	 * rebuilt each time the view is recreated.
	 */
	private View headerView;
	
	/**
	 * Besides binding rows, this adapter is the callbacks object given to initLoader, so its
	 * onCreateLoader supplies the query whose cursor feeds the list.
	 */
	class RecentResultAdapter extends DbObjectAdapter<WorkOrder> {

		
		@Override
		public void bindView(View view, Context context, WorkOrder object) {
			// The holder is set in newView, so every view passed here must have been created by
			// newView.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			viewHolder.subTitle.setText(object.pmType.getValue());
			viewHolder.title.setText(object.description.getValue());
			viewHolder.code.setText(object.woNo.getValue());
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			WorkOrder wo = new WorkOrder();
			// Picks only work orders with a non-null lastUsed, newest first, capped at three, so
			// the list holds zero to three rows below the header.
			QueryBuilder.Query<WorkOrder> query = QueryBuilder.selectAllFrom(wo).where(wo.lastUsed).isNotNull().orderBy(wo.lastUsed).desc().limit(3).getQuery();
			return LoaderHelper.query(getActivity(), query);
		}

		public RecentResultAdapter() {
			// Reads the outer fragment's activity, so the adapter can only be built while
			// attached; it is built in onActivityCreated.
			super(WorkOrderSearchRecentFragment.this.getActivity(), new WorkOrder());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			// Uses the same header layout and view ids as the title rows in WorkOrderTimeFragment.
			View view = inflater.inflate(R.layout.include_report_code_header, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.subTitle = (TextView) view.findViewById(R.id.reportItemHeaderSubTitle);
			viewHolder.title = (TextView) view.findViewById(R.id.reportItemHeaderTitle);
			viewHolder.code = (TextView) view.findViewById(R.id.reportItemHeaderReportCode);
			view.setTag(viewHolder);
			return view;
		}
		
		class ViewHolder {
			TextView subTitle;
			TextView title;
			TextView code;
		}
	}
	
	public static WorkOrderSearchRecentFragment newInstance(DateParam dateParam) {
		// dateParam must not be null, because getIsoDateString is called on it before it is
		// stored.
		logMethodStart("newInstance(): " + dateParam.getIsoDateString());
		WorkOrderSearchRecentFragment fragment = new WorkOrderSearchRecentFragment();
		Bundle args = new Bundle();
		// The same key is read back in onCreate.
		args.putParcelable("EXTRA_DATE_PARAM", dateParam);
		fragment.setArguments(args);
		return fragment;
	}

    private OnReportCodeSelectedListener onRCSListener;
    
	@Override
	public void onAttach(Activity activity) {	
		super.onAttach(activity);

	    // Verify that the host activity implements the callback interface
	    try {
	        // Instantiate the OnReportCodeSelectedListener so we can send events to the host
	        onRCSListener = (OnReportCodeSelectedListener) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString() + " must implement OnReportCodeSelectedListener");
	    }
	    
	    
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Arguments win whenever a bundle exists, even if it lacks the key, in which case
    	// getParcelable returns null; saved state is read only when there are no arguments.
    	Bundle arguments = getArguments();
		if (arguments != null) {
			dateParam = arguments.getParcelable("EXTRA_DATE_PARAM");
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_DATE_PARAM")) {
			dateParam = savedInstanceState.getParcelable("EXTRA_DATE_PARAM");
		}
		else {
			dateParam = new DateParam();
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because it becomes a list header, not a child of the
        // container.
        headerView = inflater.inflate(R.layout.listitem_divider_header, null);
        TextView headerText = ((TextView) headerView.findViewById(R.id.dividerHeaderText));
        headerText.setText(getResources().getString(R.string.header_recently_used));
        
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// The header is added before setListAdapter because older list views reject addHeaderView
    	// after an adapter is set. The header takes list position 0 and cannot be picked.
    	getListView().addHeaderView(headerView, null, false);

    	RecentResultAdapter adapter = new RecentResultAdapter();
    	setListAdapter(adapter);
    	getLoaderManager().initLoader(0, null, adapter);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	Log.d("ListViewPosition", position + "");
    	if (null != onRCSListener) {
    		int listPos = position;
    		// Example: with the header at position 0, tapping the first work order gives position
    		// 1, which becomes adapter index 0.
    		if (getListView().getHeaderViewsCount() > 0) listPos--;
    		WorkOrder wo = ((RecentResultAdapter)getListAdapter()).getItem(listPos);
    		// The picked work order is wrapped as a time parameter and bundled under
    		// WORK_ORDER_TIME_PARAM for the host.
    		WorkOrderTimeParam wot = new WorkOrderTimeParam(wo);
    		Bundle arguments = new Bundle();
    		arguments.putParcelable(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM, wot);
    		onRCSListener.onReportCodeSelected(arguments);
    	}
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Drops the adapter with the view; onActivityCreated creates a new adapter and re-adds the
    	// header when the view returns.
    	setListAdapter(null);
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	// Cleared so no selection reaches a detached host; onListItemClick checks for null.
    	onRCSListener = null;
    }
}
