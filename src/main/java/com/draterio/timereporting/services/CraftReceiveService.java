/*
 * Downloads the full list of crafts page by page, then replaces every stored Craft row with the
 * downloaded records in one transaction. While it runs, a preference flag is set to true. The
 * finally block always sets it back to false and sends a local completion broadcast, whether the
 * work succeeded, failed or returned early inside the try. retrieveCrafts queues the work.
 */
package com.draterio.timereporting.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.cloud.CloudException;
import com.draterio.appframework.cloud.OfflineException;
import com.draterio.appframework.cloud.UnauthorizedException;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.timereporting.cloud.CraftResource;
import com.draterio.timereporting.cloud.proxies.CraftResourceProxy;
import com.draterio.timereporting.db.Craft;

import java.util.ArrayList;
import java.util.Arrays;

public class CraftReceiveService extends AwakeIntentService {
	
	
	/**
	 * Local broadcast action sent when a receive attempt ends, including failed ones.
	 */
	public static final String 		ACTION_RECEIVE_COMPLETE = "com.draterio.timereporting.services.SalesPartReceiveService.RESULTS_RECEIVE_COMPLETE";
	/**
	 * Preference flag that is true while a download is in progress.
	 */
	public static final String 		PROPERTY_CRAFT_RECEIVING = "com.draterio.timereporting.services.SalesPartReceiveService.PROPERTY_CRAFT_RECEIVING";
	
	/**
	 * A page shorter than this ends paging. For example, 1200 crafts arrive as pages of 500, 500
	 * and 200, and the 200 page stops the loop. With exactly 1000, a third empty page stops it.
	 */
	private static final int 		PAGE_SIZE = 500;
	
	private static final String 	TAG = CraftReceiveService.class.getSimpleName();

	
	public CraftReceiveService() {
		super("CraftReceiveService");
	}

	@Override
	protected void doWorkWhileAwake(String instanceId, Intent intent) {
		// Older queued instances return here, before the receiving flag is set and without
		// broadcasting.
		if (!isLatest(instanceId)) {
			return;
		}
		
		Transaction transaction = null;
		PropertyUtils.set(this, PROPERTY_CRAFT_RECEIVING, true);
		
		try {
			
			ArrayList<CraftResource> serverResources = new ArrayList<CraftResource>();
			boolean moreData = true;
			int page = 0;
			while (moreData) {
				CraftResource[] serverResult = getCrafts(page++);
				if (serverResult != null && serverResult.length > 0) {
					// Only the first element of a page is checked for an error. Its text becomes a
					// CloudException, which the catch blocks below absorb.
					if (serverResult[0].hasError()) {
						throw new CloudException(serverResult[0].getError().getErrorText());
					}
					serverResources.addAll(Arrays.asList(serverResult));
					moreData = (serverResult.length == PAGE_SIZE) ? true : false;
				} else {
					moreData = false;
				}
			}
			
			// The transaction opens only after every page has arrived, so a network or server
			// failure leaves the stored crafts untouched.
			transaction = DbHelper.createTransaction(this);
			transaction.begin();
			
			// Deletes all existing crafts before the inserts, so the table ends up holding exactly
			// the downloaded set.
			transaction.delete(QueryBuilder.deleteFrom(new Craft()).getQuery());

			// insert craft records
			if (serverResources.size() > 0) {
				for (CraftResource resource : serverResources) {
					Craft craft = Craft.fromResource(resource);
					craft.save(transaction);
				}
			}
			
			transaction.commit();
			
		} catch (UnauthorizedException e) {
			
		} catch (OfflineException e) {
			
		} catch (CloudException e) {
				
		} finally {
			
			// Rolls back when an exception hit after begin and before commit, restoring the old
			// crafts.
			if (transaction != null && transaction.isActive()) {
				transaction.rollback();
			}
			PropertyUtils.set(this, PROPERTY_CRAFT_RECEIVING, false);
			broadcastReceiveComplete();
		}
	}
	
	
	private CraftResource[] getCrafts(int page) throws CloudException {
		CraftResourceProxy proxy = new CraftResourceProxy(this);
        // The page number is passed with PAGE_SIZE, and the proxy's result is returned as is.
        return proxy.get(page, PAGE_SIZE);
	}
	

	private void broadcastReceiveComplete(){
		Intent intent = new Intent(ACTION_RECEIVE_COMPLETE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
	}
	
	
	/**
	 * Entry point for callers. It queues the service through AwakeIntentService.startWork.
	 */
	public static void retrieveCrafts(Context context) {
		AwakeIntentService.startWork(context, CraftReceiveService.class);
	}
}
