/*
 * Hosts the project time flow in one container. Started with a list of project time entries, it
 * opens the time editor for them; otherwise it opens a project search for the date passed in.
 * Choosing a report code in the search replaces it with the time editor on the back stack, stamped
 * with the activity's date. The date also drives Up navigation back to that day's overview, and
 * finishing the time editor closes the activity.
 */
package com.draterio.timereporting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.draterio.appbase.IfsActivity;
import com.draterio.timereporting.fragments.OnReportCodeSelectedListener;
import com.draterio.timereporting.fragments.ProjectSearchFragment;
import com.draterio.timereporting.fragments.ProjectTimeFragment;
import com.draterio.timereporting.utils.DateParam;
import com.draterio.timereporting.utils.ProjectTimeParam;

import java.util.ArrayList;

public class ProjectActivity extends IfsActivity implements ProjectTimeFragment.ProjectTimeFragmentInterface, OnReportCodeSelectedListener {
    private DateParam dateParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_project_time);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent.hasExtra(ProjectTimeParam.PROJECT_TIME_PARAM)) {

            ArrayList<ProjectTimeParam> params = intent.getParcelableArrayListExtra(ProjectTimeParam.PROJECT_TIME_PARAM);
            // The activity's date is taken from the first entry alone.
            dateParam = new DateParam(params.get(0).getDayDate());

            // Looking up by tag reuses a fragment restored after recreation instead of adding a
            // second one.
            ProjectTimeFragment fragment = (ProjectTimeFragment) getSupportFragmentManager().findFragmentByTag("project_time_fragment");

            if (fragment == null) {
                fragment = ProjectTimeFragment.newInstance(params);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.projectFragmentPlaceholder, fragment, "project_time_fragment")
                        .commit();
            }
        }
        else {
            // Null when the intent lacks the extra; Up navigation then falls back to the declared
            // parent activity.
            dateParam = intent.getParcelableExtra("EXTRA_DATE_PARAM");


            ProjectSearchFragment fragment = (ProjectSearchFragment) getSupportFragmentManager().findFragmentByTag("search_project_fragment");

            if (fragment == null) {
                fragment = ProjectSearchFragment.newInstance(dateParam);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.projectFragmentPlaceholder, fragment, "search_project_fragment")
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // With a date, Up reopens the day overview for that date rather than a bare parent
                // screen.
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
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.projectFragmentPlaceholder);

        // Back first unwinds the search fragment's own child back stack, one entry per press, and
        // only then falls through to default handling. That default handling also pops a time
        // editor added by onReportCodeSelected.
        if (fragment != null && fragment instanceof  ProjectSearchFragment) {
            if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                fragment.getChildFragmentManager().popBackStack();
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onProjectHoursSet() {
        finish();
    }

    @Override
    public void onReportCodeSelected(Bundle bundle) {
        ProjectTimeParam param = bundle.getParcelable(ProjectTimeParam.PROJECT_TIME_PARAM);
        // The chosen code is stamped with this activity's date before the editor is built.
        param.setDayDate(dateParam.toJavaDate());

        ArrayList<ProjectTimeParam> params = new ArrayList<ProjectTimeParam>();
        params.add(param);

        ProjectTimeFragment fragment = ProjectTimeFragment.newInstance(params);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.projectFragmentPlaceholder, fragment, "project_time_fragment");
        // Keeping the search on the back stack lets Back return to it from the editor.
        ft.addToBackStack("project_time_fragment");
        ft.commit();
    }
}
