/*
 * Lets the user set and save the hours for a work order time entry on one day, showing that day's
 * job-hour total and remaining hours as the slider moves. Only the first WorkOrderTimeParam in the
 * arguments is shown and edited. Arguments feed onCreate and also a child CraftSalesPartFragment;
 * onResume starts a loader for the matching DiaryDay row, whose totals drive the summary and, for
 * a new entry, a suggested hour value. The slider, the loader and onResume all write the hours, so
 * isEdited keeps a value the user or the suggestion set from being overwritten. Saving copies the
 * slider value back, runs the save task, starts the send service for that day and then notifies
 * the host.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.timereporting.R;
import com.draterio.timereporting.WorkOrderActivity;
import com.draterio.timereporting.db.DiaryDay;
import com.draterio.timereporting.services.BasicDataCheckService;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.WorkOrderTimeSaveTask;
import com.draterio.timereporting.utils.DefaultDecimalFormat;
import com.draterio.timereporting.utils.TimeSliderHandler;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

import java.util.ArrayList;

public class WorkOrderTimeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = WorkOrderTimeFragment.class.getSimpleName();
	private static void logMethodStart(String method) {
	}

	/**
	 * The only loader id; onCreateLoader returns null for any other id.
	 */
	private static final int LOADER_MAIN = 0;
	
	private WorkOrderTimeFragmentInterface workOrderTimeFragmentInterface;
	
	private TextView lblProject;
	private TextView lblProjectSub;
	private TextView lblProjectCode;
	private TextView sumJobHoursField;
	private TextView remainingJobHoursField;
	private TimeSliderHandler sliderHandler;
	
	/**
	 * Built from the argument list; only element 0 is read or changed here, though the whole array
	 * is passed to the save task.
	 */
	private WorkOrderTimeParam[] workOrderParam;
	/**
	 * True when the entry arrived with exactly zero hours; it controls menu visibility and whether
	 * an hour value is suggested.
	 */
	private boolean isNewRow;
	/**
	 * Set once the slider changes or a suggestion is applied, so resume and later loads leave the
	 * slider value alone.
	 */
	private boolean isEdited;
    /**
     * Day totals from the DiaryDay row; null before the load or when no row exists, which makes
     * the summary show dashes.
     */
    private Double scheduledHours;
    private Double sumJobHours;
    private Double wageHours;
	
	/**
	 * The list must hold at least one element, since onCreate and every later step read index 0.
	 */
	public static WorkOrderTimeFragment newInstance(ArrayList<WorkOrderTimeParam> workOrderTimeParam) {
		logMethodStart("newInstance()");
		WorkOrderTimeFragment fragment = new WorkOrderTimeFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM, workOrderTimeParam);
		fragment.setArguments(args);
		return fragment;
	}
	
	public interface WorkOrderTimeFragmentInterface {
		public void onWorkOrderHoursSet();
	}
	
	@Override
	public void onAttach(Activity activity) {
		logMethodStart("onAttach()");
		super.onAttach(activity);
		
		// Verify that the host activity implements the callback interface
	    try {
	        // Instantiate the WorkOrderTimeFragmentInterface so we can send events to the host
	    	workOrderTimeFragmentInterface = (WorkOrderTimeFragmentInterface) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	    	throw new ClassCastException(activity.toString() + " must implement WorkOrderTimeFragmentInterface");
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		logMethodStart("onCreate()");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		ArrayList<WorkOrderTimeParam> workOrderTimeParamList = getArguments().getParcelableArrayList(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM);
		// TODO need to check if there is more than one parameters sent into this activity
		workOrderParam = workOrderTimeParamList.toArray(new WorkOrderTimeParam[workOrderTimeParamList.size()]);
		// Only an exact zero counts as a new row.
		if (workOrderParam[0].getHours() == 0d) {
			isNewRow = true;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logMethodStart("onCreateView()");
		View parentView = inflater.inflate(R.layout.fragment_set_work_order_time, container, false);
		EditText txtTimeEditHours = (EditText) parentView.findViewById(R.id.timeEditHoursText);
		txtTimeEditHours.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		
		// The child manager restores its fragments after recreation, so this check keeps a second
		// CraftSalesPartFragment from being added to the placeholder.
		if (getChildFragmentManager().findFragmentById(R.id.craftSalesPartFragmentPlaceholder) == null) {
			ArrayList<WorkOrderTimeParam> workOrderTimeParamList = getArguments().getParcelableArrayList(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM);
			
			getChildFragmentManager()
			.beginTransaction()
			.add(R.id.craftSalesPartFragmentPlaceholder, CraftSalesPartFragment.newInstance(workOrderTimeParamList))
			.commit();
		}
		
		findViews(parentView);
		setListeners();
		
		return parentView;
	}
	
	private void findViews(View parentView) {
		lblProject = (TextView) parentView.findViewById(R.id.reportItemHeaderTitle);
		lblProjectSub = (TextView) parentView.findViewById(R.id.reportItemHeaderSubTitle);
		lblProjectCode = (TextView) parentView.findViewById(R.id.reportItemHeaderReportCode);
		sumJobHoursField = (TextView) parentView.findViewById(R.id.dayOverviewFragmentSumJobHours);
		remainingJobHoursField = (TextView) parentView.findViewById(R.id.dayOverviewFragmentRemainingJobHours);
		// A new slider handler is bound to each newly inflated view.
		sliderHandler = new TimeSliderHandler(getActivity(), parentView);
	}
	
	private void setListeners() {
		sliderHandler.setOnHoursChangedListener(new TimeSliderHandler.OnHoursChangedListener() {

			public void onHoursChanged(double hours) {
				updateSummaryInfo(hours);
				// Marked only after the summary refresh, and it then blocks any later reset of the
				// slider.
				isEdited = true;
			}
			
		});
	}
	
	private void updateSummaryInfo(double hours) {
		// Called from the slider listener and the loader, so the fields may not exist yet.
		if (sumJobHoursField == null || remainingJobHoursField == null) return;
		if (scheduledHours == null || sumJobHours == null || wageHours == null) {
			sumJobHoursField.setText("-");
			remainingJobHoursField.setText("-");
			return;
		}
		
		// Replaces this entry's stored hours with the slider value in the day total; example: job
		// hours 6 with this entry stored at 2 and the slider at 3 gives 6 - 2 + 3 = 7.
		double sum = sumJobHours - workOrderParam[0].getHours() + hours;
		// Continuing the example with 8 scheduled and 0 wage hours: 8 + 0 - 7 = 1 remaining; an
		// overrun shows 0, not a negative number.
		double remain = Math.max(0d, scheduledHours + wageHours - sum);
		DefaultDecimalFormat ddf = DefaultDecimalFormat.getInstance();
		sumJobHoursField.setText(ddf.format(sum));
		remainingJobHoursField.setText(ddf.format(remain));
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// initLoader reuses an existing loader with this id, so resuming does not start a second
		// query.
		getLoaderManager().initLoader(LOADER_MAIN, null, this);
		setUIElements();
		Activity activity = getActivity();
		if (activity instanceof WorkOrderActivity) {
			activity.setTitle(R.string.title_activity_set_work_order_time);
		}
	}
	
	
	private void setUIElements() {
		if (sliderHandler != null && isEdited == false) {
			// Restores the entry's stored hours only while nothing has edited the slider.
			sliderHandler.setHours(workOrderParam[0].getHours());
		}
		if (lblProject != null) {
			lblProject.setText(workOrderParam[0].getDescription());
    	}
		if (lblProjectSub != null) {
			lblProjectSub.setText(workOrderParam[0].getPmType());
    	}
		if (lblProjectCode != null) {
			lblProjectCode.setText(workOrderParam[0].getWoNo());
    	}
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.set_project_time, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_discard_hours:
			// Discarding saves the entry with zero hours through the normal save path.
			sliderHandler.setHours(0.0);
			saveData();
		    break;
		case R.id.action_accept_hours:
			// Saving waits until CraftSalesPartFragment's static flags report both its lists
			// loaded; until then a toast is shown and the event is consumed without saving.
			if (!CraftSalesPartFragment.isLoaded || !CraftSalesPartFragment.isSalesLoaded) {
				Toast.makeText(getActivity(), R.string.message_craft_sales_part_loading, Toast.LENGTH_LONG).show();
				return true;
			}
			saveData();
		    break;
		default:
			result = super.onOptionsItemSelected(item);
		    break;
		}
		return result;

	}

	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		logMethodStart("onPrepareOptionsMenu()");
		// Set the visibility according to if this is a new row or an existing row 
		MenuItem delete = menu.findItem(R.id.action_discard_hours);
		// Delete shows only for an existing row with the MWO preference off; accept shows for a
		// new row or when the preference is off. Example: an existing row with the preference on
		// shows neither.
		delete.setVisible(!(isNewRow || PropertyUtils.get(getActivity(), BasicDataCheckService.PREF_MWO_ENABLED, false)));
		MenuItem accept = menu.findItem(R.id.action_accept_hours);
		accept.setVisible(isNewRow || !PropertyUtils.get(getActivity(), BasicDataCheckService.PREF_MWO_ENABLED, false));
		super.onPrepareOptionsMenu(menu);
	}
	
	private void saveData() {
		// The slider value becomes the entry's hours before it is handed to the save task.
		workOrderParam[0].setHours(sliderHandler.getHours());
		// TODO need to ensure that objVersion is ever changing...  in a prettier way
		workOrderParam[0].setObjVersion(workOrderParam[0].getObjVersion() + "_");
		
		WorkOrderTimeSaveTask.SaveParam param = new WorkOrderTimeSaveTask.SaveParam();
		// The application context is passed on, not the activity, so the task and the service get
		// no reference to the activity.
		param.context = getActivity().getApplicationContext();
		param.workOrderTimeParams = workOrderParam;
		new WorkOrderTimeSaveTask().execute(param);
		
		Intent sendIntent = new Intent(param.context, DiarySendService.class);
		// Start and end are both the entry's day, so only that day is sent.
		sendIntent.putExtra(DiarySendService.EXTRA_START_DATE, workOrderParam[0].getDayDate().getTime());
		sendIntent.putExtra(DiarySendService.EXTRA_END_DATE, workOrderParam[0].getDayDate().getTime());
		AwakeIntentServiceStarter.startWork(param.context, sendIntent);
		
		// The host is told last, after the save and the send have been started.
		workOrderTimeFragmentInterface.onWorkOrderHoursSet();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		logMethodStart("onCreateLoader(" + id + ")");
		Loader<Cursor> result = null;
		switch (id) {
		case LOADER_MAIN:
			DiaryDay diaryDay = new DiaryDay();
			// Selects the diary row whose dayDate equals the entry's day.
			QueryBuilder.Query<DiaryDay> query = QueryBuilder.selectAllFrom(diaryDay)
					.where(diaryDay.dayDate).is(workOrderParam[0].getDayDate())
					.getQuery();
			result = LoaderHelper.query(getActivity(), query);
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		logMethodStart("onLoadFinished()");
		switch (loader.getId()) {
		case LOADER_MAIN:
			DiaryDay diaryDay = new DiaryDay();
			// Only the first row is read; an empty cursor clears the totals so the summary shows
			// dashes.
			if (data.moveToFirst()) {
				diaryDay.valuesFromCursor(data);
				setSummaryParams(diaryDay);
			}
			else unsetSummaryParams();
			break;
		default:
			break;
		}
	}
    
	private void setSummaryParams(DiaryDay diaryDay) {
		scheduledHours = diaryDay.scheduledHours.getValue();
		sumJobHours = diaryDay.jobHours.getValue();
		wageHours = diaryDay.wageHours.getValue();
    	
    	if (isNewRow && isEdited == false) {
			// Get a suiting hour value
			double suggestedValue = Math.max(0d, scheduledHours + wageHours - sumJobHours);
			sliderHandler.setHours(suggestedValue);
			// Marking the slider as edited keeps a later reload from applying the suggestion again
			// or resetting it on resume.
			isEdited = true;
		}
		// Refreshes the summary with whatever the slider now holds, suggested or user-set.
		updateSummaryInfo(sliderHandler.getHours());
	}
	
	private void unsetSummaryParams() {
    	scheduledHours = null;
    	sumJobHours = null;
    	wageHours = null;
		updateSummaryInfo(sliderHandler.getHours());
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

}
