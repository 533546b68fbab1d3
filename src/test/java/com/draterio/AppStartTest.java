/*
 * Checks what the manifest's launcher activity does at start-up. With no logged-in account it
 * shows the login screen and its try-me button. With a logged-in account it finishes and starts
 * the month overview. Both tests launch it through startLauncher, which resolves the launcher
 * intent the way the platform would.
 */
package com.draterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import com.draterio.appbase.LoginActivity;
import com.draterio.appbase.R;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.db.tables.AccountTable;
import com.draterio.timereporting.MonthOverviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the launcher activity from the manifest shows the login screen, or forwards a
 * logged-in user to the main activity. README's start command runs this test.
 */
public class AppStartTest extends AppTest {

	@SuppressWarnings("unchecked")
	private Activity startLauncher() throws Exception {
		// Takes the first activity in the app's own package that answers MAIN with the LAUNCHER
		// category, so the test follows whatever the manifest declares.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		return Robolectric.buildActivity(cls, launcher).setup().get();
	}

	@Test
	public void launcherShowsLoginScreenWithTryMe() throws Exception {
		Activity activity = startLauncher();
		// Lets the login screen's loaders and tasks finish before its views are read.
		settle();
		assertTrue(activity instanceof LoginActivity);
		Button tryMe = (Button) find(activity, R.id.tryMeButton);
		System.out.println("Started " + activity.getClass().getName() + ": \"" + activity.getTitle() + "\", button \"" + tryMe.getText() + "\"");
		assertEquals(app.getString(R.string.log_in_button_try_me), tryMe.getText().toString());
	}

	@Test
	public void loggedInAccountForwardsToMainActivity() throws Exception {
		// An account row is added and marked logged in, then committed before launch so the
		// launcher can see it.
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		AccountTable.addAccount(tx, "guid-1");
		AccountTable.setLoggedIn(tx, "guid-1");
		tx.commit();

		Activity activity = startLauncher();
		assertTrue(activity.isFinishing());
		assertEquals(MonthOverviewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}
}
