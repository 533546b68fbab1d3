/*
 * Shows one month as a grid of seven-column rows of day cells, backed by an internal ArrayAdapter
 * built from the chosen year and month. Callers must call initialize, then populateCalendar, and
 * only then start the loader, because onCreateLoader reads the grid's first and last dates. When
 * the DiaryDay query finishes, onLoadFinished turns each row into a per-day state and notifies the
 * adapter. Its observer then requests a layout. onLayout re-creates every child cell, positions
 * them by the cached cell bounds and repaints the border bitmap whenever those bounds are rebuilt.
 */
package com.draterio.timereporting.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.draterio.appframework.db.ListCursor;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.DiaryDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * A {@link CalendarMonthGrid} is used to display an adapter as calendar month
 */

public class CalendarMonthGrid extends AdapterView<ListAdapter> implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = CalendarMonthGrid.class.getSimpleName();
	
	/**
	 * Stays null until populateCalendar runs; onLayout skips all work while it is null.
	 */
	private ArrayAdapter<CalendarDate> adapter;

	/**
	 * month is zero-based, as Calendar.MONTH uses, since it is passed straight to Calendar.set and
	 * compared with Calendar.MONTH.
	 */
	private int year;
	private int month;
	private CalendarDate firstDate;
	private CalendarDate lastDate;

	/*
	 * We need the bounds to draw background and to set bounds to view
	 * positions. They are only recreated when necessary.
	 */
	private CellBound[] bounds;

	/**
	 * Set during onLoadFinished when any loaded day has isPendingSync.
	 */
	private boolean pendingExists;
	/**
	 * Keyed by each DiaryDay's dayDate. A cell shows a state only when that Date equals the cell's
	 * timestamp exactly, which is midnight GMT of the cell's day.
	 */
	private HashMap<Date, CalendarDayState> statusMap = new HashMap<Date, CalendarDayState>();

	/**
	 * reportState is 0 for no hours, 1 for some hours, 2 for fully reported and 3 for confirmed.
	 * getView passes it as the state icon's image level.
	 */
	public static class CalendarDayState {
		public int reportState;
		public boolean hasError;
		public boolean isPendingSync;
	}

	/**
	 * Used for measuring the grid cell bounds.
	 */
	static class CellBound {

		final int left;
		final int right;
		final int top;
		final int bottom;

		CellBound(int left, int right, int top, int bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
	}

	/**
	 * inMonth is false for padding days taken from the months before and after. monthValue is
	 * zero-based.
	 */
	public static class CalendarDate {
		public boolean inMonth = true;
		public boolean isToday = false;
		public int yearValue;
		public int monthValue;
		public int dateValue;
		public Date timestamp;
		CalendarDate(int year, int month, int date, Date actualDate) {
			this.yearValue = year;
			this.monthValue = month;
			this.dateValue = date;
			this.timestamp = actualDate;
		}
	}
	
	public boolean pendingExists() {
		return pendingExists;
	}

	public CalendarMonthGrid(Context context) {
		super(context);
	}

	public CalendarMonthGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarMonthGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The grid builds its own adapter in populateCalendar, so any outside adapter is refused
		// with an exception.
		throw new IllegalArgumentException("No, you can't set another adapter on this view, it can only use the internal adapter");
	}

	/**
	 * Initialize CalendarMonthGridView with year and month parameters.
	 * Only after this method has been called will {@link CalendarMonthGrid#populateCalendar()} be able to create the internal adapter for the calendar. 
	 */
	public void initialize(int year, int month) {
		this.year = year;
		this.month = month;
	}
	
	/**
	 * Builds leading padding days, then the month's days, then trailing padding until the count is
	 * a multiple of 7. For a 31-day month with 6 leading days this gives 6 + 31 + 5 = 42 cells in
	 * 6 rows.
	 */
	public void populateCalendar() {
		// populate calendar using this.year and this.month to figure out which
		// data to populate with.
		
		ArrayList<CalendarDate> dateList = new ArrayList<CalendarDate>();
		
		// All grid dates are built in GMT from the epoch, so every timestamp is midnight GMT and
		// can match statusMap keys.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar localToday = Calendar.getInstance();

		// find current date in gmt zone.
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The local calendar date is stored at midnight GMT so the compareTo in the month loop
		// matches exactly one cell.
		today.setTimeInMillis(0L); // epoch
		today.set(localToday.get(Calendar.YEAR), localToday.get(Calendar.MONTH), localToday.get(Calendar.DAY_OF_MONTH));
		
		// set to start of month		
		cal.setTimeInMillis(0L); // epoch		
		cal.set(year, month, 1);
		
		int firstDayOfWeek = cal.getFirstDayOfWeek();	// first day of week, depending on locale
		int firstDayOfMonth = cal.get(Calendar.DAY_OF_WEEK);	// what day of the week is the first in current month
		// Counts the cells before the 1st. With a Monday-first locale (2) and a month starting on
		// Sunday (1), 1 - 2 is negative, so (7 - 2) + 1 = 6. With a Sunday-first locale (1) and a
		// Wednesday start (4), the result is 3.
		int daysBeforeFirstDayOfMonth = ((firstDayOfMonth - firstDayOfWeek) >= 0)
				? (firstDayOfMonth - firstDayOfWeek) : ((7 - firstDayOfWeek) + firstDayOfMonth);
		
		// iterate backwards through days to the beginning of the grid
		for (int i=0; i<daysBeforeFirstDayOfMonth; i++) {
			cal.add(Calendar.DATE, -1);
			CalendarDate date = new CalendarDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.getTime()); 
			date.inMonth = false;
			// Inserting at index 0 while stepping backwards keeps the list in ascending date
			// order.
			dateList.add(0, date);
		}
		
		// Resets to the 1st, because the backward loop moved cal into the previous month.
		cal.set(year, month, 1);
		// iterate dates to add to list
		while (cal.get(Calendar.MONTH) == month) {
			CalendarDate date = new CalendarDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.getTime());
			date.isToday = (cal.compareTo(today) == 0);
			dateList.add(date);
			// When the month rolls over, the loop ends with cal on the 1st of the next month,
			// where the trailing padding starts.
			cal.add(Calendar.DATE, 1);
		}
		
		// iterate until all columns and rows are completed
		while (dateList.size() % 7 != 0) {
			CalendarDate date = new CalendarDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.getTime());
			date.inMonth = false;
			dateList.add(date);
			cal.add(Calendar.DATE, 1);
		}
		
		// prepare array adapter with correct resource
		adapter = new ArrayAdapter<CalendarDate>(getContext(), R.layout.fragment_calendar_day, R.id.calendarDayItemTextView, dateList) {
			@SuppressLint({ "NewApi", "Deprecation" })
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final View containerView;
				CalendarItemTag t;
				if (convertView == null) {
					// Cells are always inflated fresh from onLayout, because it passes a null
					// convertView.
					containerView = LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.fragment_calendar_day, parent, false);
					t = new CalendarItemTag();					
					t.calendarDayItem = (LinearLayout) containerView.findViewById(R.id.calendarDayItem);
					t.dateItemTextView = (TextView) containerView.findViewById(R.id.calendarDayItemTextView);
					t.dateStateIcon = (ImageView) containerView.findViewById(R.id.calendarDayStateIcon);
					t.pendingChanges = (ImageView) containerView.findViewById(R.id.calendarDayItemModifiedIcon);
					t.hasError = (ImageView) containerView.findViewById(R.id.calendarDayItemWarningIcon);					
					// The CalendarItemTag holder keeps the looked-up child views so a reused view
					// skips findViewById.
					containerView.setTag(t);
				} else {
					containerView = convertView;
					t = (CalendarItemTag) containerView.getTag();
				}
					
				CalendarDate date = getItem(position);
				
				CalendarDayState state = null;
				if (statusMap != null) {
					state = statusMap.get(date.timestamp);
				}
				
				t.dateItemTextView.setText(date.dateValue + "");
				t.calDate = date;
	
				// Padding days get grey text, a faded state icon and no click or long-click
				// handling.
				if (!date.inMonth) {
					t.dateItemTextView.setTextColor(getResources().getColor(R.color.IfsGrayMedium));
					if (Build.VERSION.SDK_INT >= 16) {
						t.dateStateIcon.setImageAlpha(66);
					} else {
						t.dateStateIcon.setAlpha(66);
					}
					
					t.calendarDayItem.setOnClickListener(null);
					t.calendarDayItem.setClickable(false);
					
					t.calendarDayItem.setOnLongClickListener(null);
					t.calendarDayItem.setLongClickable(false);
				} else {				
					if (date.isToday) {
						int ifsGreen = getResources().getColor(R.color.IfsGreen);
						// Today's cell gets the green resource color at alpha 102 of 255. Other
						// in-month cells have their background cleared.
						containerView.setBackgroundColor(Color.argb(102, Color.red(ifsGreen), Color.green(ifsGreen), Color.blue(ifsGreen)));
					} else {
						if (Build.VERSION.SDK_INT >= 16) {
							containerView.setBackground(null);
						} else {
							containerView.setBackgroundDrawable(null);
						}
					}				
				}
				
				// Render states
				if (state != null) {
					t.dateStateIcon.setImageLevel(state.reportState);				
					t.pendingChanges.setVisibility(state.isPendingSync ? View.VISIBLE : View.GONE);
					t.hasError.setVisibility(state.hasError ? View.VISIBLE : View.GONE);				
				} else {
					t.dateStateIcon.setImageLevel(0);
					t.pendingChanges.setVisibility(View.GONE);
					t.hasError.setVisibility(View.GONE);					
				}

				// Apply click listener
				if (date.inMonth) {
					// In-month cells forward taps to the grid's item listeners, passing the cell's
					// adapter position and ArrayAdapter's item id.
					t.calendarDayItem.setBackgroundResource(R.drawable.list_selector);
					t.calendarDayItem.setClickable(true);
					t.calendarDayItem.setLongClickable(true);
					
					t.calendarDayItem.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getOnItemClickListener() != null) {
								AdapterView.OnItemClickListener oicl = getOnItemClickListener();
								oicl.onItemClick(CalendarMonthGrid.this, containerView, position, getItemId(position));
							}
						}
					});
					
					t.calendarDayItem.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							boolean consumed = false;
							if (getOnItemLongClickListener() != null) {
								AdapterView.OnItemLongClickListener oicl = getOnItemLongClickListener();
								oicl.onItemLongClick(CalendarMonthGrid.this, containerView, position, getItemId(position));
								consumed = true;
							}
							// A long click counts as handled only when an item long-click listener
							// is set.
							return consumed;						
						}
					});					
				}
				
				return containerView;
			}
		};

		// watch internal adapter for change and request relayout to view
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				requestLayout();
			}
			@Override
			public void onInvalidated() {
				requestLayout();
			}
		});
		
		// These two dates bound the diary query, so padding days receive states too.
		firstDate = dateList.get(0);
		lastDate = dateList.get(dateList.size() - 1);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		DiaryDay diaryDay = new DiaryDay();
		// Selects every DiaryDay whose dayDate lies between the first and last grid cell,
		// inclusive of the padding days.
		QueryBuilder.Query<DiaryDay> query = QueryBuilder.selectAllFrom(diaryDay).where(diaryDay.dayDate).between(firstDate.timestamp, lastDate.timestamp).getQuery();
		return LoaderHelper.query(getContext(), query);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		ListCursor<DiaryDay> ddl = new ListCursor<DiaryDay>(cursor, new DiaryDay());
		// Old states are dropped so that days missing from the new cursor revert to the empty
		// look.
		statusMap.clear();
		pendingExists = false;
		
		for (DiaryDay diaryDay : ddl) {
			double jobHours = diaryDay.jobHours.getValue().doubleValue(); 
			double wageHours = diaryDay.wageHours.getValue().doubleValue();
			// Remains -1 when there are no scheduled hours, so such a day can never reach state 2.
			double remainingHours = -1;
			if (diaryDay.scheduledHours.getValue() != null) {
				// Remaining is scheduled plus wage hours minus job hours, floored at 0. For
				// example, scheduled 8, wage 0 and job 8 gives 0 (state 2), while scheduled 8,
				// wage 2 and job 8 gives 2 (state 1).
				remainingHours = Math.max(0, (diaryDay.scheduledHours.getValue().doubleValue() + wageHours) - jobHours);	
			}

			CalendarDayState state = new  CalendarDayState();
			state.reportState = 0; 
			
			// The checks run in order of precedence: confirmed (3), then nothing remaining (2),
			// then any job or wage hours (1), else 0.
			if (diaryDay.isConfirmed.getValue()) {
				state.reportState = 3;
			} else if (remainingHours == 0) {
				state.reportState = 2;
			} else if (jobHours != 0 || wageHours != 0) {
				state.reportState = 1;
			}
			state.hasError = diaryDay.errorMessage.getValue() != null;
			// A day with an error message is never marked pending, even when it has a client id.
			state.isPendingSync = (!state.hasError && diaryDay.clientId.getValue() != null);

			// track if any days have pending changes into a single variable, avoids looping array again later...
			pendingExists = pendingExists | state.isPendingSync;
			
			// If two rows share a dayDate, the later row's state replaces the earlier one.
			statusMap.put(diaryDay.dayDate.getValue(), state);
		}
		adapter.notifyDataSetChanged();		
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
		

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (adapter != null) {
			// check if must recalculate bounds
			if (changed || getChildCount() != adapter.getCount() || (bounds != null && adapter.getCount() != bounds.length)) {
				/*
				 * Next call to getBounds will recreate bounds and it will make
				 * view to be initialized again...
				 */
				bounds = null;
			}

			/**
			 * Fill and measure childs (and border bitmap)
			 */
			removeAllViewsInLayout();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// One density-independent pixel in screen pixels, used as the width of every border
			// line.
			float borderStroke = dm.density; // border's width in pixels
			if (getChildCount() == 0) {
				
				// calculate child width and height
				// child width = (view width - 8 borders) / days in week
				for (int i = 0; i < adapter.getCount(); i++) {
					View child = adapter.getView(i, null, this);
					LayoutParams lp = child.getLayoutParams();
					if (lp == null) {
						lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					}
					addViewInLayout(child, -1, lp, true);
					// Width is exact: (view width - 8 borders) / 7. At 720 px and density 2 that
					// is (720 - 16) / 7 ≈ 101. Height spec 0 is UNSPECIFIED, so cells take their
					// natural height.
					child.measure(View.MeasureSpec.EXACTLY | Math.round((getWidth() - 8 * borderStroke) / 7), 0);
				}
			}

			if (bounds == null) {
				// getBounds reads the first child's measured height, so it must run after the
				// children are measured. paintBackground then needs these bounds.
				bounds = getBounds(borderStroke);
				paintBackground(borderStroke);
			}

			// Child i is placed in bounds[i]; children were added in adapter order, so indices
			// line up.
			for (int i = 0; i < bounds.length; ++i) {
				View child = getChildAt(i);
				child.layout(bounds[i].left, bounds[i].top, bounds[i].right, bounds[i].bottom);
			}
		}
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		throw new IllegalArgumentException("No you can't set selection on this view, it is not supported");
	}

	@SuppressLint({ "NewApi", "Deprecation" })
	private void paintBackground(float borderStroke) {

		// Orange marks borders of in-month cells, and grey marks borders lying only between
		// padding cells.
		Paint orangePen = new Paint();
		orangePen.setColor(getResources().getColor(R.color.IfsOrange));
		orangePen.setStrokeWidth(Math.round(borderStroke));// Pen's width...

		Paint grayPen = new Paint();
		grayPen.setColor(getResources().getColor(R.color.IfsGrayMedium));
		grayPen.setStrokeWidth(Math.round(borderStroke));// Pen's width...

		// Lines are drawn into a bitmap the size of the view, which is then set as the view's
		// background.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		int total = adapter.getCount();
		int rows = total / 7;
		int columns = 7;

		int topBoxes = 0;
		int bottomBoxes = 0;
		for (int i=0; i<7; i++) {
			topBoxes += adapter.getItem(i).inMonth?0:1;
		}
		// total is a multiple of 7, so this loop scans the last row only.
		for (int i=rows * columns - 7; i<total; i++) {
			bottomBoxes += adapter.getItem(i).inMonth?0:1;
		}
		
		for (int i = 0; i < bounds.length; i += columns) {
			float off = borderStroke / 2;

			if (i == 0 && topBoxes > 0) {
				// The first row's top edge is grey over the leading padding cells, then orange
				// from the first in-month cell to the right edge.
				canvas.drawLine(bounds[i].left - borderStroke, bounds[i].top - off, bounds[i + topBoxes].left - borderStroke, bounds[i].top - off, grayPen);
				canvas.drawLine(bounds[i + topBoxes].left - borderStroke, bounds[i].top - off, bounds[i + columns - 1].right + borderStroke, bounds[i].top - off, orangePen);
			} else {
				canvas.drawLine(bounds[i].left - borderStroke, bounds[i].top - off, bounds[i + columns - 1].right
						+ borderStroke, bounds[i].top - off, orangePen);
			}

			if (i == bounds.length - columns) {
				if (bottomBoxes > 0) {
					// The last row's bottom edge is orange up to the first trailing padding cell,
					// then grey to the right edge.
					canvas.drawLine(bounds[i].left - borderStroke, bounds[i].bottom + off, bounds[i + columns - bottomBoxes].left, bounds[i].bottom + off, orangePen);
					canvas.drawLine(bounds[i + columns - bottomBoxes].left, bounds[i].bottom + off, bounds[i + columns - 1].right + borderStroke, bounds[i].bottom + off, grayPen);
				} else {
					canvas.drawLine(bounds[i].left - borderStroke, bounds[i].bottom + off, bounds[i + columns - 1].right + borderStroke, bounds[i].bottom
							+ off, orangePen);
				}
			}
		}

		// Draws each column's left line, plus the right line of column 6, across all rows.
		for (int i = 0; i < columns; ++i) {

			float top = bounds[i].top;
			float bottom = bounds[(rows - 1) * columns + i].bottom;

			// Left lines in columns 0 up to topBoxes - 1 fall between padding cells in the first
			// row, so that segment becomes grey. With 3 padding cells, columns 0 to 2 are
			// affected.
			if (i < topBoxes) {
				top = bounds[i].bottom;
			}
			// The test is strict because the left line of the first trailing cell borders an
			// in-month cell. With 3 trailing cells, only columns 5 and 6 turn grey in the last
			// row.
			if (i > 7 - bottomBoxes) {
				bottom = bounds[(rows - 1) * columns + i].top;
			}

			canvas.drawLine(bounds[i].left - borderStroke / 2, top, bounds[i].left - borderStroke / 2, bottom, orangePen);
			if (top > bounds[i].top) {
				canvas.drawLine(bounds[i].left - borderStroke / 2, bounds[i].top, bounds[i].left - borderStroke / 2, top, grayPen);				
			}
			if (bottom < bounds[(rows - 1) * columns + i].bottom) {
				canvas.drawLine(bounds[i].left - borderStroke / 2, bottom, bounds[i].left - borderStroke / 2, bounds[(rows - 1) * columns + i].bottom, grayPen);
			}

			if (i == 6) {
				canvas.drawLine(bounds[i].right + borderStroke / 2, top, bounds[i].right + borderStroke / 2, bottom, orangePen);
				if (bottomBoxes > 0) {
					canvas.drawLine(bounds[i].right + borderStroke / 2, bounds[(rows - 1) * columns + i].top, bounds[i].right + borderStroke / 2, bounds[(rows - 1) * columns + i].bottom, grayPen); 
				}
			}
		}

		canvas.drawBitmap(bitmap, 0, 0, null);

		Drawable bg = new BitmapDrawable(getResources(), bitmap);
		if (Build.VERSION.SDK_INT >= 16) {
			setBackground(bg);
		} else {
			setBackgroundDrawable(bg);
		}
	}

	/**
	 * Divides the width into seven equal columns and stacks rows by the first child's measured
	 * height. Each cell is inset to leave room for the border lines.
	 */
	private CellBound[] getBounds(float borderStroke) {

		CellBound[] temp = new CellBound[adapter.getCount()];

		int w = getWidth();
		float cellHeight = getChildAt(0).getMeasuredHeight();
		float cellWidth = w / 7f;

		for (int i = 0; i < temp.length; ++i) {

			int posx = i % 7;// column
			int posy = i / 7;// row

			int l = Math.round(cellWidth * posx);// left
			if (posx == 0) {
				// Outer columns are inset a full stroke and inner edges half a stroke. At width
				// 700 and density 2, column 0 spans 2 to 99, column 1 spans 101 to 199 and column
				// 6 spans 601 to 698.
				l += borderStroke;
			} else {
				l += Math.round(borderStroke / 2);
			}

			int r = Math.round(cellWidth * posx + cellWidth);// right
			if (posx == 6) {
				r -= borderStroke;
			} else {
				r -= Math.round(borderStroke / 2);
			}

			// The top is pushed down one stroke, leaving space for the row's top line. The bottom
			// sits at the row edge.
			int t = Math.round(cellHeight * posy + borderStroke);// top
			int b = Math.round(cellHeight * posy + cellHeight);// bottom

			temp[i] = new CellBound(l, r, t, b);
		}

		return temp;
	}
	
	
	/**
	 * Set as each cell's tag. calDate is public, so code holding a cell view can read that cell's
	 * date from its tag.
	 */
	public static class CalendarItemTag {
		public CalendarDate calDate;
		LinearLayout calendarDayItem;
		TextView dateItemTextView;
		ImageView dateStateIcon;
		ImageView hasError;
		ImageView pendingChanges;
	}
}
