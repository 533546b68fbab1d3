/*
 * Fetches the basic data resource once and stores three preference flags: whether project
 * reporting is enabled, whether work order reporting is enabled, and the resource's mWO value.
 * CopyPreviousDayTask reads the first two flags. The method stops without touching the flags if a
 * newer instance of the work is pending or the proxy reports being offline. If the fetch fails,
 * all three flags are reset to false.
 */
package com.draterio.timereporting.services;

import android.content.Intent;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.cloud.CloudException;
import com.draterio.appframework.services.AwakeService;
import com.draterio.timereporting.cloud.BasicDataResource;
import com.draterio.timereporting.cloud.proxies.BasicDataResourceProxy;

/**
 * 
 * Use this service to check if data synchronization app supports project and work order reporting.
 *
 */
public class BasicDataCheckService extends AwakeService {
	
	/**
	 * Preference keys under which the results are stored. Other classes read them with a default
	 * of false, so a missing key behaves like a disabled type.
	 */
	public static final String PREF_PROJECT_ENABLED 		= "project_enabled";
	public static final String PREF_WORK_ORDER_ENABLED 		= "work_order_enabled";
	public static final String PREF_MWO_ENABLED 						= "mwo_enabled";
	/**
	 * Values looked up in the resource's enabledTypes to decide the project and work order flags.
	 */
	private static final String TYPE_PROJECT 					= "PROJECT";
	private static final String TYPE_WORK_ORDER 				= "WORKORDER";
	
	
	private static final String TAG = BasicDataCheckService.class.getSimpleName();
	
	
	@Override
	protected void doWorkWhileAwake(String instanceId, Intent intent) {
		logD("doWhileAwake()");
			
		// Only the most recent queued instance does the check, so several quick requests result in
		// one fetch.
		if (!isLatest(instanceId)) {
			logD("Not latest: instanceId = " + instanceId + ". Aborting...");
			return;
		}
		
		BasicDataResourceProxy proxy = new BasicDataResourceProxy(this);
		if (!proxy.isOnline()) {
			logD("Offline. Aborting...");
			return;
		}
		
		BasicDataResource basicData = null;
		try {
			// Only the first element of the returned array is read, with page and size both 0. A
			// CloudException is printed and leaves basicData null, which takes the all-false
			// branch below.
			basicData = proxy.get(0, 0)[0];
		} catch (CloudException e) {
			e.printStackTrace();
		}
		// A failed or empty fetch clears every flag rather than leaving stale true values behind.
		if (basicData == null) { 
			PropertyUtils.set(this, PREF_PROJECT_ENABLED, false);
			PropertyUtils.set(this, PREF_WORK_ORDER_ENABLED, false);
			PropertyUtils.set(this, PREF_MWO_ENABLED, false);
		} else {
			if (basicData.enabledTypes.contains(TYPE_PROJECT)) {
				PropertyUtils.set(this, PREF_PROJECT_ENABLED, true);
			} else {
				PropertyUtils.set(this, PREF_PROJECT_ENABLED, false);
			}
			if (basicData.enabledTypes.contains(TYPE_WORK_ORDER)) {
				PropertyUtils.set(this, PREF_WORK_ORDER_ENABLED, true);
			} else {
				PropertyUtils.set(this, PREF_WORK_ORDER_ENABLED, false);
			}
			// Unlike the two type flags, the mWO value is copied straight from the resource
			// without any lookup.
			PropertyUtils.set(this, PREF_MWO_ENABLED, basicData.mWO);
		}
	}

	
	// Debug logging is disabled.
	private static void logD(String message) {
	}
}
