/*
 * Lets the user pick a wage code from two lists: up to five recently used codes and a full list
 * narrowed by the search text. Two loaders fill these lists, and typing restarts the list loader
 * with the new filter. The search button shows a progress dialog and starts
 * WageCodeReceiveService. A local broadcast receiver, registered only between onResume and
 * onPause, ends that wait and may show an error dialog. Tapping a row wraps its WageCode in a
 * WageCodeTimeParam and hands it to the host activity, which must implement
 * OnReportCodeSelectedListener.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.timereporting.R;
import com.draterio.timereporting.WageCodeActivity;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.services.WageCodeReceiveService;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.WageCodeTimeParam;

/**
 * One onClick serves both the search button and every code row; the two are told apart by view id,
 * and rows carry their WageCode as the view tag.
 */
public class WageCodeSearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	private static final String TAG = WageCodeSearchFragment.class.getSimpleName();

	/**
	 * FILTERTEXT is the bundle key for the search text passed to restartLoader; the two loader ids
	 * pick the query in onCreateLoader and the branch in onLoadFinished.
	 */
	private static final String FILTERTEXT = "FILTERTEXT";
	private static final int LOADER_WAGE_CODE_LIST = 1;
	private static final int LOADER_WAGE_CODE_RECENT = 2;

	/**
	 * Stores the DateParam in the arguments so onCreate can read it back, including after the
	 * system recreates the fragment.
	 */
	public static WageCodeSearchFragment newInstance(final DateParam dateParam) {
		final WageCodeSearchFragment frag = new WageCodeSearchFragment();
		final Bundle b = new Bundle();
		b.putParcelable("EXTRA_DATE_PARAM", dateParam);
		frag.setArguments(b);

		return frag;
	}

	private View layout;
	private LinearLayout wageCodeRecentlyUsed;
	private LinearLayout wageCodeList;
	private DateParam dateParam;
	private OnReportCodeSelectedListener searchFragmentListener;
	private SearchReceiver searchReceiver;
	private SearchProgressDialog searchProgressDialog;
	/**
	 * True only from a search-button tap until the next broadcast, so error dialogs appear only
	 * for fetches the user started.
	 */
	private boolean userInit = false;

	public WageCodeSearchFragment() {
	}

	/**
	 * onCreate always assigns dateParam from the arguments or a new DateParam, so a value set here
	 * before onCreate is overwritten.
	 */
	public void setDateParam(final DateParam dateParam) {
		this.dateParam = dateParam;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Without arguments, as when built with the public constructor, a default DateParam is
		// used.
		if (getArguments() != null) {
			dateParam = getArguments().getParcelable("EXTRA_DATE_PARAM");
		} else {
			dateParam = new DateParam();
		}
		// Created once here and reused for each register/unregister pair in onResume and onPause.
		searchReceiver = new SearchReceiver();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast if the host does not implement the listener; the reference is cleared in
			// onDetach, and onClick checks it for null.
			searchFragmentListener = (OnReportCodeSelectedListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnReportCodeSelectedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		searchFragmentListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// initLoader reuses a loader that already exists, so on a later resume the list keeps the
		// filter last set by restartLoader instead of going back to the full list.
		getLoaderManager().initLoader(LOADER_WAGE_CODE_LIST, null, this);
		getLoaderManager().initLoader(LOADER_WAGE_CODE_RECENT, null, this);

		if (getActivity() instanceof WageCodeActivity) {
			getActivity().setTitle(R.string.title_activity_wage_code_search);
		}
		// Paired with unregisterReceiver in onPause, so broadcasts reach the receiver only while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver, new IntentFilter(WageCodeReceiveService.INTENT_ACTION));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchReceiver);
		super.onPause();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_wage_code_search, container, false);

		// The five fixed recently-used rows share this listener; their tags are set in
		// onLoadFinished, and rows without data are made unclickable.
		layout.findViewById(R.id.wageCodeMruItem1).setOnClickListener(this);
		layout.findViewById(R.id.wageCodeMruItem2).setOnClickListener(this);
		layout.findViewById(R.id.wageCodeMruItem3).setOnClickListener(this);
		layout.findViewById(R.id.wageCodeMruItem4).setOnClickListener(this);
		layout.findViewById(R.id.wageCodeMruItem5).setOnClickListener(this);
		wageCodeRecentlyUsed = (LinearLayout) layout.findViewById(R.id.wageCodeRecentlyUsed);
		wageCodeList = (LinearLayout) layout.findViewById(R.id.wageCodeList);

		layout.findViewById(R.id.wageCodeSearchButton).setOnClickListener(this);

		// Setup listener for keyboard input into the TextView
		final AutoCompleteTextView searchTextField = (AutoCompleteTextView) layout.findViewById(R.id.wageCodeSearchView);

		// Every text change restarts the list loader with the current text; an empty string makes
		// onCreateLoader fall back to the full ordered list.
		searchTextField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				final Bundle b = new Bundle();
				b.putString(FILTERTEXT, s.toString());
				getLoaderManager().restartLoader(LOADER_WAGE_CODE_LIST, b, WageCodeSearchFragment.this);

				// only show the recently used list if we don't have a search filter.
				wageCodeRecentlyUsed.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});

		return layout;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		final WageCode wageCode = new WageCode();
		QueryBuilder.Query<WageCode> query = null;

		switch (id) {
		case LOADER_WAGE_CODE_LIST:
			query = QueryBuilder.selectAllFrom(wageCode).orderBy(wageCode.wCodeGroup).and(wageCode.wCodeName).getQuery();

			if (args != null) {
				final String filterText = args.getString(FILTERTEXT);

				if (filterText != null && filterText.length() > 0) {
					query = QueryBuilder.selectAllFrom(wageCode).where(wageCode.wCodeName).like(args.getString(FILTERTEXT)).getQuery();
				}
			}
			break;
		case LOADER_WAGE_CODE_RECENT:
			query = QueryBuilder.selectAllFrom(wageCode).where(wageCode.lastUsed).isNotNull().orderBy(wageCode.lastUsed).desc().limit(5).getQuery();
			break;
		}
		return LoaderHelper.query(getActivity(), query);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {

		// A null or already-closed cursor leaves the current views unchanged.
		if (data != null && !data.isClosed()) {

			final WageCode wageCode = new WageCode();
			final ListCursor<WageCode> c = new ListCursor<WageCode>(data, wageCode);

			switch (loader.getId()) {
			case LOADER_WAGE_CODE_LIST:
				// The list is rebuilt from scratch on every load; each row is tagged with its
				// WageCode so onClick can hand it on.
				wageCodeList.removeAllViewsInLayout();

				final LayoutInflater inflater = LayoutInflater.from(getActivity());
				for (final WageCode wc : c) {
					final View view = inflater.inflate(R.layout.clickable_report_code_header, wageCodeList, false);

					view.setOnClickListener(this);
					view.setClickable(true);
					view.setTag(wc);

					final TextView subTitle = (TextView) view.findViewById(R.id.reportItemHeaderSubTitle);
					final TextView title = (TextView) view.findViewById(R.id.reportItemHeaderTitle);
					final TextView code = (TextView) view.findViewById(R.id.reportItemHeaderReportCode);

					subTitle.setText(wc.wCodeGroup.getValue());
					title.setText(wc.wCodeName.getValue());
					code.setText(wc.wCode.getValue());

					wageCodeList.addView(view);
				}

				// The list header is hidden when there are no rows, for example when the filter
				// matches nothing.
				if (c.getCount() == 0) {
					layout.findViewById(R.id.headerList).setVisibility(View.GONE);
				} else {
					layout.findViewById(R.id.headerList).setVisibility(View.VISIBLE);
				}

				wageCodeList.requestLayout();
				break;
			case LOADER_WAGE_CODE_RECENT:
				// i runs from 1 to 5 over the fixed rows. With two recent codes, rows 1 and 2 are
				// filled and tagged, while rows 3 to 5 are hidden and made unclickable so they
				// cannot be tapped with a stale tag.
				for (int i = 1; i <= 5; i++) {
					final View itemLayout = layout.findViewById(i == 1 ? R.id.wageCodeMruItem1 : i == 2 ? R.id.wageCodeMruItem2 : i == 3 ? R.id.wageCodeMruItem3
							: i == 4 ? R.id.wageCodeMruItem4 : R.id.wageCodeMruItem5);

					if (c.hasNext()) {
						final WageCode wc = c.next();

						final TextView subTitle = (TextView) itemLayout.findViewById(R.id.reportItemHeaderSubTitle);
						final TextView title = (TextView) itemLayout.findViewById(R.id.reportItemHeaderTitle);
						final TextView code = (TextView) itemLayout.findViewById(R.id.reportItemHeaderReportCode);

						subTitle.setText(wc.wCodeGroup.getValue());
						title.setText(wc.wCodeName.getValue());
						code.setText(wc.wCode.getValue());

						itemLayout.setTag(wc);
						itemLayout.setVisibility(View.VISIBLE);
						itemLayout.setClickable(true);

					} else {
						itemLayout.setVisibility(View.GONE);
						itemLayout.setClickable(false);
					}
				}
				if (c.getCount() == 0) {
					layout.findViewById(R.id.headerRecentlyUsed).setVisibility(View.GONE);
				} else {
					layout.findViewById(R.id.headerRecentlyUsed).setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// The list rows are dropped and all five recent rows hidden, so no visible row keeps a tag
		// from the released cursor.
		switch (loader.getId()) {
		case LOADER_WAGE_CODE_LIST:
			wageCodeList.removeAllViewsInLayout();
			wageCodeList.requestLayout();
			break;
		case LOADER_WAGE_CODE_RECENT:
			for (int i = 1; i <= 5; i++) {
				final View itemLayout = layout.findViewById(i == 1 ? R.id.wageCodeMruItem1 : i == 2 ? R.id.wageCodeMruItem2 : i == 3 ? R.id.wageCodeMruItem3
						: i == 4 ? R.id.wageCodeMruItem4 : R.id.wageCodeMruItem5);

				itemLayout.setVisibility(View.GONE);
				itemLayout.setClickable(false);
			}
			break;
		}
	}

	@Override
	public void onClick(final View v) {
		// One progress dialog instance is kept and reused; userInit marks this fetch as
		// user-started for SearchReceiver.
		if (v.getId() == R.id.wageCodeSearchButton) {
			if (searchProgressDialog == null) {
				searchProgressDialog = new SearchProgressDialog();
			}
			searchProgressDialog.show(getChildFragmentManager(), null);
			AwakeIntentService.startWork(getActivity(), WageCodeReceiveService.class);
			userInit = true;

		} else if (searchFragmentListener != null) {
			final WageCode item = (WageCode) v.getTag();
			final WageCodeTimeParam p = new WageCodeTimeParam(item);

			final Bundle b = new Bundle();
			b.putParcelable(WageCodeTimeParam.WAGE_CODE_TIME_PARAM, p);
			searchFragmentListener.onReportCodeSelected(b);
		}
	}

	/**
	 * Each broadcast ends a fetch. An error dialog appears only when the error extra is present
	 * and the user started the fetch. The progress dialog is dismissed if one was ever created,
	 * and userInit is reset either way.
	 */
	class SearchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String errorText = intent.getStringExtra(WageCodeReceiveService.INTENT_EXTRA_ERROR);
			if (errorText != null && userInit) {
				// Inform the user
				final SearchErrorDialog errorDialog = new SearchErrorDialog();
				final Bundle bundle = new Bundle();
				bundle.putString(SearchErrorDialog.class.getName(), errorText);
				errorDialog.setArguments(bundle);
				errorDialog.show(getFragmentManager(), null);
			}
			if (searchProgressDialog != null) {
				searchProgressDialog.dismiss();
			}
			userInit = false;
		}
	}

	/**
	 * Shown by onClick while the service runs and dismissed by SearchReceiver.
	 */
	public static class SearchProgressDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

			dialog.setMessage(getText(R.string.wage_code_retrieve_online));
			return dialog;
		}
	}

	/**
	 * The message is read from the arguments under this class's name, the key SearchReceiver
	 * writes. The HONEYCOMB check is needed because the themed two-argument AlertDialog.Builder
	 * constructor exists only from API 11.
	 */
	public static class SearchErrorDialog extends DialogFragment {
		private String errorMessage;

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			errorMessage = getArguments().getString(SearchErrorDialog.class.getName());

			final AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(getActivity(), getTheme());
			} else {
				builder = new AlertDialog.Builder(getActivity());
			}
			builder.setMessage(errorMessage);
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});

			return builder.create();
		}
	}
}
