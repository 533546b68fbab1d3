/*
 * Fetches project activities from the cloud for each project id in the intent and replaces that
 * project's locally cached rows with them. Work runs only while isLatest(instanceId) holds,
 * checked before starting and after every fetch. Each project is written in its own transaction:
 * delete its cache rows, insert the fetched ones, commit. A CloudException ends the loop silently
 * and leaves projects already written in place.
 */
package com.draterio.timereporting.services;

import android.content.Intent;

import com.draterio.appframework.cloud.CloudException;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeService;
import com.draterio.timereporting.cloud.ProjectActivityCacheResource;
import com.draterio.timereporting.cloud.proxies.ProjectActivityCacheResourceProxy;
import com.draterio.timereporting.db.ProjectActivityCache;

import java.security.InvalidParameterException;

public class ProjectActivityCacheService extends AwakeService {
	
	/**
	 * Intent extra key for a String array of project ids, filled by PopulateMostRecentTask and
	 * ProjectTimeSaveTask.
	 */
	public static String PARAM_PROJECT_ID = "project_id";

	private final static String TAG = ProjectActivityCacheService.class.getSimpleName();
	
	/**
	 * Only the first page, of up to PAGE_SIZE rows, is ever requested.
	 */
	private static final int PAGE = 0;
	private static final int PAGE_SIZE = 1000;

	@Override
	protected void doWorkWhileAwake(String instanceId, Intent intent) {
		String[] projectIds = intent.getStringArrayExtra(PARAM_PROJECT_ID);
		if(isLatest(instanceId))
		{
			ProjectActivityCacheResourceProxy proxy = new ProjectActivityCacheResourceProxy(ProjectActivityCacheService.this);
			// When offline nothing is fetched and nothing is reported.
			if(proxy.isOnline())
			{
				try
				{
					// This check sits inside the try, but InvalidParameterException is not a
					// CloudException, so it escapes the method.
					if(projectIds == null)
						throw new InvalidParameterException("Must specify project_id to cache");
					
					// go through each ID and retrieve the project activities for that ID
					for(String projectId : projectIds)
					{
						ProjectActivityCacheResource queryRecord = new ProjectActivityCacheResource();
						queryRecord.projectId = projectId;
					
						ProjectActivityCacheResource[] response = proxy.get(queryRecord, PAGE, PAGE_SIZE);
											
						// isLatest(instanceId) is checked again after each network call, and the loop
						// stops once it no longer holds.
						if(isLatest(instanceId) == false)
							break;
						
						// A response of exactly PAGE_SIZE rows, e.g. 1000, is not written and that
						// project's cache rows are kept; any shorter result, including zero rows,
						// replaces them.
						if(response.length != PAGE_SIZE)
						{
							Transaction tx = DbHelper.createTransaction(ProjectActivityCacheService.this);
							try
							{
								ProjectActivityCache pac = new ProjectActivityCache();
								tx.begin();
								// Delete and inserts share one transaction, so the project's cache
								// holds either the old set or the new one.
								QueryBuilder.Query<?> query = QueryBuilder.deleteFrom(pac)
										.where(pac.projectId).is(projectId)
										.getQuery();
								tx.delete(query);
								
								for(ProjectActivityCacheResource resource : response)
								{
									pac = new ProjectActivityCache();
									pac.projectId.setValue(resource.projectId);
									pac.activityShortName.setValue(resource.activityShortName);
									pac.projectDesc.setValue(resource.projectDesc);
									pac.subProjectId.setValue(resource.subProjectId);
									pac.subProjectDesc.setValue(resource.subProjectDesc);
									pac.activityNo.setValue(resource.activityNo);
									pac.activityDesc.setValue(resource.activityDesc);
									pac.validFrom.setValue(resource.validFromDate);
									pac.validTo.setValue(resource.validToDate);
									pac.reportCode.setValue(resource.reportCode);
									pac.reportCodeDesc.setValue(resource.reportCodeDesc);
									pac.save(tx);
								}			
								
								tx.commit();
							}
							finally
							{
								// An active transaction here means commit was not reached, e.g. a
								// save threw; rolling back undoes the delete too.
								if(tx.isActive())
									tx.rollback();
							}
						}
					}
				}
				catch (CloudException e) {
					// cloud errors are ignored
				}
			}
		}
	}
}
