/*
 * Drives LoginActivity through its account tasks: the account-manager check, adding accounts,
 * duplicate and empty-field errors, picking or confirming an account, the about dialog and logging
 * out. Accounts are added through the local address or through a running CloudStub. Each test
 * builds the screen through login(), which waits for the loaders to settle. The visible step is
 * read from the child fragment that AccountFragment places in its placeholder. Error texts come
 * from the arguments of the dialog tagged error_dialog in that child's fragment manager.
 */
package com.draterio.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.draterio.AppTest;
import com.draterio.appbase.fragments.AboutDialogFragment;
import com.draterio.appbase.fragments.AccountAddFragment;
import com.draterio.appbase.fragments.AccountConfirmFragment;
import com.draterio.appbase.fragments.AccountFragment;
import com.draterio.appbase.fragments.AccountSelectionFragment;
import com.draterio.appframework.accounts.AbstractAuthenticator;
import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;
import com.draterio.appframework.db.tables.AccountTable;
import com.draterio.timereporting.MonthOverviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;


/**
 * The account jobs of the login screen, run from LoginActivity as the app starts it.
 */
public class AccountsTest extends AppTest {

	/**
	 * Builds a fresh LoginActivity, then settles so that the account check has chosen its child
	 * step before the test looks.
	 */
	private LoginActivity login() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		settle();
		return activity;
	}

	/**
	 * Returns the current step of the login flow, or null when no step was placed, as happens when
	 * the account manager is missing.
	 */
	private Fragment child(LoginActivity activity) {
		AccountFragment accountFragment = (AccountFragment) fragmentAt(activity, R.id.accountFragment);
		return accountFragment.getChildFragmentManager().findFragmentById(R.id.accountFragmentChildPlaceholder);
	}

	/**
	 * Adds an account directly through the account manager without a sign-in. It uses the same
	 * address and token that the #localhost shortcut stores.
	 */
	private IFSAccount register(String user) {
		return IFSAccountManager.get(app).addAccount("DEMO", user, "http://127.0.0.1:48080", "123456");
	}

	/**
	 * The default-URL box is unchecked so that the typed URL is used; the click then starts
	 * authentication with these values.
	 */
	private void fillAndSubmit(LoginActivity activity, String systemId, String user, String password, String url) throws Exception {
		((EditText) find(activity, R.id.userCredentialsSystemId)).setText(systemId);
		((EditText) find(activity, R.id.userCredentialsUsername)).setText(user);
		((EditText) find(activity, R.id.userCredentialsPassword)).setText(password);
		((CheckBox) find(activity, R.id.userCredentialsDefaultUrl)).setChecked(false);
		((EditText) find(activity, R.id.userCredentialsUrl)).setText(url);
		find(activity, R.id.userCredentialsAuthenticateButton).performClick();
	}

	private DialogFragment errorDialog(LoginActivity activity) {
		return (DialogFragment) child(activity).getChildFragmentManager().findFragmentByTag("error_dialog");
	}

	private String errorDialogMessage(LoginActivity activity) {
		DialogFragment dialog = errorDialog(activity);
		// The message is stored under the ErrorDialog simple name plus ".errorMessage". A missing
		// dialog gives null, so callers can poll for it.
		return dialog == null ? null : dialog.getArguments().getString(AccountAddFragment.ErrorDialog.class.getSimpleName() + ".errorMessage");
	}

	@Test
	public void withoutAccountManagerTheDownloadButtonShowsAndFallsBackToToast() throws Exception {
		LoginActivity activity = login();
		View download = find(activity, R.id.buttonDownloadAccountManager);
		assertEquals(View.VISIBLE, download.getVisibility());

		// No activity can open a market link yet, so the screen shows the no_store toast instead.
		download.performClick();
		assertEquals(app.getString(R.string.no_store), ShadowToast.getTextOfLatestToast());

		// with an app store the market link opens
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// A VIEW filter with the market scheme, registered for a made-up store activity, lets the
		// same click resolve and start the details page.
		filter.addDataScheme("market");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
		download.performClick();
		assertEquals("market://details?id=com.draterio.accountmanager", nextStartedActivity().getData().toString());
	}

	@Test
	public void accountManagerCheckChoosesTheChildScreen() throws Exception {
		// Version 8 is accepted: the download button hides and, with no accounts, the add step
		// shows.
		installAccountManager(8);
		LoginActivity activity = login();
		assertEquals(View.GONE, find(activity, R.id.buttonDownloadAccountManager).getVisibility());
		assertTrue(child(activity) instanceof AccountAddFragment);

		// With one known account the selection list shows. Once an account has been selected and
		// logged in, a new screen shows the confirm step.
		register("alice");
		activity = login();
		assertTrue(child(activity) instanceof AccountSelectionFragment);

		activity.onAccountSelected(register("bob").getUniqueId());
		activity = login();
		assertTrue(child(activity) instanceof AccountConfirmFragment);
	}

	@Test
	public void oldAccountManagerCountsAsMissing() throws Exception {
		// Version 7 counts as no account manager: the download button stays and no child step is
		// placed.
		installAccountManager(7);
		LoginActivity activity = login();
		assertEquals(View.VISIBLE, find(activity, R.id.buttonDownloadAccountManager).getVisibility());
		assertNull(child(activity));
	}

	@Test
	public void addAccountWithTheLocalAddressLogsIn() throws Exception {
		installAccountManager(8);
		final LoginActivity activity = login();
		fillAndSubmit(activity, "DEMO", "alice", "any", "#localhost");
		waitFor(() -> activity.isFinishing());

		IFSAccount[] accounts = IFSAccountManager.get(app).getAccounts();
		assertEquals(1, accounts.length);
		assertEquals("http://127.0.0.1:48080", accounts[0].getCloudAddress());
		assertEquals("123456", accounts[0].getAuthToken(true));
		AccountTable current = AccountTable.getCurrentAccount(app);
		// The new account becomes the current, logged-in row in AccountTable, and the screen
		// forwards to the month overview.
		assertEquals(accounts[0].getUniqueId(), current.guid.getValue());
		assertTrue(current.loggedIn.getValue());
		assertEquals(MonthOverviewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addAccountChecksItsFields() throws Exception {
		installAccountManager(8);
		LoginActivity activity = login();
		// An empty user name fails the field check.
		fillAndSubmit(activity, "DEMO", "", "pw", "#localhost");
		settle();
		assertEquals(app.getString(R.string.user_credentials_msg_all_fields_must_have_values), errorDialogMessage(activity));

		// Once an account exists, onNewAccount returns to the add step. The old dialog is
		// dismissed so that the next one can be found by its tag.
		register("alice");
		activity.onNewAccount();
		settle();
		errorDialog(activity).dismiss();
		settle();
		fillAndSubmit(activity, "DEMO", "alice", "pw", "#localhost");
		settle();
		assertEquals(app.getString(R.string.user_credentials_msg_account_already_exists), errorDialogMessage(activity));
		assertEquals(1, IFSAccountManager.get(app).getAccounts().length);

		// an address without a scheme is taken as https
		IFSAccountManager.get(app).addAccount("DEMO", "alice", "https://cloud.example:8443", "123456");
		errorDialog(activity).dismiss();
		settle();
		fillAndSubmit(activity, "DEMO", "alice", "pw", "cloud.example:8443");
		settle();
		assertEquals(app.getString(R.string.user_credentials_msg_account_already_exists), errorDialogMessage(activity));
	}

	@Test
	public void addAccountThroughTheCloudSignIn() throws Exception {
		String address = startCloud().replace("http://127.0.0.1", "localhost");
		installAccountManager(8);
		final LoginActivity activity = login();
		// an unknown system id finds no customer: not authenticated, though without a message
		fillAndSubmit(activity, "NOSUCH", "alice", "alice-secret", "http://" + address);
		// Waits for the dialog itself rather than its message, because this refusal carries none.
		waitFor(() -> errorDialog(activity) != null);
		assertEquals(0, IFSAccountManager.get(app).getAccounts().length);
		errorDialog(activity).dismiss();
		settle();

		fillAndSubmit(activity, "DEMO", "alice", "wrong", "http://" + address);
		waitFor(() -> errorDialogMessage(activity) != null);
		// A wrong password puts the server's message, with its trailing newline, into the dialog.
		assertEquals("Invalid user name or password\n", errorDialogMessage(activity));
		errorDialog(activity).dismiss();
		settle();

		fillAndSubmit(activity, "DEMO", "alice", "alice-secret", "http://" + address);
		waitFor(() -> activity.isFinishing());
		IFSAccount[] accounts = IFSAccountManager.get(app).getAccounts();
		assertEquals(1, accounts.length);
		assertEquals("http://" + address, accounts[0].getCloudAddress());
		// The account name joins user and system id as user@system.
		assertEquals("alice@DEMO", accounts[0].getName());
	}

	/** Waits until the sign-in's reply stands in the main looper's queue. */
	private void waitForTheSignInReply() throws Exception {
		// AbstractAuthenticator keeps the running sign-in thread in a static field. Once that
		// field clears, the sign-in has finished and its reply waits until the main looper is
		// idled.
		Field thread = AbstractAuthenticator.class.getDeclaredField("currentThread");
		thread.setAccessible(true);
		long end = System.currentTimeMillis() + 20000;
		// After 20 seconds the loop fails with an assertion instead of hanging.
		while (thread.get(null) != null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void addAccountAcrossARotationOrAfterTheStateIsSaved() throws Exception {
		installAccountManager(8);
		// the screen turns while the sign-in runs: the new screen takes the reply
		ActivityController<LoginActivity> turned = Robolectric.buildActivity(LoginActivity.class).setup();
		settle();
		fillAndSubmit(turned.get(), "DEMO", "alice", "any", "#localhost");
		waitForTheSignInReply();
		// The reply stays queued across the recreation, so the new instance handles it and
		// finishes with one account stored.
		turned.recreate();
		settle();
		assertTrue(turned.get().isFinishing());
		assertEquals(1, IFSAccountManager.get(app).getAccounts().length);
		// Consumes the forward to the month overview, so later checks see only activities started
		// after it.
		nextStartedActivity();

		// the user leaves before a refusal arrives: the dialogs change without a crash
		String address = startCloud();
		ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
		settle();
		left.get().onNewAccount();
		settle();
		fillAndSubmit(left.get(), "DEMO", "bob", "wrong", address);
		waitForTheSignInReply();
		// The state is saved and the screen stopped before the refusal is handled; settling then
		// delivers it, and the dialog still holds the server's message.
		left.pause().saveInstanceState(new Bundle()).stop();
		settle();
		assertEquals("Invalid user name or password\n", errorDialogMessage(left.get()));
	}

	@Test
	public void theChildScreenIsChosenAfterTheStateIsSaved() throws Exception {
		installAccountManager(8);
		login().onAccountSelected(register("alice").getUniqueId());
		nextStartedActivity();
		// The screen is paused and its state saved before its loaders settle. The child step is
		// therefore chosen after the save, and after resuming it is still the confirm step.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create().start().resume();
		controller.pause().saveInstanceState(new Bundle());
		settle();
		controller.resume();
		settle();
		assertTrue(child(controller.get()) instanceof AccountConfirmFragment);
	}

	@Test
	public void chooseAnAccountOrAskForANewOne() throws Exception {
		installAccountManager(8);
		IFSAccount alice = register("alice");
		LoginActivity activity = login();
		AccountSelectionFragment selection = (AccountSelectionFragment) child(activity);
		ListView list = selection.getListView();
		// One registered account gives one row in the selection list.
		assertEquals(1, list.getAdapter().getCount());

		find(activity, R.id.accountSelectionFragmentNewAccountButton).performClick();
		settle();
		assertTrue(child(activity) instanceof AccountAddFragment);
		// Going back from the add step returns to the selection list, which is looked up again
		// because the fragment may be a new instance.
		activity.onBackPressed();
		settle();

		selection = (AccountSelectionFragment) child(activity);
		list = selection.getListView();
		// Clicking the first row logs alice in and finishes the login screen.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(activity.isFinishing());
		assertEquals(alice.getUniqueId(), AccountTable.getCurrentAccount(app).guid.getValue());
		assertTrue(AccountTable.getCurrentAccount(app).loggedIn.getValue());
	}

	@Test
	public void confirmTheLoggedInAccount() throws Exception {
		installAccountManager(8);
		login().onAccountSelected(register("alice").getUniqueId());
		nextStartedActivity();
		// the launcher forwards a logged-in user, and the screen it set up lists the account
		LoginActivity activity = login();
		AccountConfirmFragment confirm = (AccountConfirmFragment) child(activity);
		ListView list = confirm.getListView();
		assertEquals(1, list.getAdapter().getCount());
		// Consumes the forward started by this second login screen, so the next check sees only
		// the start caused by the click.
		nextStartedActivity();

		// Both the row click and the confirm button start the month overview.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(MonthOverviewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		find(activity, R.id.accountConfirmFragmentConfirmButton).performClick();
		assertEquals(MonthOverviewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutFromBothMenus() throws Exception {
		LoginActivity activity = login();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_about));
		settle();
		assertNotNull((AboutDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about_dialog"));

		// Try-me mode is set before the month overview is built, and the same about menu item is
		// then tried there.
		enterTryMe();
		MonthOverviewActivity month = Robolectric.buildActivity(MonthOverviewActivity.class).setup().get();
		month.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_about));
		settle();
		assertNotNull((AboutDialogFragment) month.getSupportFragmentManager().findFragmentByTag("about_dialog"));
	}

	@Test
	public void logOutFromAnAppScreen() throws Exception {
		installAccountManager(8);
		// Runs once keeping the account and once removing it. Each round registers a different
		// user, so the rounds do not share an account.
		for (boolean keep : new boolean[] { true, false }) {
			IFSAccount account = register(keep ? "alice" : "bob");
			LoginActivity login = login();
			login.onAccountSelected(account.getUniqueId());
			nextStartedActivity();

			MonthOverviewActivity month = Robolectric.buildActivity(MonthOverviewActivity.class).setup().get();
			settle();
			// Services started by the month screen are discarded without running, so only the
			// log-out's effects are checked.
			dropStartedServices();
			month.onLogOut(keep);
			assertTrue(month.isFinishing());
			// Logging out restarts the main activity, which then finishes and forwards to the
			// login screen because no account is logged in.
			Intent restart = nextStartedActivity();
			assertEquals(MonthOverviewActivity.class.getName(), restart.getComponent().getClassName());
			// the restarted main activity forwards to the login screen
			MonthOverviewActivity restarted = Robolectric.buildActivity(MonthOverviewActivity.class, restart).create().get();
			assertTrue(restarted.isFinishing());
			assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
			AccountTable row = AccountTable.getAccount(app, account.getUniqueId());
			// Keeping the account leaves its row with loggedIn false; not keeping it removes the
			// row, so getAccount returns null.
			if (keep) {
				assertFalse(row.loggedIn.getValue());
			} else {
				assertNull(row);
			}
		}
	}
}
