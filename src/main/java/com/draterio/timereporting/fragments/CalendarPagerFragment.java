/*
 * Pages months in a ViewPager with a CalendarFragment per page, starting on the current month, and
 * keeps the shown page across recreation. It also creates or recovers a SynchronizationFragment in
 * its child manager and passes it the month of each page that is selected. monthAt turns a page
 * into the first day of its month by counting months from today.
 */
package com.draterio.timereporting.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draterio.timereporting.R;
import com.draterio.timereporting.utils.DateParam;

/**
 * Pages the months, one CalendarFragment each, opening on the current month. It hosts the
 * SynchronizationFragment and tells it which month is shown.
 */
public class CalendarPagerFragment extends Fragment {

	/**
	 * The page of the current month; a hundred years can be paged each way.
	 */
	private static final int CURRENT_MONTH_POSITION = 1200;
	/**
	 * Bundle key for the shown page.
	 */
	private static final String SAVE_POSITION = "position";
	/**
	 * Tag used to find the SynchronizationFragment again after recreation instead of adding a
	 * second one.
	 */
	private static final String SYNCHRONIZATION_TAG = "synchronization";

	private ViewPager pager;
	private SynchronizationFragment synchronizationFragment;
	/**
	 * Starts on the current month; onCreate replaces it with the saved page, and page changes keep
	 * it up to date for saving.
	 */
	private int position = CURRENT_MONTH_POSITION;
	private final DateParam today = new DateParam();

	public static CalendarPagerFragment newInstance() {
		return new CalendarPagerFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt(SAVE_POSITION, CURRENT_MONTH_POSITION);
		}
		// After recreation the child manager has already restored this fragment, so it is looked
		// up before a new one is added.
		synchronizationFragment = (SynchronizationFragment) getChildFragmentManager().findFragmentByTag(SYNCHRONIZATION_TAG);
		if (synchronizationFragment == null) {
			synchronizationFragment = SynchronizationFragment.newInstance();
			getChildFragmentManager().beginTransaction()
					.add(R.id.calendarPagerSynchronization, synchronizationFragment, SYNCHRONIZATION_TAG).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calendar_pager, container, false);
		pager = (ViewPager) view.findViewById(R.id.calendarPager);
		pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return CalendarFragment.newInstance(monthAt(position));
			}

			@Override
			public int getCount() {
				// One page per month up to CURRENT_MONTH_POSITION on each side, plus the current
				// month: 2401 pages.
				return 2 * CURRENT_MONTH_POSITION + 1;
			}
		});
		// Jumps without animation to the saved page, and the sync fragment is told that month
		// directly, because no page-selected event fires for this initial placement.
		pager.setCurrentItem(position, false);
		synchronizationFragment.setMonth(monthAt(position));
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int selected) {
				// Kept so onSaveInstanceState and getNewInstanceOfCurrentItem use the page now
				// shown.
				position = selected;
				synchronizationFragment.setMonth(monthAt(selected));
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVE_POSITION, position);
	}

	/**
	 * @return a new CalendarFragment, not attached, for the month on screen.
	 */
	public CalendarFragment getNewInstanceOfCurrentItem() {
		// Built from the tracked position, not taken from the pager's cached fragment.
		return CalendarFragment.newInstance(monthAt(position));
	}

	/**
	 * The first day of the month shown at a page.
	 */
	private DateParam monthAt(int page) {
		// Counts months on one axis: with year Y and month 11, page 1201 gives Y*12+12, which the
		// division and remainder split into year Y+1 and month 0. Pages before 1200 count
		// backwards the same way.
		int months = today.getYear() * 12 + today.getMonth() + page - CURRENT_MONTH_POSITION;
		return new DateParam(months / 12, months % 12, 1);
	}
}
