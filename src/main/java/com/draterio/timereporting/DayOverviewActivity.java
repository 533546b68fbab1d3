/*
 * Displays one day: a list of overview rows and a totals panel, each fed by its own loader over
 * the local database and filtered by the date passed in the intent. Both loaders are restarted
 * together by reload, which runs on each resume, after the previous day is copied and after a
 * discard finishes. The add buttons open an editor with only the date; pressing a row opens an
 * editor prefilled from that row and rows of the same type. A discard task registers through
 * onDiscardListenerAttach and is detached in onDestroy.
 */
package com.draterio.timereporting;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.appbase.IfsActivity;
import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.timereporting.db.DiaryDay;
import com.draterio.timereporting.db.DiaryDayOverview;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.services.BasicDataCheckService;
import com.draterio.timereporting.services.CopyPreviousDayTask;
import com.draterio.timereporting.services.DiscardDayTask;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.DefaultDecimalFormat;
import com.draterio.timereporting.utils.ProjectTimeParam;
import com.draterio.timereporting.utils.WageCodeTimeParam;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows one day: its project, wage-code and work-order rows and its totals. From here time is
 * added or edited in the editors, the previous day is copied or the day's local changes are
 * discarded. The editors return through Up, so the data is read again on every resume.
 */
public class DayOverviewActivity extends IfsActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		DiscardDayTask.DayDiscardListener {

	/**
	 * Loader ids; onCreateLoader treats any id other than LOADER_ROWS as the day loader.
	 */
	private static final int LOADER_ROWS = 1;
	private static final int LOADER_DAY = 2;

	private DateParam dateParam;
	private ArrayAdapter<DiaryDayOverview> rowAdapter;
	/**
	 * Set by the task itself through onDiscardListenerAttach, not when the task is created, so it
	 * stays null until a discard starts.
	 */
	private DiscardDayTask discardDayTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_day_overview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Required: every query, title and editor intent uses this date, and a missing extra fails
		// on the next line.
		dateParam = getIntent().getParcelableExtra("EXTRA_DATE_PARAM");
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		// The title is formatted in GMT, not the device's time zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		setTitle(dateFormat.format(dateParam.toJavaDate()));

		rowAdapter = new ArrayAdapter<DiaryDayOverview>(this, R.layout.listitem_day_overview) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row view when given one and inflates a new row only
				// otherwise.
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.listitem_day_overview, parent, false);
				DiaryDayOverview row = getItem(position);
				((TextView) view.findViewById(R.id.reportItemHeaderTitle)).setText(row.title.getValue());
				((TextView) view.findViewById(R.id.reportItemHeaderSubTitle)).setText(row.subTitle.getValue());
				((TextView) view.findViewById(R.id.reportItemHeaderReportCode)).setText(row.reportCode.getValue());
				((TextView) view.findViewById(R.id.dayOverviewItemHours)).setText(
						DefaultDecimalFormat.getInstance().format(row.hours.getValue()));
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.dayOverviewList);
		list.setAdapter(rowAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the adapter's own instance, so rowsOfType can exclude it by identity.
				editRow(rowAdapter.getItem(position));
			}
		});

		findViewById(R.id.dayOverviewAddProject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEditor(ProjectActivity.class);
			}
		});
		findViewById(R.id.dayOverviewAddWageCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEditor(WageCodeActivity.class);
			}
		});
		findViewById(R.id.dayOverviewAddWorkOrder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEditor(WorkOrderActivity.class);
			}
		});
		findViewById(R.id.dayOverviewAddRecent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEditor(SetRecentTimeActivity.class);
			}
		});
		findViewById(R.id.dayOverviewCopyPreviousDay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyPreviousDay();
			}
		});
		findViewById(R.id.dayOverviewDiscard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Holds this activity as context and listener; the task reports back through
				// onDiscardListenerAttach and onDayDiscard.
				DiscardDayTask.DiscardParam param = new DiscardDayTask.DiscardParam();
				param.context = DayOverviewActivity.this;
				param.dateParam = dateParam;
				param.dayDiscardListener = DayOverviewActivity.this;
				new DiscardDayTask().execute(param);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Project and work-order entries follow the basic data of the cloud.
		findViewById(R.id.dayOverviewAddProject).setVisibility(
				PropertyUtils.get(this, BasicDataCheckService.PREF_PROJECT_ENABLED, false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.dayOverviewAddWorkOrder).setVisibility(
				PropertyUtils.get(this, BasicDataCheckService.PREF_WORK_ORDER_ENABLED, false) ? View.VISIBLE : View.GONE);
		reload();
	}

	@Override
	protected void onDestroy() {
		// Detaching keeps a still-running discard task from calling back into this destroyed
		// activity.
		if (discardDayTask != null) {
			discardDayTask.detachDiscardListener();
		}
		super.onDestroy();
	}

	private void reload() {
		// restartLoader, not initLoader, so each call runs the queries again instead of handing
		// back the cached cursors.
		getSupportLoaderManager().restartLoader(LOADER_ROWS, null, this);
		getSupportLoaderManager().restartLoader(LOADER_DAY, null, this);
	}

	private void startEditor(Class<?> editor) {
		Intent intent = new Intent(this, editor);
		// Editors opened from the add buttons get only the date, so they start empty.
		intent.putExtra("EXTRA_DATE_PARAM", dateParam);
		startActivity(intent);
	}

	/**
	 * Opens the row's editor in edit mode. Project and work-order editors get the pressed row
	 * first, then the day's other rows of that type; the wage-code editor gets the one row with
	 * the time modifier of its wage code.
	 */
	private void editRow(DiaryDayOverview pressed) {
		long type = pressed.codeType.getValue();
		Intent intent;
		// Any type other than wage code or project falls through to the work-order editor.
		if (type == DiaryDayOverview.TYPE_WAGE_CODE) {
			WageCodeTimeParam param = new WageCodeTimeParam(pressed);
			WageCode wc = new WageCode();
			// Looks up the wage code named by the row's report code; when none is found the param
			// keeps only the row's own values.
			wc = DbHelper.get(this, QueryBuilder.selectAllFrom(wc).where(wc.wCode).is(pressed.reportCode.getValue()).getQuery());
			if (wc != null) {
				param.setWageCodeFields(wc);
			}
			intent = new Intent(this, WageCodeActivity.class);
			intent.putExtra(WageCodeTimeParam.WAGE_CODE_TIME_PARAM, param);
		} else if (type == DiaryDayOverview.TYPE_PROJECT) {
			ArrayList<ProjectTimeParam> params = new ArrayList<ProjectTimeParam>();
			// The pressed row goes first; the rest follow in the adapter's order, which is the
			// query's code-type and report-code order.
			params.add(new ProjectTimeParam(pressed));
			for (DiaryDayOverview row : rowsOfType(type, pressed)) {
				params.add(new ProjectTimeParam(row));
			}
			intent = new Intent(this, ProjectActivity.class);
			intent.putParcelableArrayListExtra(ProjectTimeParam.PROJECT_TIME_PARAM, params);
		} else {
			ArrayList<WorkOrderTimeParam> params = new ArrayList<WorkOrderTimeParam>();
			params.add(new WorkOrderTimeParam(pressed));
			for (DiaryDayOverview row : rowsOfType(type, pressed)) {
				params.add(new WorkOrderTimeParam(row));
			}
			intent = new Intent(this, WorkOrderActivity.class);
			intent.putParcelableArrayListExtra(WorkOrderTimeParam.WORK_ORDER_TIME_PARAM, params);
		}
		startActivity(intent);
	}

	private List<DiaryDayOverview> rowsOfType(long type, DiaryDayOverview except) {
		List<DiaryDayOverview> rows = new ArrayList<DiaryDayOverview>();
		// Scans the rows currently shown, so the result reflects the last completed load.
		for (int i = 0; i < rowAdapter.getCount(); i++) {
			DiaryDayOverview row = rowAdapter.getItem(i);
			// Identity comparison skips only the pressed instance; other rows with equal values
			// are still included.
			if (row != except && row.codeType.getValue() == type) {
				rows.add(row);
			}
		}
		return rows;
	}

	private void copyPreviousDay() {
		CopyPreviousDayTask.Param param = new CopyPreviousDayTask.Param();
		param.copyTo = dateParam;
		// The application context is handed to the background work; the anonymous subclass below
		// still refers back to this activity for the reload.
		param.context = getApplicationContext();
		new CopyPreviousDayTask() {
			@Override
			protected void onPostExecute(Void result) {
				// Reloads once the copy finishes, so the copied rows and totals show without
				// leaving the screen.
				reload();
			}
		}.execute(param);
	}

	@Override
	public void onDiscardListenerAttach(DiscardDayTask task) {
		discardDayTask = task;
	}

	/**
	 * Called on the task's background thread.
	 */
	@Override
	public void onDayDiscard() {
		// Loader restarts touch the activity's views and loader manager, so they are posted to the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reload();
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == LOADER_ROWS) {
			DiaryDayOverview ddo = new DiaryDayOverview();
			// Rows come back sorted by code type, then report code, which groups project,
			// wage-code and work-order rows together.
			return LoaderHelper.query(this, QueryBuilder.selectAllFrom(ddo).where(ddo.dayDate).is(dateParam.toJavaDate())
					.orderBy(ddo.codeType).and(ddo.reportCode).getQuery());
		}
		DiaryDay dd = new DiaryDay();
		// At most one day row is expected; onLoadFinished reads only the first.
		return LoaderHelper.query(this, QueryBuilder.selectAllFrom(dd).where(dd.dayDate).is(dateParam.toJavaDate()).getQuery());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == LOADER_ROWS) {
			// Cleared first so a reload replaces the rows instead of appending to them.
			rowAdapter.clear();
			for (DiaryDayOverview row : new ListCursor<DiaryDayOverview>(data, new DiaryDayOverview())) {
				rowAdapter.add(row);
			}
		} else {
			DiaryDay day = null;
			// An empty cursor leaves day null, and showDay then shows dashes.
			if (data.moveToFirst()) {
				day = new DiaryDay();
				day.valuesFromCursor(data);
			}
			showDay(day);
		}
	}

	private void showDay(DiaryDay day) {
		TextView sum = (TextView) findViewById(R.id.dayOverviewFragmentSumJobHours);
		TextView remaining = (TextView) findViewById(R.id.dayOverviewFragmentRemainingJobHours);
		TextView confirmed = (TextView) findViewById(R.id.dayOverviewConfirmed);
		TextView error = (TextView) findViewById(R.id.dayOverviewErrorMessage);
		if (day == null) {
			sum.setText("-");
			remaining.setText("-");
			confirmed.setVisibility(View.GONE);
			error.setVisibility(View.GONE);
			return;
		}
		double jobHours = value(day.jobHours.getValue());
		// Remaining is scheduled plus wage hours minus job hours, floored at zero: scheduled 8,
		// wage 1, job 6 gives 3; job 10 gives minus 1, shown as 0. Null hour fields count as 0.
		double remainingHours = Math.max(0, value(day.scheduledHours.getValue()) + value(day.wageHours.getValue()) - jobHours);
		sum.setText(DefaultDecimalFormat.getInstance().format(jobHours));
		remaining.setText(DefaultDecimalFormat.getInstance().format(remainingHours));
		// Boolean.TRUE.equals treats a null flag as not confirmed.
		confirmed.setVisibility(Boolean.TRUE.equals(day.isConfirmed.getValue()) ? View.VISIBLE : View.GONE);
		error.setText(day.errorMessage.getValue());
		// The error line shows only when the day carries a message.
		error.setVisibility(day.errorMessage.getValue() != null ? View.VISIBLE : View.GONE);
	}

	private static double value(Double d) {
		// Maps a missing database value to 0 so the sums above never unbox null.
		return d != null ? d : 0;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the row list is cleared; the totals keep their last text until the next load.
		if (loader.getId() == LOADER_ROWS) {
			rowAdapter.clear();
		}
	}
}
