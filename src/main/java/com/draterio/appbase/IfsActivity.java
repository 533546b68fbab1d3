package com.draterio.appbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;

import com.draterio.appbase.fragments.AboutDialogFragment;
import com.draterio.appbase.fragments.TryMeIntroDialogFragment;
import com.draterio.appframework.db.tables.AccountTable;
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.appframework.services.AwakeService;

/**
 * Base activity for the app's screens. It builds the shared options menu and runs the try-me and
 * logout flows. Each flow ends by relaunching the main activity named in LoginActivity's
 * meta-data.
 */
public class IfsActivity extends ActionBarActivity implements TryMeIntroDialogFragment.OnTryMeIntroDialogInteractionListener {

	/**
	 * To be used by Activities extending this one in order to restart application
	 * as logged out, so that when app is re-launched, login is performed
	 */
	private static final String LOG_OUT = "finish_and_restart_from_logon";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity was started with intent indicating that login page should be called
		if (getIntent().getBooleanExtra(LOG_OUT, false)) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu items will be added to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ifs_general, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        final int itemId = item.getItemId();
    	// Each menu item opens its dialog under a fixed tag. The dialog's button then calls back
    	// into this activity.
    	if (itemId == R.id.menu_item_about) {
    		AboutDialogFragment aboutDialog = AboutDialogFragment.newInstance();
        	aboutDialog.show(getSupportFragmentManager(), "about_dialog");
        	return true;
    	}
    	else if (itemId == R.id.menu_item_tryme) {
    		TryMeIntroDialogFragment tryMeIntroDialog = TryMeIntroDialogFragment.newInstance();
        	tryMeIntroDialog.show(getSupportFragmentManager(), "try_me_intro_dialog");
        	return true;
    	}
    	else if (itemId == R.id.menu_item_tryme_ab) {
    		ExitTryMeDialog exitConfirmationDialog = new ExitTryMeDialog();
        	exitConfirmationDialog.show(getSupportFragmentManager(), "try_me_exit_dialog");
        	return true;
    	}
    	else if (itemId == R.id.menu_item_log_out) {
    		LogOutConfirmationDialog logOutConfirmationDialog = new LogOutConfirmationDialog();
        	logOutConfirmationDialog.show(getSupportFragmentManager(), "log_out_dialog");
        	return true;
    	}
    	// navigate back to parent
    	else if (itemId == android.R.id.home) {
    		NavUtils.navigateUpFromSameTask(this);
    		return true;
    	}
    		
    	return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// in try me mode manipulate menu options to show only the apporpriate ones
    	// for trying out the application
		if (AccountTable.isTryMeMode(this)) {
	    	MenuItem item;
	    	item = menu.findItem(R.id.menu_item_tryme_ab);
	    	if (item!=null)
	    		item.setVisible(true);

	    	item = menu.findItem(R.id.menu_item_tryme);
	    	if (item!=null)
	    		item.setVisible(false);

	    	item = menu.findItem(R.id.menu_item_log_out);
	    	if (item!=null)
	    		item.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
    }
        
    
	/**
	 * DialogFragment to handle logout confirmation
	 */
    public static class LogOutConfirmationDialog extends DialogFragment {

		/**
		 * This is set again on every attach, including after recreation. If the host is not an
		 * IfsActivity, it stays null and "yes" only dismisses the dialog.
		 */
		private IfsActivity listener;
    	private boolean keepUserData = false;
    	private static final String SAVE_KEEP_USER_DATA = "keep_user_data";
        
        @Override
        public void onAttach(Activity activity) {
        	super.onAttach(activity);
        	
	       	if (activity instanceof IfsActivity)
	             listener = (IfsActivity) activity;
        }
        
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Keeps the checkbox choice across configuration changes. Without it the box would
			// reset to unchecked.
			outState.putBoolean(SAVE_KEEP_USER_DATA, keepUserData);
		}
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	// restore instance state
			if (savedInstanceState != null)
				keepUserData = savedInstanceState.getBoolean(SAVE_KEEP_USER_DATA);
			
			// The state is restored above before the builder runs, because the checkbox's initial
			// value is read from keepUserData.
			ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.IfsAppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.logout_dialog_header);

            // Add action buttons
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener!=null)
                            	listener.onLogOut(keepUserData);
                    		dismiss();
                        }
                    });
            builder.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                    		dismiss();
                        }
                    });

            // show multi choice check box
            builder.setMultiChoiceItems(new String[] { this.getString(R.string.logout_dialog_keep_data)}, 
                    new boolean[] { keepUserData },
            		new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							// The toggled value is read only when "yes" is pressed.
							keepUserData = isChecked;
						}
					});
            
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static class ExitTryMeDialog extends DialogFragment {

		private IfsActivity listener;
        
        @Override
        public void onAttach(Activity activity) {
        	super.onAttach(activity);
        	
	       	if (activity instanceof IfsActivity)
	             listener = (IfsActivity) activity;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.IfsAppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.try_me_exit_dialog_text);
            builder.setCancelable(true);

            // Add action buttons
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener!=null)
                            	listener.onExitTryMe();
                    		dismiss();
                        }
                    });
            builder.setNegativeButton(android.R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                    		dismiss();
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

	/**
	 * DialogFragment listener callback when try me mode is confirmed
	 */
	@Override
	public void onConfirmTryMeMode() {
    	// mark app as "try me mode"
		AccountTable.setTryMeMode(this, true);
		// Entering try-me mode is not a logout, so the main activity restarts without the LOG_OUT
		// extra.
		restart(false);
	}

	/**
	 * Callback from {@link ExitTryMeDialog} when to exit try me mode
	 * Updates the necessary database entries
	 */
	void onExitTryMe() {
    	// clear "try me mode" mark
		AccountTable.setTryMeMode(this, false);
		// Leaving try-me mode counts as a logout. The restarted main activity gets LOG_OUT and
		// forwards to LoginActivity.
		restart(true);
	}

	/**
	 * Override this callback to be able to do some custom
	 * processing before logout operation is performed
	 */
	public boolean onPreLogOut(boolean keepPrivateData) {
		return true;
	}
	
	/**
	 * Callback from {@link LogOutConfirmationDialog} 
	 * Updates the necessary database entries and returns to login page
	 */
	public final void onLogOut(boolean keepPrivateData) {
		
		// A subclass can veto the logout here. Returning false stops before services are stopped
		// or account state is changed.
		if (!onPreLogOut(keepPrivateData))
			return;
		
		// Order: stop background services, then log out the account, then run the post hook, then
		// restart. onPostLogout therefore sees the account already logged out.
		AwakeIntentService.stopAllServices();
		AwakeService.stopAllServices();
    	AccountTable.logOutCurrentAccount(this, keepPrivateData);
    	onPostLogout(keepPrivateData);
		restart(true);
	}
	
	/**
	 * Override this callback to be able to do some custom
	 * processing after logout operation is completed
	 * Note that if you need to show confirmation question or such
	 * at logout, better way to do that is in {@link #onPreLogOut(boolean)} 
	 */
	public void onPostLogout(boolean keepPrivateData) {
	}
	
	/**
	 * Restart the main Activity
	 * When logged out, the restarted main activity forwards to the LoginActivity
	 * which will determine if the user is truly logged on based on the stored Account details 
	 */
	void restart(boolean loggedOut) {

		// Throws RuntimeException if the main-activity meta-data is missing or names an unknown
		// class.
		Intent restartIntent = new Intent(this, LoginActivity.getMainActivity(this));
		
		// to add instructions to restarted application that logged out was performed
		if (loggedOut)
			restartIntent.putExtra(LOG_OUT, true);
		
		// flags to clear all activities from the stack and finish current activity
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With CLEAR_TOP and a standard launch mode, an existing main-activity instance in the
		// task is finished and recreated. Its onCreate then sees the LOG_OUT extra.
		startActivity(restartIntent);
		// Also finishes this activity when it is not above the main activity in the task.
		finish();
	}

}
