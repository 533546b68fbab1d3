/*
 * Tests the project time editor that the day overview opens, in try-me and account modes. The
 * tests cover browsing recent projects, searching online, and entering, editing and discarding
 * hours. openDay() and openEditor() start each screen from the intent the screen before it
 * started, so the extras pass along as in the app. The row helpers find list rows by the report
 * code text they show. accept() fills in the hours and the invoice comment, chooses a menu action,
 * and then lets the saved change reach the day screen.
 */
package com.draterio.timereporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.AppTest;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.Transaction;
import com.draterio.timereporting.db.ProjectActivityCache;
import com.draterio.timereporting.fragments.ProjectSearchFragment;
import com.draterio.timereporting.fragments.ProjectSearchOnlineFragment;
import com.draterio.timereporting.fragments.ProjectSearchRecentFragment;
import com.draterio.timereporting.fragments.ProjectTimeFragment;
import com.draterio.timereporting.fragments.WorkOrderSearchOnlineFragment;
import com.draterio.timereporting.services.ProjectActivitySearchService;
import com.draterio.timereporting.utils.DateParam;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;
import java.util.List;

/**
 * Project time, from the day overview as the app opens the editor.
 */
public class ProjectTimeTest extends AppTest {

	/**
	 * The day under test, set by startTryMe(). anOnlineSearchWithoutMatchSaysSo sets it itself.
	 */
	private DateParam day;

	private void startTryMe() throws Exception {
		enterTryMe();
		syncPreviousMonth();
		day = weekdayOfPreviousMonth();
	}

	/**
	 * Returns the controller, not the activity, so a test can still read the day's rows once the
	 * editor has saved.
	 */
	private ActivityController<DayOverviewActivity> openDay() throws Exception {
		Intent intent = new Intent(app, DayOverviewActivity.class).putExtra("EXTRA_DATE_PARAM", day);
		ActivityController<DayOverviewActivity> controller = Robolectric.buildActivity(DayOverviewActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** The editor that the day overview's project button or a project row opens. */
	private ProjectActivity openEditor(View pressed) throws Exception {
		pressed.performClick();
		Intent intent = nextStartedActivity();
		// The editor is built from the intent the click started, so it gets the day and any row
		// parameters the day screen passed.
		ProjectActivity editor = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
		settle();
		return editor;
	}

	private static ListView dayRows(ActivityController<DayOverviewActivity> day) {
		return (ListView) find(day.get(), R.id.dayOverviewList);
	}

	private static Fragment result(ProjectActivity editor) {
		ProjectSearchFragment search = (ProjectSearchFragment) fragmentAt(editor, R.id.projectFragmentPlaceholder);
		// The child fragment in the search result slot is either the recent list or the online
		// result list, depending on the last action.
		return search.getChildFragmentManager().findFragmentById(R.id.projectSearchResultFragment);
	}

	/** The position of the row whose report code reads code. */
	private static int row(ListView list, String code) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each position gets a newly built view, so rows that are not laid out can also be
			// checked. Rows without a report code view are skipped, and -1 means no row shows the
			// code.
			View view = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) view.findViewById(R.id.reportItemHeaderReportCode);
			if (text != null && code.equals(text.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	private void press(ListView list, String code) throws Exception {
		int position = row(list, code);
		// The code is the failure message, so a missing row names the code that was looked for.
		assertTrue(code, position >= 0);
		// The click passes the adapter's own item id, so the list's click handler sees the same id
		// as on a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		settle();
	}

	private static ProjectTimeFragment timeFragment(ProjectActivity editor) {
		return (ProjectTimeFragment) editor.getSupportFragmentManager().findFragmentByTag("project_time_fragment");
	}

	/** Enters hours and accepts; the save, the send and the sync run, and the day shows again. */
	private void accept(ProjectActivity editor, ActivityController<DayOverviewActivity> dayScreen, String hours, int action) throws Exception {
		ProjectTimeFragment time = timeFragment(editor);
		((EditText) time.getView().findViewById(R.id.timeEditHoursText)).setText(hours);
		((EditText) time.getView().findViewById(R.id.setProjectTimeFragmentInvoiceComment)).setText("on site");
		// The action id chooses the outcome: tests pass either accept or discard through the same
		// path.
		time.onOptionsItemSelected(new RoboMenuItem(action));
		sendAndReturn(editor, dayScreen);
	}

	private ProjectActivity searchOnline(ProjectActivity editor, String text) throws Exception {
		((EditText) find(editor, R.id.projectSearchView)).setText(text);
		find(editor, R.id.projectSearchButton).performClick();
		settle();
		// The search switches the result slot to the online list at once, and a progress fragment
		// shows until the search service has run.
		assertTrue(result(editor) instanceof ProjectSearchOnlineFragment);
		FragmentManager children = ((ProjectSearchFragment) fragmentAt(editor, R.id.projectFragmentPlaceholder)).getChildFragmentManager();
		assertNotNull(children.findFragmentByTag("searchProgress"));
		// Running the queued search service delivers its results, and the settle after it removes
		// the progress fragment.
		assertTrue(runStartedServices().contains(ProjectActivitySearchService.class));
		settle();
		assertNull(children.findFragmentByTag("searchProgress"));
		return editor;
	}

	@Test
	public void drillsDownFromTheRecentProjects() throws Exception {
		startTryMe();
		ProjectActivity editor = openEditor(find(openDay().get(), R.id.dayOverviewAddProject));
		ProjectSearchRecentFragment recent = (ProjectSearchRecentFragment) result(editor);
		ListView list = recent.getListView();
		// Each press opens one level: the project, then its EXT sub-project, then an activity row,
		// which opens the time fragment.
		press(list, "TEIMP.*");
		press(list, "EXT");
		press(list, "TEIMP.EXT.20.WORK");
		ProjectTimeFragment time = timeFragment(editor);
		assertNotNull(time);
		assertEquals("Testing", ((TextView) time.getView().findViewById(R.id.reportItemHeaderTitle)).getText().toString());
	}

	/** The editor that the day overview's project button opens, on a try-me day. */
	private ActivityController<ProjectActivity> newRowEditor() throws Exception {
		startTryMe();
		find(openDay().get(), R.id.dayOverviewAddProject).performClick();
		// Returns the controller so a test can pause, resume or rebuild the editor.
		ActivityController<ProjectActivity> editor = Robolectric.buildActivity(ProjectActivity.class, nextStartedActivity()).setup();
		settle();
		return editor;
	}

	@Test
	public void theOpenedProjectsComeBackAfterTheProcessEnds() throws Exception {
		ActivityController<ProjectActivity> editor = newRowEditor();
		press(((ProjectSearchRecentFragment) result(editor.get())).getListView(), "TEIMP.*");
		// Rebuilding the editor after the process ends must keep the TEIMP project open, so its
		// EXT sub-project still shows.
		editor = afterTheProcessEnds(editor, ProjectActivity.class);
		assertTrue(row(((ProjectSearchRecentFragment) result(editor.get())).getListView(), "EXT") >= 0);
	}

	@Test
	public void anOpenedProjectKeepsItsRowsWhenAProjectComesAbove() throws Exception {
		ActivityController<ProjectActivity> editor = newRowEditor();
		ListView list = ((ProjectSearchRecentFragment) result(editor.get())).getListView();
		press(list, "TEIMP.*");
		ProjectActivityCache above = new ProjectActivityCache();
		// A project id that sorts before TEIMP puts the new row above the opened project.
		above.projectId.setValue("AAA");
		above.projectDesc.setValue("A first project");
		above.subProjectId.setValue("ONE");
		above.activityShortName.setValue("AAA.ONE.10");
		above.reportCode.setValue("WORK");
		above.validFrom.setValue(new Date(0));
		// The validity runs from the epoch into the far future, so the row is valid on any test
		// day.
		above.validTo.setValue(new Date(Long.MAX_VALUE / 2));
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		above.save(tx);
		// The row is committed in its own transaction before settling, so the open list sees the
		// new cache data.
		tx.commit();
		settle();
		// the new row comes closed, and the opened one keeps its sub-projects
		assertEquals(row(list, "AAA.*") + 1, row(list, "TEIMP.*"));
		assertEquals(row(list, "TEIMP.*") + 1, row(list, "DOC"));
		assertEquals(row(list, "DOC") + 1, row(list, "EXT"));
		assertEquals(row(list, "EXT") + 1, list.getAdapter().getCount());
	}

	@Test
	public void aResumeKeepsWhatTheUserEntered() throws Exception {
		ActivityController<ProjectActivity> editor = newRowEditor();
		ListView list = ((ProjectSearchRecentFragment) result(editor.get())).getListView();
		press(list, "TEIMP.*");
		press(list, "EXT");
		press(list, "TEIMP.EXT.20.WORK");
		ProjectTimeFragment time = timeFragment(editor.get());
		// a new row starts with the day's remaining time
		EditText hours = (EditText) time.getView().findViewById(R.id.timeEditHoursText);
		String prefilled = hours.getText().toString();
		assertFalse("0".equals(prefilled));
		((EditText) time.getView().findViewById(R.id.setProjectTimeFragmentInvoiceComment)).setText("on site");
		// Pause and resume must keep both the prefilled hours and the typed comment.
		editor.pause().resume();
		settle();
		assertEquals(prefilled, hours.getText().toString());
		assertEquals("on site", ((EditText) time.getView().findViewById(R.id.setProjectTimeFragmentInvoiceComment)).getText().toString());
	}

	@Test
	public void searchesOnlineAndEntersHours() throws Exception {
		startTryMe();
		ActivityController<DayOverviewActivity> dayScreen = openDay();
		ProjectActivity editor = searchOnline(openEditor(find(dayScreen.get(), R.id.dayOverviewAddProject)), "tools");
		ListView results = ((ProjectSearchOnlineFragment) result(editor)).getListView();
		// Searching for "tools" gives 4 result rows.
		assertEquals(4, results.getAdapter().getCount());

		// Back returns to the recent list
		editor.onBackPressed();
		settle();
		assertTrue(result(editor) instanceof ProjectSearchRecentFragment);

		// The second search must bring the online results back after Back switched to the recent
		// list.
		searchOnline(editor, "tools");
		press(((ProjectSearchOnlineFragment) result(editor)).getListView(), "TEIMP.DOC.10.MEET");
		accept(editor, dayScreen, "1.5", R.id.action_accept_hours);
		// The accepted 1.5 hours show on the day screen's row for that activity.
		assertEquals("1.5", dayHours(dayScreen, "TEIMP.DOC.10.MEET"));
	}

	@Test
	public void editsAndDiscardsAProjectRow() throws Exception {
		startTryMe();
		ActivityController<DayOverviewActivity> dayScreen = openDay();
		ListView rows = dayRows(dayScreen);
		// Row 0 is the synced 8-hour Implementation row, so this edits an existing row rather than
		// adding one.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ProjectActivity editor = Robolectric.buildActivity(ProjectActivity.class, nextStartedActivity()).setup().get();
		settle();
		accept(editor, dayScreen, "5", R.id.action_accept_hours);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("5.0", ((TextView) row.findViewById(R.id.dayOverviewItemHours)).getText().toString());
		// Accepting 5 hours changes the row in place: it shows 5.0 and the day still has one row.
		assertEquals(1, rows.getAdapter().getCount());

		rows.performItemClick(row, 0, 0);
		editor = Robolectric.buildActivity(ProjectActivity.class, nextStartedActivity()).setup().get();
		settle();
		// The discard action removes the row, and the day is left with no rows.
		accept(editor, dayScreen, "5", R.id.action_discard_hours);
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void anOnlineSearchWithoutMatchSaysSo() throws Exception {
		logIn("alice", startCloud(), "123456");
		// In account mode the editor is opened straight from an intent with only the date extra,
		// without going through the day screen.
		day = dayOfPreviousMonth(2);
		ProjectActivity editor = Robolectric.buildActivity(ProjectActivity.class,
				new Intent(app, ProjectActivity.class).putExtra("EXTRA_DATE_PARAM", day)).setup().get();
		settle();
		searchOnline(editor, "no such project");
		List<Fragment> shown = ((ProjectSearchFragment) fragmentAt(editor, R.id.projectFragmentPlaceholder)).getChildFragmentManager().getFragments();
		String message = null;
		// The error dialog class comes from the work-order search fragment. Its message is stored
		// in its arguments under the class name. If no such dialog is shown, the message stays
		// null and the assertion fails.
		for (Fragment f : shown) {
			if (f instanceof WorkOrderSearchOnlineFragment.SearchErrorDialog) {
				message = f.getArguments().getString(WorkOrderSearchOnlineFragment.SearchErrorDialog.class.getName());
			}
		}
		assertEquals(app.getString(R.string.project_activity_search_service_no_match), message);
	}
}
