/*
 * Shows up to five recently used report codes and then a project tree that opens one project or
 * sub-project at a time, and passes a chosen code to the host activity. The fragment owns one
 * adapter that is both the list adapter and the loader callback. Each finished loader's cursor is
 * stored in cursorMap under its loader id, and every load or reset rebuilds listItemMap, a flat
 * array of row metadata that getView and click handling index by position. Clicking a closed row
 * starts a loader under the row's childCursorId and clicking an open one destroys it. A row shows
 * as open only while that loader's cursor is stored, and open rows are saved and their loaders
 * restarted when the fragment is re-created.
 */
package com.draterio.timereporting.fragments;

import static com.draterio.appframework.db.QueryBuilder.selectAllFrom;
import static com.draterio.appframework.db.QueryBuilder.selectFrom;
import static com.draterio.appframework.db.QueryBuilder.Aggregate.max;
import static com.draterio.appframework.db.QueryBuilder.Aggregate.min;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder.Query;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.AbstractProjectActivity;
import com.draterio.timereporting.db.ProjectActivity;
import com.draterio.timereporting.db.ProjectActivityCache;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.ProjectTimeParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This fragment displays recently used report codes, and projects with their sub-projects in a drilldown view for browsing.
 */
public class ProjectSearchRecentFragment extends ListFragment {
	private static final String TAG = ProjectSearchRecentFragment.class.getSimpleName();
	
	/**
	 * Host activity, cast in onAttach and cleared in onDetach; clicks on selectable code rows are
	 * reported to it.
	 */
	private OnReportCodeSelectedListener recentProjectsFragmentListener;
	private RecentProjectsAdapter adapter;
	/**
	 * Date whose validity window filters every project-cache query the adapter builds; it travels
	 * through the arguments and the saved state under the same key.
	 */
	private DateParam dateParam;
	
	/**
	 * Stores the date in the argument bundle so onCreate can read it back after the system
	 * re-creates the fragment.
	 */
	public static ProjectSearchRecentFragment newInstance (DateParam dateParam) {
		ProjectSearchRecentFragment instance = new ProjectSearchRecentFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("EXTRA_DATE_PARAM", dateParam);
		instance.setArguments(bundle);
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are checked first, the saved copy is read only when there are no arguments,
		// and with neither a fresh DateParam is used.
		if (getArguments() != null) {
			dateParam = getArguments().getParcelable("EXTRA_DATE_PARAM");
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_DATE_PARAM")) {
			dateParam = savedInstanceState.getParcelable("EXTRA_DATE_PARAM");
		}
		else {
			dateParam = new DateParam();
		}
		
		// The adapter must exist before any loader starts, because it is the callback passed to
		// every initLoader call below.
		adapter = new RecentProjectsAdapter(getActivity(), dateParam);
		
		// Restarts the child loaders of rows that were open when state was saved, so their cursors
		// come back alongside the two root loaders.
		if (savedInstanceState != null) {
			adapter.setInitialState(savedInstanceState, getLoaderManager());
		}
		
		setListAdapter(adapter);
		
		// The recent-codes and project-list loaders use the fixed ids -2 and -1; initLoader reuses
		// a loader already registered under an id rather than starting a new query.
		getLoaderManager().initLoader(RecentProjectsAdapter.LOADER_RECENT_PROJ, null, adapter);
		getLoaderManager().initLoader(RecentProjectsAdapter.LOADER_CACHE_PROJ, null, adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the date under the key onCreate looks for, then lets the adapter add its list of
		// open rows.
		outState.putParcelable("EXTRA_DATE_PARAM", dateParam);
		adapter.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails at once when the host does not implement the listener, and the new
		// message names the activity.
		try {
			recentProjectsFragmentListener = (OnReportCodeSelectedListener) activity;
		} 
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnReportCodeSelectedListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to an activity it is no longer attached to.
		recentProjectsFragmentListener = null;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The row kind picks the action: RECENT_CODE and CODE rows are selected, PROJECT and
		// SUBPROJECT rows toggle open or closed, and HEADER rows, disabled in isEnabled, do
		// nothing.
		RecentProjectsAdapter.ViewType vt = adapter.getRealItemViewType(position);
		
		if (vt.isUsableReportCode()) {
			AbstractProjectActivity projectActivity = adapter.getProjectActivity(position);
			// The selected row's values are wrapped in a ProjectTimeParam and handed to the host
			// in a bundle under PROJECT_TIME_PARAM.
			ProjectTimeParam p = new ProjectTimeParam(projectActivity);
			
			Bundle b = new Bundle();
			b.putParcelable(ProjectTimeParam.PROJECT_TIME_PARAM, p);
			
			recentProjectsFragmentListener.onReportCodeSelected(b);
		}
		else if (vt.isExpandable()) {
			RecentProjectsAdapter.ExpandableCursorBackedListItemMeta meta = (RecentProjectsAdapter.ExpandableCursorBackedListItemMeta)adapter.getMeta(position);
			// Destroying the child loader resets it, and onLoaderReset removes its cursor and
			// rebuilds the rows, so the row closes without isExpanded being changed here.
			if (meta.isExpanded) {
				getLoaderManager().destroyLoader(meta.childCursorId);
			}
			else {
				// The bundle keys choose the query in onCreateLoader: PROJECT_ID alone loads a
				// project's sub-projects, and PROJECT_ID with SUBPROJECT_ID loads that
				// sub-project's report codes.
				Bundle bundle = new Bundle();
				ProjectActivityCache pac = (ProjectActivityCache)adapter.getProjectActivity(position);
				
				if (vt == RecentProjectsAdapter.ViewType.PROJECT) {
					bundle.putString(RecentProjectsAdapter.PROJECT_ID, pac.projectId.getValue());
				}
				else {
					bundle.putString(RecentProjectsAdapter.PROJECT_ID, pac.projectId.getValue());
					bundle.putString(RecentProjectsAdapter.SUBPROJECT_ID, pac.subProjectId.getValue());
				}
				
				// The loader id is the row's childCursorId, which populateMap later uses to find
				// the child cursor and to mark the row open once the load finishes.
				getLoaderManager().initLoader(meta.childCursorId, bundle, adapter);
			}
		}
	}
	
	// Helper class for displaying projects, sub-projects, and finally report codes inside this fragment. 
	static class RecentProjectsAdapter extends BaseAdapter implements LoaderManager.LoaderCallbacks<Cursor> {
		/**
		 * Fixed loader ids for the recent-codes query and the project-list query; their cursors
		 * are stored in cursorMap under these ids.
		 */
		public static final int LOADER_RECENT_PROJ = -2;
		public static final int LOADER_CACHE_PROJ = -1;
		public static final String PROJECT_ID = "project_id";
		public static final String SUBPROJECT_ID = "subproject_id";
		/**
		 * Bundle key for the CursorSaveState array that saveState writes and setInitialState
		 * reads.
		 */
		public static final String SAVE_STATE = "drilldown_save_state";
		
		/**
		 * Each constant inflates and binds one row kind. Its ordinal is the view type reported to
		 * the list, so a recycled view always has that constant's layout and tag class.
		 */
		public enum ViewType 
		{				
			HEADER() {
				@Override
				public View newView(Context context, ViewGroup parent) {
					View v = LayoutInflater.from(context).inflate(R.layout.listitem_divider_header, parent, false); 
					HeaderViewTag hvt = new HeaderViewTag();
					hvt.tv = (TextView)v.findViewById(R.id.dividerHeaderText);
					v.setTag(hvt);
					return v;
				}
				@Override
				public void bindView(View v, Context context, Cursor unused, ListItemMeta meta) {
					HeaderViewTag hvt = (HeaderViewTag)v.getTag();
					// Header rows have no cursor; their text comes from the string resource id
					// held in their meta.
					hvt.tv.setText(context.getText(((DividerHeaderListItemMeta)meta).textResourceId));
				}
			},
			RECENT_CODE() {
				@Override
				public void bindView(View v, Context context, Cursor c, ListItemMeta meta) {
					// Reads from the recent-codes cursor, which getView has already moved to this
					// row's position.
					ProjectActivity pa = new ProjectActivity();
					pa.valuesFromCursor(c);
					
					ReportCodeViewTag tag = (ReportCodeViewTag)v.getTag();
					tag.header.setText(pa.subProjectDesc.getValue() + ", " + pa.projectDesc.getValue());
					tag.activityName.setText(pa.activityDesc.getValue());
					// The code label joins the activity short name and the report code with a dot,
					// e.g. short name A and code 10 show as A.10.
					tag.code.setText(pa.activityShortName.getValue() + "." + pa.reportCode.getValue());
				}
				
				@Override
				public View newView(Context context, ViewGroup parent) {
					View v = LayoutInflater.from(context).inflate(R.layout.clickable_report_code_header, parent, false); 
					ReportCodeViewTag tag = new ReportCodeViewTag();
					findReportCodeViews(v, tag);
					v.setTag(tag);
					return v;
				}
				@Override
				public boolean isUsableReportCode() {
					return true;
				}
			},
			PROJECT() {
				@Override
				public View newView(Context context, ViewGroup parent) {
					// Project rows reuse the report-code text views and add the project column of
					// tree graphics.
					View v = LayoutInflater.from(context).inflate(R.layout.listitem_drilldown_project, parent, false); 
					ProjectViewTag tag = new ProjectViewTag();
					findReportCodeViews(v, tag);
					findProjectTreeViews(v, tag);
					v.setTag(tag);
					return v;
				}
				@Override
				public void bindView(View v, Context context, Cursor c, ListItemMeta meta) {
					ProjectActivityCache pac = new ProjectActivityCache();
					pac.valuesFromCursor(c);
									
					ProjectViewTag tag = (ProjectViewTag)v.getTag();
					setProjectTreeViews(tag, ((CursorBackedListItemMeta)meta).treeMeta);
					// Tree rows hide the subtitle view; only RECENT_CODE rows fill it.
					tag.header.setVisibility(View.GONE);
					tag.activityName.setText(pac.projectDesc.getValue());
					// The trailing .* marks a whole project, e.g. project P1 shows as P1.*.
					tag.code.setText(pac.projectId.getValue() + ".*");
				}
				@Override
				public boolean isExpandable() {
					return true;
				}
			},
			SUBPROJECT() {				
				@Override
				public View newView(Context context, ViewGroup parent) {
					// Sub-project rows add a second column of tree lines to those of a project
					// row.
					View v = LayoutInflater.from(context).inflate(R.layout.listitem_drilldown_subproject, parent, false); 
					SubProjectViewTag tag = new SubProjectViewTag();
					findReportCodeViews(v, tag);
					findProjectTreeViews(v, tag);
					findSubprojectTreeViews(v, tag);
					v.setTag(tag);
					return v;
				}
				@Override
				public void bindView(View v, Context context, Cursor c, ListItemMeta meta) {
					ProjectActivityCache pac = new ProjectActivityCache();
					pac.valuesFromCursor(c);
									
					SubProjectViewTag tag = (SubProjectViewTag)v.getTag();
					setProjectTreeViews(tag, ((CursorBackedListItemMeta)meta).treeMeta);
					setSubProjectTreeViews(tag, ((CursorBackedListItemMeta)meta).treeMeta);
					tag.header.setVisibility(View.GONE);
					tag.activityName.setText(pac.subProjectDesc.getValue());
					tag.code.setText(pac.subProjectId.getValue());
				}
				@Override
				public boolean isExpandable() {
					return true;
				}
			},
			CODE() {
				@Override
				public void bindView(View v, Context context, Cursor c, ListItemMeta meta) {
					// CODE rows read a report-code row but use the sub-project tag class, so they
					// draw both the project and the sub-project tree columns.
					ProjectActivity pa = new ProjectActivity();
					pa.valuesFromCursor(c);
					
					SubProjectViewTag tag = (SubProjectViewTag)v.getTag();
					setProjectTreeViews(tag, ((CursorBackedListItemMeta)meta).treeMeta);
					setSubProjectTreeViews(tag, ((CursorBackedListItemMeta)meta).treeMeta);
					tag.header.setVisibility(View.GONE);
					tag.activityName.setText(pa.activityDesc.getValue());
					tag.code.setText(pa.activityShortName.getValue() + "." + pa.reportCode.getValue());
				}

				@Override
				public View newView(Context context, ViewGroup parent) {
					View v = LayoutInflater.from(context).inflate(R.layout.listitem_drilldown_code, parent, false); 
					SubProjectViewTag tag = new SubProjectViewTag();
					findReportCodeViews(v, tag);
					findProjectTreeViews(v, tag);
					findSubprojectTreeViews(v, tag);
					v.setTag(tag);
					return v;
				} 
				@Override
				public boolean isUsableReportCode() {
					return true;
				}
			};
			/**
			 * newView runs only when the list has no recycled view to offer, while bindView runs
			 * for every row shown.
			 */
			public abstract void bindView(View v, Context context, Cursor c, ListItemMeta meta);
			public abstract View newView(Context context, ViewGroup parent);
			/**
			 * Default answers: PROJECT and SUBPROJECT override isExpandable, and RECENT_CODE and
			 * CODE override isUsableReportCode.
			 */
			public boolean isExpandable() {
				return false;
			}
			public boolean isUsableReportCode() {
				return false;
			}
			/**
			 * Looks up the three text views shared by every non-header layout and keeps them in
			 * the tag, so bindView needs no findViewById.
			 */
			protected void findReportCodeViews(View v, ReportCodeViewTag tag) {
				tag.header = (TextView)v.findViewById(R.id.reportItemHeaderSubTitle);
				tag.activityName = (TextView)v.findViewById(R.id.reportItemHeaderTitle);
				tag.code = (TextView)v.findViewById(R.id.reportItemHeaderReportCode);
			}
			
			protected void findProjectTreeViews(View v, ProjectViewTag tag) {
				tag.dot = (ImageView)v.findViewById(R.id.drilldownProjectDot);
				tag.lineDown = (ImageView)v.findViewById(R.id.drilldownProjectLineDown);
				tag.lineRight = (ImageView)v.findViewById(R.id.drilldownProjectLineRight);
				tag.lineUp = (ImageView)v.findViewById(R.id.drilldownProjectLineUp);
			}
			protected void findSubprojectTreeViews(View v, SubProjectViewTag tag) {
				tag.subLineLeft = (ImageView)v.findViewById(R.id.drilldownSubprojectLineLeft);
				tag.subLineRight = (ImageView)v.findViewById(R.id.drilldownSubprojectLineRight);
				tag.subLineUp = (ImageView)v.findViewById(R.id.drilldownSubprojectLineUp);
				tag.subLineDown = (ImageView)v.findViewById(R.id.drilldownSubprojectLineDown);				
			}
			
			
			/**
			 * Each TreeMeta flag maps to VISIBLE when set and GONE otherwise, so a row draws only
			 * the line pieces its place in the tree needs.
			 */
			protected void setProjectTreeViews(ProjectViewTag tag, TreeMeta meta) {
				tag.dot.setVisibility(meta.projDot ? View.VISIBLE : View.GONE);
				tag.lineRight.setVisibility(meta.projLineRight ? View.VISIBLE : View.GONE);
				tag.lineUp.setVisibility(meta.projLineUp ? View.VISIBLE : View.GONE);
				tag.lineDown.setVisibility(meta.projLineDown ? View.VISIBLE : View.GONE);
			}
			protected void setSubProjectTreeViews(SubProjectViewTag tag, TreeMeta meta) {
				tag.subLineLeft.setVisibility(meta.subProjectLineLeft ? View.VISIBLE : View.GONE);
				tag.subLineRight.setVisibility(meta.subProjectLineRight ? View.VISIBLE : View.GONE);
				tag.subLineUp.setVisibility(meta.subProjectLineUp ? View.VISIBLE : View.GONE);
				tag.subLineDown.setVisibility(meta.subProjectLineDown ? View.VISIBLE : View.GONE);
			}
		}
		
		/**
		 * Parcelable record of one open row: the project, the sub-project when the row was a
		 * sub-project, and the loader id its children were loaded under.
		 */
		public static class CursorSaveState implements Parcelable {
			public String getProjectId() { return projectId; }
			public String getSubProjectId() { return subProjectId; }
			public int getCursorId() { return cursorId; }
			
			/**
			 * Reads the fields in the order writeToParcel writes them: project, sub-project,
			 * loader id.
			 */
			private CursorSaveState(Parcel source) {
				projectId = source.readString();
				subProjectId = source.readString();
				cursorId = source.readInt();
			}
			public static final Parcelable.Creator<CursorSaveState> CREATOR = new Parcelable.Creator<CursorSaveState>() {
				@Override
				public CursorSaveState createFromParcel(Parcel source) {
					return new CursorSaveState(source);
				}

				@Override
				public CursorSaveState[] newArray(int size) {
					return new CursorSaveState[size];
				}				
			};
			
			private String projectId;
			private String subProjectId;
			private int cursorId;
			
			public CursorSaveState(String projectId, String subProjectId, int cursorId) {
				this.projectId = projectId;
				this.subProjectId = subProjectId;
				this.cursorId = cursorId;
			}
			
			/**
			 * Used for project rows; subProjectId stays null, which setInitialState takes as a
			 * request for that project's sub-projects.
			 */
			public CursorSaveState(String projectId, int cursorId) {
				this.projectId = projectId;
				this.cursorId = cursorId;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				// writeString accepts null, so a project row's empty sub-project survives the
				// round trip as null.
				dest.writeString(projectId);
				dest.writeString(subProjectId);
				dest.writeInt(cursorId);			
			}
		}
		
		static class HeaderViewTag {
			TextView tv;
		}
		static class ReportCodeViewTag {
			TextView header;
			TextView code;
			TextView activityName;
		}
		static class ProjectViewTag extends ReportCodeViewTag {
			ImageView dot;
			ImageView lineUp;
			ImageView lineRight;
			ImageView lineDown;
		}
		static class SubProjectViewTag extends ProjectViewTag {
			ImageView subLineUp;
			ImageView subLineRight;
			ImageView subLineDown;
			ImageView subLineLeft;
		}
		/**
		 * Visibility flags for one row's tree graphics, set in populateMap: the proj flags drive
		 * the project column and the subProject flags the sub-project column.
		 */
		static class TreeMeta {
			boolean projLineUp;
			boolean projLineRight;
			boolean projLineDown;
			boolean projDot;
			boolean subProjectLineUp;
			boolean subProjectLineRight;
			boolean subProjectLineDown;
			boolean subProjectLineLeft;
		}
		static abstract class ListItemMeta {
			ViewType viewType;
		}
		/**
		 * Row backed by a cursor: cursorId is its key in cursorMap and cursorPos is its position
		 * within that cursor.
		 */
		static class CursorBackedListItemMeta extends ListItemMeta {
			int cursorId;
			int cursorPos;
			TreeMeta treeMeta;
		}
		/**
		 * childCursorId is the loader id under which this row's children are loaded; rowKey names
		 * the row's project, or project and sub-project.
		 */
		static class ExpandableCursorBackedListItemMeta extends CursorBackedListItemMeta {
			boolean isExpanded = false;
			int childCursorId;
			String rowKey;
		}
		/**
		 * Header row with no cursor; its view type is fixed to HEADER by the constructor.
		 */
		static class DividerHeaderListItemMeta extends ListItemMeta {
			int textResourceId;
			public DividerHeaderListItemMeta(int textResourceId) {
				this.viewType = ViewType.HEADER;
				this.textResourceId = textResourceId;				
			}
		}

		/**
		 * Guards listItemMap and cursorMap, which the loader callbacks replace and the row lookups
		 * read.
		 */
		private final Object mapLock = new Object();
		private DateParam dateParam;
		private Context context;
		/**
		 * One meta per visible row, in display order, rebuilt as a whole by populateMap; it is
		 * empty until the first cursor arrives.
		 */
		private ListItemMeta[] listItemMap = new ListItemMeta[0];
		/**
		 * Open cursors keyed by loader id; a stored child cursor is what marks its parent row as
		 * open.
		 */
		private SparseArray<Cursor> cursorMap = new SparseArray<Cursor>();
		
		public RecentProjectsAdapter(Context context, DateParam dateParam) {
			this.context = context;
			this.dateParam = dateParam;
	  	}
		
		@Override
		public int getCount() {
			// The count is the length of the current row array, so it changes only when
			// populateMap assigns a new array.
			return listItemMap.length;
		}

		@Override
		public Object getItem(int position) {
			synchronized (mapLock) {
				return listItemMap[position];
			}
		}
		
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so a row's id changes whenever rows are added or
			// removed above it.
			return position;
		}

		// Get the contents as a ProjectActivity/Cache object depending on type of node.
		// If the node type doesn't have a backing cursor, return null.
		public AbstractProjectActivity getProjectActivity(int position) {
			// RECENT_CODE rows are read as ProjectActivity and every other cursor-backed row as
			// ProjectActivityCache; the shared cursor is moved to the row before its values are
			// read.
			synchronized (mapLock) {
				ListItemMeta meta = listItemMap[position];
				AbstractProjectActivity activity = null;
				
				if (meta.viewType != ViewType.HEADER) {
					CursorBackedListItemMeta cMeta = (CursorBackedListItemMeta)meta;
					Cursor c = cursorMap.get(cMeta.cursorId);
					c.moveToPosition(cMeta.cursorPos);
									
					if (meta.viewType == ViewType.RECENT_CODE) {
						activity = new ProjectActivity();
					}
					else {
						activity = new ProjectActivityCache();
					}
					activity.valuesFromCursor(c);
				}

				return activity;
			}
		}
		
		/**
		 * Chooses the layout from the row's view type and binds it from the cursor row that its
		 * meta points to.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			synchronized (mapLock) {
				ListItemMeta meta = listItemMap[position];
		
				// A recycled view already has the right layout because getItemViewType keeps the
				// kinds apart, so only a missing view is inflated.
				if (v == null) {
					v = meta.viewType.newView(context, parent);
				}
				
				if (listItemMap[position].viewType == ViewType.HEADER) {
					meta.viewType.bindView(v, context, null, meta);
				}
				else {
					CursorBackedListItemMeta cursorMeta = (CursorBackedListItemMeta)meta;
					Cursor c = cursorMap.get(cursorMeta.cursorId);
					// Several rows share one cursor, so it is moved to this row's position right
					// before binding.
					c.moveToPosition(cursorMeta.cursorPos);
					meta.viewType.bindView(v, context, c, meta);
				}
			}
			return v;
		}
		
		@Override
		public int getItemViewType(int position) {
			synchronized (mapLock) {		
				// The ordinal serves as the view type and stays below getViewTypeCount, which
				// counts every ViewType constant.
				return listItemMap[position].viewType.ordinal();
			}
		}
		public ViewType getRealItemViewType(int position) {
			synchronized (mapLock) {		
				return listItemMap[position].viewType;
			}
		}
		public ListItemMeta getMeta(int position) {
			synchronized (mapLock) {		
				return listItemMap[position];
			}
		}
		
		@Override
		public int getViewTypeCount() {
			return ViewType.values().length;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled so the list does not treat them as clickable.
			return getRealItemViewType(position) != ViewType.HEADER;
		}
		
		/**
		 * Builds one of four queries from the id and the arguments. The two root ids pick fixed
		 * queries, and any other id is a child loader whose bundle picks the level. Every cache
		 * query keeps rows valid from on or before the date and valid to on or after it.
		 */
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> loader;
			
			if (id == RecentProjectsAdapter.LOADER_RECENT_PROJ) {
				ProjectActivity templateObject = new ProjectActivity();
				// The five most recently used report codes, newest first, leaving out codes that
				// were never used.
				Query<ProjectActivity> qpa = selectAllFrom(templateObject)
						.where(templateObject.lastUsed).isNotNull()
						.orderBy(templateObject.lastUsed).desc()
						.limit(5).getQuery(); 
				loader = LoaderHelper.query(context, qpa);
			}
			else {
				ProjectActivityCache pac = new ProjectActivityCache();
				if (id == RecentProjectsAdapter.LOADER_CACHE_PROJ) {
					// One row per project valid on the date, ordered by description, with the
					// smallest row id and the earliest start and latest end of its rows.
					Query<ProjectActivityCache> query = selectFrom(pac, min(pac.rowId), pac.projectId, pac.projectDesc, min(pac.validFrom), max(pac.validTo))
							.where(pac.validFrom).isLessThanOrEqual(dateParam.toJavaDate())
							.and(pac.validTo).isGreaterThanOrEqual(dateParam.toJavaDate())
							.groupBy(pac.projectId)
							.orderBy(pac.projectDesc).getQuery();
					loader = LoaderHelper.query(context, query);
				}
				else if (args != null && args.containsKey(PROJECT_ID) && !args.containsKey(SUBPROJECT_ID)) {
					String projectId = args.getString(PROJECT_ID);
					// One row per sub-project of the given project, ordered by sub-project id and
					// built in the same way as the project rows.
					Query<ProjectActivityCache> query = selectFrom(pac, min(pac.rowId), pac.projectId, pac.subProjectId, pac.subProjectDesc, min(pac.validFrom), max(pac.validTo))
							.where(pac.projectId).is(projectId)
							.and(pac.validFrom).isLessThanOrEqual(dateParam.toJavaDate())
							.and(pac.validTo).isGreaterThanOrEqual(dateParam.toJavaDate())
							.groupBy(pac.subProjectId)
							.orderBy(pac.subProjectId).getQuery();							
					loader = LoaderHelper.query(context, query);
				}
				else if (args != null && args.containsKey(PROJECT_ID) && args.containsKey(SUBPROJECT_ID)) {
					String projectId = args.getString(PROJECT_ID);
					String subprojectId = args.getString(SUBPROJECT_ID);
					// Every report code of the given sub-project valid on the date, ordered by
					// activity short name and then by report code.
					Query<ProjectActivityCache> query = selectAllFrom(pac)
							.where(pac.projectId).is(projectId)
							.and(pac.subProjectId).is(subprojectId)
							.and(pac.validFrom).isLessThanOrEqual(dateParam.toJavaDate())
							.and(pac.validTo).isGreaterThanOrEqual(dateParam.toJavaDate())
							.orderBy(pac.activityShortName).and(pac.reportCode)
							.getQuery();
					loader = LoaderHelper.query(context, query);
				}
				else {
					// A child id whose arguments hold no project id cannot be mapped to a query.
					throw new IllegalArgumentException("Can't create loader from request");
				}
			}
			return loader;
		}

		/**
		 * Stores the new cursor under the loader's id and rebuilds the rows from all stored
		 * cursors.
		 */
		@Override
		public void onLoadFinished(Loader loader, Cursor data) {
			synchronized (mapLock) {
				// A replaced cursor is closed unless the loader handed back the same object, which
				// stays open because it is stored again.
				Cursor c = cursorMap.get(loader.getId());
				if (c != null && c != data) {
					c.close();
				}
				cursorMap.put(loader.getId(), data);
				// The rows are rebuilt under the lock so metas never point at a missing cursor,
				// and the list is told to refresh after the lock is released.
				populateMap();
			}
			notifyDataSetChanged();
		}

		@Override
		public void onLoaderReset(Loader loader) {
			synchronized (mapLock) {		
				Cursor c = cursorMap.get(loader.getId());
				// The cursor is closed only if still open, and its entry is removed so that any
				// row keyed to this loader reads as closed after the rebuild.
				if (c != null && !c.isClosed()) {
					c.close();
				}
				cursorMap.delete(loader.getId());
				populateMap();
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Records each open project or sub-project row, reading its ids from the row's own cursor
		 * because the loader arguments are not kept. Rows whose cursor is missing or closed are
		 * skipped.
		 */
		public void saveState(Bundle outState) {
			synchronized (mapLock) {
				ArrayList<CursorSaveState> cursorParams = new ArrayList<CursorSaveState>();
				for (ListItemMeta listItemMeta : listItemMap) {
					if (listItemMeta instanceof RecentProjectsAdapter.ExpandableCursorBackedListItemMeta) {
						RecentProjectsAdapter.ExpandableCursorBackedListItemMeta meta = (RecentProjectsAdapter.ExpandableCursorBackedListItemMeta)listItemMeta;
						if (meta.isExpanded) {
							Cursor c = cursorMap.get(meta.cursorId);
							if (c != null && !c.isClosed()) {
								c.moveToPosition(meta.cursorPos);
								ProjectActivityCache pac = new ProjectActivityCache();
								pac.valuesFromCursor(c);
								if (meta.viewType == ViewType.PROJECT) {
									cursorParams.add(new CursorSaveState(pac.projectId.getValue(), meta.childCursorId));
								}
								else if (meta.viewType == ViewType.SUBPROJECT) {
									cursorParams.add(new CursorSaveState(pac.projectId.getValue(), pac.subProjectId.getValue(), meta.childCursorId));
								}
							}
						}
					}
				}
				if (cursorParams.size() > 0) {
					// Nothing is written when no row is open, and setInitialState then finds no
					// key.
					outState.putParcelableArray(SAVE_STATE, cursorParams.toArray(new CursorSaveState[cursorParams.size()]));
				}
			}
		}
			
		public void setInitialState(Bundle bundle, LoaderManager loaderManager) {
			// Only restarts loaders; the rows show as open once onLoadFinished stores each cursor
			// under its saved id.
			if (bundle.containsKey(SAVE_STATE)) {
				Parcelable[] parcelables = bundle.getParcelableArray(SAVE_STATE);
				// A state read back from a parcel holds a plain Parcelable array.
				CursorSaveState[] saveState = parcelables != null ? Arrays.copyOf(parcelables, parcelables.length, CursorSaveState[].class) : null;
				if (saveState != null) {
					for (CursorSaveState cursorSaveState : saveState) {
						Bundle args = new Bundle();
						args.putString(PROJECT_ID, cursorSaveState.getProjectId());
						if (cursorSaveState.getSubProjectId() != null) {
							args.putString(SUBPROJECT_ID, cursorSaveState.getSubProjectId());
						}
						// Each childCursorId in populateMap starts as a row key's hash and is then
						// only copied, so the saved id equals the id populateMap computes again
						// for that row.
						loaderManager.initLoader(cursorSaveState.getCursorId(), args, this);
					}
				}
			}
		}
		/**
		 * Flattens the cursors in display order: the recent header and codes, then the projects
		 * header and each project, followed when open by its sub-projects and, under each open
		 * sub-project, its codes. Runs with mapLock held, from the loader callbacks.
		 */
		private void populateMap() {
			ArrayList<ListItemMeta> tempMap = new ArrayList<ListItemMeta>();
			
			// Add recently used report codes at the top of the list
			Cursor c = cursorMap.get(LOADER_RECENT_PROJ);
			// The recent section, header included, is left out when its cursor is missing or
			// empty.
			if (c != null && c.getCount() > 0) {
				tempMap.add(new DividerHeaderListItemMeta(R.string.header_recently_used));
				for (int i = 0; i < c.getCount(); i++) {
					CursorBackedListItemMeta meta = new CursorBackedListItemMeta();
					meta.viewType = ViewType.RECENT_CODE;
					meta.cursorId = LOADER_RECENT_PROJ;
					meta.cursorPos = i;
					tempMap.add(meta);
				}
			}
			
			Cursor pCursor = cursorMap.get(LOADER_CACHE_PROJ);
			if (pCursor != null && pCursor.getCount() > 0) {
				// Re-use the childCursorIds of the current rows, keyed by cursor id and row key.
				HashMap<String, Integer> childCursorMap = new HashMap<String, Integer>();
	
				// Keys are "cursorId:rowKey", e.g. "-1:P1" for project P1's row. A row keeps the
				// loader id its children were loaded under across a reload, even when rows above
				// it come or go. Only rows from the previous listItemMap are seen, so on the first
				// build every id is computed fresh.
				for (ListItemMeta meta : listItemMap) {
					if (meta instanceof ExpandableCursorBackedListItemMeta) {
						ExpandableCursorBackedListItemMeta cMeta = (ExpandableCursorBackedListItemMeta)meta;
						childCursorMap.put(cMeta.cursorId + ":" + cMeta.rowKey, cMeta.childCursorId);
					}
				}
				
				tempMap.add(new DividerHeaderListItemMeta(R.string.header_recent_projects));
				
				int pCSize = pCursor.getCount();
				for (int i = 0; i < pCSize; i++) {
					ExpandableCursorBackedListItemMeta pMeta = new ExpandableCursorBackedListItemMeta();
					pMeta.viewType = ViewType.PROJECT;
					pMeta.cursorId = LOADER_CACHE_PROJ;
					pMeta.cursorPos = i;
					pMeta.treeMeta = new TreeMeta();
					pCursor.moveToPosition(i);
					ProjectActivityCache project = new ProjectActivityCache();
					project.valuesFromCursor(pCursor);
					pMeta.rowKey = project.projectId.getValue();
					
					if (childCursorMap.containsKey(pMeta.cursorId + ":" + pMeta.rowKey)) {
						pMeta.childCursorId = childCursorMap.get(pMeta.cursorId + ":" + pMeta.rowKey);
					}
					else {
						pMeta.childCursorId = pMeta.rowKey.hashCode();
					}
					// A row is open exactly when a cursor is stored under its child id, e.g. after
					// a click on project P1 starts loader P1.hashCode() and that load finishes.
					pMeta.isExpanded = cursorMap.indexOfKey(pMeta.childCursorId) >= 0;
					// An open project draws lines to the right and down toward its children, while
					// a closed one shows only its dot.
					pMeta.treeMeta.projLineRight = pMeta.isExpanded;
					pMeta.treeMeta.projLineDown = pMeta.isExpanded;
					pMeta.treeMeta.projLineUp = false;
					pMeta.treeMeta.projDot = !pMeta.isExpanded; 
					tempMap.add(pMeta);
					
					if (pMeta.isExpanded) {
						Cursor subC = cursorMap.get(pMeta.childCursorId);
						int subCSize = subC.getCount();
						for (int j = 0; j < subCSize; j++) {
							ExpandableCursorBackedListItemMeta sMeta = new ExpandableCursorBackedListItemMeta();							
							sMeta.viewType = ViewType.SUBPROJECT;
							sMeta.cursorId = pMeta.childCursorId;
							sMeta.cursorPos = j;
							sMeta.treeMeta = new TreeMeta();
							// Sub-project rows continue the project's vertical line upward always
							// and downward only when another sub-project follows, e.g. with three
							// sub-projects rows j = 0 and 1 draw it and j = 2 does not.
							sMeta.treeMeta.projLineRight = true;
							sMeta.treeMeta.projLineUp = true;
							sMeta.treeMeta.projLineDown = j < (subCSize - 1);
							sMeta.treeMeta.projDot = false;
							subC.moveToPosition(j);
							ProjectActivityCache pac = new ProjectActivityCache();
							pac.valuesFromCursor(subC);
							// Sub-project rows are keyed "projectId.subProjectId", e.g. "P1.S2", so
							// equal sub-project ids under different projects get different loaders.
							sMeta.rowKey = pac.projectId.getValue() + "." + pac.subProjectId.getValue();
													
							if (childCursorMap.containsKey(sMeta.cursorId + ":" + sMeta.rowKey)) {
								sMeta.childCursorId = childCursorMap.get(sMeta.cursorId + ":" + sMeta.rowKey);
							}
							else {
								// New ids are the hash of the row key.
								sMeta.childCursorId = sMeta.rowKey.hashCode();
							}
							sMeta.isExpanded = cursorMap.indexOfKey(sMeta.childCursorId) >= 0;
							sMeta.treeMeta.subProjectLineUp = false;
							sMeta.treeMeta.subProjectLineRight = false;
							// An open sub-project draws the lines that lead down to its code rows.
							sMeta.treeMeta.subProjectLineDown = sMeta.isExpanded;
							sMeta.treeMeta.subProjectLineLeft = sMeta.isExpanded;
							tempMap.add(sMeta);
							
							if (sMeta.isExpanded) {
								Cursor codeC = cursorMap.get(sMeta.childCursorId);
								int codeCSize = codeC.getCount();
								for (int k = 0; k < codeCSize; k++) {
									CursorBackedListItemMeta cMeta = new CursorBackedListItemMeta();
									cMeta.viewType = ViewType.CODE;
									cMeta.cursorId = sMeta.childCursorId;
									cMeta.cursorPos = k;
									cMeta.treeMeta = new TreeMeta();
									cMeta.treeMeta.projLineRight = false;
									// Code rows carry the project line past them only when another
									// sub-project follows their parent, and draw the sub-project
									// line downward only when another code follows them.
									cMeta.treeMeta.projLineUp = j < (subCSize - 1);
									cMeta.treeMeta.projLineDown = j < (subCSize - 1);
									cMeta.treeMeta.projDot = false;
									cMeta.treeMeta.subProjectLineLeft = false;
									cMeta.treeMeta.subProjectLineRight = true;
									cMeta.treeMeta.subProjectLineUp = true;
									cMeta.treeMeta.subProjectLineDown = k < (codeCSize - 1);
									tempMap.add(cMeta);
								}
							}
						}
					}
				}
			}
			// The new array replaces the old one in a single assignment, so a reader sees the
			// whole old row map or the whole new one.
			listItemMap = tempMap.toArray(new ListItemMeta[tempMap.size()]);
		}
	}
}
