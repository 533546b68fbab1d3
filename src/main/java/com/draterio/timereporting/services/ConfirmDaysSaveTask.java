/*
 * Sets or clears the confirmed flag on a batch of diary days inside one database transaction. For
 * each date the stored DiaryDay is read, and only days that exist and whose flag differs from
 * doConfirm are changed, through a client-side copy obtained from DiaryDayCopier. If anything
 * throws before commit, the finally block rolls back every change in the batch.
 */
package com.draterio.timereporting.services;

import static com.draterio.appframework.db.QueryBuilder.selectFrom;

import android.content.Context;
import android.os.AsyncTask;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder.Query;
import com.draterio.appframework.db.Transaction;
import com.draterio.timereporting.db.DiaryDay;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.utils.DateParam;

import java.util.Date;

public class ConfirmDaysSaveTask extends AsyncTask<ConfirmDaysSaveTask.SaveParam, Void, Void> {
	
	
	private static final String TAG = ConfirmDaysSaveTask.class.getSimpleName();


	/**
	 * Only the first SaveParam passed to execute is used. Its dateParams must be non-null, and an
	 * empty array simply commits an empty transaction.
	 */
	public static class SaveParam {
		public DateParam[] dateParams;
		public boolean doConfirm;
		public Context context;
	}
	
	
	@Override
	protected Void doInBackground(SaveParam... params) {
		
		SaveParam saveParam = params[0];
		Transaction tx = DbHelper.createTransaction(saveParam.context);
		
		try { 
			tx.begin();
			
			// Template row used only to name the table and columns in the query.
			DiaryDay dd = new DiaryDay();
			
			for (int i = 0; i < saveParam.dateParams.length; i++) {
				
				// retrieve the object
				Date date = saveParam.dateParams[i].toJavaDate();
				Query<DiaryDay> ddQuery = selectFrom(dd, dd.isConfirmed)
						.where(dd.dayDate).is(date)
						.getQuery();
				DiaryDay found = tx.get(ddQuery);
				
				// only change when necessary; a day with no stored row has nothing to confirm
				if (found != null && found.isConfirmed.getValue() != saveParam.doConfirm) {
					// The changed flag is saved on the client-side day for this date, not on the
					// row that was read.
					DiaryDayClient ddc = DiaryDayCopier.copy(tx, date);
					ddc.isConfirmed.setValue(saveParam.doConfirm);
					ddc.save(tx);
				}
			}
			tx.commit();
			
		} finally {
			// isActive is still true here only if commit was not reached, so this rollback undoes
			// a partial batch.
			if (tx.isActive()) {
				tx.rollback();
			}
		}
			
		return null;
	}
}
