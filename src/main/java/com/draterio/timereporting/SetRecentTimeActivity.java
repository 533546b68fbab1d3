/*
 * Hosts the recent-time screen for the date passed in the intent and lets it pick crafts and sales
 * parts. The picks happen by swapping list fragments into the same container on the back stack. A
 * craft pick pops the list and forwards the choice to the listener handed over by selectCraft,
 * while a sales part pick only pops the list. Up returns to that day's overview, and finishing
 * recent time closes the activity.
 */
package com.draterio.timereporting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.draterio.appbase.IfsActivity;
import com.draterio.timereporting.fragments.CraftListFragment;
import com.draterio.timereporting.fragments.CraftSalesPartFragment;
import com.draterio.timereporting.fragments.OnCraftSelectedListener;
import com.draterio.timereporting.fragments.OnSalesPartSelectedListener;
import com.draterio.timereporting.fragments.RecentTimeFragment;
import com.draterio.timereporting.fragments.SalesPartListFragment;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.WorkOrderTimeParam;

public class SetRecentTimeActivity extends IfsActivity implements RecentTimeFragment.RecentTimeFragmentInterface,
        CraftSalesPartFragment.CraftSalesPartInterface, OnCraftSelectedListener, OnSalesPartSelectedListener {
    public static final String TAG_CRAFT_LIST_FRAGMENT = "craft_select_fragment";
    public static final String TAG_SALES_PART_LIST_FRAGMENT = "craft_sales_part_fragment";

    /**
     * Set by selectCraft and kept after use; only one listener is held, so a later selectCraft
     * replaces it.
     */
    private OnCraftSelectedListener onCSListener;
    private DateParam dateParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_recent_time);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras() is dereferenced directly, so the starting intent has to carry extras.
        this.dateParam = getIntent().getExtras().getParcelable("EXTRA_DATE_PARAM");

        RecentTimeFragment fragment = (RecentTimeFragment) getSupportFragmentManager()
                .findFragmentByTag("set_recent_time_fragment");

        // Only a newly created fragment gets setInitParams; a fragment restored by tag is left as
        // it is.
        if (fragment == null) {
            RecentTimeFragment recentTimeFragment = new RecentTimeFragment();
            recentTimeFragment.setInitParams(dateParam);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setRecentTimeFragment, recentTimeFragment, "set_recent_time_fragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (dateParam != null) {
                    Intent intent = new Intent(this, DayOverviewActivity.class);

                    intent.putExtra("EXTRA_DATE_PARAM", dateParam);
                    NavUtils.navigateUpTo(this, intent);
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRecentTimeSet() {
        finish();
    }

    @Override
    public void selectCraft(WorkOrderTimeParam[] craftTimeParams, OnCraftSelectedListener onCSListener) {
        this.onCSListener = onCSListener;

        CraftListFragment cListFragment = CraftListFragment.newInstance(craftTimeParams);

        // Replacing with a back-stack entry lets onCraftSelected or Back return to the recent-time
        // fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.setRecentTimeFragment, cListFragment, TAG_CRAFT_LIST_FRAGMENT)
                .addToBackStack(TAG_CRAFT_LIST_FRAGMENT)
                .commit();
    }

    @Override
    public void selectSalesPart(WorkOrderTimeParam[] craftSalesPartTimeParams, OnSalesPartSelectedListener onSCSListener) {
        SalesPartListFragment spListFragment = SalesPartListFragment.newInstance(craftSalesPartTimeParams);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.setRecentTimeFragment, spListFragment, TAG_SALES_PART_LIST_FRAGMENT)
                .addToBackStack(TAG_SALES_PART_LIST_FRAGMENT)
                .commit();
    }

    @Override
    public void onCraftSelected(WorkOrderTimeParam params[]) {
        // Popping first puts the recent-time fragment back in the container before its listener
        // hears the choice.
        getSupportFragmentManager().popBackStack();

        // Null when no selectCraft call came first in this instance, for example after recreation,
        // since the field is not saved.
        if (onCSListener != null)
            onCSListener.onCraftSelected(params);
    }

    @Override
    public void onSalesPartSelected(WorkOrderTimeParam[] params) {
        getSupportFragmentManager().popBackStack();
    }
}
