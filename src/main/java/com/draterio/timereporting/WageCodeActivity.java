/*
 * Hosts the wage code time flow. Started with a wage code time entry, it opens the time editor for
 * it; otherwise it opens a wage code search for the passed date. A report code picked in the
 * search replaces it with the editor on the back stack, stamped with the activity's date. On a
 * fresh start it also runs a one-row query of stored wage codes and, if none exist, starts a
 * background fetch before dropping the loader. Up returns to the day overview for the date, and
 * finishing the editor closes the activity.
 */
package com.draterio.timereporting;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.view.MenuItem;

import com.draterio.appbase.IfsActivity;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.services.AwakeIntentService;
import com.draterio.timereporting.db.WageCode;
import com.draterio.timereporting.fragments.OnReportCodeSelectedListener;
import com.draterio.timereporting.fragments.WageCodeSearchFragment;
import com.draterio.timereporting.fragments.WageCodeTimeFragment;
import com.draterio.timereporting.services.WageCodeReceiveService;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.WageCodeTimeParam;

public class WageCodeActivity extends IfsActivity implements WageCodeTimeFragment.WageCodeTimeFragmentInterface,
        OnReportCodeSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = WageCodeActivity.class.getSimpleName();
    private DateParam dateParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wage_code_time);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent.hasExtra(WageCodeTimeParam.WAGE_CODE_TIME_PARAM)) {
            WageCodeTimeParam param = intent.getParcelableExtra(WageCodeTimeParam.WAGE_CODE_TIME_PARAM);
            // The activity's date comes from the entry itself, so Up can return to that day.
            dateParam = new DateParam(param.getDayDate());

            // Looking up by tag reuses a fragment restored after recreation instead of adding a
            // second one.
            WageCodeTimeFragment fragment = (WageCodeTimeFragment) getSupportFragmentManager().findFragmentByTag("wage_code_time_fragment");

            if (fragment == null) {
                fragment = WageCodeTimeFragment.newInstance(param);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.wageCodeFragmentPlaceholder, fragment, "wage_code_time_fragment")
                        .commit();
            }
        } else {
            // Null when the extra is absent; Up then goes to the declared parent activity.
            dateParam = intent.getParcelableExtra("EXTRA_DATE_PARAM");

            WageCodeSearchFragment fragment = (WageCodeSearchFragment) getSupportFragmentManager()
                    .findFragmentByTag("wage_code_search_fragment");

            if (fragment == null) {
                fragment = WageCodeSearchFragment.newInstance(dateParam);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.wageCodeFragmentPlaceholder, fragment, "wage_code_search_fragment")
                        .commit();

            }
        }

        // The check runs only on a fresh start, so recreation does not repeat it. The loader is
        // destroyed once it reports, so none survives recreation either.
        if (savedInstanceState == null)
            getSupportLoaderManager().initLoader(0, null, this);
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
    public void onWageCodeHoursSet() {
        finish();
    }

    @Override
    public void onReportCodeSelected(Bundle bundle) {
        WageCodeTimeParam param = bundle.getParcelable(WageCodeTimeParam.WAGE_CODE_TIME_PARAM);
        // The chosen code gets this activity's date before the editor is built.
        param.setDayDate(dateParam.toJavaDate());

        WageCodeTimeFragment fragment = WageCodeTimeFragment.newInstance(param);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.wageCodeFragmentPlaceholder, fragment, "wage_code_time_fragment");
        // Keeping the search on the back stack lets Back return to it from the editor.
        ft.addToBackStack("wage_code_time_fragment");
        ft.commit();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        WageCode template = new WageCode();

        // Only existence matters, so limiting to one row ordered by account id returns at most one
        // wage code.
        return LoaderHelper.query(this,
                QueryBuilder
                        .selectAllFrom(template)
                        .orderBy(template.accountId)
                        .limit(1)
                        .getQuery());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty result means no wage codes are stored locally, the only case that triggers a
        // fetch here.
        if(data.getCount() == 0){
            // Request a wage code sync if no wage codes are stored
            AwakeIntentService.startWork(this, WageCodeReceiveService.class);
        }

        // Destroying loader 0 stops further deliveries, so later database changes do not run this
        // check again.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Intentionally left blank
    }
}
