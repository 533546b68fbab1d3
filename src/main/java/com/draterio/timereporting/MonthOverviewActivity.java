/*
 * Shows the month calendar inside a pager fragment and reacts to the calendar's callbacks. A
 * tapped day opens the day overview for that date. An action-mode request swaps in a fresh
 * calendar for the current page on the back stack, and popping that stack when the action mode
 * ends brings back the pager. On a fresh start it also starts a background wage code fetch when
 * the stored last-fetch time is more than a day old or the app reports an update. A missing
 * timestamp reads as 0, so a first run fetches.
 */
package com.draterio.timereporting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.draterio.appbase.IfsActivity;
import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.timereporting.fragments.CalendarFragment;
import com.draterio.timereporting.fragments.CalendarPagerFragment;
import com.draterio.timereporting.fragments.SynchronizationFragment;
import com.draterio.timereporting.services.WageCodeReceiveService;
import com.draterio.timereporting.utils.DateParam;

public class MonthOverviewActivity extends IfsActivity implements CalendarFragment.OnFragmentInteractionListener {

    private CalendarPagerFragment pagerFragment;
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private static final long MAX_RECEIVE_STALENESS = (/* milli */1000 * /* sec */60 * /* min */60 * /* hour */24) ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_overview);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the pager, so a new one is only added to
        // an empty container, and in that case the field stays unset here.
        if (fm.findFragmentById(R.id.monthOverviewFragment) == null) {
            pagerFragment = CalendarPagerFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.monthOverviewFragment, pagerFragment);
            ft.commit();
        }

        // On a fresh start, fetch wage codes if the last fetch is older than a day or the app was updated
        if (savedInstanceState == null && (PropertyUtils.get(this, WageCodeReceiveService.PROPERTY_LATEST_WAGE_CODE_FETCH, 0L)
                < System.currentTimeMillis() - MAX_RECEIVE_STALENESS|| SynchronizationFragment.isApplicationUpdated(this))) {
            AwakeIntentService.startWork(this, WageCodeReceiveService.class);
        }
    }

    @Override
    public void onDaySelected(DateParam dateParam) {
        Intent intent = new Intent(this, DayOverviewActivity.class);
        intent.putExtra("EXTRA_DATE_PARAM", dateParam);
        startActivity(intent);
    }

    @Override
    public void onActionModeRequested() {
        // -1 is passed on as the selection when the caller gives none.
        onActionModeRequested(-1);
    }

    /**
     * Starts the ActionMode.
     * A new CalendarFragment instance is requested from the CalendarPagerFragment
     * and kept on the back stack while the ActionMode is active.
     */
    @Override
    public void onActionModeRequested(int selection) {
        FragmentManager fm = getSupportFragmentManager();
        // The pager is looked up again rather than read from the field, which is unset after
        // recreation.
        pagerFragment = (CalendarPagerFragment)  fm.findFragmentById(R.id.monthOverviewFragment);

        CalendarFragment calendarFragment = pagerFragment.getNewInstanceOfCurrentItem();
        calendarFragment.setSelection(selection);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.monthOverviewFragment, calendarFragment);
        ft.addToBackStack(null);
        ft.commit();
        // The action mode uses the calendar fragment as its callback, so the fragment's callbacks
        // drive the mode it sits in.
        startSupportActionMode(calendarFragment);
    }

    @Override
    public void onActionModeDestroyed() {
        // Undoes the replace made in onActionModeRequested, bringing the pager back into the
        // container.
        getSupportFragmentManager().popBackStack();
    }
}
