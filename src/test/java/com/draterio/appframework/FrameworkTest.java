/*
 * Checks the framework layer under Robolectric, covering per-account database rules, schema
 * upgrade, awake services and several UI and utility helpers. Database tests set up accounts
 * through AccountTable and write WageCode rows through Transaction objects. They rely on queries
 * made with DbHelper seeing only the current account's rows, while a transaction opened for a
 * given guid writes to that account. Service tests count live awake threads and read the shadow's
 * stop flag to check when a service stops itself. The remaining tests build widgets, dialogs and
 * utilities directly and compare what they render, log or broadcast.
 */
package com.draterio.appframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.AppTest;
import com.draterio.appbase.LoginActivity;
import com.draterio.appbase.R;
import com.draterio.appbase.fragments.YesNoDialogFragment;
import com.draterio.appbase.utils.GenericUtil;
import com.draterio.appbase.utils.ValueCheckUtil;
import com.draterio.appbase.widgets.GroupedNSListView;
import com.draterio.appbase.widgets.MapAdapter;
import com.draterio.appcoms.Shortcut;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.db.tables.AccountTable;
import com.draterio.appframework.services.AwakeService;
import com.draterio.dev.LoggerUtil;
import com.draterio.dev.Timer;
import com.draterio.test.wrapper.Automator;
import com.draterio.test.wrapper.widget.TestListView;
import com.draterio.timereporting.MonthOverviewActivity;
import com.draterio.timereporting.db.DiaryDayServer;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.services.DiarySendService;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The framework's database rules and public calls.
 */
public class FrameworkTest extends AppTest {

	/**
	 * Builds an unsaved WageCode whose code and name are both the given string, with a fixed
	 * group. Two calls with the same code therefore clash on the unique code index.
	 */
	private static WageCode wageCode(String code) {
		WageCode wc = new WageCode();
		wc.wCode.setValue(code);
		wc.wCodeName.setValue(code);
		wc.wCodeGroup.setValue("Group");
		wc.wCodeGroupId.setValue("O");
		return wc;
	}

	/**
	 * Counts the WageCode rows that a query made through DbHelper returns, which the tests below
	 * read as the current account's rows.
	 */
	private int wageCodes() {
		QueryBuilder.Query<WageCode> all = QueryBuilder.selectAllFrom(new WageCode()).getQuery();
		return DbHelper.query(app, all).getCount();
	}

	/**
	 * Adds two accounts in one committed transaction and marks the first as logged in. The later
	 * checks expect that first account to be the current one.
	 */
	private void twoAccounts() {
		Transaction setup = DbHelper.createTransaction(app);
		setup.begin();
		AccountTable.addAccount(setup, "guid-a");
		AccountTable.addAccount(setup, "guid-b");
		AccountTable.setLoggedIn(setup, "guid-a");
		setup.commit();
	}

	@Test
	public void uniqueIndexesHoldWithinAnAccount() throws Exception {
		twoAccounts();
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		// Saving the same code twice in one account must throw. The rollback in finally discards
		// the first save as well.
		wageCode("OT50").save(tx);
		try {
			wageCode("OT50").save(tx);
			fail("a second OT50 was stored");
		} catch (RuntimeException expected) {
		} finally {
			tx.rollback();
		}
		// another account has codes of its own
		Transaction a = DbHelper.createTransaction(app);
		a.begin();
		// The same code then commits once in the default transaction and once in a transaction
		// opened for the second account, so the unique index applies per account.
		wageCode("OT50").save(a);
		a.commit();
		Transaction b = DbHelper.createTransaction(app, "guid-b");
		b.begin();
		wageCode("OT50").save(b);
		b.commit();
	}

	@Test
	public void failedStatementsReportTheirError() throws Exception {
		twoAccounts();
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		wageCode("OT50").save(tx);
		WageCode vac = wageCode("VAC");
		vac.save(tx);
		// Renaming the saved VAC row to an existing code makes its next save an update that breaks
		// the unique index.
		vac.wCode.setValue("OT50");
		try {
			vac.save(tx);
			fail("the update broke the unique index");
		} catch (SQLException expected) {
			// The SQLException message must name the UNIQUE constraint, so the cause of the
			// failure is reported and not swallowed.
			assertTrue(expected.getMessage(), expected.getMessage().contains("UNIQUE"));
		}
		try {
			// A delete that names a column the table lacks must also fail with an SQLException
			// that names that column.
			tx.delete("wage_code", "no_such_column = 1", null);
			fail("a delete on a missing column");
		} catch (SQLException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("no_such_column"));
		}
		// Rolling back after both failures removes the two rows saved earlier, so the count
		// returns to 0.
		tx.rollback();
		assertEquals(0, wageCodes());
	}

	@Test
	public void aVersionOneDatabaseGetsOneCurrentAccount() throws Exception {
		// Passing null to SQLiteDatabase.create gives an in-memory database holding only the
		// legacy account table with its three rows.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE account_tab (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, try_me INTEGER)");
		db.execSQL("INSERT INTO account_tab (guid, try_me) VALUES ('guid-a', 0), ('tryme', 1), ('guid-b', 0)");
		// onUpgrade is not public, so it is reached through reflection and run from version 1 to 2
		// on that database.
		Method onUpgrade = AccountTable.class.getDeclaredMethod("onUpgrade", SQLiteDatabase.class, int.class, int.class);
		onUpgrade.setAccessible(true);
		onUpgrade.invoke(new AccountTable(), db, 1, 2);
		// Of the three rows, only the first normal account ends up both current and logged in, and
		// the try-me row and the second account do not.
		Cursor current = db.rawQuery("SELECT guid FROM account_tab WHERE current = 1 AND logged_in = 1", null);
		assertEquals(1, current.getCount());
		current.moveToFirst();
		assertEquals("guid-a", current.getString(0));
		db.close();
	}

	/** Works until released when its intent asks it to wait. */
	public static class WaitingService extends AwakeService {
		/**
		 * Shared by the test and the service's worker thread, and set before each start that asks
		 * the service to wait.
		 */
		static CountDownLatch release;

		@Override
		protected void doWorkWhileAwake(String instanceId, Intent intent) {
			try {
				if (intent.getBooleanExtra("wait", false)) {
					// Blocks for at most 20 seconds. An interrupt is ignored, and in both cases
					// the work ends.
					release.await(20, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private static long awakeThreads() {
		// Counts every live JVM thread whose class name ends with AwakeService$AwakeThread, which
		// is how the test sees awake work that is still running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("AwakeService$AwakeThread")).count();
	}

	@Test
	public void servicesStopOnlyOnceAllTheirWorkIsDone() throws Exception {
		// without an account, an intent service leaves the stopping to the intents still queued
		IntentServiceController<DiarySendService> send = Robolectric.buildIntentService(DiarySendService.class, new Intent(app, DiarySendService.class)).create();
		// Without any account the send service's handleIntent does not stop it, because the stop
		// is left to the intents still queued.
		send.handleIntent();
		assertFalse(shadowOf(send.get()).isStoppedBySelf());

		// a later start that ends first leaves the earlier one running
		twoAccounts();
		WaitingService.release = new CountDownLatch(1);
		ServiceController<WaitingService> service = Robolectric.buildService(WaitingService.class).create();
		// Start id 1 waits on the latch, and start id 2 returns at once.
		service.get().onStartCommand(new Intent().putExtra("wait", true), 0, 1);
		service.get().onStartCommand(new Intent(), 0, 2);
		// Waiting for exactly one awake thread shows that the later start has ended while the
		// earlier one still blocks. The service must not have stopped itself at that point.
		waitFor(() -> awakeThreads() == 1);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// Releasing the latch lets the first start end. Only after its thread is gone must the
		// service have stopped itself.
		WaitingService.release.countDown();
		waitFor(() -> awakeThreads() == 0);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void twoAccountsSyncTheSameDays() throws Exception {
		String address = startCloud();
		logIn("alice", address, "123456");
		syncPreviousMonth();
		// The first account is logged out before the second logs in against the same cloud, so
		// both accounts sync the same month.
		AccountTable.logOutCurrentAccount(app, true);
		logIn("bob", address, "123456");
		syncPreviousMonth();
		QueryBuilder.Query<DiaryDayServer> days = QueryBuilder.selectAllFrom(new DiaryDayServer()).getQuery();
		// The count equals one month's days and not twice that many, so the second account's query
		// does not see the first account's rows.
		assertEquals(gmt(previousMonth().toJavaDate()).getActualMaximum(Calendar.DAY_OF_MONTH), DbHelper.query(app, days).getCount());
	}

	@Test
	public void existsWithoutAWhereClause() throws Exception {
		enterTryMe();
		QueryBuilder.Query<WageCode> all = QueryBuilder.selectAllFrom(new WageCode()).getQuery();
		// exists() is called on a query without a where clause, on an empty table and then after
		// one committed row.
		assertFalse(DbHelper.exists(app, all));
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		wageCode("VAC").save(tx);
		tx.commit();
		assertTrue(DbHelper.exists(app, all));
	}

	@Test
	public void aUserTransactionWritesForItsAccount() throws Exception {
		twoAccounts();
		// This transaction is opened for the second account while the first account stays current.
		Transaction tx = DbHelper.createTransaction(app, "guid-b");
		tx.begin();
		wageCode("SICK").save(tx);
		tx.commit();
		assertEquals("guid-a", AccountTable.getCurrentAccount(app).guid.getValue());
		// The row went to the second account, so a count through the current first account finds
		// none.
		assertEquals(0, wageCodes());

		Transaction toB = DbHelper.createTransaction(app);
		toB.begin();
		// Switching the current account to the second one makes its SICK row visible, and the
		// count becomes 1.
		AccountTable.setCurrentAccount(toB, "guid-b");
		toB.commit();
		assertEquals(1, wageCodes());
	}

	@Test
	public void dateChecksInEveryMode() {
		long now = System.currentTimeMillis();
		// 86400000 ms is exactly 24 hours, so the other date lies one full day earlier.
		long yesterday = now - 86400000L;
		// A moment one day later counts as after in every comparison mode, in both the plain check
		// and the one that shows a toast.
		for (ValueCheckUtil.ComparisonMode mode : ValueCheckUtil.ComparisonMode.values()) {
			assertTrue(mode.name(), ValueCheckUtil.isDateAfter(now, yesterday, mode));
			assertTrue(mode.name(), ValueCheckUtil.isDateAfterWithToast(app, now, yesterday, R.string.no_store, mode));
		}
		assertFalse(ValueCheckUtil.isDateAfter(yesterday, now, ValueCheckUtil.ComparisonMode.DATE_ONLY));
		// The range check accepts a date equal to its upper bound, since now lies in the range
		// from yesterday to now.
		assertTrue(ValueCheckUtil.isDateInRange(now, yesterday, now, ValueCheckUtil.ComparisonMode.DATE_TIME));
		assertFalse(ValueCheckUtil.isDateBefore(now, yesterday, ValueCheckUtil.ComparisonMode.DATE_TIME));
		// With the bounds 2 and 5, a string of length 3 passes and one of length 2 fails.
		assertTrue(ValueCheckUtil.isNotEmpty("abc", 2, 5));
		assertFalse(ValueCheckUtil.isNotEmpty("ab", 2, 5));
		assertFalse(ValueCheckUtil.isNotEmptyWithToast(app, "", R.string.no_store));
		// The failing toast check shows the given string resource as the latest toast.
		assertEquals(app.getString(R.string.no_store), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(ValueCheckUtil.isCursorNotEmpty(new MatrixCursor(new String[] { "_id" })));
	}

	@Test
	public void timeOnlyBeforeChecksHoldJustAfterMidnightEastOfUtc() {
		TimeZone zone = TimeZone.getDefault();
		DateTimeZone jodaZone = DateTimeZone.getDefault();
		try {
			// Both the java.util and the Joda default zones are moved to a zone east of UTC, and
			// the finally block restores them so later tests keep their zone.
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
			DateTimeZone.setDefault(DateTimeZone.forID("Europe/Stockholm"));
			long halfPastMidnight = new LocalDateTime(2026, 3, 4, 0, 30).toDateTime().getMillis();
			long elevenPm = new LocalDateTime(2026, 3, 4, 23, 0).toDateTime().getMillis();
			// In winter at UTC+1, the local times 00:30 and 23:00 are 23:30 and 22:00 in UTC.
			// Time-of-day taken in UTC would put the first after the second, so the asserted
			// before shows the local time of day is compared.
			assertTrue(ValueCheckUtil.isDateBefore(halfPastMidnight, elevenPm, ValueCheckUtil.ComparisonMode.TIME_ONLY));
			assertTrue(ValueCheckUtil.isDateBeforeWithToast(app, halfPastMidnight, elevenPm, R.string.no_store, ValueCheckUtil.ComparisonMode.TIME_ONLY));
		} finally {
			TimeZone.setDefault(zone);
			DateTimeZone.setDefault(jodaZone);
		}
	}

	@Test
	public void groupedListRendersHeadersAndReportsPresses() {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "grp", "name" });
		cursor.addRow(new Object[] { 1, "A", "first" });
		cursor.addRow(new Object[] { 2, "A", "second" });
		cursor.addRow(new Object[] { 3, "B", "third" });
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(app, android.R.layout.simple_list_item_1, cursor,
				new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
		GroupedNSListView list = new GroupedNSListView(app);
		// The group key is cursor column 1, and each group gets a header view built from the
		// divider layout.
		list.setGroupColumnIndex(com.draterio.timereporting.R.layout.listitem_divider_header,
				com.draterio.timereporting.R.id.dividerHeaderText, 1);
		final List<Integer> pressed = new ArrayList<Integer>();
		list.setOnItemClickListener((view, position) -> pressed.add(position));
		list.setAdapter(adapter);

		// Rows in groups A, A and B give two headers plus three rows, which makes five child
		// views. The order is header A, first, second, header B, third.
		assertEquals(5, list.getChildCount());
		assertEquals("A", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("B", ((TextView) list.getChildAt(3)).getText().toString());
		assertEquals("third", ((TextView) list.getChildAt(4)).getText().toString());
		// Clicking child 4, the third row, reports position 2. The listener therefore receives the
		// cursor position, not the view index that counts headers.
		list.getChildAt(4).performClick();
		assertEquals(2, (int) pressed.get(0));

		// rows without a group value make a group of their own
		MatrixCursor ungrouped = new MatrixCursor(new String[] { "_id", "grp", "name" });
		ungrouped.addRow(new Object[] { 1, null, "first" });
		ungrouped.addRow(new Object[] { 2, null, "second" });
		ungrouped.addRow(new Object[] { 3, "B", "third" });
		// With null, null and B as group values, the two null rows share one header, so the layout
		// again has five children and child 2 is the second row.
		adapter.swapCursor(ungrouped);
		list.setAdapter(adapter);
		assertEquals(5, list.getChildCount());
		assertEquals("second", ((TextView) list.getChildAt(2)).getText().toString());
	}

	@Test
	public void yesNoDialogRunsItsListenersAndFinishes() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		YesNoDialogFragment dialog = YesNoDialogFragment.newInstance("Delete it?", true, false);
		final boolean[] yes = { false };
		dialog.setYesButtonOnClickListener(v -> yes[0] = true);
		dialog.show(activity.getSupportFragmentManager(), "yes_no");
		idle();
		assertEquals("Delete it?", ((TextView) dialog.getView().findViewById(R.id.error_text)).getText().toString());
		dialog.getView().findViewById(R.id.yes_button).performClick();
		assertTrue(yes[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mapAdapterShowsTheMapsValues() {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("a", "Alpha");
		map.put("b", "Beta");
		MapAdapter<String, String> adapter = new MapAdapter<String, String>(app, map);
		assertEquals(2, adapter.getCount());
		// The index of key b is found through getKey and not assumed, so the check does not depend
		// on the adapter keeping the map's order.
		int beta = "b".equals(adapter.getKey(0)) ? 0 : 1;
		assertEquals("Beta", adapter.getItem(beta));
		assertEquals("Beta", ((TextView) adapter.getView(beta, null, new ListView(app))).getText().toString());
		// Switching to a null map leaves the adapter empty, with a count of 0.
		adapter.switchHashMap(null);
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void genericUtilGivesTheWallClockAsUtc() {
		LocalDateTime tenOClock = new LocalDateTime(2026, 3, 4, 10, 0);
		// getMillis reads the local date-time's fields as a UTC wall clock, so ten o'clock maps to
		// ten o'clock UTC whatever the default zone is.
		assertEquals(new LocalDateTime(2026, 3, 4, 10, 0).toDateTime(org.joda.time.DateTimeZone.UTC).getMillis(), GenericUtil.getMillis(tenOClock));
	}

	@Test
	public void shortcutAsksTheLauncherForTheMainActivity() {
		Intent target = new Intent(app, LoginActivity.class);
		// The shortcut is built for the login intent but is aimed at the month overview, which is
		// given as the main activity.
		Shortcut.makeShortcut(app, "Time", com.draterio.timereporting.R.drawable.ic_launcher, target, MonthOverviewActivity.class).create();
		// Reads the first broadcast the app sent, which must be the launcher's install-shortcut
		// action.
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
		Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MonthOverviewActivity.class.getName(), shortcut.getComponent().getClassName());
		// makeShortcut also changes the passed target intent by adding the SHORTCUT extra set to
		// true.
		assertTrue(target.getBooleanExtra(Shortcut.SHORTCUT, false));
	}

	@Test
	public void automatorClicksListRows() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ListView listView = new ListView(activity);
		// A hundred rows do not all fit on screen, so row 60 has to be scrolled to before it can
		// be clicked.
		String[] rows = new String[100];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "row " + i;
		}
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		final List<String> clicked = new ArrayList<String>();
		listView.setOnItemClickListener((parent, view, position, id) -> clicked.add(position + " " + ((TextView) view).getText()));
		activity.setContentView(listView);
		idle();
		Automator automator = new Automator();
		automator.addEvent("second row", new TestListView(listView).gotoAndClick(1));
		// a row below the screen is scrolled to before it is clicked
		automator.addEvent("far row", new TestListView(listView).gotoAndClick(60));
		assertTrue(automator.runAutomation());
		assertTrue(automator.getResult().get("second row"));
		// The listener records positions and row texts in the order they were clicked, so the two
		// events must have run in the order they were added.
		assertEquals(Arrays.asList("1 row 1", "60 row 60"), clicked);
	}

	@Test
	public void timerAndCursorLogging() {
		Timer timer = Timer.getInstance();
		// Stopping right after starting gives elapsed days, hours and minutes of 0, which is all
		// the prefix check compares.
		timer.startTimer();
		timer.stopTimer();
		assertTrue(timer.getTime().startsWith("Time : 0 Days, 0 Hours, 0 Minutes"));

		MatrixCursor cursor = new MatrixCursor(new String[] { "name" });
		cursor.addRow(new Object[] { "value" });
		cursor.moveToFirst();
		// The cursor must be on a row before it is logged, and the row's value must appear in a
		// log entry under the method's own tag.
		LoggerUtil.LogCurrentCursorRow(cursor);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoggerUtil.LogCurrentCursorRow")) {
			logged |= item.msg.contains("Value : value");
		}
		assertTrue(logged);
	}
}
