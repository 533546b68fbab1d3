package com.draterio.appbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.draterio.appbase.fragments.AboutDialogFragment;
import com.draterio.appbase.fragments.AccountFragment;
import com.draterio.appbase.fragments.AccountFragmentInteractionListener;
import com.draterio.appbase.fragments.TryMeIntroDialogFragment;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.db.tables.AccountTable;

/**
 * Launcher entry point. A logged-in user is forwarded straight to the main activity named in this
 * activity's meta-data. Otherwise account selection and try-me are offered.
 */
public class LoginActivity extends ActionBarActivity implements AccountFragmentInteractionListener, TryMeIntroDialogFragment.OnTryMeIntroDialogInteractionListener {

	/**
	 * Name used in meta-data for specifying the activity that should be launched
	 * when user clicks our launcher item in home screen.
	 */
	public static final String MAIN_ACTIVITY = "com.draterio.MAIN_ACTIVITY";

	/**
	 * Name of the extra field where we pass intent for redirection
	 */
	public static final String REDIRECT = "launcher.redirect";

	private Class<?> mainActivityClass;	
	private static final String TAG = LoginActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate(): ");
		// Resolved once per creation, so missing or invalid meta-data fails here at launch.
		mainActivityClass = getMainActivity(this);
		
		// Check if user is logged in. If logged in,
		// launch main activity and exit
		AccountTable currentAccount = AccountTable
				.getCurrentAccount(getApplicationContext());
		// A null account means neither try-me mode nor logged in.
		final boolean tryMeMode = (currentAccount == null) ? false : currentAccount.tryMe.getValue();
		boolean loggedIn = (currentAccount != null) && currentAccount.loggedIn.getValue(); 
		if (loggedIn) {

			Intent intent = new Intent(this, mainActivityClass);

			// Pass intent launching us to main intent as a parameter
			intent.putExtra(REDIRECT,
					(Parcelable) getIntent().getParcelableExtra(REDIRECT));
			
			startActivity(intent);
			// finish() does not end onCreate. The layout and button below are still set up on this
			// finishing instance.
			finish();
		}
		
		setContentView(R.layout.activity_login);
		
		// setup click listener for tryme button and update its wording in tryme mode to indicate continuation
		final Button tryMeButton = (Button) findViewById(R.id.tryMeButton);
		tryMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tryMeMode is captured when the activity is created, not re-read at click time.
				tryMeButtonClicked(v, tryMeMode);
			}
		});
		
		if (tryMeMode) {
			tryMeButton.setText(R.string.log_in_button_continue_trying);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu items will be added to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
 
    	final int itemId = item.getItemId();

    	if (itemId == R.id.menu_item_about) {
    		AboutDialogFragment aboutDialog = AboutDialogFragment.newInstance();
        	aboutDialog.show(getSupportFragmentManager(), "about_dialog");
        	return true;
    	}
    		
    	return super.onOptionsItemSelected(item);
    }
    
    private void tryMeButtonClicked(View v, boolean tryMeMode) {
    	// A first try shows the intro dialog, whose confirmation arrives in onConfirmTryMeMode. An
    	// active try-me session skips it and goes straight to the main activity.
    	if (!tryMeMode) {
    		TryMeIntroDialogFragment tryMeIntroDialog = TryMeIntroDialogFragment.newInstance();
        	tryMeIntroDialog.show(getSupportFragmentManager(), "try_me_intro_dialog");
    	}
    	else {
    		Intent intent = new Intent(this, mainActivityClass);

    		// Pass intent launching us to main intent as a parameter
    		intent.putExtra(REDIRECT, (Parcelable) getIntent().getParcelableExtra(REDIRECT));
    		
    		startActivity(intent);
			finish();
    	}
    }

	/**
	 * DialogFragment listener callback when try me mode is confirmed
	 */
	@Override
	public void onConfirmTryMeMode() {
    	// mark app as "try me mode"
		AccountTable.setTryMeMode(this, true);
		// start main Activity
		Intent intent = new Intent(this, mainActivityClass);

		// Pass intent launching us to main intent as a parameter
		intent.putExtra(REDIRECT, (Parcelable) getIntent().getParcelableExtra(REDIRECT));
		
		startActivity(intent);
		finish();
	}
	
	
	private void downloadAccountManagerButtonClicked(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.draterio.accountmanager"));
		// Checks that some activity handles the market URI. Calling startActivity without a
		// handler throws ActivityNotFoundException.
		if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			startActivity(intent);
		}
		else {
			Toast.makeText(this, getString(R.string.no_store), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onAccountSelected(String account) {

		// perform a transaction to separate accounts
		Transaction tx = DbHelper.createTransaction(this);
		tx.begin();
		
		// flip off tryme mode in case it was set
		AccountTable.setTryMeMode(tx, false);

		// make sure that this account exists in database
		AccountTable accountTab = AccountTable.getAccount(tx, account);
		// The account is added only when absent, so selecting it again never creates a duplicate
		// row.
		if (accountTab == null)
			AccountTable.addAccount(tx, account);

		// make selected account active
		AccountTable.setLoggedIn(tx, account);

		// finish transaction
		tx.commit();

		// launch main activity for app
		Intent intent = new Intent(this, mainActivityClass);

		// Pass intent launching us to main intent as a parameter
		intent.putExtra(REDIRECT, (Parcelable) getIntent().getParcelableExtra(REDIRECT));
		startActivity(intent);
		finish();	
	}

	@Override
	public void onNoAccountsAvailable() {
	}

	// Handle scenario where Account Manager is not available
	@Override
	public void onNoAccountManagerAvailable() {
		// show download button
		final Button button = (Button) findViewById(R.id.buttonDownloadAccountManager);
		button.setVisibility(View.VISIBLE);
		// The listener is attached only while the button is visible. onAccountManagerAvailable
		// removes it again.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadAccountManagerButtonClicked(v);
			}
		});
	}
	
	//Account Manager is available again, hide button
	@Override
	public void onAccountManagerAvailable() {
		final Button button = (Button) findViewById(R.id.buttonDownloadAccountManager);
		button.setVisibility(View.GONE);
		button.setOnClickListener(null);
	}

	
	@Override
	public void onAccountSelectionConfirmed() {

		// clear "try me mode" mark
		AccountTable.setTryMeMode(this, false);

		// launch main activity for app
		Intent intent = new Intent(this, mainActivityClass);

		// Pass intent launching us to main intent as a parameter
		intent.putExtra(REDIRECT, (Parcelable) getIntent().getParcelableExtra(REDIRECT));
		startActivity(intent);
		finish();			
	}

	

	/**
	 * When a new account should be created, tell the AccountFragment
	 * to display the view with a message about account create
	 */
	@Override
	public void onNewAccount() {

		// The instanceof test alone would also reject null.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.accountFragment);
		if (fragment != null && fragment instanceof AccountFragment) {

			((AccountFragment)fragment).setNewAccountView();

		}

	}

	/**
	 * When Activity is using a ChildFragmentManager, it needs to handle back key explicitly as super won't handle this correctly
	 */
	@Override
	public void onBackPressed() {
		
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.accountFragment);
		// The fragment's child back stack is emptied first. Only when it is empty does back take
		// the default path, which leaves this activity.
		if (fragment != null && fragment.getChildFragmentManager().getBackStackEntryCount()>0) {
			// super.onBackPressed() does not seem to work for ChildFragmentManagers, so we call popBackStack directly
			fragment.getChildFragmentManager().popBackStack();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Get activity which should be launched when user clicks our launcher item
	 * from home screen. We read the name of activity by looking for a
	 * <meta-data> item in our application with same name as this class
	 * 
	 * @param context
	 * @return
	 */
	static Class<?> getMainActivity(Context context) {
		// Reads the meta-data declared on LoginActivity's own manifest entry in this package. The
		// value must be a fully qualified activity class name.
		try {
			ActivityInfo info = context.getPackageManager().getActivityInfo(
					new ComponentName(context.getPackageName(),
							LoginActivity.class.getName()),
					PackageManager.GET_META_DATA);

			// We should always have "meta-data" item, unless developer strips
			// it
			Bundle meta = info.metaData;
			if (!meta.containsKey(MAIN_ACTIVITY))
				throw new RuntimeException(
						"You must specify an activity to launch after login as <meta-data name=\""
								+ MAIN_ACTIVITY + "\" value=\"full.class.name\"/> ");

			// Get class to Launch
			Class<?> main = Class.forName(meta.getString(MAIN_ACTIVITY));

			return main;

		} catch (PackageManager.NameNotFoundException e) {
			// Reached only if LoginActivity is not declared in this package's manifest.
			Log.wtf(TAG, "Couldn't find myself, it is so dark, where am I?", e);
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			// The meta-data names a class that cannot be loaded from this package.
			throw new RuntimeException(e);
		}
	}
	
}
