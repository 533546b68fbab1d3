package com.draterio.appcoms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * This class is used to create home screen icons for the application.
 * It is very easy to use:
 * 
 * <pre>
 *  // create the shortcut and set up all the values to be used in the home screen
 *  Shortcut shorty = new Shortcut();
 *  shorty.setContext(this);
 *  shorty.setName("The application's name");
 *  shorty.setIcon(R.drawable.icon);
 *  shorty.setIntent(new Intent(this, MyActivity.class));
 *  shorty.setMainActivity(MainActivity.class);
 *  
 *  // and finally create the icon
 *  shorty.create();
 *</pre>
 *
 */
public class Shortcut {
	/**
	 * This EXTRA notifies that this intent has been created from an icon.
	 * MyActivity should check the Intent for exactly this EXTRA in it's onCreate()-method:
	 * <pre>
	 * &nbsp;public void onCreate(Bundle savedInstanceState) {<br>
	 * &nbsp;&nbsp;super.onCreate(savedInstanceState);<br>
	 * &nbsp;&nbsp;Intent intent = getIntent();<br>
	 * &nbsp;&nbsp;if (intent.hasExtra(Shortcut.SHORTCUT)) {<br>
	 * &nbsp;&nbsp;&nbsp;// do something<br>
	 * &nbsp;&nbsp;} else {<br>
	 * &nbsp;&nbsp;&nbsp;// do something else<br>
	 * &nbsp;&nbsp;}<br>
	 * &nbsp;}<br>	  
	 * </pre><br>  
	 */
	public static final String SHORTCUT = "shortcut";
	
	/**
	 * This EXTRA holds the component name of the activity the shortcut
	 * was created for.
	 */
	public static final String SHORTCUT_EXECUTE = "shortcut.exe";
	
	/**
	 * This Extra can be used to transport data to the application.
	 * Data can not use SHORTCUT EXTRA. 
	 * Data can be used by adding the SHORTCUT_EXTRA key to the intent passed to Shortcut:
	 * <pre>
	 * &nbsp;Intent intent = new Intent(this, MyActivity.class);
	 * &nbsp;intent.putExtra(SHORTCUT_EXTRA, "some data");
	 * &nbsp;Shortcut my_app = new Shortcut(this, "The application's name", R.drawable.icon, intent, MainActivity.class);
	 * &nbsp;my_app.create();
	 * </pre><br>
	 * and then get the data in MyActivity with the SHORTCUT_EXTRA key:
	 * <pre>
	 * &nbsp;public void onCreate(Bundle savedInstanceState) {<br>
	 * &nbsp;&nbsp;super.onCreate(savedInstanceState);<br>
	 * &nbsp;&nbsp;Intent intent = getIntent();<br>
	 * &nbsp;&nbsp;if (intent.hasExtra(Shortcut.SHORTCUT_EXTRA)) {<br>
	 * &nbsp;&nbsp;&nbsp;String data = intent.getStringExtra(SHORTCUT_EXTRA);<br>
	 * &nbsp;&nbsp;&nbsp;// do something with the data
	 * &nbsp;&nbsp;}<br> 
	 * &nbsp;}<br>
	 * </pre><br>
	 */
	public static final String SHORTCUT_EXTRA = "shortcut.extra";

	/**
	 * create() reads every field here, so context, intent and mainActivity must all be set first,
	 * and the intent must name an explicit component.
	 */
	private Context context;
	private String name;
	private int icon;
	private Intent intent;
    /**
     * Stored as a raw Class. The getter and setter type it as Class<Activity>.
     */
    private Class mainActivity;
	
	/**
	 * Shortcut constructor to use when you want to set the values using setters.
	 * Use setContext() to assign the application's context.
	 * Use setName() to assign the name of the application.
	 * Use setIcon() to assign the application's icon: if the application
	 * has multiple icons make sure to assign the same icon as for the
	 * SHORTCUT filter.
	 * Use SetIntent() to set the class that Shortcut is to start when
	 * clicked.
	 * Use setMainActivity() to set the activity the shortcut launches.
	 */
	public Shortcut() {
	}
	
	/**
	 * Constructor to use when the Context is available right away.
	 * From the context the shortcut icon is created and placed on the 
	 * home screen.
	 * @param context	the application's current context  
	 */
	public Shortcut(Context context) {
		this.context = context;
	}
	
	/**
	 * Constructor to use when the Context, Name, Icon, Intent and main activity are all available right away.
	 * From the Context the shortcut icon is created and placed on the
	 * home screen.
	 * @param context	the aplication's current context
	 * @param name		the name of the application
	 * @param icon		the application's icon
	 * @param intent	the intent the shortcut is created for
	 * @param mainActivity	the activity launched by the shortcut
	 */
	public Shortcut(Context context, String name, int icon, Intent intent, Class mainActivity) {
		setContext(context);
		setName(name);
		setIcon(icon);
		setIntent(intent);
		setMainActivity(mainActivity);
	}
	
	/**
	 * This static method is a shortcut for creating a new Shortcut-instance.
	 * @param context	the application's current context
	 * @param name		the name of the application
	 * @param icon		the application's icon
	 * @param intent	the intent the shortcut is created for
	 * @param mainActivity	the activity launched by the shortcut
	 * @return a new Shortcut instance
	 */
    public static Shortcut makeShortcut(Context context, String name, int icon, Intent intent, Class mainActivity) {
		return new Shortcut(context, name, icon, intent, mainActivity);
	}
	
	/**
	 * This methods creates a new shortcut and places it on the users
	 * home screen.
	 */
	public void create() {
		// add an extra to the intent
		// the intent will be passed to the application next time it is called
		getIntent().putExtra(SHORTCUT, true);
		
		// make a copy of the intent, change it to bring up the main activity
		// and broadcast the launcher's INSTALL_SHORTCUT action
		Intent intent = new Intent(getIntent());
		// Only the copy is retargeted to the main activity. The caller's intent keeps its own
		// component, which is recorded just below.
		intent.setClass(getContext().getApplicationContext(), getMainActivity());
		// NEW_TASK is needed because the launcher starts this intent from outside any task of this
		// app. CLEAR_TASK only works together with NEW_TASK, and it wipes the existing task so the
		// main activity starts fresh.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // This reads the caller's original intent, not the retargeted copy, so the extra names the
        // activity given to setIntent(). The caller's intent has also gained the SHORTCUT extra,
        // since create() changes it before copying.
        intent.putExtra(SHORTCUT_EXECUTE, getIntent().getComponent().toString());
        // Add the add shortcut intent
        Intent add = new Intent();
        // The launcher fires this nested intent when the icon is tapped.
        add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        add.putExtra(Intent.EXTRA_SHORTCUT_NAME,  getName());
        // The icon is passed as a package and resource reference, so the launcher loads it from
        // this app's resources.
        add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getContext().getApplicationContext(), getIcon()));
        // This is a plain string action handled by the launcher. Nothing reports back whether an
        // icon was actually added.
        add.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        // The broadcast is sent through the application context so it does not depend on the
        // lifetime of the caller's context.
        getContext().getApplicationContext().sendBroadcast(add);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public Class<Activity> getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(Class<Activity> mainActivity) {
		this.mainActivity = mainActivity;
	}


}
