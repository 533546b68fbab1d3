/*
 * Runs a work order search against the cloud and stores the hits in the local
 * WorkOrderSearchResult table, replacing earlier hits. When the proxy reports it is offline, an
 * offline message is broadcast and the cloud is not called. isLatest is checked three times:
 * before starting, after the cloud call, and before reporting an error. A run superseded while
 * waiting for the cloud therefore neither writes results nor broadcasts. Failure and no-match
 * outcomes carry an error extra on INTENT_ACTION; success carries none.
 */
package com.draterio.timereporting.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.draterio.appframework.cloud.CloudException;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeService;
import com.draterio.timereporting.R;
import com.draterio.timereporting.cloud.WorkOrderResource;
import com.draterio.timereporting.cloud.proxies.WorkOrderResourceProxy;
import com.draterio.timereporting.db.WorkOrderSearchResult;

public class WorkOrderSearchService extends AwakeService {
	
	private static final String TAG = WorkOrderSearchService.class.getSimpleName();
	
	/**
	 * Both names are built from ProjectActivitySearchService's class name, so receivers must
	 * register for that action string.
	 */
	public static final String INTENT_ACTION = ProjectActivitySearchService.class.getName() + "_ACTION";
	public static final String INTENT_EXTRA_ERROR = ProjectActivitySearchService.class.getName() + "_error";

	/**
	 * Intent extra keys for the search text and the user; both are copied into the query object
	 * unchanged.
	 */
	public static final String EXTRA_SEARCH_STRING = "search_string";
	public static final String EXTRA_SEARCH_USER = "search_user";
	
	@Override
	protected void doWorkWhileAwake(String instanceId, Intent intent) {
		logD("doWorkWhileAwake()");
		if (isLatest(instanceId)) {
			String searchString = intent.getStringExtra(EXTRA_SEARCH_STRING);
			String searchUser = intent.getStringExtra(EXTRA_SEARCH_USER);
			WorkOrderResourceProxy proxy = new WorkOrderResourceProxy(this);
			if (!proxy.isOnline()) {
				logD("doWorkWhileAwake(): Offline.");
				broadcastMessage(getString(R.string.offline));
			} else {
				try {
					logD("doWorkWhileAwake(): Calling the cloud.");
					WorkOrderResource queryObject = new WorkOrderResource();
					queryObject.searchStr = searchString;
					queryObject.searchUser = searchUser;
					//TODO not sure we can pass no information with this parameter
					WorkOrderResource[] serverResources = proxy.get(queryObject, 0, 0);

					// A null response produces no broadcast. An empty array reports no match and
					// leaves the stored results untouched.
					if (isLatest(instanceId) && serverResources != null) {
						if (serverResources.length == 0) {
							logD("doWorkWhileAwake(): No data match.");
							broadcastMessage(getString(R.string.work_order_search_service_no_match));
						} else {
							// The delete and the inserts share one transaction, so earlier results
							// are removed only once a non-empty answer has arrived.
							Transaction transaction = DbHelper.createTransaction(this);
							transaction.begin();
							
							//Removes any search results from the database.
							transaction.delete(QueryBuilder.deleteFrom(new WorkOrderSearchResult()).getQuery());
							
							//Adds the search results to the database.
							for (WorkOrderResource serverResource : serverResources) {
								WorkOrderSearchResult searchResult = new WorkOrderSearchResult();
								searchResult.woNo.setValue(serverResource.woNo);
								searchResult.description.setValue(serverResource.description);
								searchResult.pmType.setValue(serverResource.pmType);
								searchResult.save(transaction);
							}
							transaction.commit();

							// Sent only after commit, so receivers reading the table see the new
							// results.
							broadcastSuccess();
						}
					}
				} catch (CloudException e) {
					e.printStackTrace();
					// An error from a run that a newer request has superseded is dropped rather
					// than broadcast.
					if (isLatest(instanceId)) {
						broadcastMessage(e.getMessage());
					}
				}
			}
		} else {
			logD("doWorkWhileAwake(): Not latest.");
		}
	}

	/**
	 * 
	 * @param message if message is null report success
	 */
	private void broadcastMessage(String message) {
		// Receivers treat an intent without the error extra as success.
		Intent broadcastIntent = new Intent(INTENT_ACTION);
		if (message != null) {
			broadcastIntent.putExtra(INTENT_EXTRA_ERROR, message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSuccess() {
		logD("broadcastSuccess()");
		broadcastMessage(null);
	}
	
	/**
	 * The body is empty, so every logD call does nothing.
	 */
	private static void logD(String method) {
	}
}
