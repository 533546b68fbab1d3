/*
 * Robolectric tests that drive the wage-code editor and the recent-time screen the way a user
 * would: a month is synced or a day is picked, a day overview or editor is built from an intent
 * that carries EXTRA_DATE_PARAM, rows are tapped, the time fragment's accept item is fired, and
 * the saved hours are read back from the day overview. Activities that the app starts are not
 * launched by Robolectric, so each one is rebuilt from the intent that was started. Work also has
 * to be pumped by hand in a fixed order: services started by the code under test run only in
 * runStartedServices, and saves need waitForTasks, before the next assertion can see their result.
 */
package com.draterio.timereporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draterio.AppTest;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.timereporting.fragments.RecentTimeFragment;
import com.draterio.timereporting.fragments.WageCodeSearchFragment;
import com.draterio.timereporting.fragments.WageCodeTimeFragment;
import com.draterio.timereporting.services.DiarySyncService;
import com.draterio.timereporting.services.WageCodeReceiveService;
import com.draterio.timereporting.utils.DateParam;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Wage-code time and recent time, from the day overview as the app opens the editors.
 */
public class WageCodeTimeTest extends AppTest {

	/** The first weekday of next month: no hours yet, 8 scheduled. */
	private DateParam syncNextMonth() throws Exception {
		DateParam today = new DateParam();
		// Months are zero-based, so December (11) rolls over to January (0) of the next year, and
		// any other month just adds one.
		DateParam first = today.getMonth() == 11 ? new DateParam(today.getYear() + 1, 0, 1) : new DateParam(today.getYear(), today.getMonth() + 1, 1);
		Calendar end = gmt(first.toJavaDate());
		// Moves the end to the month's last day (28 to 31), so the sync covers the whole month and
		// not just its first day.
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		Intent intent = new Intent(app, DiarySyncService.class)
				.putExtra("start_date", first.toJavaDate().getTime()).putExtra("end_date", end.getTimeInMillis());
		// The sync is only queued here; runStartedServices on the next line is what executes it
		// synchronously.
		AwakeIntentServiceStarter.startWork(app, intent);
		runStartedServices();
		Calendar day = gmt(first.toJavaDate());
		// Steps past a Saturday or Sunday so the returned day has scheduled hours: a month that
		// begins on a Saturday yields the Monday two days later.
		while (isWeekend(new DateParam(day.getTime()))) {
			day.add(Calendar.DATE, 1);
		}
		return new DateParam(day.getTime());
	}

	/**
	 * Builds the editor straight from an intent rather than through the day overview; as the first
	 * test shows, opening it starts WageCodeReceiveService, which the caller must run before the
	 * list has rows.
	 */
	private WageCodeActivity openSearch(DateParam day) throws Exception {
		WageCodeActivity editor = Robolectric.buildActivity(WageCodeActivity.class,
				new Intent(app, WageCodeActivity.class).putExtra("EXTRA_DATE_PARAM", day)).setup().get();
		settle();
		return editor;
	}

	private static ViewGroup list(WageCodeActivity editor) {
		return (ViewGroup) find(editor, R.id.wageCodeList);
	}

	/**
	 * Scans only the rows currently laid out in the list, matching on the code text. A missing
	 * code returns null, and the callers' performClick then fails with a NullPointerException.
	 */
	private static View codeRow(ViewGroup list, String code) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.reportItemHeaderReportCode);
			if (code.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static WageCodeTimeFragment timeFragment(WageCodeActivity editor) {
		// Looked up by tag, so this is null until a code has been picked and the time fragment is
		// shown.
		return (WageCodeTimeFragment) editor.getSupportFragmentManager().findFragmentByTag("wage_code_time_fragment");
	}

	private static String hoursText(Fragment fragment) {
		return ((EditText) fragment.getView().findViewById(R.id.timeEditHoursText)).getText().toString();
	}

	private ActivityController<DayOverviewActivity> openDay(DateParam day) throws Exception {
		ActivityController<DayOverviewActivity> controller = Robolectric.buildActivity(DayOverviewActivity.class,
				new Intent(app, DayOverviewActivity.class).putExtra("EXTRA_DATE_PARAM", day)).setup();
		settle();
		return controller;
	}

	/** The wage-code editor that the day's add button opens, once the wage codes are fetched. */
	private WageCodeActivity addWageCode(ActivityController<DayOverviewActivity> dayScreen) throws Exception {
		find(dayScreen.get(), R.id.dayOverviewAddWageCode).performClick();
		// The day screen's click only queues an intent; the editor is built from that intent so it
		// gets the same extras the app passed.
		WageCodeActivity editor = Robolectric.buildActivity(WageCodeActivity.class, nextStartedActivity()).setup().get();
		settle();
		// Runs the wage-code fetch the editor started, and the second settle lets the list fill
		// from it.
		runStartedServices();
		settle();
		return editor;
	}

	@Test
	public void fetchesListsFiltersAndShowsRecentWageCodes() throws Exception {
		enterTryMe();
		WageCodeActivity editor = openSearch(weekdayOfPreviousMonth());
		// Opening the editor must have started the wage-code download; the list stays empty until
		// it runs.
		assertTrue(runStartedServices().contains(WageCodeReceiveService.class));
		settle();
		// All five downloaded codes are listed while no search text is set.
		assertEquals(5, list(editor).getChildCount());

		((EditText) find(editor, R.id.wageCodeSearchView)).setText("Overtime");
		// Typing filters without a button press: "Overtime" leaves two rows, and the recent
		// section is hidden while a filter is active.
		settle();
		assertEquals(2, list(editor).getChildCount());
		assertEquals(View.GONE, find(editor, R.id.wageCodeRecentlyUsed).getVisibility());

		// a used wage code is offered first among the recent ones
		codeRow(list(editor), "OT100").performClick();
		// Picking a row swaps in the time fragment; accepting saves in a background task, which
		// waitForTasks lets finish before the editor is reopened.
		settle();
		timeFragment(editor).onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_hours));
		waitForTasks();
		// A fresh editor reads the recent list again, so OT100 takes the first slot and the second
		// stays hidden with only one code used.
		editor = openSearch(weekdayOfPreviousMonth());
		View recent = find(editor, R.id.wageCodeMruItem1);
		assertEquals(View.VISIBLE, recent.getVisibility());
		assertEquals("OT100", ((TextView) recent.findViewById(R.id.reportItemHeaderReportCode)).getText().toString());
		assertEquals(View.GONE, find(editor, R.id.wageCodeMruItem2).getVisibility());
	}

	@Test
	public void entersWageCodeHoursForANewRow() throws Exception {
		enterTryMe();
		DateParam day = syncNextMonth();
		ActivityController<DayOverviewActivity> dayScreen = openDay(day);
		WageCodeActivity editor = addWageCode(dayScreen);
		codeRow(list(editor), "VAC").performClick();
		// The day was synced with 8 scheduled hours and nothing entered, so the whole 8 is the
		// default for the absence.
		settle();
		// what remains of the day is offered for the absence
		assertEquals("8.0", hoursText(timeFragment(editor)));
		timeFragment(editor).onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_hours));
		// sendAndReturn sends the saved day and brings the day overview back, so the new VAC row
		// can be read there.
		sendAndReturn(editor, dayScreen);
		assertEquals("8.0", dayHours(dayScreen, "VAC"));
	}

	@Test
	public void editsAWageCodeRow() throws Exception {
		enterTryMe();
		DateParam day = syncNextMonth();
		ActivityController<DayOverviewActivity> dayScreen = openDay(day);
		WageCodeActivity editor = addWageCode(dayScreen);
		codeRow(list(editor), "OT50").performClick();
		settle();
		((EditText) timeFragment(editor).getView().findViewById(R.id.timeEditHoursText)).setText("2");
		timeFragment(editor).onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_hours));
		// Here the send and refresh are done by hand: the save task finishes, the started services
		// run, and pause then resume makes the day overview reload its rows.
		waitForTasks();
		runStartedServices();
		dayScreen.pause().resume();
		settle();
		assertEquals("2.0", dayHours(dayScreen, "OT50"));

		ListView rows = (ListView) find(dayScreen.get(), R.id.dayOverviewList);
		// Tapping the day's only row opens the editor for that row, which must show its saved 2.0
		// hours.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		editor = Robolectric.buildActivity(WageCodeActivity.class, nextStartedActivity()).setup().get();
		settle();
		assertEquals("2.0", hoursText(timeFragment(editor)));
		((EditText) timeFragment(editor).getView().findViewById(R.id.timeEditHoursText)).setText("3.5");
		timeFragment(editor).onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_hours));
		waitForTasks();
		runStartedServices();
		dayScreen.pause().resume();
		settle();
		assertEquals("3.5", dayHours(dayScreen, "OT50"));
		// The edit replaces the row's hours rather than adding a row, so the day still has exactly
		// one.
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void addsRecentTime() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		DateParam saturday = dayOfPreviousMonth(1);
		// Walks forward one day at a time (86400000 ms) from the month's first until the GMT
		// weekday is Saturday.
		while (gmt(saturday.toJavaDate()).get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
			saturday = new DateParam(new java.util.Date(saturday.toJavaDate().getTime() + 86400000L));
		}
		ActivityController<DayOverviewActivity> dayScreen = openDay(saturday);
		find(dayScreen.get(), R.id.dayOverviewAddRecent).performClick();
		// The recent-time screen is built twice from this one intent: first half-started, then
		// fully.
		Intent opened = nextStartedActivity();
		// accepted before the recent codes have loaded: there is nothing to save, and it closes
		ActivityController<SetRecentTimeActivity> early = Robolectric.buildActivity(SetRecentTimeActivity.class, opened).create().start();
		((RecentTimeFragment) early.get().getSupportFragmentManager().findFragmentByTag("set_recent_time_fragment"))
				.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_hours));
		// Created and started but never resumed, so the recent codes have not loaded; accepting
		// then has nothing to save and just finishes the screen.
		assertTrue(early.get().isFinishing());
		early.stop().destroy();
		waitForTasks();
		// Discards what the aborted screen started, so its work cannot leak into the second run
		// below.
		dropStartedServices();

		// Built again from the same intent, this time through setup, so the recent codes load.
		SetRecentTimeActivity recentScreen = Robolectric.buildActivity(SetRecentTimeActivity.class, opened).setup().get();
		settle();
		RecentTimeFragment recent = (RecentTimeFragment) recentScreen.getSupportFragmentManager().findFragmentByTag("set_recent_time_fragment");
		ListView codes = recent.getListView();
		assertEquals(1, codes.getAdapter().getCount());
		// The first row may not be laid out yet; in that case a fresh view is asked from the
		// adapter.
		View first = codes.getChildAt(0) != null ? codes.getChildAt(0) : codes.getAdapter().getView(0, null, codes);
		assertEquals("TEIMP.EXT.10.WORK", ((TextView) first.findViewById(R.id.reportItemHeaderReportCode)).getText().toString());
		((EditText) first.findViewById(R.id.timeEditHoursText)).setText("4");
		recent.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_hours));
		// Accepting the four hours saves, sends and returns to the day, where the code shows 4.0.
		sendAndReturn(recentScreen, dayScreen);
		assertEquals("4.0", dayHours(dayScreen, "TEIMP.EXT.10.WORK"));
	}

	@Test
	public void hoursSnapToHalfHoursAndReadAsUsEnglish() throws Exception {
		// A German default locale writes decimals with a comma, so it checks that the hours text
		// still reads as US English.
		Locale.setDefault(Locale.GERMANY);
		try {
			enterTryMe();
			WageCodeActivity editor = openSearch(weekdayOfPreviousMonth());
			runStartedServices();
			settle();
			codeRow(list(editor), "OT50").performClick();
			settle();
			View time = timeFragment(editor).getView();
			SeekBar slider = (SeekBar) time.findViewById(R.id.timeEditHoursSeek);
			// Calls the listener directly as a user drag. Typing 1.5 later gives progress 15, so
			// progress counts tenths of an hour: 37 is 3.7, shown snapped to 3.5.
			shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 37, true);
			assertEquals("3.5", ((EditText) time.findViewById(R.id.timeEditHoursText)).getText().toString());
			// The label follows the value: 3.5 reads "hours", while 1.5 below reads "hour".
			assertEquals("hours", ((TextView) time.findViewById(R.id.timeEditHoursTextLabel)).getText().toString());
			((EditText) time.findViewById(R.id.timeEditHoursText)).setText("1.5");
			assertEquals(15, slider.getProgress());
			assertEquals("hour", ((TextView) time.findViewById(R.id.timeEditHoursTextLabel)).getText().toString());
		} finally {
			// Put back in finally so a failed assertion cannot leave the German locale set for the
			// tests that follow.
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void aFailedDownloadShowsItsError() throws Exception {
		// Logs in with a token the cloud refuses, so each download ends in an error.
		logIn("alice", startCloud(), "refused-token");
		WageCodeActivity editor = openSearch(dayOfPreviousMonth(3));
		// Drops what opening the editor started, so only the download from the search button runs
		// next.
		dropStartedServices();
		find(editor, R.id.wageCodeSearchButton).performClick();
		settle();
		runStartedServices();
		settle();
		WageCodeSearchFragment search = (WageCodeSearchFragment) editor.getSupportFragmentManager().findFragmentByTag("wage_code_search_fragment");
		String message = null;
		List<Fragment> shown = search.getFragmentManager().getFragments();
		// The error is shown as a dialog fragment; its message is stored in its arguments under
		// the dialog class's name.
		for (Fragment f : shown) {
			if (f instanceof WageCodeSearchFragment.SearchErrorDialog) {
				message = f.getArguments().getString(WageCodeSearchFragment.SearchErrorDialog.class.getName());
			}
		}
		assertNotNull(message);
		// The message text the server refusal produces, with its trailing newline.
		assertEquals("Invalid user name or password\n", message);
	}
}
