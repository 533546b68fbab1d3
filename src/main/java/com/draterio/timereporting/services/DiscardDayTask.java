package com.draterio.timereporting.services;

import static com.draterio.appframework.db.QueryBuilder.deleteFrom;

import android.content.Context;
import android.os.AsyncTask;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder.Query;
import com.draterio.appframework.db.Transaction;
import com.draterio.timereporting.db.DiaryDayClient;
import com.draterio.timereporting.utils.DateParam;

/**
 * This task deletes the client data of a single diary day in the background
 * and notifies the attached listener when done.
 */
public class DiscardDayTask extends AsyncTask<DiscardDayTask.DiscardParam, Void, Void> {

	/**
	 * detachDiscardListener can clear this at any time from another thread, so it is read once
	 * into a local before the final callback.
	 */
	private volatile DayDiscardListener listener;

	public void detachDiscardListener(){
		listener = null;
	}

	@Override
	protected Void doInBackground(DiscardParam... param) {
		// Only the first parameter is used. Its listener must not be null, because it is attached
		// without a check.
		DiscardParam discardParam = param[0];
		listener = discardParam.dayDiscardListener;
		// Hands the listener this task so it can detach before the delete finishes.
		listener.onDiscardListenerAttach(this);

		DiaryDayClient ddc = new DiaryDayClient();
		Query<DiaryDayClient> ddcQuery = deleteFrom(ddc).where(ddc.dayDate).is(discardParam.dateParam.toJavaDate()).getQuery();
		
		// Uses the application context, so the task does not keep the caller's context.
		Transaction tx = DbHelper.createTransaction(discardParam.context.getApplicationContext());
		try {
			tx.begin();
			tx.delete(ddcQuery);
			tx.commit();
		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
		}
		DayDiscardListener current = listener;
		if (current != null) current.onDayDiscard();

		return null;
	}

	public static class DiscardParam {
		public Context context;
		public DateParam dateParam;
		public DayDiscardListener dayDiscardListener;
	}

	public interface DayDiscardListener {
		void onDayDiscard();
		void onDiscardListenerAttach(DiscardDayTask task);
	}

}
