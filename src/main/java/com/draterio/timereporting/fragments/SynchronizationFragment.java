/*
 * Shows when the selected month's diary was last synchronised and starts a send-then-sync when
 * that data is missing, stale or from an earlier app version. `setMonth` and `onResume` restart
 * loader 1, which reads the oldest sync timestamp among the month's diary days. `onLoadFinished`
 * shows that time and may call `syncMonth`, which starts `DiarySendService`. `SyncServiceReceiver`
 * listens for the send and sync services' start and finish broadcasts, starts `DiarySyncService`
 * after a successful send, and shows errors in a `SyncErrorDialog`. The `synchronizing` flag,
 * changed under `syncStateLock`, decides in `onCreateOptionsMenu` whether the sync menu item shows
 * a spinning action view.
 */
package com.draterio.timereporting.fragments;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.appframework.PropertyUtils;
import com.draterio.appframework.db.LoaderHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.services.AwakeIntentServiceStarter;
import com.draterio.appframework.services.AwakeServiceStarter;
import com.draterio.timereporting.R;
import com.draterio.timereporting.db.DiaryDayServer;
import com.draterio.timereporting.services.BasicDataCheckService;
import com.draterio.timereporting.services.DiarySendService;
import com.draterio.timereporting.services.DiarySyncService;
import com.draterio.timereporting.utils.DateParam;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the timestamp of the last sync and the action for performing a sync.
 */
public class SynchronizationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SynchronizationFragment.class.getSimpleName();

    /**
     * Preference key for how old, in milliseconds, the last sync may be before `isMonthStale`
     * treats the month as stale; one hour when unset.
     */
    public static final String PROPERTY_SYNC_INTERVAL_MILLIS = SynchronizationFragment.class.getSimpleName() + ".sync_interval_millis";

    private MenuItem syncActionItem;
    private ImageView syncActionView;
    private Animation syncActionAnimation;

    private final Object syncStateLock = new Object();
    private volatile boolean synchronizing;

    /**
     * Set only when the user taps sync, so that only errors from a sync the user started open a
     * dialog; cleared after the sync finishes and in `onPause`.
     */
    private volatile boolean receiveError;

    private SyncServiceReceiver receiver;

    private TextView syncTimestamp;

    /**
     * Null until `setMonth` is called; while null, the loader yields nothing and the sync menu
     * item does nothing.
     */
    private DateParam currentMonth;

    private DateFormat dateFormat;

    private DateFormat timeFormat;

    public static SynchronizationFragment newInstance() {
        return new SynchronizationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Uses the date pattern from the system settings when one is set, and otherwise the
        // locale's default date format.
        String datePattern = Settings.System.getString(getActivity().getContentResolver(), Settings.System.DATE_FORMAT);

        if (TextUtils.isEmpty(datePattern)) {
            dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        } else {
            dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
        }

        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        receiver = new SyncServiceReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_synchronization, container, false);

        syncTimestamp = (TextView) view.findViewById(R.id.synchronizationFragmentTimestamp);
        syncTimestamp.setText("-");

        syncActionView = (ImageView) inflater.inflate(R.layout.actionview_refresh, null);
        syncActionAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_refresh);
        // The refresh animation repeats without end until `onCreateOptionsMenu` clears it from the
        // action view.
        syncActionAnimation.setRepeatCount(Animation.INFINITE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(DiarySyncService.INTENT_ACTION_START);
        filter.addAction(DiarySyncService.INTENT_ACTION_FINISH);
        filter.addAction(DiarySendService.INTENT_ACTION_START);
        filter.addAction(DiarySendService.INTENT_ACTION_FINISH);
        // The receiver is registered only while the fragment is resumed, so broadcasts sent while
        // it was paused are never received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        getLoaderManager().restartLoader(1, null, this);

        // A service may have started while the fragment was paused and its start broadcast was
        // missed, so the running services are checked to restore the animation.
        if (syncServiceAlreadyRunning()) {
            startSyncAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        getLoaderManager().destroyLoader(1);

        stopSyncAnimation();

        // Clearing the flag means that a sync the user started does not later open an error dialog
        // once the fragment has been paused.
        receiveError = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.synchronization_fragment, menu);

        // The menu is rebuilt on every `supportInvalidateOptionsMenu`, so the spinning view is
        // first detached from the previous item and its animation stopped.
        if (syncActionItem != null && MenuItemCompat.getActionView(syncActionItem) != null) {
            MenuItemCompat.getActionView(syncActionItem).clearAnimation();
            MenuItemCompat.setActionView(syncActionItem, null);
        }

        syncActionItem = menu.findItem(R.id.action_synchronize);
        // The spinning view replaces the item's icon only while `synchronizing` is true; otherwise
        // the item keeps its normal icon.
        if (synchronizing && syncActionView != null && syncActionAnimation != null) {
            syncActionView.startAnimation(syncActionAnimation);
            MenuItemCompat.setActionView(syncActionItem, syncActionView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        if (item.getItemId() == R.id.action_synchronize) {
            if (currentMonth != null) {
                receiveError = true;
                // A manual sync passes `force`, so the send service starts through
                // `DiarySendService.startWork` instead of the generic wake-lock starter.
                syncMonth(true);
            }
        } else {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    public void setMonth(DateParam dateParam) {
        currentMonth = new DateParam(dateParam.toJavaDate());
        // When the fragment is not resumed, `onResume` restarts the loader with this month
        // instead.
        if (isResumed()) {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (currentMonth == null) {
            return null;
        }

        // The month runs from the month's date to the last day of the same month.
        Date[] range = getMonthRange(currentMonth);

        DiaryDayServer dds = new DiaryDayServer();
        // `min` means the least recently synced day decides the shown time and the staleness test:
        // if one day synced 10 minutes ago and another 3 hours ago, the fragment shows the
        // 3-hour-old time.
        QueryBuilder.Query<DiaryDayServer> ddsQuery = QueryBuilder.selectFrom(dds, QueryBuilder.Aggregate.min(dds.syncTimestamp)).where(dds.dayDate).between(range[0], range[1]).getQuery();
        return LoaderHelper.query(getActivity(), ddsQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // No row, or a null minimum, means the month has no recorded sync, so "-" is shown and a
        // background sync is started.
        if (data.getCount() == 0) {
            syncTimestamp.setText("-");
            syncMonth(false);
        } else {
            DiaryDayServer dds = new DiaryDayServer();
            data.moveToFirst();
            dds.valuesFromCursor(data);

            if (dds.syncTimestamp.getValue() == null) {
                syncTimestamp.setText("-");
                syncMonth(false);
            } else {
                syncTimestamp.setText(dateFormat.format(dds.syncTimestamp.getValue()) + " " + timeFormat.format(dds.syncTimestamp.getValue()));
                // With a timestamp, a background sync runs only if it is older than the configured
                // interval or the app version has changed since the last sync.
                if (isMonthStale(dds.syncTimestamp.getValue()) || isApplicationUpdated(getActivity())) {
                    syncMonth(false);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void syncMonth(boolean force) {
        Date[] range = getMonthRange(currentMonth);

        Intent sendServiceIntent = new Intent(getActivity(), DiarySendService.class);
        sendServiceIntent.putExtra(DiarySendService.EXTRA_START_DATE, range[0].getTime());
        sendServiceIntent.putExtra(DiarySendService.EXTRA_END_DATE, range[1].getTime());
        // The send service is told not to sync by itself; the receiver starts `DiarySyncService`
        // once the send finishes without an error.
        sendServiceIntent.putExtra(DiarySendService.EXTRA_DONT_SYNC, true);

        if (force) {
            DiarySendService.startWork(getActivity(), sendServiceIntent);
        } else {
            AwakeIntentServiceStarter.startWork(getActivity(), sendServiceIntent);
        }

        // The basic-data check service is started on every call, whether forced or not.
        AwakeServiceStarter.startWork(getActivity(), BasicDataCheckService.class);
    }

    private void startSyncAnimation() {
        // Setting the flag and invalidating the menu happen together under the lock, so
        // `onCreateOptionsMenu` sees the same state that caused the rebuild.
        synchronized (syncStateLock) {
            synchronizing = true;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void stopSyncAnimation() {
        synchronized (syncStateLock) {
            synchronizing = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private boolean syncServiceAlreadyRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Scans all running services and counts either the send or the sync service as a sync
        // already in progress.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DiarySendService.class.getName().equals(service.service.getClassName())
                    || DiarySyncService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private Date[] getMonthRange(DateParam month) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(0);
        cal.setTime(month.toJavaDate());
        // Only the day of the month changes, so the end keeps the start's time of day; for a date
        // in a 30-day month, the end is day 30 of that month.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new Date[] { month.toJavaDate(), cal.getTime() };
    }

    private boolean isMonthStale(Date lastSyncTimestamp) {
        long freshnessMillis = PropertyUtils.get(getActivity(), PROPERTY_SYNC_INTERVAL_MILLIS, AlarmManager.INTERVAL_HOUR);
        // With the default interval of one hour, a last sync 90 minutes ago counts as stale and
        // one 30 minutes ago does not.
        return lastSyncTimestamp.getTime() < System.currentTimeMillis() - freshnessMillis;
    }

    // returns true if the application version differs from the version recorded at the last synchronization;
    // if the version information cannot be retrieved, the current version is taken as 0
    public static boolean isApplicationUpdated(Context context) {
        // A missing record reads as -1, which differs from any version code, so a device that has
        // never synced counts as updated.
        int versionLastSynced = PropertyUtils.get(context, DiarySendService.KEY_LAST_SYNC_ON_VERSION, -1);

        int currentVersion = 0;
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        return versionLastSynced != currentVersion;
    }

    class SyncServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any start broadcast starts the animation. The sync service's finish stops it, and so
            // does a send's finish with an error; a successful send is followed by a sync.
            if (DiarySyncService.INTENT_ACTION_START.equals(intent.getAction()) || DiarySendService.INTENT_ACTION_START.equals(intent.getAction())) {
                startSyncAnimation();
            } else if (DiarySyncService.INTENT_ACTION_FINISH.equals(intent.getAction())
                    || DiarySendService.INTENT_ACTION_FINISH.equals(intent.getAction()) && intent.getStringExtra(DiarySendService.INTENT_EXTRA_ERROR) != null) {
                stopSyncAnimation();
            }

            // After a send without an error, the sync service is started for the same month, and
            // `receiveError` is left set so that any error from that sync is still shown. A send
            // error is shown only for a sync the user started.
            if (DiarySendService.INTENT_ACTION_FINISH.equals(intent.getAction())) {
                String errorMessage = intent.getStringExtra(DiarySendService.INTENT_EXTRA_ERROR);
                if (errorMessage == null) {
                    Date[] range = getMonthRange(currentMonth);

                    Intent syncIntent = new Intent(getActivity(), DiarySyncService.class);
                    syncIntent.putExtra(DiarySyncService.EXTRA_START_DATE, range[0].getTime());
                    syncIntent.putExtra(DiarySyncService.EXTRA_END_DATE, range[1].getTime());
                    AwakeIntentServiceStarter.startWork(getActivity(), syncIntent);
                } else if (receiveError) {
                    showErrorMessage(errorMessage);
                    receiveError = false;
                }
            } else if (DiarySyncService.INTENT_ACTION_FINISH.equals(intent.getAction())) {
                String errorMessage = intent.getStringExtra(DiarySyncService.INTENT_EXTRA_ERROR);
                if (errorMessage != null && receiveError) {
                    showErrorMessage(errorMessage);
                }
                // The flag is cleared on every sync finish, with or without an error, which ends
                // the user-started sync.
                receiveError = false;
            }
        }

    }

    void showErrorMessage(String errorMessage) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The dialog is shown through the child fragment manager under a fixed tag.
        SyncErrorDialog errorDialog = SyncErrorDialog.newInstance(errorMessage);
        errorDialog.show(ft, "syncErrorDialog");
    }

    public static class SyncErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

        private static final String ERROR_MESSAGE = "error_message";

        private String errorMessage;

        /**
         * The message travels in the arguments bundle, which the framework keeps when it recreates
         * the dialog, so the text is restored in `onCreate`.
         */
        public static SyncErrorDialog newInstance(String errorMessage) {
            Bundle bundle = new Bundle();
            bundle.putString(ERROR_MESSAGE, errorMessage);

            SyncErrorDialog dialog = new SyncErrorDialog();
            dialog.setArguments(bundle);
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                errorMessage = getArguments().getString(ERROR_MESSAGE);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // If no message was stored, the dialog shows only the title and the OK button.
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.title_dialog_error_synchronizing).setMessage(errorMessage)
                    .setNeutralButton(android.R.string.ok, this).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

}
