/*
 * Seeds the lastUsed timestamps of wage codes, project activities and work orders from diary
 * history when no entity of that kind has one yet, which gives them a recency order. Each of the
 * three blocks works the same way. It checks whether any lastUsed is set, then runs a grouped
 * query over diary rows with positive hours, newest day first. One transaction then stamps each
 * matching entity, each time one minute earlier than the one before. Right after project
 * activities are seeded, and only if the project activity cache table is empty, the five most
 * recently used project ids are handed to ProjectActivityCacheService.
 */
package com.draterio.timereporting.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeServiceStarter;
import com.draterio.timereporting.db.DiaryDayProject;
import com.draterio.timereporting.db.DiaryDayWageCode;
import com.draterio.timereporting.db.DiaryDayWorkOrder;
import com.draterio.timereporting.db.ProjectActivity;
import com.draterio.timereporting.db.ProjectActivityCache;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.db.WorkOrder;

import java.util.Date;

public class PopulateMostRecentTask extends AsyncTask<Context, Void, Void> {
	
	@Override
	protected Void doInBackground(Context... params) {
		// Only params[0] is used; any further contexts passed in are ignored.
		if(params.length < 1)
			throw new IllegalArgumentException("Must supply context to task");
		
		// The application context lives as long as the process, so this background work holds no
		// reference to a shorter-lived component.
		Context context = params[0].getApplicationContext();
		
		{
			WageCode wageCode = new WageCode();
			// Seeding runs only once: as soon as any wage code has lastUsed set, this whole block
			// is skipped, so real usage times are never overwritten.
			QueryBuilder.Query<WageCode> queryWageCodeExists = QueryBuilder.selectFrom(wageCode, wageCode.rowId)
					.where(wageCode.lastUsed).isNotNull()
					.getQuery();
			if(DbHelper.exists(context, queryWageCodeExists) == false)
			{
				DiaryDayWageCode ddwc = new DiaryDayWageCode();
				// Yields one row per wage code ever booked with hours above zero, ordered by day
				// date descending, with the code as tie-breaker so equal dates keep a stable
				// order.
				QueryBuilder.Query<DiaryDayWageCode> lastWageCodesQuery = QueryBuilder.selectFrom(ddwc, ddwc.wCode)
						.where(ddwc.hours).isGreaterThan(0.0)
						.groupBy(ddwc.wCode)
						.having(QueryBuilder.Aggregate.max(ddwc.dayDate)).isNotNull()
						.orderBy(ddwc.dayDate).desc().and(ddwc.wCode)
						.getQuery();
				// All updates for this entity share one transaction, committed after the loop.
				Transaction tx = DbHelper.createTransaction(context);
				tx.begin();
				{
					ListCursor<DiaryDayWageCode> wageCodes = tx.query(lastWageCodesQuery);
					try
					{
						// Starts at the current time; with three codes the first gets now, the
						// second now minus 60 s, the third now minus 120 s, so sorting by lastUsed
						// descending reproduces the diary order.
						Date date = new Date();
						for(DiaryDayWageCode wc : wageCodes)
						{
							// wageCode is replaced by the fetched row on each pass, and that row's
							// column fields build the next pass's query; only lastUsed and rowId
							// are read.
							QueryBuilder.Query<WageCode> wageCodeQuery = QueryBuilder.selectFrom(wageCode, wageCode.lastUsed, wageCode.rowId)
									.where(wageCode.wCode).is(wc.wCode)
									.getQuery();
							wageCode = tx.get(wageCodeQuery);
							wageCode.lastUsed.setValue(date);
							date.setTime(date.getTime() - 60000);	// step back one minute so the original order of use is kept
							wageCode.save(tx);
						}
					}
					finally
					{
						// Closing in finally releases the cursor even if an update throws, in
						// which case commit is not reached.
						wageCodes.close();
					}
				}
				tx.commit();			
			}
		}
		
		{
			ProjectActivity projectActivity = new ProjectActivity();
			QueryBuilder.Query<ProjectActivity> queryProjectActivityExists = QueryBuilder.selectFrom(projectActivity, projectActivity.rowId)
					.where(projectActivity.lastUsed).isNotNull()
					.getQuery();
			// Same one-time guard as for wage codes, here on project activities.
			if(DbHelper.exists(context, queryProjectActivityExists) == false)
			{
				DiaryDayProject ddp = new DiaryDayProject();
				// Same grouping and ordering as for wage codes, keyed by activity short name.
				QueryBuilder.Query<DiaryDayProject> lastProjectActivitiesQuery = QueryBuilder.selectFrom(ddp, ddp.activityShortName)
						.where(ddp.hours).isGreaterThan(0.0)
						.groupBy(ddp.activityShortName)
						.having(QueryBuilder.Aggregate.max(ddp.dayDate)).isNotNull()
						.orderBy(ddp.dayDate).desc().and(ddp.activityShortName)
						.getQuery();
				Transaction tx = DbHelper.createTransaction(context);
				tx.begin();
				{
					ListCursor<DiaryDayProject> projectCodes = tx.query(lastProjectActivitiesQuery);
					try
					{
						// Same one-minute spacing as above, keeping the diary order.
						Date date = new Date();
						for(DiaryDayProject projectCode : projectCodes)
						{
							QueryBuilder.Query<ProjectActivity> projectActivityQuery = QueryBuilder.selectFrom(projectActivity, projectActivity.lastUsed, projectActivity.rowId)
									.where(projectActivity.activityShortName).is(projectCode.activityShortName)
									.getQuery();
							projectActivity = tx.get(projectActivityQuery);
							projectActivity.lastUsed.setValue(date);
							date.setTime(date.getTime() - 60000);	// step back one minute so the original order of use is kept
							projectActivity.save(tx);
						}
					}
					finally
					{
						projectCodes.close();
					}
				}
				tx.commit();

				{
					ProjectActivityCache projectActivityCache = new ProjectActivityCache();
					// limit(1) keeps the check to a single row; any row at all counts as an
					// existing cache.
					QueryBuilder.Query<ProjectActivityCache> projectActivityCacheExists = QueryBuilder.selectFrom(projectActivityCache, projectActivityCache.rowId)
							.orderBy(projectActivityCache.rowId).limit(1)
							.getQuery();
					
					// Nested in the seeding branch, so the cache is requested only on the run that
					// seeds project activities, and only when the cache table is empty.
					if(DbHelper.exists(context, projectActivityCacheExists) == false)
					{
						
						// Picks the five most recently used project ids from the diary, one per project.
						QueryBuilder.Query<DiaryDayProject> lastProjectsQuery = QueryBuilder.selectFrom(ddp, ddp.projectId)
								.groupBy(ddp.projectId)
								.having(QueryBuilder.Aggregate.max(ddp.dayDate)).isNotNull()
								.orderBy(ddp.dayDate).desc().limit(5)
								.getQuery();
						// Read outside any transaction, after the commit above.
						ListCursor<DiaryDayProject> projectIds = DbHelper.query(context, lastProjectsQuery);
						try
						{
							// Sized from the cursor count, at most five; with no diary rows the
							// array is empty and the service is still started with it.
							String[] projectIdParam = new String[projectIds.getCount()];
							
							int index = 0;
							for(DiaryDayProject projectId : projectIds)
							{
								projectIdParam[index++] = projectId.projectId.getValue();
							}
							
							Intent cacheIntent = new Intent(context, ProjectActivityCacheService.class);
							cacheIntent.putExtra(ProjectActivityCacheService.PARAM_PROJECT_ID, projectIdParam);
							
							// The fetch runs in the service; this task does not wait for it.
							AwakeServiceStarter.startWork(context, cacheIntent);
						}
						finally
						{
							projectIds.close();
						}
					}
				}
			}
		}
		
		{
			WorkOrder workOrder = new WorkOrder();
			QueryBuilder.Query<WorkOrder> queryWorkOrderExists = QueryBuilder.selectFrom(workOrder, workOrder.rowId)
					.where(workOrder.lastUsed).isNotNull()
					.getQuery();
			// Work orders get the same one-time seeding, keyed by work order number.
			if(DbHelper.exists(context, queryWorkOrderExists) == false)
			{
				DiaryDayWorkOrder ddwo = new DiaryDayWorkOrder();
				QueryBuilder.Query<DiaryDayWorkOrder> lastWorkOrderQuery = QueryBuilder.selectFrom(ddwo, ddwo.woNo)
						.where(ddwo.hours).isGreaterThan(0.0)
						.groupBy(ddwo.woNo)
						.having(QueryBuilder.Aggregate.max(ddwo.dayDate)).isNotNull()
						.orderBy(ddwo.dayDate).desc().and(ddwo.woNo)
						.getQuery();
				Transaction tx = DbHelper.createTransaction(context);
				tx.begin();
				{
					ListCursor<DiaryDayWorkOrder> workOrders = tx.query(lastWorkOrderQuery);
					try
					{
						Date date = new Date();
						for(DiaryDayWorkOrder wo : workOrders)
						{
							QueryBuilder.Query<WorkOrder> workOrderQuery = QueryBuilder.selectFrom(workOrder, workOrder.lastUsed, workOrder.rowId)
									.where(workOrder.woNo).is(wo.woNo)
									.getQuery();
							workOrder = tx.get(workOrderQuery);
							workOrder.lastUsed.setValue(date);
							date.setTime(date.getTime() - 60000);	// step back one minute so the original order of use is kept
							workOrder.save(tx);
						}
					}
					finally
					{
						workOrders.close();
					}
				}
				tx.commit();			
			}
		}
		
		return null;
	}
}
