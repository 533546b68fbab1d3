package com.draterio.appframework.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.draterio.appframework.db.tables.AccountTable;

import java.util.HashMap;
import java.util.Set;

/**
 * Base class for services that ensures a CPU wake lock is held while executing background work.
 * For each service there should be a static method startWork(context, intent) that should
 * delegate to {@link #startWork(Context, Intent)}. Similarly, make sure doWorkWhileAwake is overridden
 *
 */
public abstract class AwakeService extends Service {

	private static final String			TAG						= AwakeService.class.getSimpleName();

	private static PowerManager.WakeLock lock = null;
	private static HashMap<String, AwakeService> myInstances = new HashMap<String, AwakeService>();

	private static final String SUPER_CLASS_NAME = AwakeService.class.getCanonicalName();

	/** Threads of this instance still working, and the most recent start id; guarded by this. */
	private int runningThreads;
	private int latestStartId;

	@Override
	public void onCreate() {
		super.onCreate();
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
	 * as well as to ensure CPU stays awake while working on this. Once the work involved
	 * from the given intent is completed, an implicit {@link #stopSelf(int)} will be executed.
	 * 
	 * Make sure to call this method as you start work!
	 * 
	 * @param context
	 * @param intent
	 */
	public static void startWork(Context context, Intent intent) {

		// Throws IllegalArgumentException before any lock is taken if the component does not
		// extend AwakeService.
		ServiceHelper.validateAncestry(SUPER_CLASS_NAME, intent);

		createLock(context);
		acquireLock();

		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// No thread will release the lock of a start that failed.
			releaseLock();
			throw e;
		}
	}

	public static void startWork(Context context, Class<? extends AwakeService> service) {
		startWork(context, new Intent(context, service));
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		createLock(this);
		acquireLockIfNotHeld();
		synchronized (this) {
			runningThreads++;
			latestStartId = startId;
		}
		// Every start gets its own thread, so several intents for one service can run at the same
		// time.
		new AwakeThread(this, intent).start();

		// If the process is killed, pending intents are not redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; only started through startService.
		return null;
	}

	private synchronized static void createLock(Context context) {
		if (lock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SUPER_CLASS_NAME);
			lock.setReferenceCounted(true);
		}
	}

	private static void acquireLock() {
		synchronized(lock) {
			lock.acquire();
		}
	}

	private static void acquireLockIfNotHeld() {
		synchronized(lock) {
			if (lock.isHeld() != true) {
				lock.acquire();
			}
		}
	}

	private static void releaseLock() {
		synchronized(lock) {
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
	 * <p>Subclasses should override this method to perform the service work. When this method is called 
	 * you have a valid CPU wake lock and all is well, so do whatever work that is to be done on your 
	 * background thread.</p>
	 */
	protected abstract void doWorkWhileAwake(String instanceId, Intent intent);
	
	protected class AwakeThread extends Thread {
		
		private final Context context;
		private final Intent intent;
		private final String instanceId;
		
		AwakeThread(Context context, Intent intent) {
			// Kept for createLock in the finally block.
			this.context = context.getApplicationContext();
			this.intent = intent;
			this.instanceId = intent.getStringExtra(AwakeServiceStarter.SERVICE_INSTANCE_ID);
		}
		
		@Override
		public void run() {
			
			try {
				// With no current account the work is skipped. The finally block still releases
				// the lock and stops the service when no other start is working.
				if (AccountTable.getCurrentAccount(getApplicationContext()) != null) {
					doWorkWhileAwake(instanceId, intent);
				}
				
			} finally {
				// Ensures lock is non-null before releaseLock synchronizes on it. One release runs
				// per start, even if the work throws.
				createLock(context);
				releaseLock();
				// The last thread to end stops the service, under the most recent start id so that a
				// start arriving meanwhile keeps it running.
				synchronized (AwakeService.this) {
					if (--runningThreads == 0) {
						stopSelf(latestStartId);
					}
				}
			}
		}
	}
}
