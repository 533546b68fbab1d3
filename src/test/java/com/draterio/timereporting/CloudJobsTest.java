package com.draterio.timereporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.draterio.AppTest;
import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.cloud.AppResourceNotFoundException;
import com.draterio.appframework.cloud.CloudResourceProxy;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.DbTable;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.appframework.services.AwakeServiceStarter;
import com.draterio.timereporting.db.Craft;
import com.draterio.timereporting.db.DiaryDay;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.db.DiaryDayOverview;
import com.draterio.timereporting.db.DiaryDayProject;
import com.draterio.timereporting.db.DiaryDayServer;
import com.draterio.timereporting.db.ProjectActivityCache;
import com.draterio.timereporting.db.ProjectActivitySearchResult;
import com.draterio.timereporting.db.SalesPart;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.db.WorkOrder;
import com.draterio.timereporting.db.WorkOrderSearchResult;
import com.draterio.timereporting.fragments.CalendarFragment;
import com.draterio.timereporting.services.BasicDataCheckService;
import com.draterio.timereporting.services.CraftReceiveService;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.DiarySyncService;
import com.draterio.timereporting.services.ProjectActivityCacheService;
import com.draterio.timereporting.services.ProjectActivitySearchService;
import com.draterio.timereporting.services.ProjectTimeSaveTask;
import com.draterio.timereporting.services.SalesPartReceiveService;
import com.draterio.timereporting.services.WageCodeReceiveService;
import com.draterio.timereporting.services.WorkOrderSearchService;
import com.draterio.timereporting.services.WorkOrderTimeSaveTask;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.ProjectTimeParam;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Account mode: the app's services, as the app starts them, against the cloud stand-in on
 * loopback.
 */
public class CloudJobsTest extends AppTest {

	/**
	 * The account that logged in before each test, which the expired-session test uses to read its
	 * token.
	 */
	private IFSAccount account;
	private String address;

	@Before
	public void startTheCloud() throws Exception {
		address = startCloud();
		account = logIn("alice", address, "123456");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int count(DbTable table) {
		QueryBuilder.Query query = QueryBuilder.selectAllFrom(table).getQuery();
		return DbHelper.query(app, query).getCount();
	}

	private void send(DateParam from, DateParam to) throws Exception {
		Intent intent = new Intent(app, DiarySendService.class);
		intent.putExtra("start_date", from.toJavaDate().getTime());
		intent.putExtra("end_date", to.toJavaDate().getTime());
		// The diary send is started the way the app starts it and then run with any other queued
		// services, so a sync that the send queues also runs.
		DiarySendService.startWork(app, intent);
		runStartedServices();
	}

	/** Project hours entered as ProjectTimeFragment saves them. */
	private void saveProjectHours(DateParam day, double hours) throws Exception {
		ProjectTimeParam param = new ProjectTimeParam();
		// Fills every project field that the save needs for one row of the given hours on the
		// given day.
		param.setDayDate(day.toJavaDate());
		param.setProjectId("PRJ1");
		param.setProjectDesc("Plant upgrade");
		param.setSubProjectId("EL");
		param.setSubProjectDesc("Electrical");
		param.setActivityShortName("PRJ1.EL.10");
		param.setActivityDesc("Cabling");
		param.setReportCode("WORK");
		param.setHours(hours);
		// Appends an underscore to the row's object version before the save.
		param.setObjVersion(param.getObjVersion() + "_");
		ProjectTimeSaveTask.SaveParam save = new ProjectTimeSaveTask.SaveParam();
		save.context = app;
		save.projectTimeParams = new ProjectTimeParam[] { param };
		new ProjectTimeSaveTask().execute(save).get();
		// Drops the services that the save started, so nothing is sent until the test calls send
		// or a sync itself.
		dropStartedServices();
	}

	/** What another device of the same user has stored. */
	private void putFromAnotherDevice(String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address + "/Downlink.svc/resource/TimeTracker.Diary").openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		// Authorizes with the same token that the test account logged in with, and expects HTTP
		// 200 for the PUT.
		connection.setRequestProperty("X-IFSCloud-Authorization", "authenticate:123456");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
	}

	@Test
	public void syncAMonthCreatesTheMissingCodes() throws Exception {
		// Dates in the JSON use the /Date(millis)/ form, built from the 12th day of the previous
		// month.
		String date = "\"/Date(" + dayOfPreviousMonth(12).toJavaDate().getTime() + ")/\"";
		putFromAnotherDevice("{\"Days\":[{\"DayDate\":" + date + ",\"IsConfirmed\":1}],"
				+ "\"ProjectRows\":[{\"DayDate\":" + date + ",\"ProjectId\":\"PRJ1\",\"SubProjectId\":\"EL\",\"ActivityShortName\":\"PRJ1.EL.10\",\"ReportCode\":\"WORK\",\"Hours\":6,\"InternalComments\":\"\",\"InvoiceComments\":\"\"}],"
				+ "\"WageCodeRows\":[{\"DayDate\":" + date + ",\"WCode\":\"VAC\",\"Hours\":2}],"
				+ "\"WorkOrderRows\":[{\"DayDate\":" + date + ",\"WoNo\":\"2001\",\"CraftId\":\"ELEC\",\"SalesPartNo\":\"EL-LAB\",\"Hours\":1.5}]}");
		syncPreviousMonth();

		// Every day of the month gets a server row, not only the day that was put.
		assertEquals(gmt(previousMonth().toJavaDate()).getActualMaximum(Calendar.DAY_OF_MONTH), count(new DiaryDayServer()));
		DiaryDay dd = new DiaryDay();
		QueryBuilder.Query<DiaryDay> ddQuery = QueryBuilder.selectAllFrom(dd).where(dd.dayDate).is(dayOfPreviousMonth(12).toJavaDate()).getQuery();
		DiaryDay synced = DbHelper.get(app, ddQuery);
		assertTrue(synced.isConfirmed.getValue());
		// The asserted 7.5 job hours are the 6 project hours plus the 1.5 work-order hours, and
		// the 2 VAC hours are not counted in it.
		assertEquals(7.5, synced.jobHours.getValue(), 0.001);
		com.draterio.timereporting.db.ProjectActivity pa = new com.draterio.timereporting.db.ProjectActivity();
		QueryBuilder.Query<com.draterio.timereporting.db.ProjectActivity> paQuery = QueryBuilder.selectAllFrom(pa).where(pa.activityShortName).is("PRJ1.EL.10").getQuery();
		// The activity description, the VAC time modifier and the work-order description are not
		// in the put body. The sync must therefore have fetched them to create the missing codes.
		assertEquals("Cabling", DbHelper.get(app, paQuery).activityDesc.getValue());
		WageCode wc = new WageCode();
		QueryBuilder.Query<WageCode> wcQuery = QueryBuilder.selectAllFrom(wc).where(wc.wCode).is("VAC").getQuery();
		assertEquals(-1L, (long) DbHelper.get(app, wcQuery).timeModifier.getValue());
		WorkOrder wo = new WorkOrder();
		QueryBuilder.Query<WorkOrder> woQuery = QueryBuilder.selectAllFrom(wo).where(wo.woNo).is("2001").getQuery();
		assertEquals("Repair switchboard", DbHelper.get(app, woQuery).description.getValue());
	}

	@Test
	public void aSyncKeepsAWorkOrderRowRemovedHere() throws Exception {
		String date = "\"/Date(" + dayOfPreviousMonth(12).toJavaDate().getTime() + ")/\"";
		putFromAnotherDevice("{\"Days\":[{\"DayDate\":" + date + ",\"IsConfirmed\":0}],\"ProjectRows\":[],\"WageCodeRows\":[],"
				+ "\"WorkOrderRows\":[{\"DayDate\":" + date + ",\"WoNo\":\"2001\",\"CraftId\":\"ELEC\",\"SalesPartNo\":\"EL-LAB\",\"Hours\":1.5}]}");
		syncPreviousMonth();
		// the row is discarded here, as the work-order editor saves it, and the day is not sent yet
		DiaryDayOverview ddo = new DiaryDayOverview();
		ddo = DbHelper.get(app, QueryBuilder.selectAllFrom(ddo).where(ddo.dayDate).is(dayOfPreviousMonth(12).toJavaDate()).getQuery());
		WorkOrderTimeParam discarded = new WorkOrderTimeParam(ddo);
		// Setting the hours to 0 is how the row is discarded, and the result is saved through the
		// work-order save task.
		discarded.setHours(0);
		WorkOrderTimeSaveTask.SaveParam save = new WorkOrderTimeSaveTask.SaveParam();
		save.context = app;
		save.workOrderTimeParams = new WorkOrderTimeParam[] { discarded };
		new WorkOrderTimeSaveTask().execute(save).get();
		dropStartedServices();
		syncPreviousMonth();
		DiaryDayClient client = new DiaryDayClient();
		// After a second sync, the day's unsent client copy must still exist, so the sync does not
		// overwrite a local change that was not sent.
		assertTrue(DbHelper.exists(app, QueryBuilder.selectAllFrom(client).where(client.dayDate).is(dayOfPreviousMonth(12).toJavaDate()).getQuery()));
	}

	@Test
	public void refusedRequestsHandTheirConnectionBack() throws Exception {
		// more than the five connections a host may have
		for (int i = 0; i < 7; i++) {
			try {
				// Each call to the unknown resource must throw AppResourceNotFoundException. If a
				// refused call kept its connection, the later calls in the loop would run past the
				// host's limit.
				new CloudResourceProxy(app, "TimeTracker.NoSuchResource").get(0, 10);
				fail("an unknown resource was served");
			} catch (AppResourceNotFoundException expected) {
			}
		}
	}

	@Test
	public void sendChangedDaysAndKeepTheRefusal() throws Exception {
		syncPreviousMonth();
		saveProjectHours(dayOfPreviousMonth(5), 6);
		// A valid day of 6 hours is sent alone, with equal start and end dates.
		send(dayOfPreviousMonth(5), dayOfPreviousMonth(5));

		DiaryDayProject server = new DiaryDayProject();
		QueryBuilder.Query<DiaryDayProject> serverQuery = QueryBuilder.selectAllFrom(server).where(server.dayDate).is(dayOfPreviousMonth(5).toJavaDate()).getQuery();
		DiaryDayProject row = DbHelper.get(app, serverQuery);
		assertEquals(6.0, row.hours.getValue(), 0.001);
		assertNotNull(row.objId.getValue());
		DiaryDayClient client = new DiaryDayClient();
		// A send the server accepts stores the row with an objId and removes the day's client
		// copy.
		assertFalse(DbHelper.exists(app, QueryBuilder.selectAllFrom(client).where(client.dayDate).is(dayOfPreviousMonth(5).toJavaDate()).getQuery()));

		// 25 hours is more than a day has, so the server refuses the day. The client copy stays
		// and carries the server's message.
		saveProjectHours(dayOfPreviousMonth(6), 25);
		send(dayOfPreviousMonth(6), dayOfPreviousMonth(6));
		QueryBuilder.Query<DiaryDayClient> clientQuery = QueryBuilder.selectAllFrom(client).where(client.dayDate).is(dayOfPreviousMonth(6).toJavaDate()).getQuery();
		DiaryDayClient refused = DbHelper.get(app, clientQuery);
		assertEquals("25.0 hours are reported, more than the 24 of a day.", refused.errorMessage.getValue());

		// the month marks the refused day and a day with unsent changes, each within its cell
		saveProjectHours(dayOfPreviousMonth(7), 4);
		MonthOverviewActivity month = Robolectric.buildActivity(MonthOverviewActivity.class).setup().get();
		ViewPager viewPager = (ViewPager) month.findViewById(R.id.calendarPager);
		// The pager opens on the current month, so going back one page shows the previous month
		// with days 6 and 7.
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		settle();
		CalendarFragment calendar = MonthOverviewTest.calendar(month, previousMonth());
		// Day 6, which was refused, shows the warning icon, and day 7, saved but not sent, shows
		// the modified icon. Both must lie inside their own cells.
		assertInside(MonthOverviewTest.cell(calendar, 6), R.id.calendarDayItemWarningIcon);
		assertInside(MonthOverviewTest.cell(calendar, 7), R.id.calendarDayItemModifiedIcon);
	}

	private static void assertInside(View cell, int markId) {
		// Compares window positions, so the check holds however the cell and the mark are nested.
		View mark = cell.findViewById(markId);
		int[] cellAt = new int[2];
		int[] markAt = new int[2];
		cell.getLocationInWindow(cellAt);
		mark.getLocationInWindow(markAt);
		// The mark must be shown and have a height. Its top, bottom, left and right must all lie
		// within the cell's bounds.
		assertTrue(mark.isShown() && mark.getHeight() > 0);
		assertTrue(markAt[1] >= cellAt[1] && markAt[1] + mark.getHeight() <= cellAt[1] + cell.getHeight());
		assertTrue(markAt[0] >= cellAt[0] && markAt[0] + mark.getWidth() <= cellAt[0] + cell.getWidth());
	}

	@Test
	public void basicDataSetsTheEnabledTypes() throws Exception {
		AwakeServiceStarter.startWork(app, BasicDataCheckService.class);
		runStartedServices();
		// Each preference is read with the default opposite to the expected value, so passing
		// proves the service stored it.
		assertTrue(PropertyUtils.get(app, BasicDataCheckService.PREF_PROJECT_ENABLED, false));
		assertTrue(PropertyUtils.get(app, BasicDataCheckService.PREF_WORK_ORDER_ENABLED, false));
		assertFalse(PropertyUtils.get(app, BasicDataCheckService.PREF_MWO_ENABLED, true));
	}

	@Test
	public void wageCodesCraftsAndSalesPartsFillTheirTables() throws Exception {
		AwakeIntentServiceStarter.startWork(app, WageCodeReceiveService.class);
		AwakeIntentServiceStarter.startWork(app, CraftReceiveService.class);
		// Sales parts are fetched for one work order and craft. All three fetches are queued first
		// and then run together.
		SalesPartReceiveService.retrieveSalesParts(app, "2001", "ELEC");
		runStartedServices();
		assertEquals(3, count(new WageCode()));
		assertEquals(2, count(new Craft()));
		assertEquals(2, count(new SalesPart()));
	}

	@Test
	public void searchWorkOrdersAndProjects() throws Exception {
		Intent text = new Intent(app, WorkOrderSearchService.class).putExtra("search_string", "repair");
		AwakeServiceStarter.startWork(app, text);
		runStartedServices();
		WorkOrderSearchResult result = new WorkOrderSearchResult();
		QueryBuilder.Query<WorkOrderSearchResult> resultQuery = QueryBuilder.selectAllFrom(result).getQuery();
		assertEquals("2001", DbHelper.get(app, resultQuery).woNo.getValue());
		// A text search for repair yields exactly the one work order, 2001.
		assertEquals(1, count(result));

		// Searching by user gives two work-order results.
		AwakeServiceStarter.startWork(app, new Intent(app, WorkOrderSearchService.class).putExtra("search_user", "TRUE"));
		runStartedServices();
		assertEquals(2, count(result));

		long now = System.currentTimeMillis();
		AwakeServiceStarter.startWork(app, new Intent(app, ProjectActivitySearchService.class)
				.putExtra("search_string", "plant").putExtra("valid_from", now).putExtra("valid_to", now));
		runStartedServices();
		assertEquals(2, count(new ProjectActivitySearchResult()));

		AwakeServiceStarter.startWork(app, new Intent(app, ProjectActivityCacheService.class)
				.putExtra(ProjectActivityCacheService.PARAM_PROJECT_ID, new String[] { "PRJ2" }));
		runStartedServices();
		ProjectActivityCache cache = new ProjectActivityCache();
		QueryBuilder.Query<ProjectActivityCache> cacheQuery = QueryBuilder.selectAllFrom(cache).getQuery();
		assertEquals("PRJ2.IT.10", DbHelper.get(app, cacheQuery).activityShortName.getValue());
	}

	@Test
	public void expiredSessionIsRetriedAndRefusedTokenInvalidated() throws Exception {
		// A timeout of 0 lets each session lapse at once, so every call after the first one meets
		// an expired session.
		cloud().setSessionTimeoutMillis(0);
		AwakeIntentServiceStarter.startWork(app, CraftReceiveService.class);
		runStartedServices();
		// the second call goes out on the expired session, and is retried with the token
		AwakeIntentServiceStarter.startWork(app, WageCodeReceiveService.class);
		runStartedServices();
		assertEquals(3, count(new WageCode()));
		// The retried call succeeds and the account keeps its token.
		assertEquals("123456", account.getAuthToken(true));

		IFSAccount refused = logIn("bob", address, "not-a-token");
		AwakeIntentServiceStarter.startWork(app, CraftReceiveService.class);
		runStartedServices();
		// After the refused call that account has no token left.
		assertNull(refused.getAuthToken(true));
	}
}
