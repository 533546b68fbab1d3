/*
 * Records hours against one wage code on one diary day, off the UI thread, and then asks
 * DiarySendService to upload that day. In one transaction it gets the day from
 * DiaryDayCopier.copy, marks the day unconfirmed and clears its error. It then makes sure the wage
 * code row exists, and finds or creates the day-to-wage-code link, whose hours it either sets or
 * adds to. Only the first SaveParam is read.
 */
package com.draterio.timereporting.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.db.DiaryDayWageCodeClient;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.utils.WageCodeTimeParam;

import java.util.Date;

public class WageCodeTimeSaveTask extends AsyncTask<WageCodeTimeSaveTask.SaveParam, Void, Void> {
	
	@Override
	protected Void doInBackground(SaveParam... params) {
		
		// Only params[0] is used; any further SaveParam objects are ignored.
		WageCodeTimeParam wageCodeParam = params[0].wageCodeParam;
		
		DiaryDayWageCodeClient ddwc = new DiaryDayWageCodeClient();
		
		Transaction transaction = DbHelper.createTransaction(params[0].context);
		try {
			
			transaction.begin();
			
			DiaryDayClient ddc = DiaryDayCopier.copy(transaction, wageCodeParam.getDayDate());
			
			// Need to clear error message and set isConfirmed to false
			ddc.isConfirmed.setValue(false);
			ddc.errorMessage.setNull();
			ddc.save(transaction);

			WageCode template = new WageCode();
			QueryBuilder.Query<WageCode> wageCodeQuery = QueryBuilder.selectAllFrom(template).where(template.wCode).is(params[0].wageCodeParam.getwCode()).getQuery();
			WageCode wageCode = transaction.get(wageCodeQuery);
			
			// A wage code not stored locally is inserted from the values in the param, so that the
			// link below has a rowId to refer to.
			if (wageCode == null) {
				wageCode = new WageCode();
				wageCode.wCode.setValue(params[0].wageCodeParam.getwCode());
				wageCode.wCodeGroup.setValue(params[0].wageCodeParam.getwCodeGroup());
				wageCode.wCodeGroupId.setValue(params[0].wageCodeParam.getwCodeGroupId());
				wageCode.wCodeName.setValue(params[0].wageCodeParam.getwCodeName());
				wageCode.save(transaction);
			}
			
			QueryBuilder.Query<DiaryDayWageCodeClient> ddwcQuery = QueryBuilder.selectAllFrom(ddwc)
					.where(ddwc.wageCodeId).is(wageCode.rowId)
					.and(ddwc.dayId).is(ddc.rowId)
					.getQuery();
			// ddwc now holds the query result, which is null when this day has no link to the code
			// yet.
			ddwc = transaction.get(ddwcQuery);
			
			if (ddwc == null) {
				ddwc = new DiaryDayWageCodeClient();
				ddwc.dayId.setValue(ddc.rowId);
				ddwc.wageCodeId.setValue(wageCode.rowId);
				// lastUsed is updated only when a new link is created, that is, the first time the
				// code is used on this day.
				wageCode.lastUsed.setValue(new Date()); // Now we have "used" this wage code, set last used parameter to now
				wageCode.save(transaction);				
			}
			
			// The stored hours are replaced when the param has positive hours or nothing is stored
			// yet; otherwise newHours is added. Example: stored 2.0 with param hours 0 and
			// newHours 1.5 gives 3.5; with param hours 4 the result is 1.5.
			if (wageCodeParam.getHours() > 0 || ddwc.hours.getValue() == null) {
				ddwc.hours.setValue(params[0].newHours);
			} else {
				ddwc.hours.setValue(ddwc.hours.getValue() + params[0].newHours);
			}
			
			// Appends an underscore on every save, so objVersion changes each time the link is
			// written.
			ddwc.objVersion.setValue(ddwc.objVersion.getValue() + "_");
			ddwc.save(transaction);
			transaction.commit();
			
    		// Ask diarySendService to upload all changes so far to cloud
			Intent sendIntent = new Intent(params[0].context, DiarySendService.class);
			// Start and end are the same date, so the upload covers only this day.
			sendIntent.putExtra(DiarySendService.EXTRA_START_DATE, wageCodeParam.getDayDate().getTime());
			sendIntent.putExtra(DiarySendService.EXTRA_END_DATE, wageCodeParam.getDayDate().getTime());
			// Runs after commit, so the upload reads the saved hours; an exception before commit
			// skips it.
			DiarySendService.startWork(params[0].context, sendIntent);
		} finally {
			if (transaction.isActive()) {
				transaction.rollback();
			}
    	}
		
		return null;
	}
	
	public static class SaveParam {
		public Context context;
		public double newHours;
		public WageCodeTimeParam wageCodeParam;
	}

}
