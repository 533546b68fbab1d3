/*
 * Shows up to three of the most recently used report codes for one date as a list, lets the user
 * set hours for each, and saves the non-zero entries. The date passed to setInitParams feeds the
 * diary-day query and every saved record. onCreate starts the recent-codes loader and onResume
 * starts the diary-day loader. onLoadFinished fills reportCodeItems or the three day totals, then
 * destroys that loader. The adapter writes slider and comment edits back into reportCodeItems. The
 * accept menu action turns those items into save tasks, starts the send service and notifies the
 * host activity.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.QueryBuilder.Query;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.DiaryDay;
import com.draterio.timereporting.db.RecentlyUsedCode;
import com.draterio.timereporting.db.RecentlyUsedCode.CodeType;
import com.draterio.timereporting.services.BasicDataCheckService;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.ProjectTimeSaveTask;
import com.draterio.timereporting.services.WageCodeTimeSaveTask;
import com.draterio.timereporting.services.WorkOrderTimeSaveTask;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.DefaultDecimalFormat;
import com.draterio.timereporting.utils.ProjectTimeParam;
import com.draterio.timereporting.utils.TimeSliderHandler;
import com.draterio.timereporting.utils.TimeSliderHandler.OnHoursChangedListener;
import com.draterio.timereporting.utils.WageCodeTimeParam;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecentTimeFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = RecentTimeFragment.class.getSimpleName();

	/**
	 * Loader ids that onCreateLoader and onLoadFinished use to tell the two queries apart.
	 */
	private static final int LOADER_RECENT_CODES = 1;
	private static final int LOADER_DIARY_DAY = 2;
	
	private static final String STATE_FIRST_VIS_POS = "STATE_FIRST_VIS_POS";
	private static final String STATE_TOP_FIRST_VIS_POS = "STATE_TOP_FIRST_VIS_POS";

	/**
	 * Adapter index of the first visible row and that row's pixel offset from the list top;
	 * onResume restores them with setSelectionFromTop.
	 */
	private int firstVisPos;
	private int topFirstVisPos;

	private DateParam dateParam;
	/**
	 * Null until the recent-codes loader finishes; array indexes match adapter positions and the
	 * row tags' positions.
	 */
	private ReportCodeItem[] reportCodeItems;

	/**
	 * Day totals from the DiaryDay row; they stay null until that row loads, and updateSummaryInfo
	 * shows "-" while any of them is null.
	 */
	private Double jobHours;
	private Double wageHours;
	private Double scheduledHours;
	
	private TextView sumJobHoursField;
	private TextView remainingJobHoursField;
	
	/**
	 * Must be called before the loaders run and before saving, since the diary query and saveData
	 * both dereference dateParam.
	 */
	public void setInitParams(DateParam dateParam) {
		this.dateParam = dateParam;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_recent_time, container, false);
		
		sumJobHoursField = (TextView) view.findViewById(R.id.dayOverviewFragmentSumJobHours);
		remainingJobHoursField = (TextView) view.findViewById(R.id.dayOverviewFragmentRemainingJobHours);
		
		return view;		
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		restoreState(savedInstanceState);
		
		setHasOptionsMenu(true);
		// A retained instance keeps reportCodeItems and the entered hours across configuration
		// changes, so only the scroll position is read back from the bundle.
		setRetainInstance(true);

		// start a loader to retrieve the recently used report codes
		getLoaderManager().initLoader(LOADER_RECENT_CODES, null, this);
	}
	
	/**
	 * With no saved bundle both values stay 0 and the list starts at the top.
	 */
	private void restoreState(Bundle savedInstanceState) {
		// restore view position if exists
		if (savedInstanceState != null) {
			firstVisPos = savedInstanceState.getInt(STATE_FIRST_VIS_POS);
			topFirstVisPos = savedInstanceState.getInt(STATE_TOP_FIRST_VIS_POS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the list's current position so the bundle matches what is on screen when the state
		// is saved.
		saveScrollPosition();
		outState.putInt(STATE_FIRST_VIS_POS, firstVisPos);
		outState.putInt(STATE_TOP_FIRST_VIS_POS, topFirstVisPos);
	}
	
	private void saveScrollPosition() {
		ListView listView = getListView();
		if (listView != null) {
			View firstVisView = listView.getChildAt(0);
			firstVisPos = listView.getFirstVisiblePosition();
			// The first child's top is negative when that row is partly scrolled off, e.g. -20
			// means 20 px are hidden; setSelectionFromTop with the same offset restores that exact
			// position.
			topFirstVisPos = (firstVisView == null) ? 0 : firstVisView.getTop();
		} else {
			firstVisPos = 0;
			topFirstVisPos = 0;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.set_project_time, menu);
	}

	/**
	 * Accept waits for the craft/sales part data only when such a fragment has been loaded; in
	 * that case both static flags must be set before saving, otherwise a toast is shown. Any other
	 * menu item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.action_accept_hours) {
			if (CraftSalesPartFragment.isFragmentLoaded) {
				if (CraftSalesPartFragment.isLoaded && CraftSalesPartFragment.isSalesLoaded) {
					saveData();
				} else {
					Toast.makeText(getActivity(), R.string.message_craft_sales_part_loading, Toast.LENGTH_LONG).show();
				}
			} else {
				saveData();
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
	}

	@Override
	public void onResume() {
		super.onResume();
		getListView().setSelectionFromTop(firstVisPos, topFirstVisPos);
		// The diary loader is destroyed after each result, so calling initLoader here creates a
		// fresh query and refreshes the totals on every resume.
		getLoaderManager().initLoader(LOADER_DIARY_DAY, null, this);
	}

	/**
	 * Callback the host activity receives after saveData has started the save tasks and the send
	 * service.
	 */
	public static interface RecentTimeFragmentInterface {
		public void onRecentTimeSet();
	}
	
	private RecentTimeFragmentInterface recentTimeFragmentInterface;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails at attach time with a message
			// naming the activity.
			recentTimeFragmentInterface = (RecentTimeFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement RecentTimeFragmentInterface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a save after detach skips the callback.
		recentTimeFragmentInterface = null;
	}
	
	
	/**
	 * Before the codes load, this shows the stored totals, with remaining = scheduled + wage −
	 * job, floored at 0. After they load, slider hours are added on top. Example: scheduled 8,
	 * wage 0, job 2, a project item at 3 h and a wage item at 1 h with modifier 1 give sum 5 and
	 * remaining 8 + 0 + 1 − 2 − 3 = 4.
	 */
	private void updateSummaryInfo() {

		if (jobHours != null && wageHours != null && scheduledHours != null) {
			
			if (reportCodeItems == null) {
				sumJobHoursField.setText(DefaultDecimalFormat.getInstance().format(jobHours));
				remainingJobHoursField.setText(DefaultDecimalFormat.getInstance().format(
						Math.max(0, scheduledHours + wageHours - jobHours)));
			} else {
				double newJobHours = 0;
				double newWageHours = 0;
				
				for (ReportCodeItem codeItem : reportCodeItems) {
					// Any type other than project or work order counts as wage time, scaled by the
					// code's time modifier.
					if (codeItem.code.codeType.getValue() != CodeType.PROJECT.getDbValue() && 
							codeItem.code.codeType.getValue() != CodeType.WORK_ORDER.getDbValue()) {
						newWageHours += codeItem.hours * codeItem.code.timeModifier.getValue();
					} else {
						newJobHours += codeItem.hours;
					}
				}
				sumJobHoursField.setText(DefaultDecimalFormat.getInstance().format(jobHours + newJobHours));
				remainingJobHoursField.setText(DefaultDecimalFormat.getInstance().format(
						Math.max(0, scheduledHours + wageHours + newWageHours - jobHours - newJobHours)));
			}
		} else {
			// Shown until all three day totals are known.
			sumJobHoursField.setText("-");
			remainingJobHoursField.setText("-");
		}
	}

	/**
	 * Items with zero hours are skipped. Project and work-order entries are batched into one task
	 * each, while every wage-code entry gets its own task. The send service is started after all
	 * tasks are launched, and the host is notified last.
	 */
	private void saveData() {
		ArrayList<ProjectTimeParam> projectTimeParams = new ArrayList<ProjectTimeParam>();
		ArrayList<WorkOrderTimeParam> workOrderTimeParams = new ArrayList<WorkOrderTimeParam>();

		// Before the recent codes have loaded there is nothing to save.
		for (ReportCodeItem reportCodeItem : reportCodeItems != null ? reportCodeItems : new ReportCodeItem[0]) {
			if (reportCodeItem.hours != 0) {
				if (reportCodeItem.code.codeType.getValue() == CodeType.PROJECT.getDbValue()) {
					ProjectTimeParam projectTime = new ProjectTimeParam();
					projectTime.setDayDate(dateParam.toJavaDate());
					projectTime.setProjectActivityId(reportCodeItem.code.rowId.getValue());
					projectTime.setInvoiceComment(reportCodeItem.invoiceComment);
					projectTime.setInternalComment(reportCodeItem.internalComment);
					projectTime.setHours(reportCodeItem.hours);
					projectTime.setObjVersion("_");
					projectTimeParams.add(projectTime);
				} else if (reportCodeItem.code.codeType.getValue() == CodeType.WORK_ORDER.getDbValue()) {
					WorkOrderTimeParam workOrderTime = new WorkOrderTimeParam();
					workOrderTime.setDayDate(dateParam.toJavaDate());
					workOrderTime.setWoNo(reportCodeItem.code.reportCode.getValue());
					// Craft and sales part are read from the same object that getView handed to
					// this row's CraftSalesPartFragment.
					workOrderTime.setCraftId(reportCodeItem.workOrderTimeParam.getCraftId());
					workOrderTime.setSalesPartNo(reportCodeItem.workOrderTimeParam.getSalesPartNo());
					workOrderTime.setHours(reportCodeItem.hours);
					workOrderTime.setObjVersion("_");
					workOrderTimeParams.add(workOrderTime);
				} else {
					WageCodeTimeParam wageCodeTime = new WageCodeTimeParam();
					wageCodeTime.setDayDate(dateParam.toJavaDate());
					wageCodeTime.setwCode(reportCodeItem.code.reportCode.getValue());
					WageCodeTimeSaveTask.SaveParam saveParam = new WageCodeTimeSaveTask.SaveParam();
					saveParam.context = getActivity().getApplicationContext();
					saveParam.newHours = reportCodeItem.hours;
					saveParam.wageCodeParam = wageCodeTime;
					new WageCodeTimeSaveTask().execute(saveParam);
				}
			}
		}

		if (projectTimeParams.size() > 0) {
			ProjectTimeSaveTask.SaveParam saveParam = new ProjectTimeSaveTask.SaveParam();
			saveParam.context = getActivity().getApplicationContext();
			saveParam.projectTimeParams = projectTimeParams.toArray(new ProjectTimeParam[projectTimeParams.size()]);
			new ProjectTimeSaveTask().execute(saveParam);
		}
		
		if (workOrderTimeParams.size() > 0) {
			WorkOrderTimeSaveTask.SaveParam saveParam = new WorkOrderTimeSaveTask.SaveParam();
			saveParam.context = getActivity().getApplicationContext();
			saveParam.workOrderTimeParams = workOrderTimeParams.toArray(new WorkOrderTimeParam[workOrderTimeParams.size()]);
			new WorkOrderTimeSaveTask().execute(saveParam);
		}

		Intent sendIntent = new Intent(getActivity().getApplicationContext(), DiarySendService.class);
		// Start and end are the same instant, so the send covers only this fragment's date.
		sendIntent.putExtra(DiarySendService.EXTRA_START_DATE, dateParam.toJavaDate().getTime());
		sendIntent.putExtra(DiarySendService.EXTRA_END_DATE, dateParam.toJavaDate().getTime());
		AwakeIntentServiceStarter.startWork(getActivity().getApplicationContext(), sendIntent);
		
		if (recentTimeFragmentInterface != null) {
			recentTimeFragmentInterface.onRecentTimeSet();
		}
	}

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		
		if (id == LOADER_RECENT_CODES) {
			RecentlyUsedCode ruc = new RecentlyUsedCode();
			// Ordering by last use, newest first, lets the limit in onLoadFinished keep the latest
			// codes.
			Query<RecentlyUsedCode> rucQuery = QueryBuilder.selectAllFrom(ruc).orderBy(ruc.lastUsed).desc().getQuery();
			loader = LoaderHelper.query(getActivity(), rucQuery);
		} else if (id == LOADER_DIARY_DAY) {
			DiaryDay dd = new DiaryDay();
			// Selects the diary row whose day date equals dateParam.
			Query<DiaryDay> query = QueryBuilder.selectAllFrom(dd).where(dd.dayDate).is(dateParam.toJavaDate()).getQuery();
			loader = LoaderHelper.query(getActivity(), query);
		}
		return loader;		
	}
    
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Rows of a disabled or unrecognised type are skipped without counting, so they do not use
		// up any of the three slots. The kept items are then sorted for display.
		if (loader.getId() == LOADER_RECENT_CODES) {
			ArrayList<ReportCodeItem> codeItems = new ArrayList<RecentTimeFragment.ReportCodeItem>();
			
			ListCursor<RecentlyUsedCode> listCursor = new ListCursor<RecentlyUsedCode>(data, new RecentlyUsedCode());
			int limit = 3; // Limit to latest recently used codes, else too much clutter in list
			int count = 0;
			
			boolean projectEnabled = PropertyUtils.get(getActivity(), BasicDataCheckService.PREF_PROJECT_ENABLED, false);
			boolean workOrderEnabled = PropertyUtils.get(getActivity(), BasicDataCheckService.PREF_WORK_ORDER_ENABLED, false);
			
			for (RecentlyUsedCode recentlyUsedCode : listCursor) {
				long codeType = recentlyUsedCode.codeType.getValue();
				boolean addThisItem = false;
				
				// Do not show Project codes if not enabled by property
				if (codeType == CodeType.PROJECT.getDbValue() && projectEnabled) {
					addThisItem = true;
				}
				// Do not show Work Order codes if not enabled by property
				else if (codeType == CodeType.WORK_ORDER.getDbValue() && workOrderEnabled) {
					addThisItem = true;
				}
				// Always show Wage Codes
				else if (codeType == CodeType.WAGE_CODE.getDbValue()) {
					addThisItem = true;
				}
				
				if (!addThisItem) {
					continue;
				}
				
				ReportCodeItem reportCodeItem = new ReportCodeItem();
				reportCodeItem.code = recentlyUsedCode;
				// Work-order items get a param seeded with the work order number; the row's
				// CraftSalesPartFragment receives it.
				if (recentlyUsedCode.codeType.getValue() == CodeType.WORK_ORDER.getDbValue()) {
					reportCodeItem.workOrderTimeParam = new WorkOrderTimeParam(); 
					reportCodeItem.workOrderTimeParam.setWoNo(reportCodeItem.code.reportCode.getValue());
				}
				codeItems.add(reportCodeItem);
				count++;
				if (count == limit) {
					break;
				}
			}
			
			// Orders by code type value, then subtitle, then title; a null subtitle on either side
			// counts as equal. For example, two wage codes with the same subtitle end up ordered
			// by title.
			Collections.sort(codeItems, new Comparator<ReportCodeItem>() {
				@Override
				public int compare(ReportCodeItem lhs, ReportCodeItem rhs) {
					int codeCompare = lhs.code.codeType.getValue().compareTo(rhs.code.codeType.getValue());					
					if (codeCompare == 0) {
						String lst = lhs.code.subTitle.getValue();
						String rst = rhs.code.subTitle.getValue();
						codeCompare = (lst != null && rst != null) ? lst.compareTo(rst) : 0;
						if (codeCompare == 0) {
							codeCompare = lhs.code.title.getValue().compareTo(rhs.code.title.getValue());
						}
					}
					return codeCompare;
				}
			});
			
			// Each load builds new items with 0 hours and no comments, and a new adapter replaces
			// any previous one.
			reportCodeItems = codeItems.toArray(new ReportCodeItem[codeItems.size()]);
		    setListAdapter(new ReportCodeItemAdapter());
		} else if (loader.getId() == LOADER_DIARY_DAY) {			
			// An empty cursor leaves the totals null and does not touch the summary fields.
			if (data.moveToFirst()) {
				DiaryDay dd = new DiaryDay();
				dd.valuesFromCursor(data);
				
				jobHours = dd.jobHours.getValue();
				wageHours = dd.wageHours.getValue();
				scheduledHours = dd.scheduledHours.getValue();
				
				updateSummaryInfo();
			}
		}
		// Destroying the loader stops later data changes from being redelivered; onResume starts a
		// new diary query.
		getLoaderManager().destroyLoader(loader.getId());
	}
    
    @Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
		
	/**
	 * Installed only after reportCodeItems has been built, which getCount and getItem rely on.
	 */
	class ReportCodeItemAdapter extends BaseAdapter {

		/**
		 * Per-row view holder. The position field is rewritten on every bind, so listeners
		 * attached once to a recycled row act on the row's current item.
		 */
		class Tag {
			int position;
			TextView subTitle;
			TextView title;
			TextView reportCode;
			ImageButton expandButton;
			LinearLayout commentsSection;
			LinearLayout craftSalesPartSection;
			EditText invoiceComment;
			EditText internalComment;
			TimeSliderHandler handler;
		}
		
	    /**
	     * Reads the position from the container's tag when the text changes instead of capturing
	     * it, because one watcher stays attached while the view is rebound to other positions.
	     */
	    abstract class CommentsTextWatcher implements TextWatcher {
	    	private View containerView;
	    	CommentsTextWatcher(View containerView) {
	    		this.containerView = containerView;
	    	}

			public int getPosition() {
				Tag tag = (Tag) containerView.getTag();
				return tag.position;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public abstract void afterTextChanged(Editable s);
			
	    }
	    
		@Override
		public int getCount() {
			return reportCodeItems.length;
		}

		@Override
		public Object getItem(int position) {
			return reportCodeItems[position];
		}

		@Override
		public long getItemId(int position) {
			// Items have no stable id, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_set_recent_time, parent, false);
			}

			final Tag tag;
			Tag holder = (Tag) view.getTag();
			
			if (holder == null) {
				holder = new Tag();
				holder.subTitle = (TextView) view.findViewById(R.id.reportItemHeaderSubTitle);
				holder.title = (TextView) view.findViewById(R.id.reportItemHeaderTitle);
				holder.reportCode = (TextView) view.findViewById(R.id.reportItemHeaderReportCode);
				holder.expandButton = (ImageButton) view.findViewById(R.id.listitemRecentTimeExpandButton);
				holder.commentsSection = (LinearLayout) view.findViewById(R.id.listitemRecentTimeCommentsSection);
				holder.internalComment = (EditText) view.findViewById(R.id.setProjectTimeFragmentInternalComment);
				holder.invoiceComment = (EditText) view.findViewById(R.id.setProjectTimeFragmentInvoiceComment);
				// Watchers are added only when the holder is first created, so recycled rows do
				// not pile up duplicates.
				holder.internalComment.addTextChangedListener(new CommentsTextWatcher(view) {
					public void afterTextChanged(Editable s) {
						reportCodeItems[getPosition()].internalComment = s.toString();
					}
				});
				holder.invoiceComment.addTextChangedListener(new CommentsTextWatcher(view) {
					public void afterTextChanged(Editable s) {
						reportCodeItems[getPosition()].invoiceComment = s.toString();
					}
				});
				holder.craftSalesPartSection = (LinearLayout) view.findViewById(R.id.listitemRecentTimeCraftSalesPartSection);
			}

			// The position is updated before the setText calls below, so the watchers they trigger
			// write each item's own comment back to that item.
			holder.position = position;
			view.setTag(holder);
			tag = holder;
			
			final RecentlyUsedCode code = reportCodeItems[position].code;
			holder.subTitle.setText(code.subTitle.getValue());
			holder.title.setText(code.title.getValue());
			holder.reportCode.setText(code.reportCode.getValue());
			// A new slider handler is made on every bind; its listener stores the hours in the
			// item and recomputes the totals.
			holder.handler = new TimeSliderHandler(getActivity(), view);
			holder.handler.setHours(reportCodeItems[position].hours);
			holder.handler.setOnHoursChangedListener(new OnHoursChangedListener() {
				@Override
				public void onHoursChanged(double hours) {
					reportCodeItems[tag.position].hours = hours;
					updateSummaryInfo();
				}
			});
			holder.internalComment.setText(reportCodeItems[position].internalComment);
			holder.invoiceComment.setText(reportCodeItems[position].invoiceComment);
			// Everything is hidden first because a recycled view may still show the previous row's
			// expanded state.
			holder.expandButton.setVisibility(View.GONE);
			holder.commentsSection.setVisibility(View.GONE);
			holder.craftSalesPartSection.setVisibility(View.GONE);
			
			long codeType = code.codeType.getValue();
			
			// Enable the expand button for all code types except WAGE_CODE
			if (codeType != CodeType.WAGE_CODE.getDbValue()) {
				holder.expandButton.setVisibility(View.VISIBLE);
				// Project rows toggle the comments section; every other non-wage type toggles the
				// craft/sales part section.
				final LinearLayout section = (codeType == CodeType.PROJECT.getDbValue()) ? holder.commentsSection : holder.craftSalesPartSection;
				if (reportCodeItems[position].expanded) {
					section.setVisibility(View.VISIBLE);
					holder.expandButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_contract));
				} else {
					holder.expandButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_expand));
				}
				holder.expandButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The expanded flag lives in the item, so the state survives scrolling and
						// rebinding.
						if (reportCodeItems[position].expanded) {
							section.setVisibility(View.GONE);
							reportCodeItems[position].expanded = false;
							tag.expandButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_expand));
						} else {
							section.setVisibility(View.VISIBLE);
							reportCodeItems[position].expanded = true;
							tag.expandButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_contract));
						}
					}
				});
			}
			
			if (codeType == CodeType.WORK_ORDER.getDbValue()) {
				FragmentManager fragmentManager = getFragmentManager();
				// Each work-order row gets its own container id, e.g. position 0 becomes id 1, so
				// findFragmentById locates that row's fragment.
				int fragmentContainerId = position + 1; // Does not support index "0" so we add 1 to the position
				holder.craftSalesPartSection.setId(fragmentContainerId);
				ArrayList<WorkOrderTimeParam> params = new ArrayList<WorkOrderTimeParam>();
				params.add(reportCodeItems[position].workOrderTimeParam);
				Fragment fragment = fragmentManager.findFragmentById(fragmentContainerId);
				
				
				// An existing fragment is detached, and the pending transaction is run at once,
				// before being attached and placed into the rebound container; otherwise a new
				// fragment is made from the item's param.
				if (fragment != null) {
					fragmentManager.beginTransaction().detach(fragment).commit();
					fragmentManager.executePendingTransactions();
				} else {
					fragment = CraftSalesPartFragment.newInstance(params);
				}
				fragmentManager.beginTransaction().attach(fragment).replace(fragmentContainerId, fragment).commit();
			}

			return view;
		}
	}

	/**
	 * Editable state for one row. An hours value of 0 means nothing is saved for it, and
	 * workOrderTimeParam is set only for work-order codes.
	 */
	static class ReportCodeItem {
		RecentlyUsedCode code;
		double hours;
		String internalComment;
		String invoiceComment;
		boolean expanded;
		WorkOrderTimeParam workOrderTimeParam; 
	}
}
