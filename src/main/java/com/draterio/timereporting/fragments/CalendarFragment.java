/*
 * Shows one month of a diary as a grid for the year and month given in the arguments, and hands
 * day taps and long-presses to the host activity. The host can run a contextual action mode in
 * which days are selected by dragging over a translucent overlay. On creation the fragment checks
 * the stored diary days for that month and starts a sync when none exist or some are older than
 * the sync interval. During action mode, the selected grid positions live in one shared set that
 * the overlay's touch listener edits and its view draws. Confirming or unconfirming turns those
 * positions into dates, stores the flags in a background task, then starts sending.
 */
package com.draterio.timereporting.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.DiaryDayServer;
import com.draterio.timereporting.services.ConfirmDaysSaveTask;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.DiarySyncService;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.views.CalendarMonthGrid;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarFragment extends Fragment implements ActionMode.Callback, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	
	private static final String TAG = CalendarFragment.class.getSimpleName();
	private static final String STATIC_CALENDAR_VIEW_TAG = "static_calendar_view_tag";
	
	/**
	 * Host activity, set in onAttach and cleared in onDetach, so every callback checks it for null
	 * before using it.
	 */
	private OnFragmentInteractionListener listener;
	
	/**
	 * Set once the action mode is created; while true, grid taps and long-presses are ignored and
	 * onResume ties the overlay rebuild to grid data changes.
	 */
	private boolean inActionMode;
	
	private CalendarMonthGrid calendarGrid;
	/**
	 * Registered in onResume only during action mode and unregistered in onPause, so the overlay
	 * is rebuilt each time the grid adapter reports new data.
	 */
	private DataSetObserver calendarGridObserver;
	
	private TextView calendarMonthHeader;
	private TextView[] calendarWeekDayHeaders = new TextView[7];
	
	private DateParam dateParam;
	
	/**
	 * Used as a set of selected grid positions, with key and value both the position; it stays
	 * null until the overlay touch listener is built, which creates it afresh. Its keys stay
	 * sorted ascending, so reading them by index gives dates in grid order.
	 */
	private SparseIntArray selectedDayPositions;
	/**
	 * Set by onCreateView right after it populated the grid, so the first onResume after it does
	 * not populate a second time; every onResume clears it again.
	 */
	private volatile boolean justPopulated = false;
	/**
	 * Position to preselect when the overlay touch listener is built; -1 means none.
	 */
	private int preSelectedPosition = -1;
	
	/**
	 * The argument stored under "EXTRA_DATE_PARAM" is read back in onCreate, which falls back to a
	 * default DateParam when the fragment has no arguments.
	 */
	public static CalendarFragment newInstance(DateParam dateParam) {
		CalendarFragment fragment = new CalendarFragment();
		Bundle args = new Bundle();
		args.putParcelable("EXTRA_DATE_PARAM", dateParam);
		fragment.setArguments(args);
		return fragment;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if (getArguments() != null) {
			dateParam = getArguments().getParcelable("EXTRA_DATE_PARAM");
		} else {
			dateParam = new DateParam();
		}
		
		// Runs in onCreate, so the sync check happens once per fragment instance, before the grid
		// is populated.
		syncDiaryIfNeeded();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_calendar, container, false);

		calendarGrid = (CalendarMonthGrid)layout.findViewById(R.id.calendarGridView);
		calendarGrid.initialize(dateParam.getYear(), dateParam.getMonth());
		calendarGrid.setOnItemClickListener(this);
		calendarGrid.setOnItemLongClickListener(this);
	
		calendarMonthHeader = (TextView)layout.findViewById(R.id.calendarMonthHeader);
		calendarWeekDayHeaders[0] = (TextView)layout.findViewById(R.id.calendarWeekDay1);
		calendarWeekDayHeaders[1] = (TextView)layout.findViewById(R.id.calendarWeekDay2);
		calendarWeekDayHeaders[2] = (TextView)layout.findViewById(R.id.calendarWeekDay3);
		calendarWeekDayHeaders[3] = (TextView)layout.findViewById(R.id.calendarWeekDay4);
		calendarWeekDayHeaders[4] = (TextView)layout.findViewById(R.id.calendarWeekDay5);
		calendarWeekDayHeaders[5] = (TextView)layout.findViewById(R.id.calendarWeekDay6);
		calendarWeekDayHeaders[6] = (TextView)layout.findViewById(R.id.calendarWeekDay7);
		setHeaders();
		
		calendarGrid.populateCalendar();
		justPopulated = true;
		
		return layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (!justPopulated) {
			setHeaders();
			calendarGrid.populateCalendar();
		}
		justPopulated = false;
		
		// The grid itself is the loader's callbacks; loader 0 is started here and destroyed in
		// onPause, so it only runs while the fragment is resumed.
		getLoaderManager().initLoader(0, null, calendarGrid);
		
		if (inActionMode) {
			calendarGridObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					setCalendarSelectionOverlay();
				}
			};
			
			calendarGrid.getAdapter().registerDataSetObserver(calendarGridObserver);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getLoaderManager().destroyLoader(0);
		
		if (calendarGridObserver != null) {
			calendarGrid.getAdapter().unregisterDataSetObserver(calendarGridObserver);
		}
	}
	
	/**
	 * Only stores the position; it takes effect when the overlay touch listener is built and seeds
	 * the selection with it.
	 */
	public void setSelection(int position) {
		preSelectedPosition = position;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentInteractionListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.calendar_fragment, menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Asks the host to start action mode with nothing preselected; without a host the item
			// goes to the default handling.
			case R.id.action_select_days:
				if (listener != null) {
					listener.onActionModeRequested();
					result = true;
				} else {
					result = super.onOptionsItemSelected(item);
				}
				break;
			
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
    
    /**
     * Writes the localized month name and year, then the seven short weekday names starting at the
     * calendar's first weekday. Calendar weekday numbers run 1 to 7 and getShortWeekdays is
     * indexed the same way, so values past 7 wrap: with Monday first (2), column 6 gives 8, which
     * wraps to 1, Sunday.
     */
    private void setHeaders() {
		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
		
		// getMonths is indexed from 0, and the same month value is passed to Calendar.set below,
		// so both uses treat it as 0-based.
		calendarMonthHeader.setText(
				dateFormatSymbols.getMonths()[dateParam.getMonth()] + " " + dateParam.getYear());
		
		Calendar cal = Calendar.getInstance();
		cal.set(dateParam.getYear(), dateParam.getMonth(), 1);
		int firstDayOfWeek = cal.getFirstDayOfWeek(); 
		
		String[] weekdays = dateFormatSymbols.getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			int dayOfWeek = firstDayOfWeek + i;
			if (dayOfWeek > 7) {
				dayOfWeek = dayOfWeek - 7; 
			}
			calendarWeekDayHeaders[i].setText(weekdays[dayOfWeek]);
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Outside action mode a tap opens that day, taking its date from the cell's tag rather
		// than from the position.
		if (!inActionMode) {
			if (listener != null) {
				CalendarMonthGrid.CalendarItemTag tag = (CalendarMonthGrid.CalendarItemTag)view.getTag();
				listener.onDaySelected(new DateParam(tag.calDate.yearValue, tag.calDate.monthValue,tag.calDate.dateValue));
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		// A long-press asks the host to start action mode with this grid position; it is consumed
		// only when a host is attached.
		if (!inActionMode) {
			if (listener != null) {
				listener.onActionModeRequested(position);
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		MenuInflater inflater = actionMode.getMenuInflater();
		inflater.inflate(R.menu.cab_calendar_confirm, menu);
		
		// From here on, grid taps and long-presses are ignored.
		inActionMode = true;
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		boolean actionHandled = true;
		DateParam[] dateParams = null;
		
		// Before any overlay exists the selection is null, so dateParams stays null and
		// saveConfirmation does nothing. Keys are read in index order, so the dates come out
		// ascending, as the send range in saveConfirmation expects.
		if (selectedDayPositions != null) {
			dateParams = new DateParam[selectedDayPositions.size()];
			for (int i = 0; i < selectedDayPositions.size(); i++) {
				CalendarMonthGrid.CalendarDate date = (CalendarMonthGrid.CalendarDate)calendarGrid.getItemAtPosition(selectedDayPositions.keyAt(i));
				dateParams[i] = new DateParam(date.yearValue, date.monthValue, date.dateValue);
			}
		}
		
		switch (menuItem.getItemId()) {
			case R.id.menu_action_confirm:
				saveConfirmation(true, dateParams);
				// Finishing the mode triggers onDestroyActionMode, which tells the host.
				actionMode.finish();
				break;
	
			case R.id.menu_action_unconfirm:
				saveConfirmation(false, dateParams);
				actionMode.finish();
				break;
				
			default:
				actionHandled = false;
				break;
		}
		return actionHandled;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		if (listener != null) {
			listener.onActionModeDestroyed();
		}
	}
	
	/**
	 * Called each time the grid data changes in action mode. Each call sets a new blank bitmap the
	 * size of the grid so the overlay redraws. The overlay and its touch listener are created and
	 * stacked over the grid only on the first call, and found by tag afterwards, so the selection
	 * reset in the listener's constructor also happens only once.
	 */
	private void setCalendarSelectionOverlay() {
		Bitmap bitmap = Bitmap.createBitmap(calendarGrid.getWidth(), calendarGrid.getHeight(), Bitmap.Config.ARGB_8888);

		ImageView iv = (ImageView)getView().findViewWithTag(STATIC_CALENDAR_VIEW_TAG);
		if (iv == null) {
			FrameLayout containerView = (FrameLayout)getView().findViewById(R.id.calendarGridContainer);
			iv = new OverlayImageView(getActivity());
			iv.setTag(STATIC_CALENDAR_VIEW_TAG);
			iv.bringToFront();
			iv.setOnTouchListener(new OverlayTouchListener());
			containerView.addView(iv);
		}
		
		iv.setImageBitmap(bitmap);
	}
	
	/**
	 * Builds the month's range in GMT from the 1st to the last day, both at midnight; clearing the
	 * calendar to epoch zero first drops the time fields left by getInstance. A sync starts when
	 * the month has no stored days, or when any day's sync time is earlier than now minus the
	 * interval, which defaults to one hour. With a 30-minute interval, one day synced 45 minutes
	 * ago resyncs the whole month.
	 */
	private void syncDiaryIfNeeded() {
		long freshnessMillis = PropertyUtils.get(
				getActivity(),
				SynchronizationFragment.PROPERTY_SYNC_INTERVAL_MILLIS,
				AlarmManager.INTERVAL_HOUR);
		Date oldestAllowedTimestamp = new Date(System.currentTimeMillis() - freshnessMillis);
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(0);
		
		cal.set(dateParam.getYear(), dateParam.getMonth(), 1);
		Date firstDate = cal.getTime();
		
		// getActualMaximum yields 28 to 31 for the month, so the end date is the month's last day,
		// for example the 28th of a non-leap February.
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		Date lastDate = cal.getTime();
		
		DiaryDayServer template = new DiaryDayServer();
		QueryBuilder.Query<DiaryDayServer> existDaysQuery = QueryBuilder.selectAllFrom(template).where(template.dayDate)
				.between(firstDate, lastDate).getQuery();
		boolean daysExist = DbHelper.exists(getActivity(), existDaysQuery);

		boolean oldExist = false;
		if (daysExist) {
			QueryBuilder.Query<DiaryDayServer> existOldQuery = QueryBuilder.selectAllFrom(template).where(template.dayDate)
					.between(firstDate, lastDate).and(template.syncTimestamp).isLessThan(oldestAllowedTimestamp)
					.getQuery();
			oldExist = DbHelper.exists(getActivity(), existOldQuery);
		}
		
		// Reads as: no days stored yet, or the stored days include stale ones.
		if (!daysExist || daysExist && oldExist) {
			Intent intent = new Intent(getActivity(), DiarySyncService.class);
			intent.putExtra(DiarySyncService.EXTRA_START_DATE, firstDate.getTime());
			intent.putExtra(DiarySyncService.EXTRA_END_DATE, lastDate.getTime());
			
			AwakeIntentServiceStarter.startWork(getActivity(), intent);
		}
	}
	
	/**
	 * Does nothing for null or empty input. Otherwise it stores the flags in a background task and
	 * then starts sending. The send range runs from the first to the last array entry, so it assumes
	 * ascending order and also spans days that were not selected.
	 */
	private void saveConfirmation(boolean doConfirm, DateParam[] dateParams) {
		if (dateParams != null) {
			if (dateParams.length > 0) {
				// Save confirmation
		        final ConfirmDaysSaveTask.SaveParam taskParams = new ConfirmDaysSaveTask.SaveParam(); 
		        taskParams.doConfirm = doConfirm;
		        taskParams.dateParams = dateParams;
		        taskParams.context = getActivity().getApplicationContext();
		        
				// Send confirmation
				final Intent intent = new Intent(taskParams.context, DiarySendService.class);
				intent.putExtra(DiarySendService.EXTRA_START_DATE, dateParams[0].toJavaDate().getTime());
				intent.putExtra(DiarySendService.EXTRA_END_DATE, dateParams[dateParams.length - 1].toJavaDate().getTime());
				
				// The send starts once the task has stored the flags, so it sends them.
				ConfirmDaysSaveTask saveTask = new ConfirmDaysSaveTask() {
					@Override
					protected void onPostExecute(Void result) {
						DiarySendService.startWork(taskParams.context, intent);
					}
				};
				saveTask.execute(taskParams);
			}
		}
	}
	
	/**
	 * Draws the selection on top of the image: each selected grid child gets a gray rectangle at
	 * its own bounds, at alpha 128 of 255, about half see-through. Child indices are used as
	 * positions.
	 */
	class OverlayImageView extends ImageView {
		
		private Paint p = new Paint();
		
		OverlayImageView(Context context) {
			super(context);
			p.setColor(getResources().getColor(R.color.IfsGrayMedium));
			p.setAlpha(128);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (selectedDayPositions != null) {
				for (int i = 0; i < calendarGrid.getChildCount(); i++) {
					if (selectedDayPositions.indexOfKey(i) >= 0) {
						View v = calendarGrid.getChildAt(i);
						if (v != null) {
							canvas.drawRect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom(), p);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Turns touches on the overlay into selection changes. A press toggles the in-month cell under
	 * the finger and fixes the drag mode, marking if that cell was unselected and unmarking
	 * otherwise. Later moves apply only that mode, so a drag never flips cells back and forth.
	 */
	class OverlayTouchListener implements View.OnTouchListener {
		
		private boolean eventStartedInView = false;
		private int lastX;
		private int lastY;
		private boolean doMark = false;
		/**
		 * Moves shorter than this on both axes since the last handled point are ignored, so small
		 * jitter does not reach neighboring cells.
		 */
		private int touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
		
		/**
		 * Building the listener replaces any earlier selection with an empty set, plus the
		 * preselected position if one was stored.
		 */
		OverlayTouchListener() {
			selectedDayPositions = new SparseIntArray();
			if (preSelectedPosition >= 0) {
				selectedDayPositions.put(preSelectedPosition, preSelectedPosition);
			}
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean eventHandled = false;
			
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					// Remember that we handled the event
					eventStartedInView = true;
					eventHandled = true;
					
					// Get originating view and mark/unmark it
					int position = findViewPositionByCoordinates((int)event.getX(), (int)event.getY());
					// A press outside any in-month cell changes nothing, but it is still consumed
					// and becomes the drag's reference point.
					if (position >= 0) {
						if (selectedDayPositions.indexOfKey(position) < 0) {
							doMark = true;
							selectedDayPositions.put(position, position);
						} else {
							doMark = false;
							selectedDayPositions.delete(position);
						}
						
						v.invalidate();
					}
					
					lastX = (int)event.getX();
					lastY = (int)event.getY();
					
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					if (eventStartedInView) {
						// Remember that we handled the event
						eventHandled = true;

						// Calculate distance moved
						int dX = Math.abs(lastX - (int)event.getX());
						int dY = Math.abs(lastY - (int)event.getY());
						// With a slop of 8, a move from (100,100) to (105,110) passes on dY = 10
						// and becomes the new reference point; a move to (105,106) is skipped and
						// the reference stays.
						if (dX > touchSlop || dY > touchSlop) {
							// Remember last touch coordinates
							lastX = (int)event.getX();
							lastY = (int)event.getY();

							// Get originating view and mark/unmark it
							int position = findViewPositionByCoordinates((int)event.getX(), (int)event.getY());
							if (position >= 0) {
								if (doMark) {
									if (selectedDayPositions.indexOfKey(position) < 0) {
										selectedDayPositions.put(position, position);
									}
								}
								if (!doMark) {
									if (selectedDayPositions.indexOfKey(position) >= 0) {
										selectedDayPositions.delete(position);
									}
								}
								
								v.invalidate();
							}
						}
					}
					
					break;
				}
				
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					// The end of a gesture that began on the overlay is consumed; otherwise
					// control leaves the switch and returns false.
					if (eventStartedInView) {
						eventStartedInView = false;
						return true;
					}
				}
			}
			
			return eventHandled;
		}
		
	    /**
	     * Returns the index of the child whose hit rectangle holds the point, checking only cells
	     * whose date lies in the shown month, or -1 when none matches or the grid is not yet set.
	     */
	    private int findViewPositionByCoordinates(int x, int y) {
	    	int viewPosition = -1;
	    	
			if (calendarGrid != null) {
				Rect hitRect = new Rect(); 
				for (int i = 0; i < calendarGrid.getChildCount(); i++) {
					if ( ((CalendarMonthGrid.CalendarDate)calendarGrid.getItemAtPosition(i)).inMonth) {
						View view = calendarGrid.getChildAt(i); 
						view.getHitRect(hitRect);
						if (hitRect.contains(x, y)) {
							viewPosition = i;
							break;
						}
					}
				}
			}
			
			return viewPosition;
	    }	}

	/**
	 * Host callbacks: onActionModeRequested with a position comes from a long-press, and without
	 * one from the menu item.
	 */
	public interface OnFragmentInteractionListener {

		public static enum ContextualAction { CONFIRM, UNCONFIRM }

		public void onActionModeRequested();
		public void onActionModeRequested(int position);
		public void onActionModeDestroyed();

		public void onDaySelected(DateParam dateParam);
	}
}
