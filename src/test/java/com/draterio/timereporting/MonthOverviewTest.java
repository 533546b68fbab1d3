/*
 * Tests the month overview: calendar paging, day-state icons, syncing the month, the synchronize
 * menu item and its error dialog, fetching wage codes, confirming days and opening a day from a
 * tap. The activity is opened with no extras, and started services are run on demand so each test
 * can see which services the screen started. The calendar() and cell() helpers find the shown
 * CalendarFragment page of a month and the grid cell of one of its days. They are package-visible,
 * unlike the other helpers.
 */
package com.draterio.timereporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.AppTest;
import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.timereporting.db.DiaryDay;
import com.draterio.timereporting.fragments.CalendarFragment;
import com.draterio.timereporting.fragments.CalendarPagerFragment;
import com.draterio.timereporting.fragments.SynchronizationFragment;
import com.draterio.timereporting.services.BasicDataCheckService;
import com.draterio.timereporting.services.ConfirmDaysSaveTask;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.DiarySyncService;
import com.draterio.timereporting.services.WageCodeReceiveService;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.views.CalendarMonthGrid;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;
import java.util.List;

/**
 * The month overview, as the app opens it after login.
 */
public class MonthOverviewTest extends AppTest {

	/**
	 * Settling after setup lets the pager create its pages before a test looks for them.
	 */
	private MonthOverviewActivity open() throws Exception {
		ActivityController<MonthOverviewActivity> controller = Robolectric.buildActivity(MonthOverviewActivity.class).setup();
		settle();
		return controller.get();
	}

	private static CalendarPagerFragment pager(MonthOverviewActivity activity) {
		// In browse mode the fragment in this slot is the calendar pager, and selecting days
		// replaces it, as confirmsTheSelectedDays shows.
		return (CalendarPagerFragment) fragmentAt(activity, R.id.monthOverviewFragment);
	}

	/** The shown CalendarFragment of a month. */
	static CalendarFragment calendar(MonthOverviewActivity activity, DateParam month) {
		// The pager keeps pages next to the current one as well, so pages are matched on their
		// year and month arguments, and pages without a view are skipped. Returns null when no
		// shown page is for the month.
		List<Fragment> pages = pager(activity).getChildFragmentManager().getFragments();
		for (Fragment page : pages) {
			if (page instanceof CalendarFragment && page.getView() != null) {
				DateParam shown = page.getArguments().getParcelable("EXTRA_DATE_PARAM");
				if (shown.getYear() == month.getYear() && shown.getMonth() == month.getMonth()) {
					return (CalendarFragment) page;
				}
			}
		}
		return null;
	}

	static View cell(CalendarFragment calendar, int dayOfMonth) {
		ViewGroup grid = (ViewGroup) calendar.getView().findViewById(R.id.calendarGridView);
		for (int i = 0; i < grid.getChildCount(); i++) {
			CalendarMonthGrid.CalendarItemTag tag = (CalendarMonthGrid.CalendarItemTag) grid.getChildAt(i).getTag();
			// The grid also shows days of the months around it, so only cells marked inMonth can
			// match. For example, a trailing 3 of the next month is not taken for the 3rd. Returns
			// null when no cell matches.
			if (tag.calDate.inMonth && tag.calDate.dateValue == dayOfMonth) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	private static int state(CalendarFragment calendar, int dayOfMonth) {
		// The day state is read as the level of the state icon's drawable. Tests here expect 2 for
		// a full day and 3 once it is confirmed.
		return ((ImageView) cell(calendar, dayOfMonth).findViewById(R.id.calendarDayStateIcon)).getDrawable().getLevel();
	}

	private MonthOverviewActivity openOnPreviousMonth() throws Exception {
		enterTryMe();
		MonthOverviewActivity activity = open();
		ViewPager viewPager = (ViewPager) find(activity, R.id.calendarPager);
		// Paging back one month starts the work for that month, so its queued services are run and
		// the screen settled again before its cells are read.
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		settle();
		runStartedServices();
		settle();
		return activity;
	}

	@Test
	public void pagesMonthsAndShowsTheDayStates() throws Exception {
		enterTryMe();
		MonthOverviewActivity activity = open();
		DateParam today = new DateParam();
		assertNotNull(calendar(activity, today));
		TextView header = (TextView) calendar(activity, today).getView().findViewById(R.id.calendarMonthHeader);
		// The header of the current month ends with a space and the year.
		assertTrue(header.getText().toString().endsWith(" " + today.getYear()));

		ViewPager viewPager = (ViewPager) find(activity, R.id.calendarPager);
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		settle();
		runStartedServices();
		settle();
		DateParam month = previousMonth();
		CalendarFragment calendar = calendar(activity, month);
		int day = gmt(weekdayOfPreviousMonth().toJavaDate()).get(Calendar.DAY_OF_MONTH);
		// The synced weekday holds 8 of 8 hours, so it shows level 2, and it has no local edits,
		// so the modified icon is gone.
		assertEquals(2, state(calendar, day)); // full: 8 of 8 h
		assertEquals(View.GONE, cell(calendar, day).findViewById(R.id.calendarDayItemModifiedIcon).getVisibility());
	}

	@Test
	public void showsAnUnsyncedMonthAfterSyncingIt() throws Exception {
		enterTryMe();
		open();
		// Opening the screen in try-me starts the diary sync, and running it stores a DiaryDay row
		// for today.
		List<Class<?>> run = runStartedServices();
		assertTrue(run.contains(DiarySyncService.class));
		DateParam today = new DateParam();
		DiaryDay dd = new DiaryDay();
		QueryBuilder.Query<DiaryDay> query = QueryBuilder.selectAllFrom(dd).where(dd.dayDate).is(today.toJavaDate()).getQuery();
		assertNotNull(DbHelper.get(app, query));
	}

	@Test
	public void synchronizesFromTheMenuAndShowsTheTime() throws Exception {
		MonthOverviewActivity activity = openOnPreviousMonth();
		TextView timestamp = (TextView) find(activity, R.id.synchronizationFragmentTimestamp);
		// After the sync run by openOnPreviousMonth, the timestamp shows a time instead of the
		// dash.
		assertFalse("-".equals(timestamp.getText().toString()));

		SynchronizationFragment sync = (SynchronizationFragment) pager(activity).getChildFragmentManager().findFragmentByTag("synchronization");
		sync.onOptionsItemSelected(new RoboMenuItem(R.id.action_synchronize));
		// the refresh item spins while the send and the sync run
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DiarySendService.INTENT_ACTION_START));
		idle();
		RoboMenu menu = new RoboMenu(activity);
		// A fresh menu is built to read the refresh item's state. While syncing it carries an
		// action view, which is the spinner.
		sync.onCreateOptionsMenu(menu, activity.getMenuInflater());
		assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.action_synchronize)));
		// peek leaves the intent queued, so runStartedServices below still runs the send.
		Intent send = shadowOf(app).peekNextStartedService();
		assertEquals(DiarySendService.class.getName(), send.getComponent().getClassName());
		List<Class<?>> run = runStartedServices();
		// The send runs first, and the data check and the diary sync follow it in the same run.
		assertEquals(DiarySendService.class, run.get(0));
		assertTrue(run.contains(BasicDataCheckService.class));
		assertTrue(run.contains(DiarySyncService.class));
	}

	@Test
	public void aSyncErrorFromTheMenuShowsTheErrorDialog() throws Exception {
		MonthOverviewActivity activity = openOnPreviousMonth();
		SynchronizationFragment sync = (SynchronizationFragment) pager(activity).getChildFragmentManager().findFragmentByTag("synchronization");
		sync.onOptionsItemSelected(new RoboMenuItem(R.id.action_synchronize));
		// Drops the queued send, so the start and finish broadcasts below are the only outcome the
		// fragment sees.
		dropStartedServices();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DiarySendService.INTENT_ACTION_START));
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(DiarySendService.INTENT_ACTION_FINISH).putExtra(DiarySendService.INTENT_EXTRA_ERROR, "Offline"));
		settle();
		assertNotNull(sync.getChildFragmentManager().findFragmentByTag("syncErrorDialog"));
		// the failed send starts no sync, and the refresh item stops spinning
		RoboMenu menu = new RoboMenu(activity);
		sync.onCreateOptionsMenu(menu, activity.getMenuInflater());
		assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.action_synchronize)));
	}

	@Test
	public void syncsTheMonthFromTheCloudInAccountMode() throws Exception {
		// Logs in against the test cloud, so the month comes from the account's data instead of
		// try-me data.
		logIn("alice", startCloud(), "123456");
		open();
		List<Class<?>> run = runStartedServices();
		assertTrue(run.contains(DiarySyncService.class));
		assertTrue(run.contains(WageCodeReceiveService.class));
		DiaryDay dd = new DiaryDay();
		QueryBuilder.Query<DiaryDay> query = QueryBuilder.selectAllFrom(dd).where(dd.dayDate).is(new DateParam().toJavaDate()).getQuery();
		assertNotNull(DbHelper.get(app, query));
	}

	@Test
	public void fetchesWageCodesAtTheFirstStart() throws Exception {
		enterTryMe();
		open();
		assertTrue(runStartedServices().contains(WageCodeReceiveService.class));
		// The first start fetches the wage codes and stores a fetch time above zero.
		assertTrue(PropertyUtils.get(app, WageCodeReceiveService.PROPERTY_LATEST_WAGE_CODE_FETCH, 0L) > 0);
		// With this property set to 1, a second open starts no wage-code fetch.
		PropertyUtils.set(app, "KEY_LAST_SYNC_ON_VERSION", 1);
		open();
		List<Class<?>> run = runStartedServices();
		assertFalse(run.contains(WageCodeReceiveService.class));
	}

	@Test
	public void confirmsTheSelectedDays() throws Exception {
		MonthOverviewActivity activity = openOnPreviousMonth();
		DateParam month = previousMonth();
		int day = gmt(weekdayOfPreviousMonth().toJavaDate()).get(Calendar.DAY_OF_MONTH);
		CalendarFragment calendar = calendar(activity, month);
		ViewGroup grid = (ViewGroup) calendar.getView().findViewById(R.id.calendarGridView);
		View dayCell = cell(calendar, day);
		((CalendarMonthGrid) grid).getOnItemLongClickListener().onItemLongClick((CalendarMonthGrid) grid, dayCell, grid.indexOfChild(dayCell), 0);
		settle();

		// Selection mode replaces the pager with a single CalendarFragment in the same slot, and
		// the reference is kept to check that the switch happened.
		CalendarFragment selecting = (CalendarFragment) fragmentAt(activity, R.id.monthOverviewFragment);
		// The confirm item is found through the window's decor view, not through the activity's
		// own layout.
		View confirm = activity.getWindow().getDecorView().findViewById(R.id.menu_action_confirm);
		confirm.performClick();
		settle();
		List<Class<?>> run = runStartedServices();
		assertTrue(run.contains(DiarySendService.class));
		settle();
		// After the confirm and its send, the pager comes back and the day shows level 3.
		assertTrue(fragmentAt(activity, R.id.monthOverviewFragment) instanceof CalendarPagerFragment);
		assertEquals(3, state(calendar(activity, month), day));
		assertNotNull(selecting);

		// a day with no stored row is passed over, and the others change
		ConfirmDaysSaveTask.SaveParam undo = new ConfirmDaysSaveTask.SaveParam();
		undo.context = app;
		undo.doConfirm = false;
		undo.dateParams = new DateParam[] { new DateParam(2001, 0, 2), weekdayOfPreviousMonth() };
		// get() blocks until the task is done, so the stored row can be read right after. The
		// first date has no stored row, and only the weekday's row is unconfirmed.
		new ConfirmDaysSaveTask().execute(undo).get();
		DiaryDay dd = new DiaryDay();
		dd = DbHelper.get(app, QueryBuilder.selectAllFrom(dd).where(dd.dayDate).is(weekdayOfPreviousMonth().toJavaDate()).getQuery());
		assertFalse(dd.isConfirmed.getValue());
	}

	@Test
	public void aTapOpensTheDay() throws Exception {
		MonthOverviewActivity activity = openOnPreviousMonth();
		DateParam month = previousMonth();
		// The tap goes to the item view inside the cell, and the day it opens carries the year and
		// month of the shown page.
		cell(calendar(activity, month), 3).findViewById(R.id.calendarDayItem).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(DayOverviewActivity.class.getName(), intent.getComponent().getClassName());
		DateParam opened = intent.getParcelableExtra("EXTRA_DATE_PARAM");
		assertEquals(new DateParam(month.getYear(), month.getMonth(), 3).toJavaDate(), opened.toJavaDate());
	}
}
