package io.privora.android.core;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.R;
import io.privora.android.analyzemanagement.controllers.AnalyzeManager;
import io.privora.android.models.DeviceCollection;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBNote;
import io.privora.android.models.Session;
import io.privora.android.models.SessionCollection;
import io.privora.android.templogmanagement.FBTempLogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ties API, MQTT, Bluetooth and Wi-Fi events to the user's devices and sessions. It keeps
 * userDevices, nearbyDevices and userSessions current from those events and tells the UI through
 * local broadcasts.
 */
public class PrivoRaService implements PrivoRaAPI.apiRequests {

    /**
     * Static and shared by every receiver, which use it for their LocalBroadcastManager lookups.
     */
    private static Context mCtx;
    private PrivoRaCache fbCache;
    private static PrivoRaBluetooth fbBLE;
    private static PrivoRaGapFill fbGapFill;
    private DriveProgramManager driveProgramManager;
    public FBTempLogManager fbTempLogManager;
    public AnalyzeManager analyzeManager;

    /**
     * Set from a scan's device_count and lowered for each device info message from a device
     * outside the account. It is compared with numberOfFireBoardsIdentified before
     * UIFireBoardsReady is sent.
     */
    private int numberOfPotentialFireBoards;
    private int numberOfFireBoardsIdentified;
    /**
     * Rebuilt from each Wi-Fi scan result.
     */
    public ArrayList<String> nearbySSID = new ArrayList<>();
    private static WifiManager mWifiManager;
    /**
     * Loaded from the "alert_ids" cache on authentication.
     */
    JSONObject arrLocalAlertIDs;
    int localAlertCount;
    private Boolean authenticated;

    /**
     * Readiness flags: index 0 is sessions loaded, 1 is devices loaded and 2 is authenticated.
     */
    private Boolean[] isReady = new Boolean[]{ false,false,false };

    /**
     * Held until authentication succeeds, then sent once and cleared.
     */
    private Intent queuedNotificationTokenUpdateIntent = null;

    boolean pendingGapFill = false;
    boolean pendingShutdown = false;
    /**
     * Set when APIReady arrives.
     */
    boolean apiReady = false;
    boolean applicationActive = true;
    /**
     * Set after the first Bluetooth-disabled toast.
     */
    boolean bleDisabledWarning = false;
    boolean notificationTokenPosted = false;

    private Handler mPersistentUpdateHandler = null;
    private HandlerThread mPersistentUpdateHandlerThread = null;
    private Runnable mPersistentUpdateRunnable = null;

    private Handler mNoActivityHandler = null;
    private HandlerThread mNoActivityHandlerThread = null;

    private Handler mProcessChartDataHandler = null;
    private HandlerThread mProcessChartDataHandlerThread = null;

    private Handler mSessionsHandler = null;
    private HandlerThread mSessionsHandlerThread = null;

    /**
     * Starts with one entry. The flagged models response supplies a "low_mtu" list through
     * setSlowBluetoothModels.
     */
    private ArrayList<String> lowMTU = new ArrayList<>(Arrays.asList("XT1575"));

    public JSONObject userProfile = new JSONObject();
    public SessionCollection userSessions = new SessionCollection();
    public DeviceCollection userDevices = new DeviceCollection();
    public DeviceCollection nearbyDevices = new DeviceCollection();
    /**
     * Keyed by serial number. Entries carry "uuid" and, once checked, "claimed". The constructor
     * resets it again.
     */
    private JSONObject wirelessDevicesInRange = new JSONObject();
    /**
     * Keyed by device id. An entry means the sensor is connected to its paired privora on the
     * next device list. It is removed when that happens or when activation fails.
     */
    public JSONObject queuedActivationSensors = new JSONObject();
    public JSONObject queuedResetSensors = new JSONObject();
    public JSONObject queuedResetSensorsUUID = new JSONObject();
    private HashMap<String,String> queuedReconnect = new HashMap<>();

    /**
     * Wires up the managers, starts MQTT, registers the Wi-Fi scan receiver, schedules the
     * Bluetooth background scan and starts a Wi-Fi scan, in that order.
     */
    private PrivoRaService(Context ctx) {

        // The context is set first, and the managers created below are handed this service.
        this.setContext(ctx);

        // Initialize dependencies
        fbBLE = PrivoRaBluetooth.getInstance(this);
        driveProgramManager = DriveProgramManager.getInstance(this);

        authenticated = false;
        fbGapFill = PrivoRaGapFill.getInstance(this);
        fbTempLogManager = FBTempLogManager.getInstance();

        fbCache = PrivoRaCache.getInstance();
        analyzeManager = AnalyzeManager.getInstance(PrivoRaUtility.getApplication());

        // The cached current drive device is cleared on every construction.
        commitData("FBCurrentDriveDevice",null);
        startMQTT();

        // Set up listeners
        wirelessDevicesInRange     = new JSONObject();
        mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        // Registered on the application context, so it is not tied to one activity. It comes
        // before scanWifi() at the end, so the first results already have a receiver.
        ctx.getApplicationContext().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Create the bluetooth background scanning timer
        mBackgroundScanHandlerThread = new HandlerThread("FBBluetoothScanner");
        // The thread must be started before getLooper(), which returns null for a thread that has
        // not started.
        mBackgroundScanHandlerThread.start();
        mBackgroundScanHandler = new Handler(mBackgroundScanHandlerThread.getLooper());
        mBackgroundScanRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // A run only scans while authenticated and holding Bluetooth permission.
                    // Otherwise it just requeues.
                    if (getAuthenticated() && hasBLEPermission()) {
                        fbBLE.connectedFireBoards();
                        scanDevices(true);
                    }
                } catch(Exception e) {
                    // Any failure is only logged, and the finally block still requeues the run.
                    Log.e("PrivoRaError","Error attempting to run bakground scan");
                } finally {
                    Log.d("PrivoRaDebug","Queueing ble background scanner to run again");
                    // 600000 ms is 10 minutes. Requeuing in finally keeps the cycle going after a
                    // failure or a skipped run.
                    mBackgroundScanHandler.postDelayed(mBackgroundScanRunnable,600000); // Schedule this to run again, in the finally block
                }
            }
        };
        Log.d("PrivoRaDebug","Queueing ble background scanner to run the first time");
        // The first background scan runs 10 minutes after construction, not immediately.
        mBackgroundScanHandler.postDelayed(mBackgroundScanRunnable,600000);

        scanWifi();

    }

    /**
     * Switches on getAction(), so every intent needs an action, since a switch on a null string
     * throws NullPointerException. Only FBDriveProgramDelete does work, and it reloads drive
     * programs from the API.
     */
    private BroadcastReceiver mDriveProgramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "FBDriveProgramSendChanges":
                    break;
                case "FBDriveProgramUpdated":
                    break;
                case "FBDriveProgramDelete":
                    // Refresh drive programs from the API
                    apiGetDrivePrograms();
                    break;
            }

        }
    };

    /**
     * Dispatches on the "type" extra. For MQReceived the topic is split on "/": the first segment
     * is "ipc01" for user messages or a device id, and the second names the message kind.
     */
    private BroadcastReceiver mMQTTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getStringExtra("type")) {

                case "MQReceived":

                    // Handle MQ Received here
                    String[] topics = intent.getStringExtra("topic").split("/");
                    try {
                        // A body that is not a JSON object ends in the catch at the bottom, and
                        // the message is dropped.
                        JSONObject data = new JSONObject(intent.getStringExtra("data"));
                        Log.d("PrivoRaMQDebug","Received message: " + intent.getStringExtra("data"));
                        // Handle IPC Messages Here
                        if (topics[0].equals("ipc01")) {

                            try {

                                // IPC messages need the profile id. A profile without one throws,
                                // and the message is dropped.
                                final JSONObject jsonProfile = getUserProfile();
                                final String userId = jsonProfile.getString("id");

                                // Only accept messages whose topic carries this user's id
                                if (topics[1].equals(userId)) {

                                    // Session Started or Ended
                                    if (data.getString("type").equals("sessionid")) {

                                        // Get the session id and check to see if we have that locally
                                        int sessionid = data.getInt("id");
                                        // An unknown session id gets a placeholder session at once
                                        // so lookups succeed. Its detail request fills the
                                        // placeholder in when FBAPIGetSessionDetail arrives.
                                        Session identifiedSession = userSessions.getItem(sessionid);
                                        if (identifiedSession == null) {
                                            // Insert Dummy Session
                                            final int x = data.getInt("id");
                                            insertDummySession(x);
                                            apiGetSessionDetail(x);
                                        }

                                        // Devices are reloaded 4400 ms after any session id
                                        // message, whether or not the session was known.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                apiGetDevices(false);
                                            }
                                        }, 4400);
                                    }

                                    Log.d("PrivoRaMQDebug", data.toString());

                                }

                            } catch (JSONException e) {
                                Log.e("PrivoRaMQError", e.toString());
                            }

                        } else if (userDevices.hasItem(topics[0])) {

                            // other message received from a PrivoRa device
                            FBDevice thisDevice = userDevices.getItem(topics[0]);

                            // Any second segment containing "templog" counts as a temperature log.
                            if (topics[1] != null && topics[1].matches("(.*)templog(.*)")) {

                                Integer degreeType;
                                try {
                                    // A missing degreetype defaults to 1, as in the realtime and
                                    // Bluetooth paths.
                                    degreeType = data.getInt("degreetype");
                                } catch (JSONException e) {
                                    degreeType = 1;
                                }

                                handleTempLog(thisDevice,
                                        data.getString("date"),
                                        data.getDouble("temp"),
                                        degreeType,
                                        data.getInt("channel"),
                                        "mqtt", data);

                            } else if (topics[1].equals("devicelog")) {

                                // A "deviceID" in the payload overrides the device from the topic.
                                // If reading it fails, the topic device is kept.
                                if (data.has("deviceID")) {
                                    try {
                                        thisDevice = userDevices.getItem(data.getString("deviceID"));
                                    } catch (JSONException e) {
                                        Log.e("PrivoRaError", e.toString());
                                        e.printStackTrace();
                                    }
                                }

                                thisDevice.setDeviceLog(data);

                                // Update UI
                                Intent fbBLEIntent = new Intent("UIDeviceLogUpdate");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(fbBLEIntent);
                                Log.d("PrivoRaDebug","Device Log Update Notified");

                            } else if (topics[1].equals("status")) {

                                thisDevice.setWifiStatus(data.getString("status_type"));

                            } else if (topics[1].equals("drivelog")) {

                                // Save and store device log
                                thisDevice.setDriveLog(data);

                                // Push device drivelog data through the temp log manager
                                fbTempLogManager.processDriveLog(data, thisDevice.getDeviceID());

                                // A drive log may carry drive program information
                                if (data.has("programinfo")) {
                                    driveProgramManager.processDriveProgramInfoUpdate(thisDevice.getDeviceID(),data.getJSONObject("programinfo"));
                                }

                                // The device sending this drive log is recorded as the active
                                // drive device.
                                commitData("activeDriveDevice", thisDevice.getDeviceID());

                                // Update UI
                                Intent fbBLEIntent = new Intent("UIDeviceDriveLogUpdate");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(fbBLEIntent);
                                Log.d("PrivoRaDebug","Drive Log Update Notified");

                            }

                        }

                    } catch (JSONException e) {
                        Log.e("PrivoRaMQError", e.toString());
                    }

                    break;

                case "MQConnected":

                    Log.d("PrivoRaMQDebug","MQTT Connected");
                    // when the MQ has reconnected, resubscribe to this specific users events
                    for (FBDevice mDevice : userDevices.getList()) {
                        startDeviceMQ(mDevice);
                        startDeviceIPCMQ(mDevice);
                    }

                    startUserMQ();

                    break;

                case "MQStatus":
                    break;
            }

        }
    };

    /**
     * Assigned in the constructor. The runnable reposts itself through these fields when it runs.
     */
    private Runnable mBackgroundScanRunnable;
    private Handler mBackgroundScanHandler;
    private HandlerThread mBackgroundScanHandlerThread;

    /**
     * Dispatches on "type". APIReceived carries "call", "data" and "error". A non-null error means
     * the request failed, and data may be null.
     */
    private BroadcastReceiver mAPIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getStringExtra("type")) {

                case "APIReceived":

                    String data = intent.getStringExtra("data");
                    String call = intent.getStringExtra("call");
                    String error = intent.getStringExtra("error");

                    if (error != null) Log.d("PrivoRaAPIError",error.toString());
                    if (data == null) Log.e("PrivoRaAPIError","Data received from API is null");

                    // The login response carries the authentication key, so it is not logged
                    Log.d("PrivoRaAPIDebug","API Data Received " + call +": " + ("PrivoRaLogin".equals(call) ? "[redacted]" : data));

                    // Every APIReceived intent needs a "call" extra, since a switch on a null
                    // string throws.
                    switch (call) {


                        case "PrivoRaGetFlaggedModels":

                            if (error==null) {
                                try {
                                    JSONObject jsonData = new JSONObject(data);

                                    setSlowBluetoothModels(jsonData.getJSONArray("low_mtu"));

                                } catch (Exception e) {
                                    // Malformed response is ignored
                                }
                            } else {
                                Log.e("PrivoRaAPIError","Error in flagged models request : " + error);
                            }
                            break;

                        // On error the cached token is cleared and only UIAuthenticationError is
                        // sent.
                        case "PrivoRaAuthenticate":

                            Log.d("PrivoRaAPIDebug","Received API authentication results");

                            if (error!=null) {

                                Intent errorAuth = new Intent("UIAuthenticationError");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(errorAuth);
                                fbCache.commitData("token",null);

                            } else {

                                try {

                                    // userProfile is replaced as a whole. A body that is not a
                                    // JSON object ends in the catch below, before setAuthenticated
                                    // and every later step.
                                    userProfile      = new JSONObject(data);

                                    // Either load the cached alert IDs or start a fresh object
                                    try {
                                        String arrString = readData("alert_ids");
                                        if (arrString != null) {
                                            // localAlertCount follows the cached ids: a cached
                                            // object with 3 ids gives 3, and no cache gives 1.
                                            // When reading or parsing fails, the object is reset
                                            // and the count keeps its previous value.
                                            arrLocalAlertIDs = new JSONObject(arrString);
                                            localAlertCount = arrLocalAlertIDs.length();
                                        } else {
                                            arrLocalAlertIDs = new JSONObject();
                                            localAlertCount = 1;
                                        }
                                    } catch (Exception e) {
                                        arrLocalAlertIDs = new JSONObject();
                                    }

                                    Intent authSuccessIntent = new Intent("UIAuthenticationSuccess");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(authSuccessIntent);

                                    // loadAccount and setAuthenticated(true) run before the queued
                                    // token intent is sent, so that intent only goes out once the
                                    // service counts as authenticated.
                                    loadAccount();
                                    setAuthenticated(true);

                                    // Process Pending Queued NotificationTokenUpdateIntents
                                    if (queuedNotificationTokenUpdateIntent != null) {
                                        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(queuedNotificationTokenUpdateIntent);
                                        // The queued intent is sent once and then dropped.
                                        queuedNotificationTokenUpdateIntent = null;
                                    }

                                    Intent auth = new Intent("UIUserProfileUpdate");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(auth);

                                    // The user profile is loaded, so the user id is known for MQTT
                                    startUserMQ();

                                    // Index 2 of isReady marks authentication as complete.
                                    if (!isReadyForInteraction()) setIsReady(2,true);

                                    // Flagged models are fetched after every successful
                                    // authentication.
                                    apiGetFlaggedModels();

                                } catch (Exception e) {
                                    // Processing stops on a malformed profile
                                }

                            }

                            break;

                        case "FBAPIPasswordReset":

                            if (error==null) {
                                Intent auth = new Intent("UIPasswordReset");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(auth);
                            }

                            break;

                        case "PrivoRaLogin":
                            if (error==null) {

                                try {

                                    JSONObject dataObj = new JSONObject(data);
                                    String tokenKey = dataObj.getString("key");
                                    // The token is cached before apiAuthenticate is called. A
                                    // failed authentication clears it again in the
                                    // PrivoRaAuthenticate case.
                                    commitData("token", tokenKey);
                                    apiAuthenticate(tokenKey);

                                    Intent intentResponse = new Intent("UILoginSuccess");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentResponse);

                                    // Reset the pending login credentials if successful
                                    setPendingLoginEmail(null);
                                    // Pending credentials are cleared on success. The failure
                                    // branches leave them set.
                                    setPendingLoginPassword(null);

                                    refreshNotificationToken();

                                } catch (Exception e) {

                                    Log.d("PrivoRaError", "Error parsing authentication key from API: " + e.toString());

                                    Intent intentResponse = new Intent("UILoginFailed");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentResponse);

                                }

                            } else {

                                Log.e("PrivoRaError",error.toString());
                                Intent intentResponse = new Intent("UILoginFailed");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentResponse);

                            }

                            break;

                        case "FBAPIAccountRegister":

                            if (error==null) {

                                Intent accountCreated = new Intent("UIAccountCreated");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(accountCreated);

                                // Log in with the credentials used for registration
                                if (getPendingLoginEmail() != null && getPendingLoginPassword() != null) {
                                    apiLogin(getPendingLoginEmail(), getPendingLoginPassword());
                                }

                            } else {

                                Intent accountFailed = new Intent("UIAccountCreatedFailed");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(accountFailed);

                            }

                            break;

                        case "PrivoRaGetDeviceRecovery":

                            if (error==null) {
                                try {
                                    JSONObject jsonData = new JSONObject(data);
                                    FBDevice fBDevice = userDevices.getItem(jsonData.getString("deviceID"));
                                    // The API payload is forwarded to the device unchanged, tagged
                                    // with request_type "recovery".
                                    jsonData.put("request_type", "recovery");
                                    sendDatatoPrivoRa(fBDevice, jsonData.toString());
                                } catch (JSONException e) {
                                    Log.d("PrivoRaError", "get_device_recovery: " + e.toString());
                                }
                            } else {
                                PrivoRaUtility.makeToast("No updates are currently available for your PrivoRa.");
                                Log.e("PrivoRaAPIError", error.toString());
                            }

                            break;

                        case "FBAPIGetSessionDetail":

                            if (error==null) {

                                try {

                                    JSONObject jsonData = new JSONObject(data);

                                    // An unknown id creates a new Session. A placeholder inserted
                                    // by the MQTT handler is found here and filled in.
                                    Session sessionDetail = userSessions.getItem(jsonData.getInt("id"));
                                    if (sessionDetail==null) {
                                        sessionDetail = new Session();
                                    }

                                    sessionDetail.updateWithData(jsonData);
                                    userSessions.addItem(sessionDetail);

                                    Intent sessionDetailUpdateIntent = new Intent("UISessionDetailUpdate");
                                    sessionDetailUpdateIntent.putExtra("session_id",sessionDetail.getSessionID());
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(sessionDetailUpdateIntent);

                                } catch (JSONException e) {
                                    Log.d("PrivoRaError","get_session_detail exception: " + e.toString());
                                }

                            }

                            break;

                        case "FBAPIUpdatedSessionNote": {

                            Intent i = new Intent("UISessionNoteUpdated");

                            if (error==null) {

                                FBNote note = new FBNote();

                                try {

                                    // An empty body returns from onReceive without sending
                                    // UISessionNoteUpdated.
                                    if (data.equals("")) {
                                        return;
                                    }

                                    JSONObject json = new JSONObject(data);
                                    JSONObject noteJSON = json.getJSONObject("note");

                                    note.updateWithData(noteJSON);

                                    // The note is attached to the session with its session id, and
                                    // the notes are re-sorted after each addition.
                                    Session s = userSessions.getItem(note.getSession_id());
                                    s.addNote(note);
                                    s.sortNotes();

                                    note.loadMediaCache();

                                    i.putExtra("note_uuid", note.getNote_uuid());

                                } catch (JSONException e) {
                                    Log.e("PrivoRaError",e.toString());
                                }

                            } else {
                                i.putExtra("error","There was a problem saving the note");
                            }

                            // Sent on success and on error. On error it carries "error" instead of
                            // "note_uuid", and it carries neither when the body failed to parse.
                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
                            break;
                        }

                        // The response maps device ids to data, and only devices already in
                        // userDevices are read. Each temperature entry has its own try, so one bad
                        // entry is skipped without losing the rest. The drive log is handled
                        // separately from the temperatures.
                        case "PrivoRaGetRealtime":
                            if (error==null) {
                                try {
                                    JSONObject jsonData = new JSONObject(data);
                                    for (FBDevice d : userDevices.getList()) {
                                        if (jsonData.has(d.getDeviceID())) {
                                            JSONObject deviceData = jsonData.getJSONObject(d.getDeviceID());
                                            try {
                                                if (deviceData.has("temps")) {
                                                    JSONArray temps = deviceData.getJSONArray("temps");
                                                    for (int x = 0; x < temps.length(); x++) {
                                                        try {
                                                            JSONObject tData = temps.getJSONObject(x);
                                                            String date = tData.getString("created");
                                                            Double temp = tData.getDouble("temp");
                                                            Integer channel = tData.getInt("channel");
                                                            Integer degreeType;
                                                            try {
                                                                // A missing degreetype defaults to 1, as in the MQTT
                                                                // and Bluetooth paths.
                                                                degreeType = tData.getInt("degreetype");
                                                            } catch (JSONException e) {
                                                                degreeType = 1;
                                                            }
                                                            handleTempLog(d, date, temp, degreeType, channel, "api_realtime", tData);
                                                        } catch (Exception e) {
                                                            Log.e("PrivoRaError", String.format("Exception API_GET_REALTIME : %s", e));
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Log.e("PrivoRaError","Error evaluating realtime device temps: " + e);
                                            }

                                            try {
                                                if (deviceData.has("drivelog")) {
                                                    d.setDriveLog(deviceData.getJSONObject("drivelog"));
                                                }
                                            } catch (Exception e) {
                                                Log.e("PrivoRaError","Error evaluating realtime drivelog: " + e);
                                            }

                                            // UIRealtimeUpdate is sent once for each device found
                                            // in the response.
                                            Intent tempUpdateIntent = new Intent("UIRealtimeUpdate");
                                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(tempUpdateIntent);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Malformed response ends processing
                                }
                            } else {
                                Log.e("PrivoRaAPIError","Error in flagged models request : " + error);
                            }
                            break;

                        case "FBAPIGetSessionChart":
                            if (error==null) {
                                try {

                                    JSONObject jsonSessionChartData = new JSONObject(data);

                                    // The session must already be held locally. The chart arrives
                                    // as a JSON string under "data" and is parsed a second time.
                                    Session thisSession = userSessions.getItem(jsonSessionChartData.getInt("session_id"));
                                    JSONArray jsonChart = new JSONArray(jsonSessionChartData.getString("data"));

                                    thisSession.setChartData(jsonChart);
                                    userSessions.addItem(thisSession);

                                    loadChartData(jsonChart, thisSession);

                                } catch (Exception e) {
                                    Log.d("PrivoRaError","get_session_chart " + e.toString());
                                }
                            }

                        break;

                        case "FBAPIGetHistoricalSessionChart":

                            Intent historicalChartUpdateIntent = new Intent("UIHistoricalChartUpdate");

                            if (error==null) {

                                try {
                                    JSONObject jsonSessionChartData = new JSONObject(data);
                                    JSONArray jsonChart = new JSONArray(jsonSessionChartData.getString("data"));

                                    // Historical charts are loaded without a session.
                                    // UIHistoricalChartUpdate is sent only after a successful
                                    // parse.
                                    loadChartData(jsonChart, null);

                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(historicalChartUpdateIntent);

                                } catch (Exception e) {

                                }

                            }

                        break;

                        case "FBAPIDeviceUpdate" :

                            Intent intentDeviceUpdateResponse = new Intent("UIDeviceUpdate");
                            if (error==null) {
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentDeviceUpdateResponse);
                            } else {
                                Log.e("PrivoRaAPIError",error.toString());
                            }

                            break;

                        case "FBAPIGetSessionShare":

                            if (error==null) {

                                try {

                                    JSONObject jsonData = new JSONObject(data);
                                    Session thisSession = userSessions.getItem(jsonData.getInt("session_id"));
                                    // The session is marked shared before the share key is read,
                                    // so it stays marked even when no share sheet opens.
                                    thisSession.setShared(true);

                                    String shareID = jsonData.getString("share_key");
                                    if (shareID==null) {
                                        return;
                                    }

                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s https://share.example/%s",thisSession.getTitle(),shareID));
                                    sendIntent.setType("text/plain");

                                    try {
                                        // Opening the chooser needs a current activity. Failures
                                        // are logged and nothing else happens.
                                        Activity mActivity = PrivoRaUtility.getCurrentActivity();
                                        mActivity.startActivity(Intent.createChooser(sendIntent, "Share PrivoRa Session"));
                                    } catch (Exception e) {
                                        Log.e("PrivoRaError", String.format("Exception starting share intent : %s", e.toString()));
                                    }

                                } catch (JSONException e) {
                                    Log.d("PrivoRaError","get_session_share exception: " + e.toString());
                                }

                            }
                            break;

                        case "FBAPIGetDrivePrograms":
                            if (error==null) {
                                try {
                                    JSONArray jsonDriveProgramResponse = new JSONArray(data);
                                    driveProgramManager.driveProgramsReceived(jsonDriveProgramResponse);
                                } catch (Exception e) {
                                }
                            }
                            break;

                        case "PrivoRaGetUserProfile":

                            if (error==null) {

                                try {

                                    // The raw body is cached under "userDetails" without being
                                    // parsed.
                                    commitData("userDetails",data);
                                    Intent updateUserProfile = new Intent("UIUserProfileUpdate");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(updateUserProfile);

                                } catch (Exception e) {
                                    Log.e("PrivoRaError",e.toString());
                                }

                            } else {
                                Log.e("PrivoRaError",String.format(error));
                            }

                            break;

                        case "PrivoRaGetUserAnalyses":

                            if (error==null) {

                                try {

                                    // Build the response object
                                    JSONObject analysisObject = new JSONObject();
                                    // The array is wrapped under "collection" for
                                    // loadFromDictionary, so [a, b] becomes {"collection": [a,
                                    // b]}.
                                    analysisObject.put("collection",new JSONArray(data));

                                    analyzeManager.loadFromDictionary(analysisObject);

                                } catch (Exception e) {
                                    Log.e("PrivoRaError",e.toString());
                                }

                            } else {
                                Log.e("PrivoRaError",String.format(error));
                            }

                            break;

                        // The response is matched two ways: by serial number against
                        // wirelessDevicesInRange, and by device_id against nearbyDevices. The
                        // first step can add device_id itself, which connects the two.
                        case "PrivoRaClaimedStatus" :

                            if (error==null) {

                                try {

                                    JSONObject jsonData = new JSONObject(data);
                                    Boolean isClaimed = jsonData.getBoolean("claimed");

                                    // Try to find this item from the serial number of the device sent back
                                    if (jsonData.has("serial_number") && wirelessDevicesInRange.has(jsonData.getString("serial_number"))) {
                                        // An entry holds the "uuid" reported with the serial
                                        // number. Its "claimed" value is written just below.
                                        JSONObject foundInWirelessList = wirelessDevicesInRange.getJSONObject(jsonData.getString("serial_number"));
                                        try {

                                            // Update the claimed status of the device, so the API is not hit on every scan result
                                            foundInWirelessList.put("claimed",isClaimed);

                                            // An unclaimed device in range gets a blank sensor
                                            // built from its serial number and uuid, and that
                                            // sensor is listed as nearby.
                                            if (!isClaimed) {

                                                JSONObject jsonResult = new JSONObject();
                                                jsonResult.put("serial_number", jsonData.getString("serial_number"));
                                                jsonResult.put("uuid", foundInWirelessList.get("uuid"));

                                                // Writing the uuid as device_id links the two halves
                                                // of this handler: it lets the block below find the
                                                // sensor that was just added to nearbyDevices.
                                                jsonData.put("device_id",foundInWirelessList.get("uuid"));

                                                FBDevice thisDevice = PrivoRaUtility.createBlankSensor(jsonResult,null);
                                                addToNearbyFireBoards(thisDevice);

                                            }

                                        } catch(JSONException e) {
                                            Log.e("PrivoRaError",e.toString());
                                            e.printStackTrace();
                                        }
                                    }
                                    // Allow listeners to catch the change to claimed status
                                    if (jsonData.has("device_id")) {

                                        String _deviceID = jsonData.getString("device_id");

                                        FBDevice mDevice = nearbyDevices.getItem(_deviceID);

                                        if (mDevice != null) {

                                            mDevice.setClaimed(isClaimed);

                                            Log.d(call,"Claimed status for " + _deviceID + ": " + isClaimed.toString());

                                            // Final copy for the timer task below. The response
                                            // must carry "reset" whenever it names a nearby
                                            // device. Without it getBoolean throws, and the
                                            // disconnect and UI refresh are skipped.
                                            final FBDevice nearbyDevice = mDevice;

                                            // Send a reset message to the device and remove it from the nearby device list
                                            if (jsonData.getBoolean("reset") == true) {

                                                // A sensor being reset also needs an unpairing request to its paired privora
                                                if (nearbyDevice.isSensor()) {
                                                    // Only a paired privora that is in the account
                                                    // gets the unpairing request.
                                                    FBDevice pairedDevice = userDevices.getItem(nearbyDevice.getPairedToDeviceID());
                                                    if (pairedDevice != null) {
                                                        sendSensorUnpairingRequest(pairedDevice,nearbyDevice.getDeviceID());
                                                    }
                                                }

                                                // The reset request is sent while mDevice is still
                                                // held, before the device leaves nearbyDevices.
                                                JSONObject jsonBleData = new JSONObject();
                                                jsonBleData.put("request_type", "resetrx");
                                                fbBLE.sendData(jsonBleData.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", mDevice.getBleAddress());
                                                Log.d("PrivoRaBleDebug", "Sending Reset signal to PrivoRa: " + _deviceID + ": " + jsonData.getBoolean("reset"));

                                                // Remove the device from the list of nearby devices
                                                nearbyDevices.removeItem(_deviceID);
                                            }

                                            // Every claimed status response for a nearby device,
                                            // reset or not, ends its Bluetooth connection 1000 ms
                                            // later on a separate Timer thread.
                                            Timer timer = new Timer();
                                            TimerTask task = new TimerTask() {
                                                @Override
                                                public void run() {
                                                    fbBLE.disconnect(nearbyDevice.getBleAddress(),true);
                                                }
                                            };
                                            timer.schedule(task, 1000);

                                            // Trigger a visual update
                                            Intent localIntent = new Intent("UIDevicesRefreshed");
                                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(localIntent);

                                        }

                                    }

                                } catch(JSONException e) {
                                    Log.e("PrivoRaError","Error occured while configuring claimed status based on API results : " + e.toString());
                                }
                            } else {
                                Log.e("PrivoRaAPIError",error.toString());
                            }

                            break;

                        case "FBAPIUpdateAccount":

                            if (error==null) {

                                Intent updateIntent = new Intent("UIAccountUpdate");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(updateIntent);

                            }

                            break;

                        // Success reloads the device list. On failure the body is read for "uuid",
                        // and a sensor with that id is taken off the activation queue.
                        case "PrivoRaDeviceActivate" :

                            if (error==null) {
                                apiGetDevices(true);
                            } else {

                                Log.e("PrivoRaAPIError","Device failed to activate : " + error.toString());
                                try {
                                    JSONObject jsonData = new JSONObject(data);
                                    if (jsonData.has("uuid")) {
                                        String uuid = jsonData.getString("uuid");
                                        FBDevice mDevice = nearbyDevices.getItem(uuid);
                                        if (mDevice.isSensor()) {
                                            queuedActivationSensors.remove(mDevice.getDeviceID());
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e("PrivoRaError",e.toString());
                                }

                            }

                            break;

                        case "PrivoRaDeviceDeactivate" :

                            if (error==null) {
                                apiGetDevices(true);
                            } else {
                                Log.e("PrivoRaAPIError",error.toString());
                            }

                            break;

                        case "PrivoRaGetDeviceDetail":

                            if (error==null) {

                                try {

                                    // Validate the response before passing it on
                                    new JSONObject(data);
                                    final Intent i = new Intent("UIDeviceUpdate");
                                    i.putExtra("data",data);

                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);

                                } catch (JSONException e) {
                                    Log.d("PrivoRaError","api_get_device_detail exception: " + e.toString());
                                }

                            } else {
                                Log.e("PrivoRaAPIError",error.toString());
                            }

                            break;

                        case "PrivoRaGetDevices":

                            if (error==null) {

                                int numberOfCurrentDevices = userDevices.getList().size();

                                /**
                                 * The API has returned the device list for the active user. Devices are added,
                                 * stale devices removed and MQTT subscriptions started for each device.
                                 */

                                try {
                                    JSONArray jsonData = new JSONArray(data);
                                    for (int x = 0; x < jsonData.length(); x++) {

                                        JSONObject item = jsonData.getJSONObject(x);
                                        final FBDevice thisDevice = FBDevice.fromJSON(item);
                                        Log.d("PrivoRaDebug",item.toString());

                                        thisDevice.setClaimed(true);
                                        FBDevice existingDevice = userDevices.getItem(thisDevice.getDeviceID());
                                        Boolean isNewDriveLog = false;
                                        // isNewDriveLog is judged against the device already held
                                        // locally, so it must be computed before addItem below
                                        // stores the freshly parsed device. It is true only when
                                        // the fetched device has a drive log and the local copy is
                                        // absent or had none.
                                        if (existingDevice == null || existingDevice.getDriveLog() == null) {
                                            if (thisDevice.getDriveLog() != null) {
                                                isNewDriveLog = true;
                                            }
                                        }

                                        JSONObject driveLogCheck = thisDevice.getDriveLog();
                                        if (driveLogCheck != null && driveLogCheck.has("programinfo")) {
                                            try {
                                                JSONObject programInfo = driveLogCheck.getJSONObject("programinfo");
                                                // The drive log's "created" timestamp is copied into
                                                // programinfo before it is forwarded. Any failure
                                                // here, including a missing "created", is logged and
                                                // the device is still added.
                                                programInfo.put("created",driveLogCheck.getString("created"));
                                                driveProgramManager.processDriveProgramInfoUpdate(thisDevice.getDeviceID(),programInfo);
                                            } catch (Exception e) {
                                                Log.e("PrivoRaError","Error parsing programinfo from driveLog: " + e);
                                            }
                                        }

                                        userDevices.addItem(thisDevice);

                                        FBDevice nearbyDevice = nearbyDevices.getItem(thisDevice.getDeviceID());
                                        // A device that was listed nearby is now marked claimed
                                        // and has its channels sent to it.
                                        if (nearbyDevice != null) {
                                            nearbyDevice.setClaimed(true);
                                            sendChannelstoPrivoRa(thisDevice,false);
                                        }

                                        // A newly received drive log triggers a request for the last day of drive data
                                        if (isNewDriveLog) {
                                            // The window runs from 86400000 ms (24 hours) before
                                            // now up to now. Both ends use the same date format.
                                            Date startDate = new Date(System.currentTimeMillis() - 86400000L );
                                            Date endDate = new Date();
                                            String start = PrivoRaUtility.formatDate(startDate,"Y-MM-dd'T'H:mm:ssZ");
                                            String end = PrivoRaUtility.formatDate(endDate,"Y-MM-dd'T'H:mm:ssZ");
                                            apiGetDeviceDriveData(thisDevice.getDeviceID(),start,end);
                                        }


                                        if (thisDevice.getModel().toLowerCase().equals("fbxir")) {
                                            try {
                                                // For "fbxir" models, channel 2 gets a 300 second (5
                                                // minute) realtime expiration. Any failure here is
                                                // only logged.
                                                thisDevice.getChannel(2).setRealtimeExpirationSeconds(300);
                                            } catch (Exception e) {
                                                Log.e("PrivoRaError", e.toString());
                                            }
                                        }

                                        // Sensors need to be paired to a privora
                                        if (thisDevice.isSensor()) {

                                            // The lookup sees devices already in userDevices,
                                            // including any added earlier in this same response.
                                            FBDevice pairedToPrivoRa = userDevices.getItem(thisDevice.getPairedToDeviceID());

                                            // If the sensor isn't paired, use the first privora with an S1G antenna
                                            if (pairedToPrivoRa == null) {

                                                // A sensor without a paired privora in the account
                                                // is assigned to the first privora with an S1G
                                                // antenna and queued for activation. With no such
                                                // privora the sensor stays unpaired and is not
                                                // connected. The queue entry is removed before
                                                // connectSensor runs, so one activation connects the
                                                // sensor once.
                                                ArrayList<FBDevice> s1gDevices = getFireBoardsWithS1GAntennae();
                                                if (s1gDevices.size() > 0) {
                                                    pairedToPrivoRa = s1gDevices.get(0);
                                                    thisDevice.setPairedToDeviceID(pairedToPrivoRa.getDeviceID());

                                                    // Queue the sensor for activation
                                                    queuedActivationSensors.put(thisDevice.getDeviceID(),thisDevice);
                                                }

                                            }

                                            // Only connect sensors that are queued for activation
                                            if (pairedToPrivoRa != null && queuedActivationSensors.has(thisDevice.getDeviceID())) {
                                                // Remove it from the queue so it does not happen twice
                                                queuedActivationSensors.remove(thisDevice.getDeviceID());

                                                // Connect the sensor to the privora
                                                connectSensor(pairedToPrivoRa,thisDevice.getDeviceID(),thisDevice.getBoardID());
                                            }

                                        }

                                    }

                                    // Devices the response no longer lists are dropped from
                                    // userDevices. Their ids are collected first and removed
                                    // afterwards, so the collection is not changed while it is
                                    // being iterated. For example, local A, B and C with a
                                    // response of A and C removes B. An empty response array
                                    // removes every device.
                                    try {
                                        ArrayList<String> foundKeys = new ArrayList<>();
                                        for (FBDevice device : userDevices.getList()) {
                                            boolean isFound = false;
                                            for (int i=0; i < jsonData.length(); i++) {
                                                JSONObject item = jsonData.getJSONObject(i);
                                                // Matching uses each item's "uuid" key, so every
                                                // item must carry it. A missing key throws before
                                                // the removal loop, and no device is removed in that
                                                // pass.
                                                if (item.getString("uuid").equals(device.getDeviceID())) {
                                                    isFound = true;
                                                }
                                            }
                                            if (!isFound) {
                                                foundKeys.add(device.getDeviceID());
                                            }
                                        }
                                        for (String k : foundKeys) {
                                            userDevices.removeItem(k);
                                        }
                                    } catch (JSONException e) {
                                        Log.e("PrivoRaError","Removing device ids: " + e.toString());
                                        e.printStackTrace();
                                    }

                                    // Notify listeners about the updated list of devices for the user
                                    Intent localIntent = new Intent("UIDevicesRefreshed");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(localIntent);

                                    Intent channelIntent = new Intent("UIChannelUpdate");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(channelIntent);

                                    // Index 1 of isReady marks the device list as loaded. Here the
                                    // flag is set only while the service is not yet ready for
                                    // interaction.
                                    if (!isReadyForInteraction()) setIsReady(1,true);

                                    // Subscriptions are started for every device on each refresh,
                                    // not only for newly added ones.
                                    for (FBDevice ireg : userDevices.getList()) {

                                        startDeviceMQ(ireg);
                                        startDeviceIPCMQ(ireg);

                                    }

                                    // If user has no fireboards, notify the UI
                                    try {
                                        // With no devices at all, UINoFireBoards is sent after a
                                        // 1500 ms delay. new Handler() binds to the looper of the
                                        // thread delivering this broadcast.
                                        if (getApplicationContext()!=null && userDevices.getList().size() == 0) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent("UINoFireBoards");
                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                }
                                            }, 1500);
                                        }
                                    } catch (Exception e) {
                                        Log.e("PrivoRaError","Trouble starting AddPrivoRa activity when no devices detected");
                                    }

                                } catch (Exception e) {
                                    Log.e("PrivoRaError","Exception receiving devices from API");
                                }

                                // Realtime data is requested after every successful response, even
                                // when parsing the device list failed above.
                                apiGetRealtimeData();

                            }

                            // Device fetching has completed, scan for nearby devices
                            if (hasBLEPermission()) {
                                Log.d("PrivoRaDebug","Scanning devices from getDevices callback");
                                scanDevices(false);
                            }

                            break;

                        case "FBAPINFCTagUpdate":

                            // Runs whether or not the tag update succeeded.
                            apiGetUserDetails(true);

                            break;

                        case "FBAPIDeleteSession":

                            if (error==null) {
                                // The session list is reloaded after a successful delete so
                                // removed sessions drop out locally.
                                apiGetSessions();
                            }

                            break;

                        case "FBAPIUpdateChannel":

                            if (error==null) {
                                Intent intentResponse = new Intent("UIChannelUpdate");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentResponse);
                            }

                            break;

                        case "FBAPIUpdateSession":

                            if (error==null) {

                                Intent intentResponse = new Intent("UISessionUpdateComplete");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentResponse);

                                // Reload the user sessions to get the most up to date information
                                apiGetSessions();

                            }

                            break;

                        case "PrivoRaGetSessions":

                            final int numberOfCurrentSessions = userSessions.getList().size();

                            if (error==null) {

                                // Sessions are processed on a dedicated background thread
                                if (mSessionsHandlerThread == null) {
                                    // Created once and reused, so session responses are handled
                                    // one at a time on a single background thread, in the order
                                    // they arrive.
                                    mSessionsHandlerThread = new HandlerThread("FBSessionLoader");
                                    mSessionsHandlerThread.start();
                                }

                                // A new Handler is made for each response, but every one posts to
                                // the same looper.
                                mSessionsHandler = new Handler(mSessionsHandlerThread.getLooper());
                                mSessionsHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {

                                            // Make sure there is a response here from the server
                                            if (data == null) {
                                                return;
                                            }

                                            Boolean newSessionDetected = false;
                                            ArrayList<Integer> sessionIds = new ArrayList<>();

                                            JSONArray jsonData = new JSONArray(data);
                                            for (int x = 0; x < jsonData.length(); x++) {

                                                JSONObject item_data = jsonData.getJSONObject(x);
                                                // The id is recorded before the per-item try. An
                                                // item that fails further parsing still counts as
                                                // present on the server, so its local session is not
                                                // removed below.
                                                sessionIds.add(item_data.getInt("id"));
                                                try {

                                                    // Create a new session or update an existing one
                                                    Session y;
                                                    y = userSessions.getItem(item_data.getInt("id"));
                                                    if (y == null) {
                                                        newSessionDetected = true;
                                                        // Only new sessions are built from id and title, so
                                                        // both keys are required for them. Existing sessions
                                                        // are updated with whatever the item carries.
                                                        y = new Session(item_data.getInt("id"), item_data.getString("title"));
                                                    }

                                                    y.updateWithData(item_data);
                                                    userSessions.addItem(y);

                                                } catch (Exception e) {
                                                    Log.d("PrivoRaError", "Create new session exception: " + e.toString());
                                                }
                                            }

                                            // Remove local sessions that no longer exist on the server

                                            Boolean hasActiveSession = false;
                                            // Removal only runs for a non-empty response. An empty
                                            // array leaves every local session in place and leaves
                                            // hasActiveSession false.
                                            if (jsonData.length()>0) {

                                                ArrayList<Session> tSessions = new ArrayList<>();
                                                for (Session s : userSessions.getList()) {
                                                    if (!sessionIds.contains(s.getSessionID())) {
                                                        tSessions.add(s);
                                                    }
                                                    // A session id of -1 is the local live session
                                                    // inserted by insertDummySession(-1) when Bluetooth
                                                    // temperatures arrive.
                                                    if (s.getSessionID() == -1) {
                                                        hasActiveSession = true;
                                                    }
                                                }
                                                for (Session s : tSessions) {
                                                    userSessions.removeItem(s.getSessionID());
                                                }

                                            }

                                            // Sorting comes before the check below, which reads
                                            // the newest session from the sorted list.
                                            userSessions.sortByEndDate();

                                            // A new session clears auto sync sessions
                                            if (newSessionDetected) {
                                                removeAutoSyncSessions();
                                            } else {

                                                // A local live session that is not the newest session also clears auto sync sessions
                                                try {
                                                    if (hasActiveSession && userSessions.getList().size() > 1 && userSessions.getSortedList().get(0).getSessionID() != -1) {
                                                        removeAutoSyncSessions();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }


                                            }

                                            // Sent from the session thread, and
                                            // LocalBroadcastManager delivers it on the main
                                            // thread. A malformed body ends in the catch below
                                            // without this broadcast or the readiness flag.
                                            Intent intentResponse = new Intent("UISessionsLoaded");
                                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentResponse);

                                            // Index 0 of isReady marks sessions as loaded.
                                            if (!isReadyForInteraction()) setIsReady(0,true);

                                        } catch (JSONException e) {
                                            Log.d("PrivoRaError", "getSessions exception :" + e.toString());
                                        }

                                    }
                                });

                            } else {
                                Log.e("PrivoRaAPIError",error.toString());
                            }

                            break;

                        case "PrivoRaGetDeviceDriveData":

                            if (error==null) {

                                try {

                                    final JSONObject jsonData = new JSONObject(data);
                                    loadDriveData(jsonData);

                                } catch (Exception e) {
                                    Log.d("PrivoRaError","get_device_drive_data: " + e.toString());
                                }

                            }

                            break;

                    }

                    break;

                case "APIReady":
                    apiReady = true;
                    Log.d("PrivoRaAPIDebug","API is Ready");
                    break;

            }

        }
    };

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                // Cleared first, so the list holds only the latest scan. A failure while reading
                // leaves a partial list and sends no UIFBWifiResults broadcast.
                nearbySSID.clear();
                try {

                    for (ScanResult sr : mWifiManager.getScanResults()) {
                        nearbySSID.add(sr.SSID);
                    }

                    Intent screenIntent = apiIntent("UIFBWifiResults");
                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(screenIntent);

                } catch (Exception e) {

                    Log.e("PrivoRaError", "Scan Results Available Action Error : " + e.toString());

                }

            }

        }
    };

    // Handles bluetooth events and data received from the device characteristics
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        // Dispatches on the "type" extra. PrivoRaBLEReceived carries the characteristic, data,
        // device address and an optional error.
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra("type");
            switch (action) {

                case "PrivoRaBLEScanRequest":


                    Log.d("PrivoRaDebug","Bluetooth scan requested for PrivoRa");
                    // The scan is deferred 500 ms onto a Timer thread and skipped when a scan is
                    // already running.
                    Timer timerObj = new Timer();
                    TimerTask timerTaskObj = new TimerTask() {
                        public void run() {

                            PrivoRaUtility.isBTEnabled();

                            if (!fbBLE.ismScanning()) {
                                scanDevices(false);
                            } else {
                                Log.d("PrivoRaBleDebug","Not scanning BLE - already scanning!");
                            }

                        }
                    };

                    timerObj.schedule(timerTaskObj, 500);

                    break;

                case "PrivoRaBLEDisabled":
                    // The toast is shown once and not again while the flag stays set.
                    if (!bleDisabledWarning) {
                        PrivoRaUtility.makeToast("Turn on bluetooth to scan for nearby FireBoards");
                        bleDisabledWarning = true;
                    }
                    break;

                case "PrivoRaBLEScanComplete":

                    Integer deviceCount = intent.getIntExtra("device_count", 0);
                    // The scan's device count becomes the number of fireboards expected to report
                    // device info.
                    numberOfPotentialFireBoards = deviceCount;

                    break;

                case "PrivoRaBLEDisconnected":
                    final String dcAddress = intent.getStringExtra("address");
                    FBDevice disconnectedDevice = userDevices.getItemByAddress(dcAddress);

                    if (disconnectedDevice != null ) {

                        // Log the disconnection
                        if (disconnectedDevice.isBleConnected() == true) {
                            sendStatusLog(disconnectedDevice.getDeviceID(),"Disconnected BLE: " + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL, "debug", "android", "io.privora.android.PrivoRaService");
                        }

                        // Connection, subscription and Wi-Fi status are reset, so the next device
                        // info message marks the device connected again.
                        disconnectedDevice.setBleConnected(false);
                        disconnectedDevice.setBleSubscribed(false);
                        disconnectedDevice.setWifiStatus(null);

                        Intent clearIntent = new Intent("UIDevicesRefreshed");
                        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(clearIntent);

                    } else {

                        FBDevice nDevice = nearbyDevices.getItemByAddress(dcAddress);

                    }

                    break;

                case "PrivoRaBLEReceived":

                    String characteristic = intent.getStringExtra("characteristic");
                    String data = intent.getStringExtra("data");
                    String deviceAddress = intent.getStringExtra("deviceAddress");
                    // Matched by Bluetooth address. Several branches below replace it with a
                    // device named in the payload.
                    FBDevice mDevice = userDevices.getItemByAddress(deviceAddress);
                    String bleError = intent.getStringExtra("error");

                    if (bleError != null) {
                        Log.d("PrivoRaBleError",bleError);
                    }

                    // Characteristic identifiers are compared as exact strings, and the extra must
                    // be present, since a switch on a null string throws.
                    switch(characteristic) {

                        case "1b34d364-2156-4483-9389-e0eb6ccf8681":

                            try {

                                JSONObject jObjBroadcast = new JSONObject(data);

                                // "t" selects the message kind: 1 notification, 2 probe
                                // configuration, 3 Wi-Fi site scan, 4 drive program. Other values
                                // are only logged.
                                if (jObjBroadcast.has("t") && jObjBroadcast.getInt("t") == 1) {

                                    // Notification message
                                    String tone = getUserNotificationTone(0);
                                    // A tone of "none" is passed as is. Any other name gets
                                    // "_tone" appended, so "chime" becomes "chime_tone".
                                    if (!tone.equals("none")) {
                                        tone = tone + "_tone";
                                    }
                                    PrivoRaUtility.displayNotification(jObjBroadcast.getString("a"),jObjBroadcast.getString("b"), tone);

                                } else if (jObjBroadcast.has("t") && jObjBroadcast.getInt("t") == 2) {

                                    // Probe configuration message
                                    String probeConfig = jObjBroadcast.getString("p");
                                    // Probe options are applied to the local device first and then
                                    // sent to the API for the same device.
                                    mDevice.loadProbeOptionsFromString(probeConfig);

                                    apiUpdateProbeConfig(mDevice.getDeviceID(),probeConfig);

                                } else if (jObjBroadcast.has("t") && jObjBroadcast.getInt("t") == 3) {

                                    try {

                                        JSONArray arrSSID = new JSONArray();
                                        JSONArray jsonSSIDs = jObjBroadcast.getJSONArray("s");
                                        for (int a = 0; a<jsonSSIDs.length(); a++) {
                                            String thisSSID = jsonSSIDs.getJSONObject(a).getString("ssid");
                                            // Empty SSIDs are dropped:
                                            // [{"ssid":"home"},{"ssid":""}] yields ["home"].
                                            if (!thisSSID.equals("")) {
                                                arrSSID.put(thisSSID);
                                            }
                                        }

                                        JSONObject jResponse = new JSONObject();
                                        jResponse.put("device",mDevice.getDeviceID());
                                        jResponse.put("ssids",arrSSID);
                                        mDevice.setWifiSiteScanResults(jResponse);

                                        Intent ss = new Intent("privora_wifi_site_scan_received");
                                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(ss);

                                    } catch (Exception e) {
                                        Log.e("PrivoRaBleError","Exception receiving wifi site scan:" + e);
                                    }

                                } else if (jObjBroadcast.has("t") && jObjBroadcast.getInt("t") == 4) {

                                    // Drive program message
                                    if (jObjBroadcast.has("p")) {
                                        driveProgramManager.processDriveProgramMessage(jObjBroadcast.getJSONObject("p"), "DriveProgramBluetooth");
                                    }

                                }

                                Log.d("PrivoRaDebug",data);

                            } catch (Exception e) {
                                Log.e("PrivoRaError","Exception caught in BROADCAST_CHAR return : " + e.toString());
                            }
                            break;

                        case "c2f780ec-45e1-452b-a879-327e3140d1e9":

                            /**
                             * Device info such as Device_ID and software versions. Receiving it marks the
                             * device as Bluetooth connected.
                             */

                            try {

                                Log.d("BDR","Device info received from " + deviceAddress + ": " + data);

                                JSONObject jDeviceInfo = new JSONObject(data);
                                FBDevice existingDevice = userDevices.getItem(jDeviceInfo.getString("deviceid"));

                                // A device id already in the account is marked connected and
                                // subscribed again. An unknown one is listed as nearby and its
                                // claimed status is requested.
                                if (existingDevice != null) {

                                    Boolean updateRequired = false;
                                    if (existingDevice.isBleConnected() == false) {
                                        updateRequired = true;
                                    }

                                    existingDevice.setBleAddress(deviceAddress);
                                    existingDevice.setBleConnected(true);
                                    existingDevice.setBoardID(jDeviceInfo.getString("boardid"));
                                    existingDevice.setVersionJava(jDeviceInfo.getString("versionJava"));
                                    existingDevice.setVersionUtil(jDeviceInfo.getString("versionUtils"));
                                    existingDevice.setVersionNode(jDeviceInfo.getString("versionNode"));

                                    try {
                                        existingDevice.setModel(jDeviceInfo.getString("model"));
                                    } catch (Exception e) {}

                                    try {
                                        existingDevice.setVersionFirmware(jDeviceInfo.getString("version"));
                                    } catch (Exception e) {}

                                    // A missing degreeType falls back to 2 here. Temperature logs
                                    // fall back to 1.
                                    try {
                                        existingDevice.setDegreeType(jDeviceInfo.getInt("degreeType"));
                                    } catch (Exception e) {
                                        existingDevice.setDegreeType(2);
                                    }

                                    try {
                                        // "tf" is stored as 1 for true and 0 for false. A missing
                                        // or non-boolean value counts as 1.
                                        existingDevice.setTemperatureFilter((jDeviceInfo.getBoolean("tf")) ? 1 : 0);
                                    } catch (Exception e) {
                                        existingDevice.setTemperatureFilter(1);
                                    }


                                    existingDevice.setDeviceInfo(jDeviceInfo);

                                    // Enable BLE subscription for this device
                                    addToNearbyFireBoards(existingDevice);
                                    // The subscription flag is cleared just before startDeviceBLE,
                                    // so that call sees the device as not subscribed. The device
                                    // is looked up again by the address set above.
                                    existingDevice.setBleSubscribed(false);
                                    startDeviceBLE(userDevices.getItemByAddress(deviceAddress));

                                    // Marked as in the account here. Unknown devices are marked as
                                    // not in the account below.
                                    fbBLE.setInAccount(deviceAddress, true);

                                } else {
                                    // Devices outside the account are taken off the expected
                                    // count, so the identified-versus-potential comparison below
                                    // only waits for account devices. For example, a scan
                                    // reporting 3 devices with one unknown leaves 2.
                                    numberOfPotentialFireBoards = numberOfPotentialFireBoards - 1;
                                    FBDevice rDevice = new FBDevice(jDeviceInfo.getString("deviceid"), jDeviceInfo.getString("boardid"));
                                    rDevice.setBleAddress(deviceAddress);
                                    rDevice.setBoardID(jDeviceInfo.getString("boardid"));
                                    rDevice.setVersionJava(jDeviceInfo.getString("versionJava"));
                                    rDevice.setVersionUtil(jDeviceInfo.getString("versionUtils"));
                                    rDevice.setVersionNode(jDeviceInfo.getString("versionNode"));

                                    try {
                                        rDevice.setVersionFirmware(jDeviceInfo.getString("version"));
                                    } catch (Exception e) {}

                                    rDevice.setDeviceInfo(jDeviceInfo);
                                    // This claimed value is provisional. The
                                    // PrivoRaClaimedStatus response to the apiClaimedStatus call
                                    // below sets the server's value on this nearby device when it
                                    // names the device id.
                                    rDevice.setClaimed(true);
                                    fbBLE.setInAccount(rDevice.getBleAddress(), false);
                                    addToNearbyFireBoards(rDevice);

                                    Log.d("BDR", "Checking claimed status for unknown device " + deviceAddress);
                                    apiClaimedStatus(jDeviceInfo.getString("deviceid"));

                                }

                                Log.d("bdr","Checking : " + numberOfFireBoardsIdentified + " vs " + numberOfPotentialFireBoards);

                                // If all devices discovered, send the trigger events to the UI
                                if (numberOfFireBoardsIdentified == numberOfPotentialFireBoards) {
                                    // Sent each time the identified and potential counts are
                                    // equal.
                                    Intent bluetoothSuccessIntent = new Intent("UIFireBoardsReady");
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(bluetoothSuccessIntent);
                                }

                            } catch (JSONException e) {
                                Log.e("PrivoRaBleError","Exception on device info received : " + e.toString());
                            }

                            break;

                        case "c2f780ec-45e1-452b-a879-327e3140d1f0":
                            Log.d("BDR","Device Log received from " + deviceAddress);
                            try {

                                JSONObject jsonData = new JSONObject(data);
                                // Wi-Fi state is read for the device matched by address, before a
                                // "deviceID" in the log can switch mDevice to another device.
                                boolean wifiConnected = privoraOnWifi(mDevice.getDeviceID());

                                // A device id in the log overrides the device found by address
                                if (jsonData.has("deviceID")) {
                                    mDevice = userDevices.getItem(jsonData.getString("deviceID"));
                                }

                                if (mDevice.isSensor()) {
                                    Log.d("BDR","Sensor device log received, forwarding to paired device");
                                }

                                // Store / update data to device object
                                try {
                                    mDevice.setDeviceLog(jsonData);
                                } catch (Exception e) {
                                    Log.e("PrivoRaError", "Received device log: " + e.toString());
                                }

                                // The log is relayed to MQTT only while that privora is not on
                                // Wi-Fi.
                                if (mDevice != null && !wifiConnected) {
                                    publishDeviceMQTT(mDevice.getDeviceID(),"devicelog", data);
                                }

                                // Update UI
                                Intent fbBLEIntent = new Intent("UIDeviceLogUpdate");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(fbBLEIntent);
                                Log.d("PrivoRaDebug","Device Log Update Notified");

                            } catch (Exception e) {
                                Log.e("PrivoRaError","Exception DEVICE_LOG_CHAR : " + e);
                            }

                            break;

                        case "c2f780ec-45e1-452b-a879-327e3140d1f1":

                            try {

                                JSONObject tData = new JSONObject(data);

                                String date = tData.getString("date");
                                Double temp = tData.getDouble("temp");
                                Integer channel = tData.getInt("channel");

                                Integer degreeType;
                                try{
                                    degreeType = tData.getInt("degreetype");
                                } catch (JSONException e) {
                                    degreeType = 1;
                                }

                                // A "uuid" in the payload overrides the device matched by
                                // Bluetooth address.
                                if (tData.has("uuid")) {
                                    try {
                                        final String uuid = tData.getString("uuid");
                                        mDevice = userDevices.getItem(uuid);
                                    } catch (JSONException e) {
                                        Log.e("PrivoRaError", e.toString());
                                        e.printStackTrace();
                                    }
                                }

                                // handleTempLog reports whether it accepted the reading, and only
                                // then is the session updated below.
                                Boolean dataProcessed = handleTempLog(mDevice, date, temp, degreeType, channel, "bluetooth", tData);
                                Session currentSession = getLatestKnownSession();

                                // Only temperatures that handleTempLog accepted affect the
                                // session. With no known session, a live session with id -1 is
                                // inserted. A session that ended up to 25200000 ms (7 hours) ago
                                // is reopened by clearing its end date, and one that ended longer
                                // ago is followed by a new live session. For example, an end 3
                                // hours ago reopens, 8 hours ago starts a new one, and exactly 7
                                // hours still reopens. A session with no end date is left as it
                                // is.
                                if (dataProcessed) {
                                    if (currentSession == null) {
                                        // Insert Dummy Session
                                        insertDummySession(-1);
                                    } else if (currentSession.getEndDate() != null && new Date().getTime()-currentSession.getEndDate().getTime() <= 25200000L) {
                                        // The session ended less than 7 hours ago, reopen it
                                        currentSession.setEndDate(null);
                                    } else if (currentSession.getEndDate() != null && new Date().getTime()-currentSession.getEndDate().getTime() > 25200000L) {
                                        // The session ended more than 7 hours ago, start a new one
                                        insertDummySession(-1);
                                    }
                                }

                            } catch (JSONException e) {
                                Log.e("PrivoRaBleError",e.toString());
                            }

                            Log.d("BDR","Temp Log received from " + deviceAddress);

                            break;

                        case "c14f46c2-90d3-4c7c-9619-aa02aa3ddafa":

                            try {
                                JSONObject jsonData = new JSONObject(data);

                                // Only process drive logs with more than 5 fields
                                if (jsonData.length()>5) {

                                    // isDriveLogRecent is read before setDriveLog stores this log,
                                    // so PrivoRaDriveActivated goes out only when the previous
                                    // log was not recent.
                                    Boolean firstUpdate = !mDevice.isDriveLogRecent();
                                    if (firstUpdate) {

                                        Intent i = new Intent("PrivoRaDriveActivated");
                                        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
                                        Log.d("PrivoRaDebug","Drive activated on " + mDevice.getTitle());

                                    }

                                    // Store / update data to device object
                                    mDevice.setDriveLog(jsonData);

                                    // Push device drivelog data through the temp log manager
                                    fbTempLogManager.processDriveLog(jsonData, mDevice.getDeviceID());

                                    // A drive log may carry drive program information
                                    if (jsonData.has("programinfo")) {
                                        driveProgramManager.processDriveProgramInfoUpdate(mDevice.getDeviceID(),jsonData.getJSONObject("programinfo"));
                                    }

                                    // Update UI
                                    Intent fbBLEIntent = new Intent("UIDeviceDriveLogUpdate");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(fbBLEIntent);
                                    Log.d("PrivoRaDebug","Drive Log Update Notified");

                                }

                            } catch(Exception e) {
                                Log.e("PrivoRaError",String.format("Drivelog Chart : %s",e));
                            }

                            break;

                        case "c2f780ec-45e1-452b-a879-327e3140d1f2":

                            try {

                                JSONObject jsonData = new JSONObject(data);

                                // Handle Sensor List Change for Connected PrivoRa
                                handleSensorListChange(jsonData, mDevice.getDeviceID(),2);

                            } catch (Exception e) {
                                Log.e("PrivoRaError","Exception SENSORLOG_CHAR : " + e);
                            }

                            break;

                        case "c2f780ec-45e1-452b-a879-327e3140d1f7":

                            Log.d("BDR","Wifi status received from " + deviceAddress);

                            try {

                                JSONObject jDeviceInfo = new JSONObject(data);
                                FBDevice bleDeviceStatus = userDevices.getItemByAddress(deviceAddress);

                                bleDeviceStatus.setWifiStatus(jDeviceInfo.getString("status_type"));
                                bleDeviceStatus.setSsid(jDeviceInfo.getString("ssid"));

                                Intent wifiStatusIntent = new Intent("UIWifiStatusUpdate");
                                wifiStatusIntent.putExtra("device_id", bleDeviceStatus.getDeviceID());
                                wifiStatusIntent.putExtra("status", jDeviceInfo.getString("status_type"));
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(wifiStatusIntent);

                                Log.d("WIFISTATUS", jDeviceInfo.getString("status_type"));

                                // Any errors returned from the device, display to the user here.
                                if (jDeviceInfo.getString("error") != null) {
                                    String errorMessage = PrivoRaUtility.getApplication().getResources().getString(R.string.unknown_wifi_error);
                                    String titleMessage = PrivoRaUtility.getApplication().getResources().getString(R.string.wifi_error_title);
                                    // Only authentication_failure and network_not_found have their
                                    // own messages. Other error codes show the generic message.
                                    if (jDeviceInfo.getString("error").equals("authentication_failure")) {
                                        errorMessage = PrivoRaUtility.getApplication().getResources().getString(R.string.wifi_authentication_failure);
                                    } else if (jDeviceInfo.getString("error").equals("network_not_found")) {
                                        errorMessage = PrivoRaUtility.getApplication().getResources().getString(R.string.wifi_network_not_found);
                                    }
                                    PrivoRaUtility.makeToast(errorMessage);

                                    // Log the error to the API server
                                    sendStatusLog(
                                            bleDeviceStatus.getDeviceID(),
                                            "Wifi Setup Error: " + jDeviceInfo.getString("error") + " | " + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL,
                                            "info",
                                            "android",
                                            "io.privora.android.PrivoRaService");
                                }

                            } catch (Exception e) {
                                Log.e("PrivoRaBleError",e.toString());
                            }

                            break;

                        case "c3f780ec-45e1-452b-a879-327e3140d1f2":

                            try {

                                JSONObject jsonData = new JSONObject(data);
                                processWirelessDevicesInRange(jsonData, mDevice);

                            } catch (Exception e) {
                                Log.e("PrivoRaError","Exception WIRELESS_DEVICES_IN_RANGE_CHAR : " + e);
                            }

                            break;

                        case "e2680195-eb8d-4f2b-970a-cffc0b937ea6":

                            Log.d("PrivoRaBleDebug", "GFSTATS: Gap Fill Received: " + data);
                            try {
                                // This counts the bytes of the UTF-8 encoding, which can exceed
                                // the character count.
                                Log.d("PrivoRaBleDebug", "GFSTATS: Bytes: " + data.getBytes("UTF-8").length);
                            } catch (Exception e) {

                            }
                            JSONObject obj;
                            try {
                                // A payload that is not JSON is still published. The device is
                                // then matched by address only.
                                obj = new JSONObject(data);
                            } catch (JSONException e) {
                                obj = null;
                            }

                            FBDevice device = userDevices.getItemByAddress(deviceAddress);
                            if (obj != null) {
                                try {
                                    if (obj.has("uuid")) {
                                        String uuid = obj.getString("uuid");
                                        device = userDevices.getItem(uuid);
                                    }
                                } catch (JSONException e) {
                                    Log.e("PrivoRaError", e.toString());
                                    e.printStackTrace();
                                }
                            }

                            // The payload is published unchanged under the "autofill" subtopic.
                            publishDeviceMQTT(device.getDeviceID(),"autofill", data);

                            // Copied into a final local so the posted runnable can capture it.
                            final String deviceId = device.getDeviceID();

                            final Handler handler = new Handler(PrivoRaUtility.getApplication().getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Executed on the UI thread
                                    Intent screenIntent = new Intent("GapFillSent");
                                    screenIntent.putExtra("deviceID", deviceId);
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(screenIntent);
                                }
                            });

                            break;

                    }

                }

        }
    };
}
