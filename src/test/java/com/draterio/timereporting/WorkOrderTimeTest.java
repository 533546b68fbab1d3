/*
 * Robolectric tests for work-order time, following a row from the day overview into
 * WorkOrderActivity: search (recent, stored or online), pick a work order, set craft, sales part
 * and hours in WorkOrderTimeFragment, then accept or discard and read the day overview again. The
 * fields dayScreen and editorScreen are shared by the helpers: openFromDay sets both, and accept
 * returns to dayScreen, so a test has to go through openFromDay or enterWorkOrder before it
 * accepts. The search mode in use is read from which result fragment sits inside the search
 * fragment. Services and tasks started by the app run only when the test pumps them, so each step
 * settles and runs them before asserting.
 */
package com.draterio.timereporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.AppTest;
import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.db.DiaryDayWorkOrderServer;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.fragments.CraftListFragment;
import com.draterio.timereporting.fragments.RecentTimeFragment;
import com.draterio.timereporting.fragments.SalesPartListFragment;
import com.draterio.timereporting.fragments.WorkOrderSearchFragment;
import com.draterio.timereporting.fragments.WorkOrderSearchLocallyFragment;
import com.draterio.timereporting.fragments.WorkOrderSearchOnlineFragment;
import com.draterio.timereporting.fragments.WorkOrderSearchRecentFragment;
import com.draterio.timereporting.fragments.WorkOrderTimeFragment;
import com.draterio.timereporting.services.ConfirmDaysSaveTask;
import com.draterio.timereporting.services.CraftReceiveService;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.DiarySyncService;
import com.draterio.timereporting.services.SalesPartReceiveService;
import com.draterio.timereporting.services.WageCodeReceiveService;
import com.draterio.timereporting.services.WageCodeTimeSaveTask;
import com.draterio.timereporting.services.WorkOrderSearchService;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.WageCodeTimeParam;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/**
 * Work-order time, from the day overview as the app opens WorkOrderActivity.
 */
public class WorkOrderTimeTest extends AppTest {

	/**
	 * The day overview the current editor was opened from; accept returns to it, and tests read
	 * hours from it.
	 */
	private ActivityController<DayOverviewActivity> dayScreen;
	/**
	 * Kept as a controller so a test can recreate the editor or restore it after the process ends.
	 */
	private ActivityController<WorkOrderActivity> editorScreen;

	/** A Saturday of the synced previous month: no rows yet. */
	private DateParam saturday() {
		// Starts at the first of the previous month and steps a day (86400000 ms) at a time until
		// the GMT weekday is Saturday; each call works it out again and gets the same day.
		DateParam day = dayOfPreviousMonth(1);
		while (gmt(day.toJavaDate()).get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
			day = new DateParam(new java.util.Date(day.toJavaDate().getTime() + 86400000L));
		}
		return day;
	}

	private WorkOrderActivity openFromDay(DateParam day) throws Exception {
		dayScreen = Robolectric.buildActivity(DayOverviewActivity.class,
				new Intent(app, DayOverviewActivity.class).putExtra("EXTRA_DATE_PARAM", day)).setup();
		settle();
		// The day's add button only queues an intent, so the editor is built from the started
		// intent to get the app's own extras.
		find(dayScreen.get(), R.id.dayOverviewAddWorkOrder).performClick();
		editorScreen = Robolectric.buildActivity(WorkOrderActivity.class, nextStartedActivity()).setup();
		settle();
		return editorScreen.get();
	}

	private static Fragment result(WorkOrderActivity editor) {
		// The cast holds only while the search fragment is in the placeholder; after a pick the
		// placeholder holds another fragment and this throws ClassCastException.
		WorkOrderSearchFragment search = (WorkOrderSearchFragment) fragmentAt(editor, R.id.workOrderFragmentPlaceholder);
		return search.getChildFragmentManager().findFragmentById(R.id.workOrderSearchResultFragment);
	}

	private void pick(ListView list, String woNo) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so rows off screen can be picked as well.
			View view = list.getAdapter().getView(i, null, list);
			TextView code = (TextView) view.findViewById(R.id.reportItemHeaderReportCode);
			// Rows without the code view, such as a header, are skipped.
			if (code != null && woNo.equals(code.getText().toString())) {
				list.performItemClick(view, i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		// Fails the test with the missing work-order number instead of silently picking nothing.
		throw new AssertionError("no row " + woNo);
	}

	private void searchOnline(WorkOrderActivity editor, String text) throws Exception {
		((EditText) find(editor, R.id.workOrderSearchView)).setText(text);
		find(editor, R.id.workOrderSearchButton).performClick();
		settle();
		// The online result fragment is shown before the search runs; its results appear only
		// after WorkOrderSearchService is run and the screen settles.
		assertTrue(result(editor) instanceof WorkOrderSearchOnlineFragment);
		assertTrue(runStartedServices().contains(WorkOrderSearchService.class));
		settle();
	}

	private WorkOrderTimeFragment time(WorkOrderActivity editor) throws Exception {
		WorkOrderTimeFragment time = (WorkOrderTimeFragment) fragmentAt(editor, R.id.workOrderFragmentPlaceholder);
		// A first open of the time screen starts the craft and sales-part downloads. A reopened
		// one may start nothing, so both are required only when something ran.
		List<Class<?>> run = runStartedServices();
		if (!run.isEmpty()) {
			assertTrue(run.contains(CraftReceiveService.class));
			assertTrue(run.contains(SalesPartReceiveService.class));
		}
		settle();
		return time;
	}

	/**
	 * Action is either the accept or the discard item; both save, send and return to the day.
	 */
	private void accept(WorkOrderActivity editor, WorkOrderTimeFragment time, String hours, int action) throws Exception {
		((EditText) time.getView().findViewById(R.id.timeEditHoursText)).setText(hours);
		time.onOptionsItemSelected(new RoboMenuItem(action));
		sendAndReturn(editor, dayScreen);
	}

	/** The editor that a press on the day's first row opens. */
	private WorkOrderActivity editRow(ListView rows) throws Exception {
		// The first row is clicked with a view fresh from the adapter; the started intent carries
		// that row to the editor.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		WorkOrderActivity editor = Robolectric.buildActivity(WorkOrderActivity.class, nextStartedActivity()).setup().get();
		settle();
		return editor;
	}

	private static RoboMenu menu(WorkOrderActivity editor, WorkOrderTimeFragment time) {
		RoboMenu menu = new RoboMenu(editor);
		// Create and then prepare, so the item visibility the fragment sets for the row is
		// applied.
		time.onCreateOptionsMenu(menu, editor.getMenuInflater());
		time.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Enters three hours on work order 1001 through the online search. */
	private void enterWorkOrder(DateParam day) throws Exception {
		WorkOrderActivity editor = openFromDay(day);
		// Uses the online search because the recent and stored lists are empty before the first
		// entry.
		searchOnline(editor, "pump");
		pick(((ListFragment) result(editor)).getListView(), "1001");
		accept(editor, time(editor), "3", R.id.action_accept_hours);
	}

	@Test
	public void searchesOnlineEntersHoursWithTheDefaultCraftAndSalesPart() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		WorkOrderActivity editor = openFromDay(saturday());
		// An editor opened from the day shows recent work orders until something is searched.
		assertTrue(result(editor) instanceof WorkOrderSearchRecentFragment);
		searchOnline(editor, "pump");
		// The pump search returns three work orders.
		assertEquals(3, ((ListFragment) result(editor)).getListView().getAdapter().getCount());
		pick(((ListFragment) result(editor)).getListView(), "1001");
		WorkOrderTimeFragment time = time(editor);
		// Neither was chosen, so the time screen shows the defaults from the downloaded lists.
		assertEquals("Electrician", ((Button) time.getView().findViewById(R.id.selectCraft)).getText().toString());
		assertEquals("Labour", ((Button) time.getView().findViewById(R.id.selectSalesPart)).getText().toString());
		accept(editor, time, "3", R.id.action_accept_hours);
		assertEquals("3.0", dayHours(dayScreen, "1001"));
	}

	@Test
	public void findsRecentAndStoredWorkOrders() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		enterWorkOrder(saturday());

		// The day after the Saturday: a Saturday on the 6th opens the 7th, where work order 1001
		// entered on the Saturday now counts as recent.
		WorkOrderActivity editor = openFromDay(dayOfPreviousMonth(gmt(saturday().toJavaDate()).get(Calendar.DAY_OF_MONTH) + 1));
		ListView recent = ((ListFragment) result(editor)).getListView();
		assertTrue(recent.getAdapter().getCount() >= 1);
		// a tap on the list's header picks nothing
		View header = recent.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the header's top plus 2 px; idling a second lets the click handling
		// run, and the recent fragment must still be shown.
		recent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, header.getTop() + 2, 0));
		recent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, header.getTop() + 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(result(editor) instanceof WorkOrderSearchRecentFragment);
		pick(recent, "1001");
		assertNotNull(time(editor));
		// Back leaves the time screen for the search again.
		editor.onBackPressed();
		settle();

		((EditText) find(editor, R.id.workOrderSearchView)).setText("pump");
		// Typing without pressing search searches stored work orders: 1001 is the one stored
		// match.
		settle();
		assertTrue(result(editor) instanceof WorkOrderSearchLocallyFragment);
		assertEquals(1, ((ListFragment) result(editor)).getListView().getAdapter().getCount());
		((EditText) find(editor, R.id.workOrderSearchView)).setText("");
		// Clearing the text goes back to the recent list.
		settle();
		assertTrue(result(editor) instanceof WorkOrderSearchRecentFragment);
	}

	@Test
	public void picksCraftAndSalesPart() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		WorkOrderActivity editor = openFromDay(saturday());
		searchOnline(editor, "pump");
		pick(((ListFragment) result(editor)).getListView(), "1002");
		WorkOrderTimeFragment time = time(editor);

		time.getView().findViewById(R.id.selectCraft).performClick();
		settle();
		CraftListFragment crafts = (CraftListFragment) fragmentAt(editor, R.id.workOrderFragmentPlaceholder);
		// The refresh item starts the craft download; the list fills after it runs.
		crafts.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_crafts));
		assertTrue(runStartedServices().contains(CraftReceiveService.class));
		settle();
		ListView craftList = (ListView) crafts.getView().findViewById(R.id.lv_items);
		pick(craftList, "MECH");
		// Picking a craft brings back a time fragment, so it is looked up anew rather than reused.
		time = (WorkOrderTimeFragment) fragmentAt(editor, R.id.workOrderFragmentPlaceholder);
		// A newly picked craft may start downloads; they run here before the button text is read.
		runStartedServices();
		settle();
		assertEquals("Mechanic", ((Button) time.getView().findViewById(R.id.selectCraft)).getText().toString());

		time.getView().findViewById(R.id.selectSalesPart).performClick();
		settle();
		SalesPartListFragment parts = (SalesPartListFragment) fragmentAt(editor, R.id.workOrderFragmentPlaceholder);
		// Sales parts are picked the same way, and the time screen shows the picked part's name.
		pick((ListView) parts.getView().findViewById(R.id.lv_items), "SP-TRAVEL");
		time = (WorkOrderTimeFragment) fragmentAt(editor, R.id.workOrderFragmentPlaceholder);
		assertEquals("Travel time", ((Button) time.getView().findViewById(R.id.selectSalesPart)).getText().toString());
	}

	@Test
	public void picksACraftAfterTheScreenIsBuiltAnew() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		WorkOrderActivity editor = openFromDay(saturday());
		searchOnline(editor, "pump");
		pick(((ListFragment) result(editor)).getListView(), "1002");
		time(editor);
		// turned once the lists have arrived: a craft picked then reloads the sales parts
		editorScreen.recreate();
		settle();
		editor = editorScreen.get();
		((WorkOrderTimeFragment) fragmentAt(editor, R.id.workOrderFragmentPlaceholder)).getView().findViewById(R.id.selectCraft).performClick();
		settle();
		pick((ListView) fragmentAt(editor, R.id.workOrderFragmentPlaceholder).getView().findViewById(R.id.lv_items), "MECH");
		assertTrue(runStartedServices().contains(SalesPartReceiveService.class));
		settle();
		WorkOrderTimeFragment time = (WorkOrderTimeFragment) fragmentAt(editor, R.id.workOrderFragmentPlaceholder);
		assertEquals("Mechanic", ((Button) time.getView().findViewById(R.id.selectCraft)).getText().toString());

		// the process ends while the craft list shows: a craft picked then returns to the time
		time.getView().findViewById(R.id.selectCraft).performClick();
		settle();
		// The helper returns a new controller for the restored editor, so the field is replaced
		// and the old one is not used again.
		editorScreen = afterTheProcessEnds(editorScreen, WorkOrderActivity.class);
		editor = editorScreen.get();
		pick((ListView) fragmentAt(editor, R.id.workOrderFragmentPlaceholder).getView().findViewById(R.id.lv_items), "ELEC");
		// After a restart the pick still leads back to the time screen, not to the search.
		assertTrue(fragmentAt(editor, R.id.workOrderFragmentPlaceholder) instanceof WorkOrderTimeFragment);

		// the work order's row id travels with the rest
		WorkOrderTimeParam param = new WorkOrderTimeParam();
		param.setWorkOrderId(42);
		// Round-trips the param through a Parcel; the read position must be rewound to 0 first, or
		// the read starts at the end.
		Parcel parcel = Parcel.obtain();
		param.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(42, WorkOrderTimeParam.CREATOR.createFromParcel(parcel).getWorkOrderId());
		parcel.recycle();
	}

	@Test
	public void editsAndDiscardsAWorkOrderRow() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		enterWorkOrder(saturday());

		ListView rows = (ListView) find(dayScreen.get(), R.id.dayOverviewList);
		WorkOrderActivity editor = editRow(rows);
		WorkOrderTimeFragment time = time(editor);
		RoboMenu menu = menu(editor, time);
		// An existing row offers discard.
		assertTrue(menu.findItem(R.id.action_discard_hours).isVisible());
		accept(editor, time, "5", R.id.action_accept_hours);
		assertEquals("5.0", dayHours(dayScreen, "1001"));

		editor = editRow(rows);
		accept(editor, time(editor), "5", R.id.action_discard_hours);
		// Discarding removes the row from the day overview.
		assertEquals(0, rows.getAdapter().getCount());
		// the server dropped the 0-hour row, and the sync after the send leaves no local copy
		DiaryDayClient ddc = new DiaryDayClient();
		// Counts the local client rows for the Saturday to show nothing of the day is left.
		assertEquals(0, DbHelper.query(app, QueryBuilder.selectAllFrom(ddc).where(ddc.dayDate).is(saturday().toJavaDate()).getQuery()).getCount());
	}

	@Test
	public void recentTimeSavesAWorkOrderWithItsCraftAndSalesPart() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		// a wage code too, as WageCodeTimeFragment saves it, sent with the work order below
		AwakeIntentServiceStarter.startWork(app, WageCodeReceiveService.class);
		// Runs the wage-code download, since the OT50 lookup below reads the downloaded codes.
		runStartedServices();
		WageCode ot50 = new WageCode();
		ot50 = DbHelper.get(app, QueryBuilder.selectAllFrom(ot50).where(ot50.wCode).is("OT50").getQuery());
		WageCodeTimeSaveTask.SaveParam wageCode = new WageCodeTimeSaveTask.SaveParam();
		wageCode.context = app;
		// One hour of OT50 on the Saturday, saved through the same task the wage-code screen uses;
		// get() blocks until the save is done.
		wageCode.newHours = 1;
		wageCode.wageCodeParam = new WageCodeTimeParam(ot50);
		wageCode.wageCodeParam.setDayDate(saturday().toJavaDate());
		new WageCodeTimeSaveTask().execute(wageCode).get();
		enterWorkOrder(saturday());
		// Opens the day after the Saturday, so the codes used on the Saturday show as recent.
		dayScreen = Robolectric.buildActivity(DayOverviewActivity.class, new Intent(app, DayOverviewActivity.class)
				.putExtra("EXTRA_DATE_PARAM", dayOfPreviousMonth(gmt(saturday().toJavaDate()).get(Calendar.DAY_OF_MONTH) + 1))).setup();
		settle();
		find(dayScreen.get(), R.id.dayOverviewAddRecent).performClick();
		SetRecentTimeActivity recentScreen = Robolectric.buildActivity(SetRecentTimeActivity.class, nextStartedActivity()).setup().get();
		settle();
		// The recent screen downloads crafts and sales parts for its work-order rows.
		List<Class<?>> run = runStartedServices();
		assertTrue(run.contains(CraftReceiveService.class));
		assertTrue(run.contains(SalesPartReceiveService.class));
		settle();
		RecentTimeFragment recent = (RecentTimeFragment) recentScreen.getSupportFragmentManager().findFragmentByTag("set_recent_time_fragment");
		ListView codes = recent.getListView();
		// Three recent codes: work order 1001, OT50 saved above, and a code from the synced month.
		assertEquals(3, codes.getChildCount());
		for (int i = 0; i < codes.getChildCount(); i++) {
			View row = codes.getChildAt(i);
			((EditText) row.findViewById(R.id.timeEditHoursText)).setText("2");
			if ("1001".equals(((TextView) row.findViewById(R.id.reportItemHeaderReportCode)).getText().toString())) {
				// The expand button shows the row's craft and sales part, which carry the
				// defaults.
				row.findViewById(R.id.listitemRecentTimeExpandButton).performClick();
				assertEquals("Electrician", ((Button) row.findViewById(R.id.selectCraft)).getText().toString());
				assertEquals("Labour", ((Button) row.findViewById(R.id.selectSalesPart)).getText().toString());
			}
		}
		recent.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_hours));
		sendAndReturn(recentScreen, dayScreen);
		// Each code gets the 2 hours typed into its row.
		assertEquals("2.0", dayHours(dayScreen, "1001"));
		assertEquals("2.0", dayHours(dayScreen, "TEIMP.EXT.10.WORK"));
		assertEquals("2.0", dayHours(dayScreen, "OT50"));
	}

	@Test
	public void anAccountsNewRowGetsTheDefaultCraftAndSalesPart() throws Exception {
		// An account other than the try-me data, with its own orders and defaults.
		logIn("alice", startCloud(), "123456");
		syncPreviousMonth();
		WorkOrderActivity editor = openFromDay(saturday());
		searchOnline(editor, "repair");
		pick(((ListFragment) result(editor)).getListView(), "2001");
		WorkOrderTimeFragment time = time(editor);
		assertEquals("Electrician", ((Button) time.getView().findViewById(R.id.selectCraft)).getText().toString());
		assertEquals("Electrical labour", ((Button) time.getView().findViewById(R.id.selectSalesPart)).getText().toString());
		accept(editor, time, "3", R.id.action_accept_hours);
		// Reads the first server-side work-order row after the send; it is expected to hold the
		// default sales part's number.
		DiaryDayWorkOrderServer row = DbHelper.get(app, QueryBuilder.selectAllFrom(new DiaryDayWorkOrderServer()).getQuery());
		assertEquals("EL-LAB", row.salesPartNo.getValue());
	}

	@Test
	public void aLaterSendOfTheDayKeepsTheWorkOrderRow() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		WorkOrderActivity editor = openFromDay(saturday());
		searchOnline(editor, "pump");
		pick(((ListFragment) result(editor)).getListView(), "1001");
		WorkOrderTimeFragment time = time(editor);
		((EditText) time.getView().findViewById(R.id.timeEditHoursText)).setText("3");
		time.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept_hours));
		// Only the save finishes here; the send is then done by hand.
		waitForTasks();
		// the row is sent, and the day changes again before the next sync: the row, sent
		// already, is not sent again
		Intent send = shadowOf(app).getNextStartedService();
		// Skips other started services until the send is found; the day's row is sent once here.
		while (!send.getComponent().getClassName().equals(DiarySendService.class.getName())) {
			send = shadowOf(app).getNextStartedService();
		}
		Robolectric.buildIntentService(DiarySendService.class, send).create().handleIntent();
		// Drops what the send started, such as the sync, so the server copy has not yet been
		// synced back.
		dropStartedServices();
		ConfirmDaysSaveTask.SaveParam confirm = new ConfirmDaysSaveTask.SaveParam();
		confirm.context = app;
		confirm.doConfirm = true;
		confirm.dateParams = new DateParam[] { saturday() };
		// Confirming the Saturday changes the day again; get() waits for that save.
		new ConfirmDaysSaveTask().execute(confirm).get();
		DiarySendService.startWork(app, new Intent(app, DiarySendService.class)
				.putExtra("start_date", saturday().toJavaDate().getTime()).putExtra("end_date", saturday().toJavaDate().getTime()));
		// The second send must start a sync of the day.
		assertTrue(runStartedServices().contains(DiarySyncService.class));
		// the synced server copy of the day still has the row
		QueryBuilder.Query<DiaryDayWorkOrderServer> server = QueryBuilder.selectAllFrom(new DiaryDayWorkOrderServer()).getQuery();
		// After that sync the server copy still holds exactly one work-order row.
		assertEquals(1, DbHelper.query(app, server).getCount());
	}

	@Test
	public void mobileWorkOrdersHideAcceptAndDiscardOfExistingRows() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		enterWorkOrder(saturday());
		// Switched on after the row exists, so the editor opens an existing row with mobile work
		// orders on.
		PropertyUtils.set(app, "mwo_enabled", true);
		ListView rows = (ListView) find(dayScreen.get(), R.id.dayOverviewList);
		WorkOrderActivity editor = editRow(rows);
		WorkOrderTimeFragment time = time(editor);
		RoboMenu menu = menu(editor, time);
		assertFalse(menu.findItem(R.id.action_discard_hours).isVisible());
		assertFalse(menu.findItem(R.id.action_accept_hours).isVisible());
	}

	@Test
	public void anOnlineSearchWithoutMatchSaysSo() throws Exception {
		logIn("alice", startCloud(), "123456");
		// Built straight from an intent, without a day overview, since no hours are accepted.
		WorkOrderActivity editor = Robolectric.buildActivity(WorkOrderActivity.class,
				new Intent(app, WorkOrderActivity.class).putExtra("EXTRA_DATE_PARAM", dayOfPreviousMonth(2))).setup().get();
		settle();
		searchOnline(editor, "no such order");
		String message = null;
		WorkOrderSearchFragment search = (WorkOrderSearchFragment) fragmentAt(editor, R.id.workOrderFragmentPlaceholder);
		// The no-match dialog lives in the search fragment's child manager, with its text keyed by
		// the dialog class's name.
		for (Fragment f : search.getChildFragmentManager().getFragments()) {
			if (f instanceof WorkOrderSearchOnlineFragment.SearchErrorDialog) {
				message = f.getArguments().getString(WorkOrderSearchOnlineFragment.SearchErrorDialog.class.getName());
			}
		}
		assertEquals(app.getString(R.string.work_order_search_service_no_match), message);

		// my work orders
		search.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_user));
		runStartedServices();
		settle();
		// The search for the user's own work orders returns two rows.
		assertEquals(2, ((ListFragment) result(editor)).getListView().getAdapter().getCount());
	}
}
