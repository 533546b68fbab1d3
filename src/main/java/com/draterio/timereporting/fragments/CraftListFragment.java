/*
 * Lists crafts from the local database, filtered as the search text changes, and reports the
 * user's pick to the host activity. A loader re-runs the craft query with the current search text
 * on each text change and feeds the cursor to a list adapter, with a "not selected" footer row
 * after the crafts. A tap writes the chosen craft's id and description, or empty strings for the
 * footer, into the first WorkOrderTimeParam from the arguments, then hands the whole array to the
 * host. The refresh menu item starts the background service that receives crafts.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.Craft;
import com.draterio.timereporting.services.CraftReceiveService;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

import java.util.Arrays;

public class CraftListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher,
		AdapterView.OnItemClickListener {
	private static final String TAG = CraftListFragment.class.getSimpleName();

	private View viewNoSelection;

	private CraftAdapter adapter;
	private ListView craftList;
	private AutoCompleteTextView searchView;

	private OnCraftSelectedListener onCSListener;

	/**
	 * Empty means no filter; onCreateLoader reads it, so it must be set before the loader
	 * restarts, as afterTextChanged does.
	 */
	private String searchText = "";

	private static void logMethodStart(String methodName) {
	}

	public static CraftListFragment newInstance(WorkOrderTimeParam[] params) {
		logMethodStart("newInstance");

		CraftListFragment instance = new CraftListFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelableArray(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM, params);
		instance.setArguments(arguments);

		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement the listener, or attaching fails at once with a
		// ClassCastException.
		if (activity instanceof OnCraftSelectedListener) {
			onCSListener = (OnCraftSelectedListener) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement OnCraftSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logMethodStart("onCreateView");

		View view = inflater.inflate(R.layout.fragment_search_list, container, false);
		searchView = (AutoCompleteTextView) view.findViewById(R.id.actv_search_view);
		craftList = (ListView) view.findViewById(R.id.lv_items);

		// The search field starts hidden but already listens, so any text set into it still
		// filters the list.
		searchView.setVisibility(View.GONE);
		searchView.addTextChangedListener(this);

		// Starts without a cursor; rows appear once the loader delivers one.
		adapter = new CraftAdapter(getActivity(), null);

		initListView(inflater, view);
		craftList.setAdapter(adapter);
		setHasOptionsMenu(true);

		// start loader to list crafts (happens after on-create, therefore this
		// works for both start, rotations)
		getLoaderManager().initLoader(0, null, CraftListFragment.this);

		return view;
	}

	private void initListView(LayoutInflater inflater, View parentView) {
		// First initialize the no selection that later needs to be added to the
		// footer view
		viewNoSelection = inflater.inflate(R.layout.clickable_report_code_header, craftList, false);
		((TextView) viewNoSelection.findViewById(R.id.reportItemHeaderTitle)).setText(getResources().getString(
				R.string.value_not_selected));
		// The footer is added here, before onCreateView sets the adapter; it was inflated against
		// the list only for its layout parameters, without being attached.
		craftList.addFooterView(viewNoSelection);

		craftList.setEmptyView(parentView.findViewById(R.id.tv_empty_list));
		// Set the listener
		craftList.setOnItemClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.craft_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_refresh_crafts:
			// Start work
			AwakeIntentService.startWork(getActivity(), CraftReceiveService.class);
			break;

		default:
			break;
		}

		// After the refresh starts, the item still goes to the default handling, and that result
		// is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Craft template = new Craft();
		QueryBuilder.SelectStatement query = QueryBuilder.selectAllFrom(template);
		// With empty text every craft is listed; otherwise a row matches when its craft id or its
		// description is like the text.
		if (!searchText.equals("")) {
			// Apply search on craft id and description
			query.where(template.craftId).like(searchText).or(template.description).like(searchText);
		}

		return LoaderHelper.query(getActivity(), query.getQuery());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);

		// The footer is removed when no craft matches, and put back only when none is present, so
		// it is never added twice.
		if (data.getCount() == 0) {
			craftList.removeFooterView(viewNoSelection);
		} else {
			if (craftList.getFooterViewsCount() == 0) {
				craftList.addFooterView(viewNoSelection);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Set search text
		searchText = s.toString();
		// restart loader
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// no-op
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// no-op
	}

	private class CraftAdapter extends CursorAdapter {

		public CraftAdapter(Context context, Cursor c) {
			// The true argument is the cursor adapter's auto-requery flag.
			super(context, c, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Craft craft = new Craft();
			craft.valuesFromCursor(cursor);

			// The holder set in newView spares the view lookups on every bind.
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			viewHolder.tvCraftId.setText(craft.craftId.getValue());
			viewHolder.tvDescription.setText(craft.description.getValue());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.clickable_report_code_header, null);

			// Hide the subtitle
			view.findViewById(R.id.reportItemHeaderSubTitle).setVisibility(View.INVISIBLE);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvCraftId = (TextView) view.findViewById(R.id.reportItemHeaderReportCode);
			viewHolder.tvDescription = (TextView) view.findViewById(R.id.reportItemHeaderTitle);

			view.setTag(viewHolder);

			return view;
		}

		class ViewHolder {
			TextView tvCraftId;
			TextView tvDescription;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// get parcel from arguments
		// Arguments read back from a parcel hold a plain Parcelable array, so the entries are copied.
		Parcelable[] parcelables = getArguments().getParcelableArray(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM);
		WorkOrderTimeParam[] params = parcelables != null ? Arrays.copyOf(parcelables, parcelables.length, WorkOrderTimeParam[].class) : null;

		// Only the first param receives the choice, and a null array is still passed to the host.
		// With three crafts, positions 0 to 2 are crafts and 3 is the footer, which clears the
		// craft.
		if (params != null) {
			int count = adapter.getCount();
			if (adapter != null && position < count) {
				Craft craft = new Craft();
				craft.valuesFromCursor((Cursor) adapter.getItem(position));

				params[0].setCraftId(craft.craftId.getValue());
				params[0].setCraftDescription(craft.description.getValue());

			} else if (position == count) {
				params[0].setCraftId("");
				params[0].setCraftDescription("");
			}
		}

		onCSListener.onCraftSelected(params);
	}
}
