/*
 * Runs the app's main screen: a bottom navigation bar switches one content area between tagged
 * fragments, and the activity serves as the listener for those fragments and dashboard cells,
 * turning each callback into a tab change or into starting another activity with IDs packed in a
 * Bundle. displayView is the hub for menu taps, local broadcasts, onResume and several callbacks,
 * and it records the chosen view in the service so onResume can restore it. mService comes from
 * PrivoRaService.getInstance in onCreate, which must run before any method that reads it. The
 * local broadcast receiver lives from onCreate to onDestroy, while mFBReceiver listens only
 * between onResume and onPause.
 */
package io.privora.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import io.privora.android.DashboardWidgets.Chart.ChartViewHolder;
import io.privora.android.DashboardWidgets.DashboardWidgetsController;
import io.privora.android.DashboardWidgets.PelletControl.PelletControlViewHolder;
import io.privora.android.DashboardWidgets.Realtime.RealtimeTempsViewHolder;
import io.privora.android.DashboardWidgets.SessionDetail.SessionDetailViewHolder;
import io.privora.android.DashboardWidgets.SparkReadings.SparkReadingsViewHolder;
import io.privora.android.DashboardWidgets.Yoder.YoderControlViewHolder;
import io.privora.android.DriveProgramManagement.fragments.DriveProgramDetail;
import io.privora.android.DriveProgramManagement.fragments.DriveProgramsFragment;
import io.privora.android.analyzemanagement.controllers.AnalyzeActivity;
import io.privora.android.analyzemanagement.controllers.LinearAnalysisFormTableViewController;
import io.privora.android.analyzemanagement.controllers.SessionCompareFormTableViewController;
import io.privora.android.analyzemanagement.fragments.AnalyzeList;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.core.PrivoRaReceiver;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.forms.ManageSession;
import io.privora.android.fragments.AccountFragment;
import io.privora.android.fragments.DevicesFragment;
import io.privora.android.fragments.DriveFragment;
import io.privora.android.fragments.MatrixFragment;
import io.privora.android.fragments.RealtimeChartFragment;
import io.privora.android.fragments.SessionsFragment;
import io.privora.android.fragments.SettingsFragment;
import io.privora.android.interfaces.MainActivityTabListener;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBNote;
import io.privora.android.models.Session;
import io.privora.android.nfc.NFCManageActivity;
import io.privora.android.notes.NoteEditActivity;
import io.privora.android.notes.NotesCollectionActvity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most interface callbacks below only build an Intent or Bundle and start another screen; the
 * navigation-related ones (dashboard switching, analyses, tab requests) all end in displayView.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemSelectedListener,
        DevicesFragment.OnFragmentInteractionListener,
        SessionsFragment.OnFragmentInteractionListener, RealtimeChartFragment.OnFragmentInteractionListener,
        MatrixFragment.OnFragmentInteractionListener, AccountFragment.OnFragmentInteractionListener, ActivityCompat.OnRequestPermissionsResultCallback,
        DriveFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
        DriveProgramsFragment.OnFragmentInteractionListener, DashboardWidgetsController.OnFragmentInteractionListener,
        RealtimeTempsViewHolder.OnDashboardWidgetCellInteraction, YoderControlViewHolder.OnYoderControlInteraction,
        SessionDetailViewHolder.SessionDetailViewHolderListener, AnalyzeList.OnFragmentInteractionListener,
        ChartViewHolder.ChartViewHolderDelegate, PelletControlViewHolder.OnPelletControlInteraction, AnalyzeActivity.AnalyzeActivityListener,
        SparkReadingsViewHolder.SparkReadingOptions, MainActivityTabListener {
    RealtimeChartFragment realtimeChartFragment;
    /**
     * Cached dashboard instance, created lazily in displayView and reused whenever the fragment
     * manager has no "dashboard" fragment, so its two listener fields are wired only once, at
     * creation.
     */
    DashboardWidgetsController dashboardWidgetsControllerFragment;
    /**
     * Assigned in onCreate; the broadcast receiver, displayView and every callback read session,
     * device and analysis data from it.
     */
    private PrivoRaService mService;

    private TextView txtCompany;
    private TextView txtFullName;
    private ProgressDialog mProgress;
    /**
     * Built with this activity; registered in onResume and unregistered in onPause, so it is
     * active only while the screen is in the foreground.
     */
    private PrivoRaReceiver mFBReceiver = new PrivoRaReceiver(this);

    private BottomNavigationView navigationView;
    private MenuItem driveMenuItem;

    private Boolean userProfileLoaded = false;

    private Number viewAnalyze = null;

    /**
     * One-shot flag: while true, displayView shows the analyses list even if the service has an
     * active analysis; the list branch clears it, so the next nav_analyze selection opens the
     * active analysis again.
     */
    private boolean forceAnalyzeList = false;


    private DialogInterface.OnClickListener dialogClickListener;

    private AlertDialog.Builder builder;

    /**
     * Handles the in-process broadcasts listed in registerReceivers; each case string must match
     * an action added to the filter there, or that case is never reached.
     */
    private BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent new_intent;
            // The filter only matches intents that carry one of its actions, so getAction is
            // non-null for every delivered intent.
            switch (intent.getAction()) {
                // All three refresh events share one path: dismiss the progress dialog if it is
                // showing, then refreshUI to recompute whether the analyze tab is visible.
                case "UIDevicesRefreshed":
                case "UIFireBoardsReady":
                case "UIUserProfileUpdate":
                    if (mProgress != null) {
                        if (mProgress.isShowing()) {
                            // Cancelling is wrapped so that an exception from the dialog is logged
                            // rather than escaping onReceive, and refreshUI still runs.
                            try {
                                mProgress.cancel();
                            } catch (Exception excp) {
                                Log.e("PrivoRaError", excp.toString());
                            }
                        }
                    }
                    refreshUI();
                    break;
                case "UICommercialUserActive":
                    // Stores the dashboard key in the service before switching, so the saved
                    // choice is in place when the dashboard tab is shown.
                    mService.commitData("previousDashboardFragment", "PrivoRaDashboardWidgets");
                    displayView(R.id.dashboard_widgets);
                    break;
                case "FBGoToProgramDetail":
                    String program_id = intent.getStringExtra("program_id");
                    new_intent = new Intent(MainActivity.this, DriveProgramDetail.class);
                    Bundle bundle = new Bundle();
                    // Forwards the program_id extra under the same key to DriveProgramDetail.
                    bundle.putString("program_id", intent.getStringExtra("program_id"));
                    new_intent.putExtras(bundle);
                    startActivity(new_intent);
                    break;
                case "FBGoToAnalyzeActivity":
                    // The no-argument Handler binds to the current thread's looper;
                    // LocalBroadcastManager delivers on the main thread, so the runnable runs
                    // there 100 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displayView(R.id.nav_analyze);
                        }
                    }, 100);
                    break;

                case "FBGoToAnalyzeList":
                    Handler analyzeListHandler = new Handler();
                    analyzeListHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Set inside the delayed runnable right before displayView, so the
                            // list branch is taken and clears the flag in the same call.
                            forceAnalyzeList = true;
                            displayView(R.id.nav_analyze);
                        }
                    }, 100);
                    break;

                case "UINoFireBoards":
                    // With no boards the user is sent to the settings tab instead of the current
                    // view.
                    displayView(R.id.nav_settings2);
                    break;
                case "BLERequest":
                    break;
                case "FBGoToChannelDetail":
                    break;
                case "FBGoToDeviceDetail":
                    // The device ID is read from an extra whose key is the action name itself,
                    // then resolved through the service's device collection.
                    String device_id = intent.getStringExtra("FBGoToDeviceDetail");
                    FBDevice new_device = mService.userDevices.getItem(device_id);
                    onDeviceSelected(new_device);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Font scale is adjusted again in onResume, so the configuration is reapplied each time
        // the screen returns.
        PrivoRaUtility.adjustFontScale(getResources().getConfiguration());
        setContentView(R.layout.activity_main);
        getSupportActionBar().setLogo(R.drawable.ic_privora_white_logo_new_padding);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Must come before the permission checks, registerReceivers and refreshUI below, which all
        // use mService.
        mService = PrivoRaService.getInstance(this);

        navigationView = findViewById(R.id.bottom_navigation_view);
        // Every tab tap now goes through onNavigationItemSelected and then displayView.
        navigationView.setOnNavigationItemSelectedListener(this);

        /** Check for BLE permissions */
        if(!mService.hasBLEPermission()) {
            uiAskBLEPermission();
        }

        /** Check for Notification Permissions */
        if(!mService.hasNotificationPermission()) {
            uiAskNotificationPermission();
        }

        // Registered after navigationView is assigned, because the refresh events call refreshUI,
        // which reads the navigation menu.
        registerReceivers();
        // Initial pass sets the analyze tab's visibility before any refresh broadcast arrives.
        refreshUI();
    }

    /**
     * Builds a filter with ten actions (one in the constructor, nine added) and registers through
     * LocalBroadcastManager, so only broadcasts sent inside this app process are received.
     */
    private void registerReceivers() {
        IntentFilter intent_filter = new IntentFilter("UICommercialUserActive");
        intent_filter.addAction("FBGoToDeviceDetail");
        intent_filter.addAction("FBGoToProgramDetail");
        intent_filter.addAction("FBGoToChannelDetail");
        intent_filter.addAction("FBGoToAnalyzeActivity");
        intent_filter.addAction("FBGoToAnalyzeList");
        intent_filter.addAction("UIUserProfileUpdate");
        intent_filter.addAction("UIFireBoardsReady");
        intent_filter.addAction("UIDevicesRefreshed");
        intent_filter.addAction("UINoFireBoards");
        LocalBroadcastManager.getInstance(this).registerReceiver((mRequestReceiver), intent_filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver cannot call into a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with mFBReceiver.register in onResume.
        mFBReceiver.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrivoRaUtility.adjustFontScale(getResources().getConfiguration());
        try {
            // Zero means no saved view, either never set or reset after a failed transaction in
            // displayView; the dashboard is then used as the default.
            if (mService.getPreviousFragment() == 0) {
                mService.setPreviousFragment(R.id.dashboard_widgets);
            }
            // Restores the last shown tab; register follows it in the same try, so if anything
            // before it throws, the catch logs and mFBReceiver stays unregistered until the next
            // resume.
            displayView(mService.getPreviousFragment());
            mFBReceiver.register();
        } catch (Exception excp) {
            Log.e("PrivoRaError", String.format("Exception onResume MainActivity : %s", excp));
        }
    }

    @Override
    public void onBackPressed() {
        // Menu item 0 is treated as home. From any other tab, selecting home fires the navigation
        // listener and so displayView; from home, the task moves to the background rather than
        // finishing the activity.
        MenuItem homeItem = navigationView.getMenu().getItem(0);
        if (navigationView.getSelectedItemId() != homeItem.getItemId()) {
            navigationView.setSelectedItemId(homeItem.getItemId());
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Returns true without inflating a menu, so the action bar shows no option items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home or up button closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Returning true marks the tapped item as selected in the bottom bar.
        displayView(item.getItemId());

        return true;
    }

    /**
     * Resolves a view ID to a fragment and tag, reusing a fragment already registered under that
     * tag where possible, then loads it and saves the ID. A fragment found by tag can be one that
     * is only held on the back stack.
     */
    public void displayView(int viewId) {
        Fragment fragment = null;
        String tag = "";
        getSupportActionBar();
        String title = getString(R.string.app_name);

        switch (viewId) {
            case R.id.dashboard_widgets:
                tag = "dashboard";
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    // Listeners are attached only when the cached instance is first created; an
                    // instance recovered by tag keeps whatever it already had.
                    if (dashboardWidgetsControllerFragment == null) {
                        dashboardWidgetsControllerFragment = new DashboardWidgetsController();
                        dashboardWidgetsControllerFragment.sessionDetailViewHolderListener = this;
                        dashboardWidgetsControllerFragment.sparkReadingOptions = this;
                    }
                    fragment = dashboardWidgetsControllerFragment;
                }
                title = "PrivoRa Dashboard";
                break;
            case R.id.nav_analyze:
                tag = "analyze_list";
                // Example: with an active analysis and the flag false, a fresh AnalyzeActivity
                // fragment is built for that analysis ID under tag "analyze_activity"; after
                // showAllAnalyses sets the flag, the "analyze_list" fragment is shown and the flag
                // returns to false.
                FBAnalyze activeAnalyze = mService.analyzeManager.getActiveAnalyze();
                if (activeAnalyze != null && !forceAnalyzeList) {
                    tag = "analyze_activity";
                    AnalyzeActivity analyzeActivity = new AnalyzeActivity(mService.analyzeManager.getAnalyzeID(activeAnalyze));
                    analyzeActivity.analyzeActivityListener = this;
                    fragment = analyzeActivity;
                } else {
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if (fragment == null) {
                        fragment = new AnalyzeList();
                    }
                    forceAnalyzeList = false;
                }
                title = "Analyses";
                break;
            case R.id.nav_drive_programs:
                tag = "programs";
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new DriveProgramsFragment();
                }
                title = "Programs";
                break;
            // Opens the privacy page with an ACTION_VIEW intent; fragment stays null, so no
            // transaction runs and the saved previous view is not changed.
            case R.id.nav_privacy:
                tag = "";
                startActivity(new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://www.company.example/privacy/")
                ));
                break;
            case R.id.nav_sessions:
                tag = "sessions";
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new SessionsFragment();
                }
                title = "Sessions";
                break;

            case R.id.nav_settings2:
                tag = "settings";
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new SettingsFragment();
                }
                title = "App Settings";
                break;

            // Any unmatched ID, including a stored ID that no longer appears in the menu, falls
            // through to the devices list.
            default:
                tag = "devices";
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    fragment = new DevicesFragment();
                }
                title = "Devices";
                break;
        }

        // Only the privacy case leaves fragment null here.
        if (fragment != null) {
            try {
                mService.getPreviousFragment();
                loadFragment(fragment, title, tag);

                // The ID is saved both through commitData and in the service's in-memory value,
                // and only after loadFragment returns, so a failed transaction is never recorded
                // as the last view.
                mService.commitData("previousFragment", String.valueOf(viewId));
                mService.setPreviousFragment(viewId);
            } catch (Exception exp) {
                // Resetting to 0 makes the next onResume fall back to the dashboard instead of
                // retrying the failing view.
                mService.setPreviousFragment(0);
                mService.commitData("previousFragment", "0");
                Log.e("PrivoRaError", "Error replacing fragment in MainActivity : " + exp.toString());
            }
        }
    }

    /**
     * Replaces the main content with the given fragment under the tag, adding the transaction to
     * the back stack under the same name.
     */
    public void loadFragment(Fragment fragment, String title, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // only replace when the tagged fragment is not already the visible one
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
        // The check compares instances: the dashboard's cached instance shown again is skipped,
        // but a new AnalyzeActivity instance always differs from the tagged one and so always
        // triggers a replace.
        if (currentFragment == null || !currentFragment.isVisible() || currentFragment != fragment) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.main_content, fragment, tag);
            // Each replace adds one back stack entry; the back button handler in this activity
            // does not call super, so it does not pop these entries.
            transaction.addToBackStack(tag);
            // commit is asynchronous and throws IllegalStateException after the activity state is
            // saved; displayView catches that and resets the saved view.
            transaction.commit();
        }

        getSupportActionBar();
    }

    private void uiAskBLEPermission() {
        //Permissions
        if(!isFinishing()) {
            mService.askBlePermission();
        }
    }

    private void uiAskNotificationPermission() {
        // Same finishing guard as the BLE request.
        if(!isFinishing()) {
            mService.askNotificationPermission();
        }

    }

    public void refreshUI() {
        // The analyze tab is shown or hidden to match isAnalyzeEnabled each time this runs, from
        // onCreate and from the three refresh broadcasts.
        navigationView.getMenu().findItem(R.id.nav_analyze).setVisible(mService.isAnalyzeEnabled());
    }

    @Override
    public void onDeviceSelected(FBDevice device) {
        Intent new_intent = new Intent(MainActivity.this, DeviceActivity.class);
        Bundle bundle = new Bundle();
        // DeviceActivity receives only the device ID string under "device".
        bundle.putString("device", device.getDeviceID());
        new_intent.putExtras(bundle);
        startActivity(new_intent);
    }

    @Override
    public void onAnalyzeSelected(FBAnalyze fbAnalyze) {

    }

    @Override
    public void onProgramSelected(String program_id) {

    }

    @Override
    public void onAddPrivoRaClick() {
        Intent intent = new Intent(this, AddPrivoRa.class);
        startActivity(intent);
    }

    @Override
    public void onAddSessionClick() {
        // Yes creates the session through the service, stores the default dashboard key and shows
        // the dashboard tab; No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Start new session");
        builder.setMessage(R.string.new_session)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mService.createSession();
                        mService.commitData("previousDashboardFragment", getDefaultDashboard());
                        displayView(R.id.dashboard_widgets);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).show();
    }

    @Override
    public void onFragmentInteraction(Session session) {
        Intent intent = new Intent(this, SessionDetailActivity.class);
        Bundle bundle = new Bundle();
        // Uses request code 1, the same as editSessionClicked; onActivityResult only calls super.
        bundle.putInt("session", session.getSessionID());
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    public void onPrivacyPolicyClick() {
        // Opens the same page as the nav_privacy case in displayView; ACTION_VIEW throws
        // ActivityNotFoundException if no installed app can handle the URI, as with the other link
        // handlers below.
        startActivity(new Intent(
                "android.intent.action.VIEW",
                Uri.parse("https://www.company.example/privacy/")
        ));
    }

    @Override
    public void onTosClicked() {
        startActivity(new Intent(
                "android.intent.action.VIEW",
                Uri.parse("https://www.company.example/terms/")
        ));
    }

    @Override
    public void onKBClick() {
        startActivity(new Intent(
                "android.intent.action.VIEW",
                Uri.parse("https://docs.company.example/start?utm_source=android")
        ));
    }

    @Override
    public void onShopClick() {
        startActivity(new Intent(
                "android.intent.action.VIEW",
                Uri.parse("https://www.company.example/shop/?utm_source=android")
        ));
    }

    @Override
    public void channelClicked(FBChannel channel) {
        // Forwards the channel callback to onChannelClicked, so both interfaces share one path.
        onChannelClicked(channel);
    }

    @Override
    public void onChannelClicked(FBChannel channel) {
        // The channel is looked up again on the service's device by number, so the extras come
        // from the service's current copy of the device rather than the passed object.
        FBDevice device = mService.userDevices.getItem(channel.getDeviceID());
        FBChannel newChannel = device.getChannel(channel.getNumber());

        Intent new_intent;

        new_intent = new Intent(this, ManageChannel2.class);
        Bundle bundle = new Bundle();
        bundle.putInt("channel_number", newChannel.getNumber());
        bundle.putString("device_id", device.getDeviceID());
        new_intent.putExtras(bundle);
        startActivity(new_intent);
    }

    @Override
    public void onSwitchDashboard(String dashboard) {
        // Stores the chosen dashboard key before displayView shows the dashboard tab.
        mService.commitData("previousDashboardFragment", dashboard);
        displayView(R.id.dashboard_widgets);
    }

    @Override
    public void onAccountEditClick() {
        Intent intent = new Intent(this, ManageAccountActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAccountViewClick() {
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

    @Override
    public void onNFCTagClicked(String nfcPackage) {
        Intent intent = new Intent(MainActivity.this, NFCManageActivity.class);
        // ManageNFC reads the tag under the key "nfcuid".
        intent.putExtra("nfcuid", nfcPackage);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        /** Handle ble requests here for permissions */
        try {
            // Runs for any permission result: if BLE is granted by then, a device scan starts;
            // super is still called, and any exception is logged.
            if (mService.hasBLEPermission()) {
                mService.scanDevices(false);
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception excp) {
            Log.e("PrivoRaError", "Caught error in onRequestPermissionResults in MainActivity : " + excp.toString());
        }
    }

    @Override
    public void onDriveSettingsClicked(String device_uuid) {
        Intent new_intent = new Intent(MainActivity.this, DriveSettingsActivity.class);
        Bundle bundle = new Bundle();
        // Key names differ per target screen, here "deviceID" versus "device" in onDeviceSelected.
        bundle.putString("deviceID", device_uuid);
        new_intent.putExtras(bundle);
        startActivity(new_intent);
    }

    @Override
    public void sessionDetailClicked(Integer session_id) {
        Intent new_intent = new Intent(this, SessionDetailActivity.class);
        Bundle bundle = new Bundle();
        // Same extra as onFragmentInteraction, but started without a request code.
        bundle.putInt("session", session_id);
        new_intent.putExtras(bundle);
        startActivity(new_intent);
    }

    @Override
    public void takePhotoClicked(Integer session_id) {
        Intent new_intent = new Intent(MainActivity.this, NoteEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", session_id);
        // The note editor gets a null note_uuid plus open_camera true; addNoteClicked sends the
        // same extras without open_camera.
        bundle.putString("note_uuid", null);
        bundle.putBoolean("open_camera", true);
        new_intent.putExtras(bundle);
        startActivity(new_intent);
    }

    @Override
    public void editSessionClicked(Integer session_id) {
        Intent intent = new Intent(this, ManageSession.class);
        Bundle bundle = new Bundle();
        // ManageSession reads the ID under "sessionID", unlike the "session" key used for
        // SessionDetailActivity.
        bundle.putInt("sessionID", session_id);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    public void addNoteClicked(Integer session_id) {
        Intent new_intent = new Intent(MainActivity.this, NoteEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", session_id);
        bundle.putString("note_uuid", null);
        new_intent.putExtras(bundle);
        startActivity(new_intent);
    }

    @Override
    public void noteHighlightClicked(Integer session_id, String note_uuid) {
        Intent new_intent = new Intent(this, NotesCollectionActvity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", session_id);
        bundle.putString("note_uuid", note_uuid);
        new_intent.putExtras(bundle);
        startActivity(new_intent);
    }

    @Override
    public void tempHighlightClicked(Integer channel, String device_uuid, Date note_time, Integer session_id) {
        Intent new_intent = new Intent(MainActivity.this, NoteEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", session_id);
        bundle.putString("note_uuid", null);
        // The note prefill is sent as JSON text with device_id, the time formatted by
        // apiDateString, and channel; if a put fails, the object holds only the keys set before it
        // and is still sent.
        JSONObject note_config = new JSONObject();
        try {
            note_config.put("device_id", device_uuid);
            note_config.put("note_time", PrivoRaUtility.apiDateString(note_time, null));
            note_config.put("channel", channel);
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        bundle.putString("note_config", note_config.toString());
        new_intent.putExtras(bundle);
        startActivity(new_intent);
    }

    @Override
    public void editAnalyzeClicked(int analyze_id) {
        FBAnalyze analyze;
        try {
            analyze = (FBAnalyze) mService.analyzeManager.analyze_collection.get(analyze_id);
            Bundle bundle = new Bundle();
            // Type 1 opens the linear analysis form and type 2 the session comparison form; any
            // other type starts nothing.
            if (analyze.analyze_type.intValue() == 1) {
                Intent new_intent = new Intent(this, LinearAnalysisFormTableViewController.class);
                bundle.putInt("analyze_id", analyze_id);
                new_intent.putExtras(bundle);
                startActivity(new_intent);
            } else if (analyze.analyze_type.intValue() == 2) {
                Intent new_intent = new Intent(this, SessionCompareFormTableViewController.class);
                bundle.putInt("analyze_id", analyze_id);
                new_intent.putExtras(bundle);
                startActivity(new_intent);
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void showAllAnalyses() {
        // Sets the one-shot flag so displayView shows the list even when an analysis is active.
        forceAnalyzeList = true;
        displayView(R.id.nav_analyze);
    }

    @Override
    public void tabChangeRequested(int tabId) {
        // Switches content directly; the bottom bar's selected item is not updated here.
        displayView(tabId);
    }

    @Override
    public void sparkReadingAddNoteClicked(JSONObject reading, Integer session_id) {
        // The note is built from the reading and added to the session before the editor opens, so
        // the editor can find it by its uuid; if a field is missing, the error is logged and the
        // partly filled note is still added.
        FBNote note = new FBNote();
        try {
            note.setDevice(reading.getString("device_uuid"));
            note.setSession_id(session_id);
            // templog_date must already hold a Date object in the JSON, not a string, or the cast
            // throws.
            note.setNote_time((Date) reading.get("templog_date"));
            note.setChannel(reading.getInt("channel"));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        mService.userSessions.getItem(session_id).addNote(note);
        Intent new_intent = new Intent(MainActivity.this, NoteEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", session_id);
        bundle.putString("note_uuid", note.getNote_uuid());
        new_intent.putExtras(bundle);
        startActivity(new_intent);
    }

    @Override
    public void sparkReadingEditNoteClicked(JSONObject reading, Integer session_id) {
        Session session = mService.userSessions.getItem(session_id);
        try {
            // Opens the editor on the existing note whose uuid is stored in the reading.
            FBNote note = session.getNote(reading.getString("note_uuid"));
            Intent new_intent = new Intent(MainActivity.this, NoteEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", session_id);
            bundle.putString("note_uuid", note.getNote_uuid());
            new_intent.putExtras(bundle);
            startActivity(new_intent);
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void sparkReadingDeleteReadingClicked(JSONObject reading, Integer session_id) {
        // The API delete receives the reading's JSON text; the reading is then removed from the
        // local session with the same object.
        mService.apiDeleteInstantReading(session_id, reading.toString());
        mService.userSessions.getItem(session_id).removeInstantReading(reading);
    }

    /**
     * Same key that the UICommercialUserActive broadcast stores, used after a new session is
     * created.
     */
    private String getDefaultDashboard() {
        return "PrivoRaDashboardWidgets";
    }
}
