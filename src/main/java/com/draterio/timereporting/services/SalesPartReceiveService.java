/*
 * Downloads the sales parts for one work order and craft from the cloud, page by page, and
 * replaces the local SalesPart table with them. retrieveSalesParts puts the two ids in an intent
 * and hands it to AwakeIntentService.startWork. doWorkWhileAwake acts only when isLatest accepts
 * its instance. It copies the ids into fields that getSalesParts reads, gathers every page, and
 * then rewrites the table in one transaction. A receiving flag property is true while this runs;
 * the finally block resets it to false and sends the completion broadcast, so both also happen
 * after cloud errors.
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
import com.draterio.timereporting.cloud.SalesPartResource;
import com.draterio.timereporting.cloud.proxies.SalesPartResourceProxy;
import com.draterio.timereporting.db.SalesPart;

import java.util.ArrayList;
import java.util.Arrays;

public class SalesPartReceiveService extends AwakeIntentService {
	private static final String TAG = SalesPartReceiveService.class.getSimpleName();
	
	/**
	 * Rows asked for per page; a page returning exactly this many is taken to mean another page
	 * may follow.
	 */
	private static final int PAGE_SIZE = 500;
	/**
	 * Set to true at the start of a run and back to false in the finally block.
	 */
	public static final String PROPERTY_SALES_PART_RECEIVING = "com.draterio.timereporting.services.SalesPartReceiveService.PROPERTY_SALES_PART_RECEIVING";
	public static final String ACTION_RECEIVE_COMPLETE = "com.draterio.timereporting.services.SalesPartReceiveService.RESULTS_RECEIVE_COMPLETE";
	public static final String EXTRA_WO_NO = "com.draterio.timereporting.services.SalesPartReceiveService.WO_NO";
	public static final String EXTRA_CRAFT_ID = "com.draterio.timereporting.services.SalesPartReceiveService.CRAFT_ID";
	
	/**
	 * Both fields are filled from the intent at the start of each run and read by getSalesParts,
	 * so they must be set before the first page is requested.
	 */
	private String woNo;
	private String craftId;
	
	public SalesPartReceiveService() {
		super("SalesPartReceiveService");
	}

	@Override
	protected void doWorkWhileAwake(String instanceId, Intent intent) {
        if (isLatest(instanceId)) {
			
			PropertyUtils.set(this, PROPERTY_SALES_PART_RECEIVING, true);
			woNo = intent.getExtras().getString(EXTRA_WO_NO);
			craftId = intent.getExtras().getString(EXTRA_CRAFT_ID);
			Transaction transaction = null;

			// Unauthorized, offline and cloud errors are swallowed; callers only learn that the
			// run ended, through a broadcast that carries no error.
			try {
				ArrayList<SalesPartResource> serverResources = new ArrayList<SalesPartResource>();
				int currentPage = 0;
				boolean cloudHasMore = true;
				while (cloudHasMore) {
					// Pages count from 0. Example: 1200 rows arrive as page 0 (500), page 1 (500)
					// and page 2 (200); the short page ends the loop. With exactly 1000 rows, page
					// 2 comes back empty and the else branch ends it.
					SalesPartResource[] serverResult = getSalesParts(currentPage++);
					if (serverResult != null && serverResult.length > 0) {
						// The server reports a failure in the first element of the page; throwing
						// here skips the database step, so the stored rows stay as they were.
						if (serverResult[0].hasError()) {
							throw new CloudException(serverResult[0].getError().getErrorText());
						}
						serverResources.addAll(Arrays.asList(serverResult));
						cloudHasMore = serverResult.length == PAGE_SIZE;
					} else {
						cloudHasMore = false;
					}						
				}
				// The transaction opens only after all pages have arrived, so a failed download
				// never clears the table.
				transaction = DbHelper.createTransaction(this);
				transaction.begin();
				// Clear tables for results not used anymore
				transaction.delete(QueryBuilder.deleteFrom(new SalesPart()).getQuery());
				// The delete runs even when the server returned no rows, so an empty answer leaves
				// the table empty.
				if (serverResources.size() > 0) {
					for (SalesPartResource resource : serverResources) {
						SalesPart salesPart = SalesPart.fromResource(resource);
						salesPart.save(transaction);
					}
				}
				
				transaction.commit();
			} catch (UnauthorizedException e) {
			} catch (OfflineException e) {
			} catch (CloudException e) {
			} finally {
				// Rolls back a transaction still left active, for example when saving a row threw
				// before commit, so the delete is not kept.
				if (transaction != null && transaction.isActive()) {
					transaction.rollback();
				}
				PropertyUtils.set(this, PROPERTY_SALES_PART_RECEIVING, false);
				broadcastReceiveComplete();
			}
		}
	}

	/**
	 * Builds the query from the stored work order and craft, passing the craft as roleCode, and
	 * asks a new proxy for one page.
	 */
	private SalesPartResource[] getSalesParts(int page) throws CloudException {
		SalesPartResource queryObject = new SalesPartResource();
		queryObject.woNo = woNo;
		queryObject.roleCode = craftId;
		SalesPartResourceProxy proxy = new SalesPartResourceProxy(this);
		return proxy.get(queryObject, page, PAGE_SIZE);
	}
	
	/**
	 * The broadcast has no extras and is sent only within the app through LocalBroadcastManager.
	 */
	private void broadcastReceiveComplete() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_RECEIVE_COMPLETE));
	}
	
	/**
	 * Method that fires an intent to this service
	 */
	public static void retrieveSalesParts(Context context, String woNo, String craftId) {
    	Intent intent = new Intent(context, SalesPartReceiveService.class);
    	intent.putExtra(EXTRA_WO_NO, woNo);
    	intent.putExtra(EXTRA_CRAFT_ID, craftId);
    	// Only queues the work; the download itself runs later in doWorkWhileAwake.
    	AwakeIntentService.startWork(context, intent);
	}
}
