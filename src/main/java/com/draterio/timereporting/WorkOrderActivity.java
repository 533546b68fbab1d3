package com.draterio.timereporting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.draterio.appbase.IfsActivity;
import com.draterio.timereporting.fragments.CraftListFragment;
import com.draterio.timereporting.fragments.CraftSalesPartFragment;
import com.draterio.timereporting.fragments.OnCraftSelectedListener;
import com.draterio.timereporting.fragments.OnReportCodeSelectedListener;
import com.draterio.timereporting.fragments.OnSalesPartSelectedListener;
import com.draterio.timereporting.fragments.SalesPartListFragment;
import com.draterio.timereporting.fragments.WorkOrderSearchFragment;
import com.draterio.timereporting.fragments.WorkOrderTimeFragment;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

import java.util.ArrayList;

/**
 * The class handling showing fragments related to work order time reporting.
 * This activity can be called to either search for a work order and report time on it or
 * to edit an existing work order time entry.
 * 
 */
public class WorkOrderActivity extends IfsActivity implements WorkOrderTimeFragment.WorkOrderTimeFragmentInterface,
		OnReportCodeSelectedListener, OnCraftSelectedListener,
		OnSalesPartSelectedListener, CraftSalesPartFragment.CraftSalesPartInterface {

	private static final String TAG = WorkOrderActivity.class.getSimpleName();

	/**
	 * These strings are the keys used with findFragmentByTag; each fragment must be added under
	 * its own tag for the lookups below to find it.
	 */
	public static final String TAG_WORK_ORDER_SEARCH_FRAGMENT = "search_project_fragment";
	public static final String TAG_CRAFT_LIST_FRAGMENT = "craft_select_fragment";
	public static final String TAG_SALES_PART_LIST_FRAGMENT = "craft_sales_part_fragment";
	public static final String TAG_WORK_ORDER_TIME_FRAGMENT = "work_order_time_fragment";
	/**
	 * In edit mode this is set from the first entry's date; in search mode it comes from the
	 * intent and may be null.
	 */
	private DateParam dateParam;

	/**
	 * Only the listener from the latest selectCraft call is kept; it is not saved, so after
	 * recreation it stays null until selectCraft runs again.
	 */
	private OnCraftSelectedListener onCSListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logMethodStart("onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_work_order_time);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		/*
		 * Manage extras
		 */
		manageIntentExtras();
	}

	/**
	 * The cast of the parcelable list is unchecked, so the extra must hold WorkOrderTimeParam
	 * items.
	 */
	@SuppressWarnings("unchecked")
	private void manageIntentExtras() {

		Intent intent = getIntent();

		/*
		 * This activity supports two entry points:
		 * 1. to create/edit the time reported for an existing work order time entry.
		 * 2. to search for a work order which time to report
		 */

		if (intent.hasExtra(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM)) {
			/*
			 * Get array list of WorkOrderTimeParam, and initialize the create/edit fragment.
			 * The date of the report is taken from the first entry and kept in a
			 * local variable to be able to send it to the day overview activity
			 * when up is clicked.
			 */
			ArrayList<WorkOrderTimeParam> woTimeParamArray = intent
					.getParcelableArrayListExtra(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM);
			// The extra must hold at least one entry, otherwise get(0) throws; later entries do
			// not affect the date.
			dateParam = new DateParam(woTimeParamArray.get(0).getDayDate());

			WorkOrderTimeFragment workOrderTimeFragment = (WorkOrderTimeFragment) getSupportFragmentManager()
					.findFragmentByTag(TAG_WORK_ORDER_TIME_FRAGMENT);
			// After recreation the fragment manager restores the fragment, so adding it again
			// would stack a duplicate.
			if (workOrderTimeFragment == null) {
				workOrderTimeFragment = WorkOrderTimeFragment.newInstance(woTimeParamArray);
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.workOrderFragmentPlaceholder, workOrderTimeFragment,
								TAG_WORK_ORDER_TIME_FRAGMENT).commit();
			}
		} else {
			/*
			 * The dateParam is read from the intent; it may be null.
			 */
			dateParam = intent.getParcelableExtra("EXTRA_DATE_PARAM");

			/*
			 * Show work order search fragment
			 */
			FragmentManager fm = getSupportFragmentManager();
			WorkOrderSearchFragment woSearchFragment = (WorkOrderSearchFragment) fm
					.findFragmentByTag(TAG_WORK_ORDER_SEARCH_FRAGMENT);
			// Same reason as in edit mode: add only when no restored fragment exists.
			if (woSearchFragment == null) {
				woSearchFragment = WorkOrderSearchFragment.newInstance(dateParam);
				fm.beginTransaction()
						.add(R.id.workOrderFragmentPlaceholder, woSearchFragment,
								TAG_WORK_ORDER_SEARCH_FRAGMENT).commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// While the craft or sales part list is shown, up returns to the previous fragment
			// instead of leaving the activity.
			if (getSupportFragmentManager().findFragmentByTag(TAG_CRAFT_LIST_FRAGMENT) == null
					&& getSupportFragmentManager().findFragmentByTag(
							TAG_SALES_PART_LIST_FRAGMENT) == null) {
				/*
				 * Navigate to the day overview for the known date, otherwise
				 * navigate up to the parent activity.
				 */
				if (dateParam != null) {
					Intent intent = new Intent(this, DayOverviewActivity.class);
					intent.putExtra("EXTRA_DATE_PARAM", dateParam);
					// The date extra makes the day overview open on the date being edited.
					NavUtils.navigateUpTo(this, intent);
				} else {
					NavUtils.navigateUpFromSameTask(this);
				}
			} else {
				getSupportFragmentManager().popBackStack();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void selectCraft(WorkOrderTimeParam[] params, OnCraftSelectedListener listener) {
		/*
		 * The listener to be notified once craft is selected. In WorkOrderTimeFragment when the
		 * user clicks select..., here we define the interface and in
		 * CraftListFragment we call the listener's method onCraftSelected at
		 * the right time.
		 */
		onCSListener = listener;

		// Replaces the time fragment; the back stack entry lets back, up or onCraftSelected return
		// to it.
		CraftListFragment craftFragment = CraftListFragment.newInstance(params);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.workOrderFragmentPlaceholder, craftFragment,
						TAG_CRAFT_LIST_FRAGMENT).addToBackStack(TAG_CRAFT_LIST_FRAGMENT).commit();
	}

	@Override
	public void selectSalesPart(WorkOrderTimeParam[] params, OnSalesPartSelectedListener listener) {
		/*
		 * Show the sales part list; the given listener is not kept.
		 */
		SalesPartListFragment salesPartFragment = SalesPartListFragment.newInstance(params);
		// Added to the back stack so onSalesPartSelected or back can pop it.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.workOrderFragmentPlaceholder, salesPartFragment,
						TAG_SALES_PART_LIST_FRAGMENT)
				.addToBackStack(TAG_SALES_PART_LIST_FRAGMENT).commit();
	}

	@Override
	public void onWorkOrderHoursSet() {
		/*
		 * Once hours has been set for the work order we simply finish the activity.
		 */
		finish();
	}

	@Override
	public void onCraftSelected(WorkOrderTimeParam[] params) {
		/*
		 * Pop CraftListFragment from back stack, and pass the craft back to
		 * the class implementing the interface if one was defined.
		 */
		getSupportFragmentManager().popBackStack();
		// Null when selectCraft has not run since the activity was created.
		if (onCSListener != null) {
			onCSListener.onCraftSelected(params);
		}
	}

	@Override
	public void onSalesPartSelected(WorkOrderTimeParam[] params) {
		/*
		 * Pop SalesPartListFragment from back stack.
		 */
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onReportCodeSelected(Bundle args) {
		logMethodStart("onReportCodeSelected");

		/*
		 * We add the date to the selected WorkOrderTimeParam so that
		 * WorkOrderTimeFragment knows which date is edited.
		 */
		WorkOrderTimeParam workOrderParam = args
				.getParcelable(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM);
		// dateParam must be non-null here; in search mode it is null when the intent had no
		// EXTRA_DATE_PARAM.
		workOrderParam.setDayDate(dateParam.toJavaDate());

		ArrayList<WorkOrderTimeParam> workOrderParams = new ArrayList<WorkOrderTimeParam>();
		workOrderParams.add(workOrderParam);

		WorkOrderTimeFragment workOrderFragment = WorkOrderTimeFragment
				.newInstance(workOrderParams);

		/*
		 * We use FragmentTransaction to be able to use addToBackStack to put the
		 * fragment to the back stack.
		 */
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.workOrderFragmentPlaceholder, workOrderFragment, TAG_WORK_ORDER_TIME_FRAGMENT);
		// Back returns to the search fragment rather than closing the activity.
		ft.addToBackStack(TAG_WORK_ORDER_TIME_FRAGMENT);
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		/*
		 * If the current fragment is a work order search fragment, then if it
		 * has something in back stack, pop that. In all other cases we allow
		 * the super implementation to handle back press.
		 */
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.workOrderFragmentPlaceholder);
		if (fragment != null) {
			if (fragment instanceof WorkOrderSearchFragment) {
				// Steps inside the search fragment are undone one at a time before the activity
				// handles back.
				if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
					fragment.getChildFragmentManager().popBackStack();
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	private void logMethodStart(String methodName) {
	}
}
