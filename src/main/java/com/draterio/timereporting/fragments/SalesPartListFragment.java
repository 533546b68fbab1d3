/*
 * Lists sales parts from the local database in a filterable list and hands the tapped part back to
 * the host activity. The loader with id 0 queries every sales part, or only those whose number or
 * description is `like` the current search text; typing into the search view stores that text and
 * restarts the loader. Each row is read back into a `SalesPart` and shown through a view holder. A
 * tap writes the part's number and description into the first `WorkOrderTimeParam` and passes the
 * whole array to the activity through `OnSalesPartSelectedListener`.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.SalesPart;
import com.draterio.timereporting.services.SalesPartReceiveService;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

public class SalesPartListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, AdapterView.OnItemClickListener {
	
	private static final String TAG = SalesPartListFragment.class.getSimpleName();
	
	private WorkOrderTimeParam[] params;
	private AutoCompleteTextView searchView;
	private ListView salesPartList;
	private String searchText = "";
	private SalesPartAdapter adapter;
	private OnSalesPartSelectedListener onSPSListener;
	
	/**
	 * Stores the parameter array in the arguments bundle, which `onCreate` reads back; creating
	 * the fragment any other way leaves `getArguments()` null and makes `onCreate` fail.
	 */
	public static SalesPartListFragment newInstance(WorkOrderTimeParam[] params) {
		logMethodStart("newInstance");
		SalesPartListFragment fragment = new SalesPartListFragment();
			
		Bundle bundle = new Bundle();
		bundle.putParcelableArray(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM, params);
		
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement the listener, because `onItemClick` reports every
		// selection through it; any other host is rejected here with a `ClassCastException`.
		if(activity instanceof OnSalesPartSelectedListener) {
			onSPSListener = (OnSalesPartSelectedListener) activity;
		} else throw new ClassCastException(activity.toString() + " must implement OnSalesPartSelectedListener");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		params = (WorkOrderTimeParam[]) bundle.getParcelableArray(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logMethodStart("onCreateView");
		
		View view = inflater.inflate(R.layout.fragment_search_list, container, false);
		searchView = (AutoCompleteTextView) view.findViewById(R.id.actv_search_view);
		salesPartList = (ListView) view.findViewById(R.id.lv_items);
		
		// The search view is hidden, yet it still has the text listener, so any text set on it
		// still filters the list.
		searchView.setVisibility(View.GONE);
		searchView.addTextChangedListener(this);
		
		adapter = new SalesPartAdapter(getActivity(), null);
		
		initListView(inflater, view);
		
		salesPartList.setAdapter(adapter);
		
		setHasOptionsMenu(true);
		// Loader 0 starts with the current search text, which is empty at this point, so the first
		// result holds every sales part.
		getLoaderManager().initLoader(0, null, this);
		
		return view;
	}
	
	private void initListView(LayoutInflater inflater, View parentView) {
		salesPartList.setEmptyView(parentView.findViewById(R.id.tv_empty_list));
		salesPartList.setOnItemClickListener(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sales_part_list, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh_sales_parts:
				// Refreshing asks the receive service for the sales parts of the first parameter's
				// work order and craft, so `params` must hold at least one element.
				SalesPartReceiveService.retrieveSalesParts(getActivity(), params[0].getWoNo(), params[0].getCraftId());
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SalesPart template = new SalesPart();
		QueryBuilder.SelectStatement query = QueryBuilder.selectAllFrom(template);
		
		// With an empty search text the query has no `where` clause and returns every row;
		// otherwise a row matches when either its number or its description is `like` the text.
		if(!searchText.equals("")) {
			query.where(template.salesPartNo).like(searchText).or(template.description).like(searchText);
		}
		
		return LoaderHelper.query(getActivity(), query.getQuery());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		searchText = s.toString();
		// Restarting, rather than initialising, discards the old loader so `onCreateLoader` builds
		// a new query from the text just stored.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}
	
	private class SalesPartAdapter extends CursorAdapter {

		public SalesPartAdapter(Context context, Cursor c) {
			// Passing `true` turns on auto-requery, so the adapter reloads its cursor when the
			// cursor's content changes.
			super(context, c, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Each row is copied into a fresh `SalesPart` so its column values can be read through
			// the entity's fields.
			SalesPart sp = new SalesPart();
			sp.valuesFromCursor(cursor);
			
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			viewHolder.tvDescription.setText(sp.description.getValue());
			viewHolder.tvSalesPartNo.setText(sp.salesPartNo.getValue());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows are inflated with no parent; `newView` stores their text views in a
			// `ViewHolder` tag, which `bindView` reads back instead of looking the views up again.
			View view = inflater.inflate(R.layout.clickable_report_code_header, null);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvDescription = (TextView) view.findViewById(R.id.reportItemHeaderTitle);
			viewHolder.tvSalesPartNo = (TextView) view.findViewById(R.id.reportItemHeaderReportCode);
			
			view.setTag(viewHolder);
			return view;
		}
		
		class ViewHolder {
			TextView tvDescription;
			TextView tvSalesPartNo;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) { 
	
		int count = adapter.getCount();
		if(adapter != null && position < count) {
			SalesPart salesPart = new SalesPart();
			salesPart.valuesFromCursor((Cursor) adapter.getItem(position));
			
			// Only the first parameter takes the chosen part, but the listener receives the whole
			// array.
			params[0].setSalesPartNo(salesPart.salesPartNo.getValue());
			params[0].setSalesPartDescription(salesPart.description.getValue());
		} else if(position == count) {
			
			params[0].setSalesPartNo("");
			params[0].setSalesPartDescription("");
			
		}
		
		onSPSListener.onSalesPartSelected(params);
	}
	
	private static void logMethodStart(String method) {
    }
}
