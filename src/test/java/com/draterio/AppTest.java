package com.draterio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.appbase.LoginActivity;
import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;
import com.draterio.appframework.db.tables.AccountTable;
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.appframework.services.AwakeService;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.appframework.services.AwakeServiceStarter;
import com.draterio.cloudstub.CloudStub;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.Database;
import com.draterio.timereporting.services.BasicDataCheckService;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.DiarySyncService;
import com.draterio.timereporting.utils.DateParam;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test helper: starts the app's provider, resets the app's static state between tests, runs the
 * services that the app starts and waits for its background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	private CloudStub cloud;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetStatics();
		Robolectric.buildContentProvider(Database.class).create("com.draterio.timereporting.data");
	}

	@After
	public void stopCloud() throws Exception {
		// the screens' loaders finish here: one that ends in the next test queries its provider
		// and is told of its changes, as Robolectric keeps providers and observers statically
		waitForTasks();
		if (cloud != null) {
			cloud.stop();
		}
	}

	/** The cloud stand-in on a free loopback port, stopped after the test. Returns its address. */
	protected String startCloud() throws Exception {
		cloud = new CloudStub(0, Paths.get("stubs/catalog.json"));
		cloud.start();
		return "http://127.0.0.1:" + cloud.getPort();
	}

	protected CloudStub cloud() {
		return cloud;
	}

	/** Registers an account and logs it in, as the login screen does after adding it. */
	protected IFSAccount logIn(String user, String address, String token) {
		IFSAccount account = IFSAccountManager.get(app).addAccount("DEMO", user, address, token);
		Robolectric.buildActivity(LoginActivity.class).setup().get().onAccountSelected(account.getUniqueId());
		nextStartedActivity();
		return account;
	}

	private static void resetStatics() throws Exception {
		// the support library keeps its broadcast manager, and the receivers of earlier tests, here
		set("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
		set("com.draterio.appframework.PropertyUtils", "prefs", null);
		set("com.draterio.appframework.IFSCloudAppInfo", "instance", null);
		set("com.draterio.appframework.AccountHelper", "instance", null);
		set("com.draterio.appframework.cloud.IFSCloudClient", "mContext", null);
		set("com.draterio.appframework.cloud.IFSCloudClient", "appInfo", null);
		set("com.draterio.appframework.cloud.IFSCloudClient", "sClient", null);
		set("com.draterio.appframework.cloud.IFSCloudClient", "mCompress", false);
		set("com.draterio.appframework.cloud.ResourceConnector", "mUrlParameters", new ThreadLocal<Object>());
		set("com.draterio.appframework.accounts.AbstractAuthenticator", "currentThread", null);
		set("com.draterio.appframework.services.AwakeIntentService", "lock", null);
		set("com.draterio.appframework.services.AwakeService", "lock", null);
		set("com.draterio.timereporting.fragments.CraftSalesPartFragment", "isFragmentLoaded", false);
		set("com.draterio.timereporting.fragments.CraftSalesPartFragment", "isLoaded", false);
		set("com.draterio.timereporting.fragments.CraftSalesPartFragment", "isSalesLoaded", true);
		set("com.draterio.timereporting.utils.DefaultDecimalFormat", "instance", null);
		clear("com.draterio.appframework.cloud.IFSCloudClient", "sessionTable");
		clear("com.draterio.appframework.cloud.LocalResourceConnector", "handlerMap");
		clear("com.draterio.appframework.services.AwakeIntentService", "myInstances");
		clear("com.draterio.appframework.services.AwakeService", "myInstances");
	}

	private static Field field(String className, String name) throws Exception {
		Field f = Class.forName(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void set(String className, String name, Object value) throws Exception {
		field(className, name).set(null, value);
	}

	private static void clear(String className, String name) throws Exception {
		((Map<?, ?>) field(className, name).get(null)).clear();
	}

	/** The account-manager app, as the login screen looks for it. */
	protected void installAccountManager(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.draterio.accountmanager";
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	protected void enterTryMe() {
		AccountTable.setTryMeMode(app, true);
	}

	/** Runs the main looper's due work and gives background threads time, until done() holds. */
	protected void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the loaders and tasks of a screen to settle. */
	protected void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			idle();
			Thread.sleep(30);
		}
	}

	/**
	 * Runs the services that were started, in order, including those they start in turn.
	 * Returns the classes run.
	 */
	@SuppressWarnings("unchecked")
	protected List<Class<?>> runStartedServices() throws Exception {
		List<Class<?>> run = new ArrayList<Class<?>>();
		Intent intent;
		while ((intent = nextStartedService()) != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			run.add(cls);
			assertTrue("services keep starting each other: " + run, run.size() < 100);
			if (AwakeIntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<AwakeIntentService>) cls, intent).create().handleIntent();
			} else {
				Robolectric.buildService((Class<AwakeService>) cls, intent).create().startCommand(0, 1);
				// the service works on its own thread
				waitFor(() -> Thread.getAllStackTraces().keySet().stream()
						.noneMatch(t -> t.getClass().getName().endsWith("AwakeService$AwakeThread")));
			}
			idle();
			waitForTasks();
		}
		return run;
	}

	/** The next service started, once the tasks that may start one have run. */
	private Intent nextStartedService() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			waitForTasks();
			intent = shadowOf(app).getNextStartedService();
		}
		return intent;
	}

	/** Waits until the AsyncTasks and loaders that the app started have run, the queued ones too. */
	protected void waitForTasks() throws Exception {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ThreadPoolExecutor loaders = (ThreadPoolExecutor) field("android.support.v4.content.ModernAsyncTask", "THREAD_POOL_EXECUTOR").get(null);
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		Field queued = serial.getClass().getDeclaredField("mTasks");
		Field active = serial.getClass().getDeclaredField("mActive");
		queued.setAccessible(true);
		active.setAccessible(true);
		// the main looper last: what the tasks posted may start others
		waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
				&& loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()
				&& ((Collection<?>) queued.get(serial)).isEmpty() && active.get(serial) == null);
	}

	/**
	 * After an editor's Accept: the editor closes, its save sends the day, and the day screen,
	 * resumed, shows it.
	 */
	protected void sendAndReturn(Activity editor, ActivityController<?> dayScreen) throws Exception {
		assertTrue(editor.isFinishing());
		waitForTasks();
		assertTrue(runStartedServices().contains(DiarySendService.class));
		dayScreen.pause().resume();
		settle();
	}

	/** The hours that the day screen shows for a code, or null. */
	protected static String dayHours(ActivityController<?> dayScreen, String code) {
		ListView rows = (ListView) find(dayScreen.get(), R.id.dayOverviewList);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (code.equals(((TextView) row.findViewById(R.id.reportItemHeaderReportCode)).getText().toString())) {
				return ((TextView) row.findViewById(R.id.dayOverviewItemHours)).getText().toString();
			}
		}
		return null;
	}

	/** Removes the services started so far without running them. */
	protected void dropStartedServices() {
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	/** The first day of the month before this one, all of whose days are past. */
	protected static DateParam previousMonth() {
		DateParam today = new DateParam();
		return today.getMonth() == 0 ? new DateParam(today.getYear() - 1, 11, 1) : new DateParam(today.getYear(), today.getMonth() - 1, 1);
	}

	protected static DateParam dayOfPreviousMonth(int dayOfMonth) {
		DateParam month = previousMonth();
		return new DateParam(month.getYear(), month.getMonth(), dayOfMonth);
	}

	protected static Calendar gmt(Date date) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(date);
		return cal;
	}

	protected static boolean isWeekend(DateParam day) {
		int weekDay = gmt(day.toJavaDate()).get(Calendar.DAY_OF_WEEK);
		return weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
	}

	/** The first weekday of the previous month, which try-me fills with 8 hours. */
	protected static DateParam weekdayOfPreviousMonth() {
		int day = 1;
		while (isWeekend(dayOfPreviousMonth(day))) {
			day++;
		}
		return dayOfPreviousMonth(day);
	}

	/** BasicDataCheckService and DiarySyncService as SynchronizationFragment starts them, for the previous month. */
	protected void syncPreviousMonth() throws Exception {
		AwakeServiceStarter.startWork(app, BasicDataCheckService.class);
		Calendar end = gmt(previousMonth().toJavaDate());
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		Intent intent = new Intent(app, DiarySyncService.class);
		intent.putExtra("start_date", previousMonth().toJavaDate().getTime());
		intent.putExtra("end_date", end.getTimeInMillis());
		AwakeIntentServiceStarter.startWork(app, intent);
		runStartedServices();
	}

	protected static View find(Activity activity, int id) {
		return activity.findViewById(id);
	}

	protected static Fragment fragmentAt(FragmentActivity activity, int id) {
		return activity.getSupportFragmentManager().findFragmentById(id);
	}

	protected Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The screen as Android builds it anew after the process has ended: its saved state is read
	 * back from a parcel.
	 */
	protected <T extends Activity> ActivityController<T> afterTheProcessEnds(ActivityController<T> screen, Class<T> type) throws Exception {
		Bundle saved = new Bundle();
		screen.pause().saveInstanceState(saved).stop();
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle read = parcel.readBundle(type.getClassLoader());
		parcel.recycle();
		ActivityController<T> rebuilt = Robolectric.buildActivity(type, screen.get().getIntent()).setup(read);
		settle();
		return rebuilt;
	}
}
