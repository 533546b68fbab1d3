package com.draterio.appframework.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.draterio.appbase.fragments.LoaderScreenDialogFragment;
import com.draterio.appframework.db.tables.AccountTable;

import java.util.HashMap;
import java.util.Set;

/**
 * Base class for services that ensures a CPU wake lock is held while executing background work.
 * For each service there should be a static method startWork(context, intent) that should
 * delegate to {@link #startWork(Context, Intent)}. Similarly, make sure doWorkWhileAwake is overridden
 *
 */
public abstract class AwakeIntentService extends IntentService {

	public static final String BASE_INTENT_ACTION = AwakeIntentService.class.getName() + "_ACTION";

	public static final String BASE_STATUS = AwakeIntentService.class.getName() + "_STATUS";

	private static final String CLASS_NAME = AwakeIntentService.class.getCanonicalName();

	private static PowerManager.WakeLock lock = null;
	private static HashMap<String, AwakeIntentService> myInstances = new HashMap<String, AwakeIntentService>();

	private final Bundle				loaderData	= new Bundle();

	public Bundle getLoaderData() {
		return loaderData;
	}

	/**
	 * @param name
	 *            Used to name the worker thread, important only for debugging.
	 */
	public AwakeIntentService(String name) {
		super(name);

		// Redelivery ensures that an intent whose onHandleIntent did not finish is delivered again
		// if the process is killed.
		setIntentRedelivery(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registry is keyed by class name, so a newer instance of the same service class replaces
		// the older entry. onDestroy removes the entry.
		myInstances.put(getClass().getName(), this);
	}

	@Override
	public void onDestroy() {
		// A newer instance of the same class may stand in the registry already.
		if (myInstances.get(getClass().getName()) == this) {
			myInstances.remove(getClass().getName());
		}
		super.onDestroy();
	}

	public static void stopAllServices() {
		Set<String> ks = myInstances.keySet();
		for (String key : ks) {
			myInstances.get(key).commitSuicide();
		}
	}

	public void commitSuicide() {
		stopSelf();
	}

	/**
	 * Call this method when starting work on a new subclass to ensure the call is valid
	 * as well as to ensure CPU stays awake while working on this.
	 * 
	 * Make sure to call this method as you start work!
	 * 
	 * @param context
	 * @param intent
	 */
	public static void startWork(Context context, Intent intent) {
		// Throws IllegalArgumentException before any lock is taken if the intent's component does
		// not extend this class.
		ServiceHelper.validateAncestry(CLASS_NAME, intent);

		createLock(context);
		// Acquired in the caller's process before startService so the CPU stays awake until
		// onHandleIntent releases it.
		acquireLock();

		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// No service will release the lock of a start that failed.
			releaseLock();
			throw e;
		}
	}

	public static void startWork(Context context, Class<? extends AwakeIntentService> service) {
		startWork(context, new Intent(context, service));
	}

	/**
	 * Invoked by Android every time a new message is delivered to this intent service.
	 * It makes sure the wake lock is held and is final (non-overridable). Actual work is
	 * to be carried out in {@link #doWorkWhileAwake(String, Intent)}.
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// A redelivered intent arrives without startWork, so the static lock may be null or not
		// held here.
		createLock(this);
		acquireLockIfNotHeld();

		super.onStartCommand(intent, flags, startId);

		// The value from super is discarded. This keeps the return in line with
		// setIntentRedelivery(true).
		return START_REDELIVER_INTENT;
	}

	/**
	 * The onHandleIntent(Intent) method is delegated to from IntentService when to handle
	 * the next work unit given by a specific intent. It delegates to
	 * {@link #doWorkWhileAwake(String, Intent)} only while there is a current account, otherwise
	 * the service stops itself. Actual work should be carried out in
	 * {@link #doWorkWhileAwake(String, Intent)}, not in this one!
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			final boolean loaderService = intent.getBooleanExtra(LoaderScreenDialogFragment.INTENT_ACTION, false);
			// Removed so doWorkWhileAwake never sees the loader flag.
			intent.removeExtra(LoaderScreenDialogFragment.INTENT_ACTION);
			final String instanceId = intent.getStringExtra(AwakeIntentServiceStarter.SERVICE_INSTANCE_ID);

			// With no current account the work is skipped; IntentService stops the service once
			// the intents queued after this one are handled too. The loader broadcast below is
			// still sent.
			if (AccountTable.getCurrentAccount(getApplicationContext()) != null) {
				doWorkWhileAwake(instanceId, intent);
			}
			
			if(loaderService){
				Intent doneIntent = new Intent(LoaderScreenDialogFragment.INTENT_ACTION);
				// Receivers get the service class and the loaderData bundle that doWorkWhileAwake
				// may have filled.
				doneIntent.putExtra("service.done", getClass());
				doneIntent.putExtra("service.done.bundle", getLoaderData());
				LocalBroadcastManager.getInstance(this).sendBroadcast(doneIntent);
			}
		} finally {
			// Ensures lock is non-null before releaseLock synchronizes on it. This runs even if
			// the work throws: one release per handled intent.
			createLock(this);
			releaseLock();
		}
	}

	/**
	 * Lazily creates one process-wide partial wake lock shared by all subclasses. Being reference
	 * counted, every acquire needs its own release before the CPU may sleep.
	 */
	private synchronized static void createLock(Context context) {
		if (lock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME);
			lock.setReferenceCounted(true);
		}
	}

	/**
	 * createLock must run first, since synchronizing on a null lock throws NullPointerException.
	 */
	private static void acquireLock() {
		synchronized (lock) {
			lock.acquire();
		}
	}

	private static void acquireLockIfNotHeld() {
		synchronized (lock) {
			if (lock.isHeld() != true) {
				lock.acquire();
			}
		}
	}

	private static void releaseLock() {
		synchronized (lock) {
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}

	/**
	 * Tells whether the given instance id is the most recent one registered for this service type.
	 * A null instance id always counts as latest.
	 * 
	 * @param instanceId
	 * @return true if the instance id is the latest one
	 */
	protected boolean isLatest(String instanceId) {
		return ServiceHelper.isLatest(this, instanceId);
	}

	/**
	 * Subclasses should override this method, not the {@link #onHandleIntent(Intent)} one.
	 * When this method is called you have a valid CPU wake lock and all is well, so do whatever
	 * work that is to be done on the background thread running this service.
	 */
	protected abstract void doWorkWhileAwake(String instanceId, Intent intent);
}
