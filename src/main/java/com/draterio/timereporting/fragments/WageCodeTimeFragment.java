/*
 * Edits the hours booked to one wage code on one day. The WageCodeTimeParam comes from the
 * arguments. Loader 0 loads that date's DiaryDay for its scheduled, job and wage hours, and the
 * remaining-hours summary is recomputed on every slider move. A new row (saved hours 0) gets its
 * slider prefilled once from those totals. Accept saves the slider value, discard saves zero, and
 * both start WageCodeTimeSaveTask and then notify the host activity.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.timereporting.R;
import com.draterio.timereporting.WageCodeActivity;
import com.draterio.timereporting.db.DiaryDay;
import com.draterio.timereporting.services.WageCodeTimeSaveTask;
import com.draterio.timereporting.utils.DefaultDecimalFormat;
import com.draterio.timereporting.utils.TimeSliderHandler;
import com.draterio.timereporting.utils.WageCodeTimeParam;

public class WageCodeTimeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	@SuppressWarnings("unused")
	private static final String TAG = WageCodeTimeFragment.class.getSimpleName();

	/**
	 * The three day totals stay null until the loader delivers a row, and are set back to null
	 * when the date has none; while any is null the summary shows "-".
	 */
	private TimeSliderHandler sliderHandler;
	private Double sumJobHours;
	private Double scheduledHours;
	private Double wageHours;

	private TextView sumJobHoursField;
	private TextView remainingJobHoursField;
	private TextView lblProject;
	private TextView lblProjectSub;
	private TextView lblProjectCode;

	/**
	 * isNewRow hides the discard action and allows the one-time prefill. isEdited is set by the
	 * first slider change or by the prefill, and after that neither setUIElements nor
	 * setInitialTime moves the slider again.
	 */
	private boolean isNewRow;
	private boolean isEdited;

	WageCodeTimeParam wageCodeParam;

	private WageCodeTimeFragmentInterface wageCodeTimeFragmentInterface;

	public static WageCodeTimeFragment newInstance(final WageCodeTimeParam param) {
		final WageCodeTimeFragment frag = new WageCodeTimeFragment();
		final Bundle b = new Bundle();
		b.putParcelable(WageCodeTimeParam.WAGE_CODE_TIME_PARAM, param);
		frag.setArguments(b);
		return frag;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Requires arguments set by newInstance; a saved value of 0 hours marks the entry as new.
		wageCodeParam = getArguments().getParcelable(WageCodeTimeParam.WAGE_CODE_TIME_PARAM);
		if (wageCodeParam.getHours() == 0) {
			isNewRow = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getLoaderManager().initLoader(0, null, this);

		// Runs on every resume; the slider goes back to the saved hours only until it has been
		// edited.
		setUIElements();

		if (getActivity() instanceof WageCodeActivity) {
			getActivity().setTitle(R.string.title_activity_set_wage_code_time);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.set_project_time, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean retValue;

		if (item.getItemId() == R.id.action_accept_hours) {
			saveData();
			retValue = true;

		} else if (item.getItemId() == R.id.action_discard_hours) {
			// Discard uses the same save path as accept, with the hours forced to 0.
			sliderHandler.setHours(0);
			saveData();
			retValue = true;

		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.action_discard_hours);
		// Discard is offered only when an existing entry is being edited.
		item.setVisible(!isNewRow);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.fragment_set_wagecode_time, container, false);

		lblProject = (TextView) layout.findViewById(R.id.reportItemHeaderTitle);
		lblProjectSub = (TextView) layout.findViewById(R.id.reportItemHeaderSubTitle);
		lblProjectCode = (TextView) layout.findViewById(R.id.reportItemHeaderReportCode);
		sumJobHoursField = (TextView) layout.findViewById(R.id.dayOverviewFragmentSumJobHours);
		remainingJobHoursField = (TextView) layout.findViewById(R.id.dayOverviewFragmentRemainingJobHours);

		sliderHandler = new TimeSliderHandler(getActivity(), layout);
		// Every slider change refreshes the summary and marks the entry as edited.
		sliderHandler.setOnHoursChangedListener(new TimeSliderHandler.OnHoursChangedListener() {
			@Override
			public void onHoursChanged(final double newHours) {
				updateSummaryInfo(newHours);
				isEdited = true;
			}
		});

		return layout;

	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			wageCodeTimeFragmentInterface = (WageCodeTimeFragmentInterface) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement WageCodeTimeFragmentInterface");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		final DiaryDay dd = new DiaryDay();
		final QueryBuilder.Query<DiaryDay> query = QueryBuilder.selectAllFrom(dd).where(dd.dayDate).is(wageCodeParam.getDayDate()).getQuery();
		return LoaderHelper.query(getActivity(), query);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		final DiaryDay rec = new DiaryDay();

		// Only the first row for the date is used; an empty cursor clears the totals.
		if (cursor.moveToFirst()) {
			rec.valuesFromCursor(cursor);
			setSummaryParams(rec);
		} else {
			unsetSummaryParams();
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> cursor) {
		// Do nothing
	}

	private void setUIElements() {
		if (sliderHandler != null && !isEdited) {
			sliderHandler.setHours(wageCodeParam.getHours());
			updateSummaryInfo(wageCodeParam.getHours());
		}
		if (lblProject != null) {
			lblProject.setText(wageCodeParam.getwCodeName());
		}
		if (lblProjectSub != null) {
			lblProjectSub.setText(wageCodeParam.getwCodeGroup());
		}
		if (lblProjectCode != null) {
			lblProjectCode.setText(wageCodeParam.getwCode());
		}

		setInitialTime();
	}

	private void setSummaryParams(final DiaryDay diaryDay) {
		scheduledHours = diaryDay.scheduledHours.getValue();
		sumJobHours = diaryDay.jobHours.getValue();
		wageHours = diaryDay.wageHours.getValue();

		setInitialTime();
		updateSummaryInfo(sliderHandler.getHours());
	}

	private void unsetSummaryParams() {
		scheduledHours = null;
		sumJobHours = null;
		wageHours = null;

		updateSummaryInfo(sliderHandler.getHours());
	}

	/**
	 * Example: modifier -1, scheduled 8, wage 0, job 6 gives -1*-1*(8+0-6) = 2 hours on the
	 * slider; with modifier 1 the result is -2 and the slider is left alone. isEdited is set
	 * either way, so the prefill is tried only once, after all three totals have loaded.
	 */
	private void setInitialTime() {
		if (scheduledHours != null && sumJobHours != null && wageHours != null && isNewRow && !isEdited) {

			final double fillTime = -1L * wageCodeParam.getTimeModifier() * (scheduledHours + wageHours - sumJobHours);
			if (fillTime > 0) {
				sliderHandler.setHours(fillTime);
			}
			isEdited = true;
		}
	}

	/**
	 * The formula swaps this entry's saved hours for the slider value and clamps at 0. Example:
	 * scheduled 8, job 6, wage 0, modifier -1, saved 0, slider 2 gives 8-6+0-0-2 = 0. It does
	 * nothing before onCreateView has bound the fields.
	 */
	private void updateSummaryInfo(final double newHours) {
		if (sumJobHoursField != null && remainingJobHoursField != null) {
			if (scheduledHours != null && sumJobHours != null && wageHours != null) {
				final long modifier = wageCodeParam.getTimeModifier();
				final double remainingHours = Math.max(0, scheduledHours - sumJobHours + wageHours - (modifier * wageCodeParam.getHours()) + (modifier * newHours));

				sumJobHoursField.setText(DefaultDecimalFormat.getInstance().format(sumJobHours));
				remainingJobHoursField.setText(DefaultDecimalFormat.getInstance().format(remainingHours));
			} else {
				sumJobHoursField.setText("-");
				remainingJobHoursField.setText("-");
			}
		}
	}

	private void saveData() {
		// Each save appends "_" to the parameter's current objVersion string.
		wageCodeParam.setObjVersion(wageCodeParam.getObjVersion() + "_");

		final WageCodeTimeSaveTask.SaveParam saveParam = new WageCodeTimeSaveTask.SaveParam();
		saveParam.context = getActivity().getApplicationContext();
		saveParam.newHours = sliderHandler.getHours();
		saveParam.wageCodeParam = wageCodeParam;

		// The save runs as a background task, and the host is notified right after it starts, not
		// when it finishes.
		new WageCodeTimeSaveTask().execute(saveParam);

		// Notify container that values was set and saved
		wageCodeTimeFragmentInterface.onWageCodeHoursSet();
	}

	/**
	 * The host activity must implement this; onAttach checks it with a cast.
	 */
	public static interface WageCodeTimeFragmentInterface {
		public void onWageCodeHoursSet();
	}
}
