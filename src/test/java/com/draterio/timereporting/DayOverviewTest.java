/*
 * Tests the day overview in try-me mode against the previous month's synced data, with each test
 * opening the screen on a weekday of that month. Most tests start DayOverviewActivity with the day
 * as EXTRA_DATE_PARAM and read its list rows and hour totals. Some tests first add two wage-code
 * hours through the same save task the editor uses. The editors and the Up target are checked by
 * reading the intents the screen starts, without running those activities.
 */
package com.draterio.timereporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.AppTest;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.services.WageCodeReceiveService;
import com.draterio.timereporting.services.WageCodeTimeSaveTask;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.ProjectTimeParam;
import com.draterio.timereporting.utils.WageCodeTimeParam;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

/**
 * The day overview in try-me, opened as the month opens it.
 */
public class DayOverviewTest extends AppTest {

	/**
	 * The weekday under test, set before each test once try-me is entered and the previous month
	 * is synced.
	 */
	private DateParam day;
	/**
	 * Kept by open() so a test can pause and resume the same activity, as when an editor returns
	 * to it.
	 */
	private ActivityController<DayOverviewActivity> controller;

	@Before
	public void syncTryMe() throws Exception {
		// Try-me must be entered before the sync, and the sync must finish before a weekday is
		// picked, so that the day has its synced project row.
		enterTryMe();
		syncPreviousMonth();
		day = weekdayOfPreviousMonth();
	}

	private DayOverviewActivity open(DateParam date) throws Exception {
		// The date goes in under the same extra key the month overview uses, so the screen opens
		// as it does from a calendar tap.
		Intent intent = new Intent(app, DayOverviewActivity.class).putExtra("EXTRA_DATE_PARAM", date);
		controller = Robolectric.buildActivity(DayOverviewActivity.class, intent).setup();
		settle();
		return controller.get();
	}

	private static ListView rows(DayOverviewActivity activity) {
		return (ListView) find(activity, R.id.dayOverviewList);
	}

	private static String text(DayOverviewActivity activity, int id) {
		return ((TextView) find(activity, id)).getText().toString();
	}

	/** Two hours of a wage code, entered as WageCodeTimeFragment saves them. */
	private void saveWageCodeHours(DateParam date, String code) throws Exception {
		// Running the wage-code receive service first fills the wage-code table, so the query
		// below finds a row for the code.
		AwakeIntentServiceStarter.startWork(app, WageCodeReceiveService.class);
		runStartedServices();
		WageCode wc = new WageCode();
		QueryBuilder.Query<WageCode> query = QueryBuilder.selectAllFrom(wc).where(wc.wCode).is(code).getQuery();
		WageCodeTimeParam param = new WageCodeTimeParam();
		// The wage-code fields come from the stored row, and the day date comes from the date
		// under test, so the saved hours land on that day.
		param.setWageCodeFields(DbHelper.get(app, query));
		param.setDayDate(date.toJavaDate());
		WageCodeTimeSaveTask.SaveParam save = new WageCodeTimeSaveTask.SaveParam();
		save.context = app;
		save.newHours = 2;
		save.wageCodeParam = param;
		// get() blocks until the task has finished, so the hours are stored before the caller
		// opens or resumes the day screen.
		new WageCodeTimeSaveTask().execute(save).get();
		// Drops any services still queued, so later calls that run services in the test do not
		// pick them up.
		dropStartedServices();
	}

	@Test
	public void showsTheDaysRowsAndTotals() throws Exception {
		DayOverviewActivity activity = open(day);
		// The synced day holds one project row: 8.0 hours of Implementation, which leaves 0.0
		// hours remaining.
		assertEquals(1, rows(activity).getAdapter().getCount());
		View row = rows(activity).getAdapter().getView(0, null, rows(activity));
		assertEquals("Implementation", ((TextView) row.findViewById(R.id.reportItemHeaderTitle)).getText().toString());
		assertEquals("TEIMP.EXT.10.WORK", ((TextView) row.findViewById(R.id.reportItemHeaderReportCode)).getText().toString());
		assertEquals("8.0", text(activity, R.id.dayOverviewFragmentSumJobHours));
		assertEquals("0.0", text(activity, R.id.dayOverviewFragmentRemainingJobHours));

		// the overtime row adds to what remains, and shows when the editor returns
		saveWageCodeHours(day, "OT50");
		// Pausing and resuming does what returning from an editor does, so the screen reloads and
		// shows the overtime row.
		controller.pause().resume();
		settle();
		assertEquals(2, rows(activity).getAdapter().getCount());
		// Two hours of OT50 on top of a full 8.0-hour day make 2 rows and leave 2.0 remaining
		// hours, up from 0.0.
		assertEquals("2.0", text(activity, R.id.dayOverviewFragmentRemainingJobHours));
	}

	@Test
	public void addButtonsOpenTheEditorsForTheDay() throws Exception {
		DayOverviewActivity activity = open(day);
		// The two arrays are parallel: button i must start editor i.
		int[] buttons = { R.id.dayOverviewAddProject, R.id.dayOverviewAddWageCode, R.id.dayOverviewAddWorkOrder, R.id.dayOverviewAddRecent };
		Class<?>[] editors = { ProjectActivity.class, WageCodeActivity.class, WorkOrderActivity.class, SetRecentTimeActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(View.VISIBLE, find(activity, buttons[i]).getVisibility());
			find(activity, buttons[i]).performClick();
			// Each click starts one activity, and taking the intent here consumes it, so the next
			// pass of the loop reads only its own button's intent.
			Intent intent = nextStartedActivity();
			assertEquals(editors[i].getName(), intent.getComponent().getClassName());
			assertEquals(day.toJavaDate(), ((DateParam) intent.getParcelableExtra("EXTRA_DATE_PARAM")).toJavaDate());
		}
	}

	@Test
	public void projectAndWorkOrderEntriesFollowTheSettings() throws Exception {
		// The setting is stored before the activity is created, because the button visibility is
		// checked right after opening.
		com.draterio.appframework.PropertyUtils.set(app, "project_enabled", false);
		DayOverviewActivity activity = open(day);
		assertEquals(View.GONE, find(activity, R.id.dayOverviewAddProject).getVisibility());
		assertEquals(View.VISIBLE, find(activity, R.id.dayOverviewAddWorkOrder).getVisibility());
	}

	@Test
	public void aRowOpensItsEditorWithTheDaysRows() throws Exception {
		// VAC is saved before opening, so the list holds the synced project row and a VAC
		// wage-code row.
		saveWageCodeHours(day, "VAC");
		DayOverviewActivity activity = open(day);
		ListView list = rows(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
			Intent intent = nextStartedActivity();
			// Each row is checked by the editor it opens, so the test does not depend on the order
			// of the rows.
			if (intent.getComponent().getClassName().equals(ProjectActivity.class.getName())) {
				ArrayList<ProjectTimeParam> params = intent.getParcelableArrayListExtra("EXTRA_PROJECT_TIME_PARAM");
				assertEquals(1, params.size());
				assertEquals(8.0, params.get(0).getHours(), 0.001);
				assertEquals(day.toJavaDate(), params.get(0).getDayDate());
			} else {
				assertEquals(WageCodeActivity.class.getName(), intent.getComponent().getClassName());
				WageCodeTimeParam param = intent.getParcelableExtra("EXTRA_WAGE_CODE_TIME_PARAM");
				assertEquals("VAC", param.getwCode());
				// The VAC row reaches its editor with a time modifier of -1 and its 2.0 hours.
				assertEquals(-1, param.getTimeModifier());
				assertEquals(2.0, param.getHours(), 0.001);
			}
		}
	}

	@Test
	public void copiesThePreviousDay() throws Exception {
		// The following day is found by adding one to the weekday's day of month, for example the
		// 14th gives the 15th.
		DateParam next = dayOfPreviousMonth(gmt(day.toJavaDate()).get(java.util.Calendar.DAY_OF_MONTH) + 1);
		// OT50 is added to the earlier day, so a copy of it brings 2 rows: the synced project row
		// and the overtime row.
		saveWageCodeHours(day, "OT50");
		// the next day is emptied first, then filled from the day before it
		DayOverviewActivity activity = open(next);
		find(activity, R.id.dayOverviewDiscard).performClick();
		waitForTasks();
		settle();
		find(activity, R.id.dayOverviewCopyPreviousDay).performClick();
		waitForTasks();
		settle();
		assertEquals(2, rows(activity).getAdapter().getCount());
	}

	@Test
	public void discardsTheDaysChanges() throws Exception {
		saveWageCodeHours(day, "OT50");
		DayOverviewActivity activity = open(day);
		// The OT50 hours saved above show as a second row next to the synced one.
		assertEquals(2, rows(activity).getAdapter().getCount());
		find(activity, R.id.dayOverviewDiscard).performClick();
		waitForTasks();
		settle();
		// Discarding drops the unsent OT50 row and leaves only the one synced row.
		assertEquals(1, rows(activity).getAdapter().getCount());
	}

	@Test
	public void upReturnsToTheMonth() throws Exception {
		DayOverviewActivity activity = open(day);
		// Robolectric's host does not carry out navigateUpTo; the target is the manifest's parent
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(MonthOverviewActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
	}
}
