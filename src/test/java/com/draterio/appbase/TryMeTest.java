/*
 * Drives the app's try-me mode through its screens and services under Robolectric, using local
 * data only and no login server. Each test builds its activities or services directly, clicks
 * through the real dialogs and menus, and then checks the try-me flag in AccountTable, the next
 * started intent and the diary tables. Helpers from AppTest enter try-me, sync the previous month
 * and run or drop queued services. Every test that sends or syncs first calls enterTryMe, so the
 * diary calls run in try-me mode. Leaving try-me is checked to clear the mode, the current account
 * and the synced days.
 */
package com.draterio.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.draterio.AppTest;
import com.draterio.appbase.fragments.TryMeIntroDialogFragment;
import com.draterio.appframework.accounts.IFSAccountManager;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.tables.AccountTable;
import com.draterio.timereporting.MonthOverviewActivity;
import com.draterio.timereporting.db.DiaryDay;
import com.draterio.timereporting.db.DiaryDayProject;
import com.draterio.timereporting.db.DiaryDayServer;
import com.draterio.timereporting.services.ConfirmDaysSaveTask;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.DiarySyncService;
import com.draterio.timereporting.utils.DateParam;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;

/**
 * Try-me: entering, using and leaving it, with the app's own local data.
 */
public class TryMeTest extends AppTest {

	/**
	 * Clicks one button of the AlertDialog shown under the given fragment tag and then calls idle.
	 * A DialogFragment with that tag must already be attached, and its dialog must be an
	 * AlertDialog, for the lookup and cast to succeed.
	 */
	private static void press(FragmentActivity activity, String tag, int button) throws Exception {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void enterTryMeFromTheLoginScreen() throws Exception {
		// setup() takes the login screen through its full start, so the try-me button is laid out
		// and can be clicked.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		find(activity, R.id.tryMeButton).performClick();
		idle();
		// The negative button declines the intro. The checks below show that the dialog is gone,
		// try-me stays off and the login screen is not finished.
		press(activity, "try_me_intro_dialog", AlertDialog.BUTTON_NEGATIVE);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("try_me_intro_dialog"));
		assertFalse(AccountTable.isTryMeMode(app));
		assertFalse(activity.isFinishing());

		// A second click has to show the intro dialog again, so a declined intro does not block a
		// later attempt.
		find(activity, R.id.tryMeButton).performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("try_me_intro_dialog") instanceof TryMeIntroDialogFragment);
		// Accepting the intro is the only step here that turns on try-me mode and starts the month
		// overview.
		press(activity, "try_me_intro_dialog", AlertDialog.BUTTON_POSITIVE);
		assertTrue(AccountTable.isTryMeMode(app));
		assertEquals(MonthOverviewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void continueTrying() throws Exception {
		// With try-me already on, the login button changes its label and skips the intro dialog.
		enterTryMe();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button tryMe = (Button) find(activity, R.id.tryMeButton);
		assertEquals(app.getString(R.string.log_in_button_continue_trying), tryMe.getText().toString());
		// No idle call is needed here, since the login screen starts the month overview and
		// finishes within the click itself.
		tryMe.performClick();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("try_me_intro_dialog"));
		assertTrue(activity.isFinishing());
		assertEquals(MonthOverviewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void enterTryMeFromTheOptionsMenu() throws Exception {
		// A real account is added and selected first, so the test checks the switch from a
		// logged-in account into try-me.
		installAccountManager(8);
		String guid = IFSAccountManager.get(app).addAccount("DEMO", "alice", "http://127.0.0.1:48080", "123456").getUniqueId();
		Robolectric.buildActivity(LoginActivity.class).setup().get().onAccountSelected(guid);
		// Consumes the intent that the account selection started, so the next nextStartedActivity
		// call returns the restart that the menu item causes.
		nextStartedActivity();
		MonthOverviewActivity month = Robolectric.buildActivity(MonthOverviewActivity.class).setup().get();
		settle();
		// The enter-try-me menu item opens the same intro dialog, tagged try_me_intro_dialog, as
		// the login button does.
		month.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_tryme));
		idle();
		press(month, "try_me_intro_dialog", AlertDialog.BUTTON_POSITIVE);
		assertTrue(AccountTable.isTryMeMode(app));
		assertTrue(month.isFinishing());
		// Accepting the intro finishes the month overview and starts a new one in try-me mode.
		Intent restart = nextStartedActivity();
		assertEquals(MonthOverviewActivity.class.getName(), restart.getComponent().getClassName());
		// Only create() is run on the restarted overview, which is enough to show that it stays
		// open once try-me is on.
		assertFalse(Robolectric.buildActivity(MonthOverviewActivity.class, restart).create().get().isFinishing());
	}

	@Test
	public void leaveTryMeFromTheOptionsMenu() throws Exception {
		enterTryMe();
		// Syncing first leaves server rows behind, which the last check uses to show that leaving
		// try-me drops them.
		syncPreviousMonth();
		assertTrue(DbHelper.exists(app, QueryBuilder.selectAllFrom(new DiaryDayServer()).getQuery()));

		MonthOverviewActivity activity = Robolectric.buildActivity(MonthOverviewActivity.class).setup().get();
		settle();
		// Drops the services started while the overview settled, so they do not run later in this
		// test.
		dropStartedServices();
		// A RoboMenu is filled from the general menu resource and passed through
		// onPrepareOptionsMenu, because that call sets which items are visible.
		RoboMenu menu = new RoboMenu(activity);
		activity.getMenuInflater().inflate(R.menu.ifs_general, menu);
		activity.onPrepareOptionsMenu(menu);
		// In try-me only the exit-try-me item shows, while the enter-try-me and log-out items stay
		// hidden.
		assertTrue(menu.findItem(R.id.menu_item_tryme_ab).isVisible());
		assertFalse(menu.findItem(R.id.menu_item_tryme).isVisible());
		assertFalse(menu.findItem(R.id.menu_item_log_out).isVisible());

		activity.onOptionsItemSelected(menu.findItem(R.id.menu_item_tryme_ab));
		idle();
		// The exit item asks for confirmation in a dialog tagged try_me_exit_dialog, and only its
		// positive button leaves try-me.
		press(activity, "try_me_exit_dialog", AlertDialog.BUTTON_POSITIVE);
		assertFalse(AccountTable.isTryMeMode(app));
		Intent restart = nextStartedActivity();
		// After leaving try-me, a month overview built from the restart intent finishes at once
		// and starts the login screen.
		assertTrue(Robolectric.buildActivity(MonthOverviewActivity.class, restart).create().get().isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertNull(AccountTable.getCurrentAccount(app));
		// Entering try-me again and finding no DiaryDayServer rows shows that the earlier
		// session's synced days were removed.
		enterTryMe();
		assertFalse(DbHelper.exists(app, QueryBuilder.selectAllFrom(new DiaryDayServer()).getQuery()));
	}

	@Test
	public void syncAMonthInTryMe() throws Exception {
		enterTryMe();
		syncPreviousMonth();

		DiaryDayServer dds = new DiaryDayServer();
		int days = DbHelper.query(app, QueryBuilder.selectAllFrom(dds).getQuery()).getCount();
		// The number of server days is the length of the previous month in GMT. A 30-day month,
		// for example, must give 30 rows.
		assertEquals(gmt(previousMonth().toJavaDate()).getActualMaximum(Calendar.DAY_OF_MONTH), days);
		// every weekday of a past month gets the default 8 hours of tryme/Diary
		QueryBuilder.Query<DiaryDay> all = QueryBuilder.selectAllFrom(new DiaryDay()).getQuery();
		for (DiaryDay day : DbHelper.query(app, all)) {
			// Weekends are judged on the stored day date, which is wrapped in a DateParam.
			boolean weekend = isWeekend(new DateParam(day.dayDate.getValue()));
			// Scheduled and job hours are both checked, with a tolerance of 0.001 for the double
			// comparison.
			assertEquals(weekend ? 0.0 : 8.0, day.scheduledHours.getValue(), 0.001);
			assertEquals(weekend ? 0.0 : 8.0, day.jobHours.getValue(), 0.001);
		}
		// DbHelper.get returns one project row, and its activity and project texts are compared
		// with the try-me diary's default row.
		DiaryDayProject row = DbHelper.get(app, QueryBuilder.selectAllFrom(new DiaryDayProject()).getQuery());
		assertEquals("TEIMP.EXT.10", row.activityShortName.getValue());
		assertEquals("Customer Application", row.projectDesc.getValue());
	}

	@Test
	public void sendAChangedDayInTryMe() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		DateParam day = weekdayOfPreviousMonth();

		// The same SaveParam that the confirm screen fills is built here. doConfirm set to true
		// marks the single weekday as confirmed.
		ConfirmDaysSaveTask.SaveParam param = new ConfirmDaysSaveTask.SaveParam();
		param.context = app;
		param.doConfirm = true;
		param.dateParams = new DateParam[] { day };
		// get() blocks until the AsyncTask finishes, so the confirmation is stored before the send
		// starts.
		new ConfirmDaysSaveTask().execute(param).get();

		Intent send = new Intent(app, DiarySendService.class);
		// Equal start and end millis limit the send to this one day.
		send.putExtra("start_date", day.toJavaDate().getTime());
		send.putExtra("end_date", day.toJavaDate().getTime());
		// The send service is driven directly through handleIntent. runStartedServices then runs
		// what it queued, and the returned classes must include the sync service.
		Robolectric.buildIntentService(DiarySendService.class, send).create().handleIntent();
		assertTrue(runStartedServices().contains(DiarySyncService.class));

		// the send is followed by a sync, after which the server copy of the day is confirmed
		DiaryDayServer dds = new DiaryDayServer();
		// The server copy is looked up by the exact day date that was confirmed and sent.
		DiaryDayServer stored = DbHelper.get(app, QueryBuilder.selectAllFrom(dds).where(dds.dayDate).is(day.toJavaDate()).getQuery());
		assertTrue(stored.isConfirmed.getValue());
		// and the default row of the day survives the send
		DiaryDay dd = new DiaryDay();
		DiaryDay shown = DbHelper.get(app, QueryBuilder.selectAllFrom(dd).where(dd.dayDate).is(day.toJavaDate()).getQuery());
		assertNotNull(shown);
		// The day keeps its default 8 job hours, so confirming and sending did not remove its row.
		assertEquals(8.0, shown.jobHours.getValue(), 0.001);
	}
}
