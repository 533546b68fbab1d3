/*
 * Saves one day's project time rows from the UI into the client-side diary tables in a single
 * transaction. Afterwards it asks ProjectActivityCacheService to cache activities for projects
 * that had no matching ProjectActivity before. The first ProjectTimeParam supplies the day and
 * decides whether that day's existing project rows are deleted. Each param then gets a
 * ProjectActivity id, found or created by short name and report code, plus one
 * DiaryDayProjectClient row.
 */
package com.draterio.timereporting.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.services.AwakeServiceStarter;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.db.DiaryDayProjectClient;
import com.draterio.timereporting.db.ProjectActivity;
import com.draterio.timereporting.utils.ProjectTimeParam;

import java.util.ArrayList;
import java.util.Date;

public class ProjectTimeSaveTask extends AsyncTask<ProjectTimeSaveTask.SaveParam, Void, Void> {

	public static class SaveParam
	{
		public Context context;
		public ProjectTimeParam[] projectTimeParams;
	}
	
	@Override
	protected Void doInBackground(SaveParam... saveParams) {
		// Only the first SaveParam is read, and projectTimeParams[0] is read below without a
		// length check, so both must hold at least one element.
		SaveParam saveParam = saveParams[0];
		
		ArrayList<String> projectsToCache = new ArrayList<>();
		
		Transaction tx = DbHelper.createTransaction(saveParam.context);
		try
		{
			tx.begin();

			// client-side diary day for the date
			DiaryDayClient ddc = DiaryDayCopier.copy(tx, saveParam.projectTimeParams[0].getDayDate());
			
			// Every save resets the day's confirmation flag and clears its error message.
			ddc.isConfirmed.setValue(false);
			ddc.errorMessage.setNull();
			ddc.save(tx);

			// A nonzero client or server row id on the first param means the day already had
			// project rows; all its client rows are deleted and re-inserted from the params, so
			// rows absent from the params disappear.
			if(saveParam.projectTimeParams[0].getDiaryDayProjectClientRowId() != 0L
					|| saveParam.projectTimeParams[0].getDiaryDayProjectServerRowId() != 0L)
			{
				DiaryDayProjectClient ddpc = new DiaryDayProjectClient();
				ddpc.deleteWhere(tx, ddpc.dayId, ddc.rowId.getValue());
			}
			
			for(ProjectTimeParam projectTimeParam : saveParam.projectTimeParams)
			{
				// A zero id means no local ProjectActivity was chosen; one is looked up by short
				// name plus report code within this transaction.
				if(projectTimeParam.getProjectActivityId() == 0)	// find or save ProjectActivity
				{
					ProjectActivity pa = new ProjectActivity();
					QueryBuilder.Query<ProjectActivity> paQuery = QueryBuilder.selectFrom(pa, pa.rowId)
							.where(pa.activityShortName).is(projectTimeParam.getActivityShortName())
							.and(pa.reportCode).is(projectTimeParam.getReportCode())
							.getQuery();
					pa = tx.get(paQuery);
					if(pa == null)
					{
						pa = new ProjectActivity();
						pa.activityDesc.setValue(projectTimeParam.getActivityDesc());
						pa.activityShortName.setValue(projectTimeParam.getActivityShortName());
						pa.projectDesc.setValue(projectTimeParam.getProjectDesc());
						pa.projectId.setValue(projectTimeParam.getProjectId());
						pa.reportCode.setValue(projectTimeParam.getReportCode());
						pa.reportCodeDesc.setValue(projectTimeParam.getReportCodeDesc());
						pa.subProjectDesc.setValue(projectTimeParam.getSubProjectDesc());
						pa.subProjectId.setValue(projectTimeParam.getSubProjectId());
						pa.lastUsed.setValue(new Date());
						pa.save(tx);
						
						// Only projects whose activity was newly inserted are queued; the same
						// project id can be added more than once.
						projectsToCache.add(projectTimeParam.getProjectId());
					}
					else
					{
						pa.lastUsed.setValue(new Date());
						pa.save(tx);
					}
					
					// Written back into the param, so both the row below and the caller's object
					// carry the id.
					projectTimeParam.setProjectActivityId(pa.rowId.getValue());
				}
				
				// Each param yields exactly one new row, also when its hours are zero.
				DiaryDayProjectClient ddpc = new DiaryDayProjectClient();
				ddpc.dayId.setValue(ddc.rowId);
				ddpc.projectActivityId.setValue(projectTimeParam.getProjectActivityId());
				ddpc.hours.setValue(projectTimeParam.getHours());
				ddpc.invoiceComments.setValue(projectTimeParam.getInvoiceComment());
				ddpc.internalComments.setValue(projectTimeParam.getInternalComment());
				ddpc.objId.setValue(projectTimeParam.getObjId());
				ddpc.objVersion.setValue(projectTimeParam.getObjVersion());
				ddpc.save(tx);
			}
			
			tx.commit();
			// Nulling tx after commit keeps the finally block from touching it.
			tx = null;
		}
		finally
		{
			if(tx != null && tx.isActive())
				tx.rollback();
		}
		
		// Reached only after a successful commit, because an exception from the block above
		// propagates past this point.
		if(projectsToCache.size() > 0) {
			// Update cache for new projects
			Intent cacheIntent = new Intent(saveParam.context, ProjectActivityCacheService.class);
			cacheIntent.putExtra(ProjectActivityCacheService.PARAM_PROJECT_ID, projectsToCache.toArray(new String[projectsToCache.size()]));
			AwakeServiceStarter.startWork(saveParam.context, cacheIntent);
		}
		
		return null;
	}

}
