/*
 * Lets the user set the hours and the invoice and internal comments of one project time row for a
 * day, and shows how that change affects the day's totals. onCreate unpacks the ProjectTimeParam
 * list from the arguments and starts a loader for the DiaryDay row of the first entry's date. When
 * it loads, that row's scheduled, job and wage hours feed a summary that each slider move
 * recomputes. Accepting or discarding writes the slider value and comments into the first entry,
 * runs ProjectTimeSaveTask, starts DiarySendService for that single day and then tells the host
 * activity, which must implement ProjectTimeFragmentInterface.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.TextView;

import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.timereporting.ProjectActivity;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.DiaryDay;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.ProjectTimeSaveTask;
import com.draterio.timereporting.utils.DefaultDecimalFormat;
import com.draterio.timereporting.utils.ProjectTimeParam;
import com.draterio.timereporting.utils.TimeSliderHandler;

import java.util.ArrayList;

public class ProjectTimeFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = ProjectTimeFragment.class
			.getSimpleName();

	private TextView lblProject;
	private TextView lblProjectSub;
	private TextView lblProjectCode;
	private TextView sumJobHoursField;
	private TextView remainingJobHoursField;
	private EditText txtInvoiceComment;
	private EditText txtInternalComment;

	private TimeSliderHandler sliderHandler;
	/**
	 * The three day totals stay null until a DiaryDay row loads, and go back to null when none
	 * exists; while any is null the summary shows "-".
	 */
	private Double scheduledHours;
	private Double sumJobHours;
	private Double wageHours;
	/**
	 * isNewRow is set only in onCreate, when the first entry's project activity id is 0. isEdited
	 * blocks the prefill in setSummaryParams once the hours have been set.
	 */
	private boolean isNewRow;
	private boolean isEdited;
	
	/**
	 * Only element 0 is read or changed here, but the whole array goes to the save task.
	 */
	ProjectTimeParam projectParam[];

	public interface ProjectTimeFragmentInterface {
		public void onProjectHoursSet();
	}

	private ProjectTimeFragmentInterface projectTimeFragmentInterface;

	/**
	 * The list must hold at least one entry, because onCreate and every later method read element
	 * 0.
	 */
	public static ProjectTimeFragment newInstance(ArrayList<ProjectTimeParam> param) {
		ProjectTimeFragment fragment = new ProjectTimeFragment();
		
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(ProjectTimeParam.PROJECT_TIME_PARAM, param);
		
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// to enable onCreateOptionsMenu
		setHasOptionsMenu(true);
		
		ArrayList<ProjectTimeParam> projectTimeParam = null;
		projectTimeParam = getArguments()
				.getParcelableArrayList(ProjectTimeParam.PROJECT_TIME_PARAM);
		
		projectParam = projectTimeParam.toArray(new ProjectTimeParam[projectTimeParam
				.size()]);

		if (projectParam[0].getProjectActivityId() == 0){
			isNewRow = true;
			isEdited = false;
		}
		// Loader id 0 with this fragment as the callbacks, so onLoadFinished receives the DiaryDay
		// cursor.
		getLoaderManager().initLoader(0, null, this);
	}



	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof ProjectActivity) {
			getActivity().setTitle(R.string.title_activity_set_project_time);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.set_project_time, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		
		if (item.getItemId() == R.id.action_accept_hours){
			saveData();
		}
		else {
			if (item.getItemId() == R.id.action_discard_hours){
				// Discard saves the row with zero hours rather than skipping the save, so it goes
				// through the same save and send path as accept.
				sliderHandler.setHours(0);
				saveData();
			}
			else{
				returnValue = super.onOptionsItemSelected(item);
			}
		}
		return returnValue;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		MenuItem item;

		item = menu.findItem(R.id.action_discard_hours);
		// Discard is hidden for a new row, which has nothing stored yet to discard.
		item.setVisible(!isNewRow);
		
	    super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(
				R.layout.fragment_set_project_time, container, false);

		lblProject = (TextView) fragmentView
				.findViewById(R.id.reportItemHeaderTitle);
		lblProjectSub = (TextView) fragmentView
				.findViewById(R.id.reportItemHeaderSubTitle);
		lblProjectCode = (TextView) fragmentView
				.findViewById(R.id.reportItemHeaderReportCode);

		sumJobHoursField = (TextView) fragmentView
				.findViewById(R.id.dayOverviewFragmentSumJobHours);
		remainingJobHoursField = (TextView) fragmentView
				.findViewById(R.id.dayOverviewFragmentRemainingJobHours);
		txtInvoiceComment = (EditText) fragmentView
				.findViewById(R.id.setProjectTimeFragmentInvoiceComment);
		txtInternalComment = (EditText) fragmentView
				.findViewById(R.id.setProjectTimeFragmentInternalComment);

		sliderHandler = new TimeSliderHandler(getActivity(), fragmentView);
		// Each slider change refreshes the totals and marks the row edited, so a later load cannot
		// overwrite the user's value with the prefill.
		sliderHandler.setOnHoursChangedListener(new TimeSliderHandler.OnHoursChangedListener() {
			@Override
			public void onHoursChanged(double hours) {
				updateSummaryInfo(hours);
				isEdited = true;
			}
		});

		// The views start from the stored values once; a resume keeps what the user has changed.
		setUIElements();

		// Inflate the layout for this fragment
		return fragmentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity is cast here so saveData can call onProjectHoursSet; a host
			// without the interface fails at attach with a message naming it.
			this.projectTimeFragmentInterface = (ProjectTimeFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ProjectTimeFragmentInterface");
		}
	}

	/**
	 * Each view is null-checked, so a call before onCreateView sets only what exists. The code
	 * label joins the activity short name and the report code with a dot.
	 */
	private void setUIElements() {

		if (sliderHandler != null)
			sliderHandler.setHours(projectParam[0].getHours());

		if (lblProject != null)
			lblProject.setText(projectParam[0].getTitle());

		if (lblProjectSub != null)
			lblProjectSub.setText(projectParam[0].getSubTitle());

		if (lblProjectCode != null) {
			String lblCode = projectParam[0].getActivityShortName() + "."
					+ projectParam[0].getReportCode();
			lblProjectCode.setText(lblCode);
		}

		if (txtInvoiceComment != null)
			txtInvoiceComment.setText(projectParam[0].getInvoiceComment());
		if (txtInternalComment != null)
			txtInternalComment.setText(projectParam[0].getInternalComment());
	}

	private void setSummaryParams(DiaryDay diaryDay) {
		scheduledHours = diaryDay.scheduledHours.getValue();
		sumJobHours = diaryDay.jobHours.getValue();
		wageHours = diaryDay.wageHours.getValue();

		if (isNewRow && !isEdited){
			// Set the time only for the first report
			// if the report is started by clicking on "New" 
			// and it is not edited yet
			double remainingTimePerDay= Math.max(0, scheduledHours.doubleValue() + wageHours.doubleValue() - sumJobHours.doubleValue());
			sliderHandler.setHours(remainingTimePerDay);
			// Setting isEdited here keeps a second load result, such as a redelivered cursor, from
			// replacing the prefilled value.
			isEdited=true;
		}			
		updateSummaryInfo(sliderHandler.getHours());
	}

	private void unsetSummaryParams() {
		scheduledHours = null;
		sumJobHours = null;
		wageHours = null;
		updateSummaryInfo(sliderHandler.getHours());
	}

	private void updateSummaryInfo(double additionalHours) {
		if (sumJobHoursField != null && remainingJobHoursField != null) {
			if (scheduledHours != null && sumJobHours != null
					&& wageHours!= null) {
				// The stored hours of this row are removed from the day total and the slider value
				// is added in their place. Example: total 7.5 including a stored 2, slider at 3,
				// gives 8.5; with scheduled 8 and wage 0 the remainder is max(0, -0.5) = 0.
				double newHours = sumJobHours - projectParam[0].getHours()
						+ additionalHours;
				double remainingTimePerDay = Math.max(0, scheduledHours.doubleValue() + wageHours.doubleValue() - newHours);

				sumJobHoursField.setText(DefaultDecimalFormat.getInstance()
						.format(newHours));
				remainingJobHoursField.setText(DefaultDecimalFormat
						.getInstance().format(remainingTimePerDay));
			} else {
				sumJobHoursField.setText("-");
				remainingJobHoursField.setText("-");
			}
		}
	}

	private void saveData() {
		ProjectTimeSaveTask.SaveParam saveParam = new ProjectTimeSaveTask.SaveParam();
		saveParam.context = getActivity().getApplicationContext();

		// The current slider and comment values are copied into the first entry before it is
		// handed to the save task.
		projectParam[0].setHours(sliderHandler.getHours());
		projectParam[0].setInvoiceComment(txtInvoiceComment.getText()
				.toString());
		projectParam[0].setInternalComment(txtInternalComment.getText()
				.toString());

		// Each save appends one underscore to the version string, so two saves turn "v" into
		// "v__".
		projectParam[0].setObjVersion(projectParam[0].getObjVersion() + "_");

		saveParam.projectTimeParams = projectParam;

		new ProjectTimeSaveTask().execute(saveParam);

		// The send service is started right after the save task, and this code does not wait for
		// the task to finish first.
		Intent sendIntent = new Intent(saveParam.context,
				DiarySendService.class);
		// The start and end extras carry the same date, so the send covers only this row's day.
		sendIntent.putExtra(DiarySendService.EXTRA_START_DATE, projectParam[0].getDayDate()
				.getTime());
		sendIntent.putExtra(DiarySendService.EXTRA_END_DATE, projectParam[0].getDayDate().getTime());

		AwakeIntentServiceStarter.startWork(saveParam.context, sendIntent);

		// The host is told only after the save and the send have been started.
		projectTimeFragmentInterface.onProjectHoursSet();
	}
		
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		DiaryDay dd = new DiaryDay();

		// The query selects the DiaryDay rows whose dayDate equals the first entry's day.
		QueryBuilder.Query<DiaryDay> query = QueryBuilder
		.selectAllFrom(dd)
		.where(dd.dayDate)
		.is(projectParam[0].getDayDate())
		.getQuery();

		return LoaderHelper.query(getActivity(), query);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		DiaryDay rec = new DiaryDay();

		// Only the first matching row is read. An empty cursor clears the totals instead.
		if (cursor.moveToFirst()) {
			rec.valuesFromCursor(cursor);
			setSummaryParams(rec);
		} else{
			unsetSummaryParams();
		}		
	}

	/**
	 * Nothing is released here, because the cursor is never kept past onLoadFinished.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {

	}

}
