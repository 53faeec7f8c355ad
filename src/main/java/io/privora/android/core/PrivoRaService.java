/*
 * Connects a background API component, an MQTT client, a Bluetooth helper and the UI, all through
 * in-process LocalBroadcastManager intents. Requests leave as 'APIRequest' intents built by
 * apiIntent, and replies return as PrivoRaAPIEvent intents that mAPIReceiver dispatches on their
 * 'call' extra. MQTT and Bluetooth events arrive the same way through mMQTTReceiver and
 * mBluetoothReceiver, and also through the Paho callback installed by startMQTT. The handlers
 * update the shared userDevices, nearbyDevices, userSessions and cached profile, then broadcast
 * 'UI...' intents so screens can refresh. Startup runs start, which waits for APIReady and
 * authenticates with the cached token; loadAccount then requests devices, sessions and profile,
 * and UIReadyForInteraction goes out once the three readiness flags are all set by those replies.
 */
package io.privora.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.analyzemanagement.controllers.AnalyzeManager;
import io.privora.android.models.DeviceCollection;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.SessionCollection;
import io.privora.android.templogmanagement.FBTempLogManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONObject;
import android.app.Activity;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.privora.android.R;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBNote;
import io.privora.android.models.Session;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import io.privora.android.PrivoRaApplication;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import io.privora.android.templogmanagement.FBTempLogDatastore;
import java.util.TimeZone;
import io.privora.android.models.FBProbeOptions;
import android.os.AsyncTask;
import android.text.TextUtils;
import io.privora.android.models.FBTemp;
import java.util.UUID;

/**
 * These collaborators are static, so every instance reads and replaces the same MQTT, gap-fill,
 * Wi-Fi and Bluetooth objects.
 *
 * Ties API, MQTT, Bluetooth and Wi-Fi events to the user's devices and sessions. It keeps
 * userDevices, nearbyDevices and userSessions current from those events and tells the UI through
 * local broadcasts.
 *
 * Each api* method only broadcasts a request intent in-process through LocalBroadcastManager and
 * does not wait for a reply. The class also holds the signed-in user's devices, sessions and
 * profile.
 */
public class PrivoRaService implements PrivoRaAPI.apiRequests{
    private static final int REQUEST_BLE = 225;
    /**
     * Set by getInstance on first use and replaced by reset with a freshly built instance; code
     * still holding the old reference keeps the old collections.
     */
    private static PrivoRaService mInstance;
    /**
     * Static context used for nearly every LocalBroadcastManager call here; it changes only
     * through setContext, which ignores null, so every instance shares and overwrites the same
     * value.
     */
    private static Context mCtx;
    // Service instances
    private static PrivoRaMQTT fbMQTT;
    /**
     * Gap-fill helper shared by all instances: its keep-alive restarts when MQTT connects,
     * stopFireBoards resets it, logout unregisters its listeners and start sets its interval
     * field.
     */
    private static PrivoRaGapFill fbGapFill;
    /**
     * Obtained in the constructor; scanWifi starts phone Wi-Fi scans on it and mWifiScanReceiver
     * reads the results back from it.
     */
    private static WifiManager mWifiManager;
    /**
     * These helpers are static, so they are shared by every instance of this class.
     */
    // setup singletons
    private static PrivoRaBluetooth fbBLE;
    /**
     * Readiness flags: index 0 is sessions loaded, 1 is devices loaded and 2 is authenticated.
     */
    // Readiness flags, one per loading step
    private Boolean[] isReady = new Boolean[]{ false,false,false };
    /**
     * Only read and written through isPendingGapFill and setPendingGapFill; no code in this class
     * acts on its value.
     */
    boolean pendingGapFill = false;
    /**
     * Only read and written through isPendingShutdown and setPendingShutdown; no code in this
     * class acts on its value.
     */
    boolean pendingShutdown = false;
    /**
     * Turned true by the APIReady event. start polls it every two seconds until it is true, and
     * apiUpdateNotificationToken queues its intent while it is false.
     */
    boolean apiReady = false;
    /**
     * When false, startDeviceBLE stops every device through stopFireBoards instead of subscribing;
     * it changes only through setApplicationActive.
     */
    boolean applicationActive = true;
    /**
     * Limits the Bluetooth-off toast to the first PrivoRaBLEDisabled event of this instance;
     * nothing here sets it back to false.
     */
    boolean bleDisabledWarning = false;
    /**
     * Maps server alert ids, as string keys, to the integer ids handed out by getAlertID. It is
     * null until the PrivoRaAuthenticate reply loads it from the 'alert_ids' cache, and
     * sendChannelstoPrivoRa writes it back there before each channel send.
     */
    JSONObject arrLocalAlertIDs;
    /**
     * Next integer that getAlertID hands out; it is post-incremented on every new assignment, so
     * ids grow by one per unmapped alert.
     */
    int localAlertCount;
    /**
     * Set true once a token update has been built. After that, apiUpdateNotificationToken only
     * sends again when the token differs from the cached 'notificationToken'.
     */
    boolean notificationTokenPosted = false;
    /**
     * Kept only for getPreviousFragment and setPreviousFragment; nothing else in this class reads
     * it.
     */
    private int previousFragment;
    /**
     * Registration credentials held so the FBAPIAccountRegister success branch can log in with
     * them; the PrivoRaLogin success branch clears both.
     */
    private String pendingLoginEmail;
    private String pendingLoginPassword;
    /**
     * Boxed flag: false after construction, true once the PrivoRaAuthenticate profile is parsed,
     * and false again one second after logout. scanDevices guards against null before unboxing it.
     */
    private Boolean authenticated;
    /**
     * Starts with one entry. The flagged models response supplies a "low_mtu" list through
     * setSlowBluetoothModels.
     */
    //Bluetooth
    private ArrayList<String> lowMTU = new ArrayList<>(Arrays.asList("XT1575"));
    private HashMap<String,String> queuedReconnect = new HashMap<>();
    // in memory data
    public SessionCollection userSessions = new SessionCollection();
    /**
     * Account devices as returned by PrivoRaGetDevices. Bluetooth, MQTT and realtime data are only
     * applied to devices found here, and logout replaces it with an empty collection.
     */
    public DeviceCollection userDevices = new DeviceCollection();
    /**
     * Devices seen over Bluetooth, claimed or not. addToNearbyFireBoards keeps one entry per board
     * id, and getOrphanFireBoards filters it for unclaimed ones.
     */
    public DeviceCollection nearbyDevices = new DeviceCollection();
    // used for charts/logs
    private HashMap<String, FBChartManager.TempCollection> mDeviceChartData;
    /**
     * SSIDs from the latest phone Wi-Fi scan; mWifiScanReceiver clears and refills it on every
     * scan result.
     */
    public ArrayList<String> nearbySSID = new ArrayList<>();
    // Objects
    public JSONObject userProfile = new JSONObject();
    //Device Parameters
    private JSONObject wirelessDevicesInRange = new JSONObject();
    /**
     * Keyed by device id. An entry means the sensor is connected to its paired privora on the
     * next device list. It is removed when that happens or when activation fails.
     */
    public JSONObject queuedActivationSensors = new JSONObject();
    public JSONObject queuedResetSensors = new JSONObject();
    public JSONObject queuedResetSensorsUUID = new JSONObject();
    //List of receivers
    /**
     * Switches on getAction(), so every intent needs an action, since a switch on a null string
     * throws NullPointerException. Only FBDriveProgramDelete does work, and it reloads drive
     * programs from the API.
     */
    // Receivers
    private BroadcastReceiver mDriveProgramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                // SendChanges and Updated match a case but do nothing; FBDriveProgramDeleteStep is
                // in this receiver's filter but has no case, so it passes through the switch
                // without effect.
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
     * Handles PrivoRaMQEvent broadcasts. The 'type' extra picks the branch: MQReceived parses one
     * message, MQConnected subscribes every topic again and MQStatus is ignored; the extra must be
     * present because a switch on a null String throws.
     */
    private BroadcastReceiver mMQTTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getStringExtra("type")) {

                case "MQReceived":

                    // Handle MQ Received here
                    String[] topics = intent.getStringExtra("topic").split("/");
                    // The topic was split on '/': for 'ipc01/<userId>/ui', topics[0] is 'ipc01'
                    // and topics[1] the user id; for a device topic, topics[0] is the device id
                    // and topics[1] the subtopic. A payload that is not a JSON object throws here
                    // and is only logged.
                    try {
                        JSONObject data = new JSONObject(intent.getStringExtra("data"));
                        Log.d("PrivoRaMQDebug","Received message: " + intent.getStringExtra("data"));
                        // Handle IPC Messages Here
                        if (topics[0].equals("ipc01")) {

                            try {

                                // The user id comes from getUserProfile, which re-reads the cached
                                // profile; a profile without 'id' throws into the inner catch and
                                // the message is dropped.
                                final JSONObject jsonProfile = getUserProfile();
                                final String userId = jsonProfile.getString("id");

                                // Only accept messages whose topic carries this user's id
                                if (topics[1].equals(userId)) {

                                    // Session Started or Ended
                                    if (data.getString("type").equals("sessionid")) {

                                        // Get the session id and check to see if we have that locally
                                        int sessionid = data.getInt("id");
                                        // A session id not held locally gets a placeholder now;
                                        // the FBAPIGetSessionDetail reply looks the session up by
                                        // the same id, so it fills this placeholder instead of
                                        // adding a second entry.
                                        Session identifiedSession = userSessions.getItem(sessionid);
                                        if (identifiedSession == null) {
                                            // Insert Dummy Session
                                            final int x = data.getInt("id");
                                            // insertDummySession titles the placeholder 'Auto
                                            // Sync', snapshots every account device into it and
                                            // broadcasts UISessionCreated with this id.
                                            insertDummySession(x);
                                            apiGetSessionDetail(x);
                                        }

                                        // LocalBroadcastManager delivers on the main thread, so
                                        // this Handler posts there; the device list is refetched
                                        // 4.4 seconds later for both new and already known
                                        // sessions.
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

                            // The pattern matches any subtopic containing 'templog', so 'templog'
                            // and names such as 'templog2' both reach handleTempLog.
                            if (topics[1] != null && topics[1].matches("(.*)templog(.*)")) {

                                Integer degreeType;
                                // A missing 'degreetype' falls back to 1; 'date', 'temp' and
                                // 'channel' are required, and a missing one throws to the outer
                                // catch, which only logs it.
                                try {
                                    degreeType = data.getInt("degreetype");
                                } catch (JSONException e) {
                                    degreeType = 1;
                                }

                                // The 'mqtt' tag is only written to the debug log inside
                                // handleTempLog; it does not change how the reading is stored.
                                handleTempLog(thisDevice,
                                        data.getString("date"),
                                        data.getDouble("temp"),
                                        degreeType,
                                        data.getInt("channel"),
                                        "mqtt", data);

                            } else if (topics[1].equals("devicelog")) {

                                // A 'deviceID' field in the payload makes that account device the
                                // target instead of the device named by the topic.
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

                                // Stores the raw status string; privoraOnWifi treats only
                                // 'wifionline' as connected.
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

                                // Caches this device id under the 'activeDriveDevice' key every
                                // time a drive log arrives through this receiver.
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
                        // After a reconnect, every account device's own topics and ipc06 topic are
                        // subscribed again, followed by the user's ipc01, ipc07 and ipc08 topics
                        // in startUserMQ.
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
     * Handles PrivoRaAPIEvent broadcasts. APIReceived carries one reply, dispatched by its request
     * name; APIReady only marks the API as usable so start can authenticate.
     */
    private BroadcastReceiver mAPIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getStringExtra("type")) {

                case "APIReceived":

                    // The API component fills 'call' with the request name given to apiIntent,
                    // 'data' with the response body and 'error' only on failure; most branches
                    // below test error == null before parsing data.
                    String data = intent.getStringExtra("data");
                    String call = intent.getStringExtra("call");
                    String error = intent.getStringExtra("error");

                    if (error != null) Log.d("PrivoRaAPIError",error.toString());
                    if (data == null) Log.e("PrivoRaAPIError","Data received from API is null");

                    // The login response carries the authentication key, so it is not logged
                    Log.d("PrivoRaAPIDebug","API Data Received " + call +": " + ("PrivoRaLogin".equals(call) ? "[redacted]" : data));

                    // call must be non-null because a switch on a null String throws; reply names
                    // without a case here, such as PrivoRaUpdateProbeConfig, pass through without
                    // effect.
                    switch (call) {


                        case "PrivoRaGetFlaggedModels":

                            if (error==null) {
                                try {
                                    JSONObject jsonData = new JSONObject(data);

                                    // Replaces the whole lowMTU list with the server's 'low_mtu'
                                    // array; a response without that array throws first and leaves
                                    // the list unchanged.
                                    setSlowBluetoothModels(jsonData.getJSONArray("low_mtu"));

                                } catch (Exception e) {
                                    // Malformed response is ignored
                                }
                            } else {
                                Log.e("PrivoRaAPIError","Error in flagged models request : " + error);
                            }
                            break;

                        case "PrivoRaAuthenticate":

                            Log.d("PrivoRaAPIDebug","Received API authentication results");

                            if (error!=null) {

                                // On failure the cached token is cleared, so the next start sends
                                // an authenticate request with no token extra.
                                Intent errorAuth = new Intent("UIAuthenticationError");
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(errorAuth);
                                fbCache.commitData("token",null);

                            } else {

                                try {

                                    // The reply body is the user profile; a body that is not a
                                    // JSON object ends this branch in the silent catch before any
                                    // broadcast or flag change.
                                    userProfile      = new JSONObject(data);

                                    // Either load the cached alert IDs or start a fresh object
                                    try {
                                        String arrString = readData("alert_ids");
                                        if (arrString != null) {
                                            // localAlertCount follows the cached ids: a cached
                                            // object with 3 ids gives 4, and no cache gives 1.
                                            // When reading or parsing fails, the object is reset
                                            // and the count keeps its previous value.
                                            arrLocalAlertIDs = new JSONObject(arrString);
                                            localAlertCount = arrLocalAlertIDs.length() + 1;
                                        } else {
                                            arrLocalAlertIDs = new JSONObject();
                                            localAlertCount = 1;
                                        }
                                    } catch (Exception e) {
                                        arrLocalAlertIDs = new JSONObject();
                                    }

                                    // loadAccount only broadcasts requests, so their replies,
                                    // including the device list that calls scanDevices, are
                                    // handled after setAuthenticated(true) below has run.
                                    Intent authSuccessIntent = new Intent("UIAuthenticationSuccess");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(authSuccessIntent);

                                    loadAccount();
                                    setAuthenticated(true);

                                    // Process Pending Queued NotificationTokenUpdateIntents
                                    if (queuedNotificationTokenUpdateIntent != null) {
                                        // A token update built before the API was ready or before
                                        // authentication is sent now; only the latest such intent
                                        // was kept.
                                        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(queuedNotificationTokenUpdateIntent);
                                        queuedNotificationTokenUpdateIntent = null;
                                    }

                                    // startUserMQ below reads getUserProfile, which prefers the
                                    // cached 'userDetails' copy and falls back to the object
                                    // parsed above when that cache is empty or unparsable.
                                    Intent auth = new Intent("UIUserProfileUpdate");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(auth);

                                    // The user profile is loaded, so the user id is known for MQTT
                                    startUserMQ();

                                    // isReadyForInteraction stays true once all three flags are
                                    // set, so later replies skip setIsReady and
                                    // UIReadyForInteraction is not broadcast again until logout
                                    // clears the flags.
                                    if (!isReadyForInteraction()) setIsReady(PrivoRaConstants.READY_PROFILE,true);

                                    // Flagged models are requested only after a successful
                                    // authentication; the reply replaces the lowMTU list.
                                    apiGetFlaggedModels();

                                } catch (Exception e) {
                                    // Processing stops on a malformed profile
                                }

                            }

                            break;

                        case "FBAPIPasswordReset":

                            if (error==null) {
                                // UIPasswordReset is sent only on success; a failed reset produces
                                // no broadcast at all.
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
                                    // apiAuthenticate attaches readData('token') rather than its
                                    // argument, so the commitData above must run first or the
                                    // request would carry the previous token.
                                    apiAuthenticate(tokenKey);

                                    Intent intentResponse = new Intent("UILoginSuccess");
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentResponse);

                                    // Reset the pending login credentials if successful
                                    setPendingLoginEmail(null);
                                    setPendingLoginPassword(null);

                                    refreshNotificationToken();

                                } catch (Exception e) {

                                    Log.d("PrivoRaError", "Error parsing authentication key from API: " + e.toString());

                                    // A login reply that is not JSON or has no 'key' is reported
                                    // to the UI as a failed login.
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
                                    // Registration success logs in only when both pending
                                    // credentials were stored beforehand through the setters.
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
                                    // The recovery reply must name 'deviceID'; the whole reply,
                                    // with request_type set to 'recovery', is written to that
                                    // device over Bluetooth through sendDatatoPrivoRa.
                                    JSONObject jsonData = new JSONObject(data);
                                    FBDevice fBDevice = userDevices.getItem(jsonData.getString("deviceID"));
                                    jsonData.put("request_type", "recovery");
                                    sendDatatoPrivoRa(fBDevice, jsonData.toString());
                                } catch (JSONException e) {
                                    Log.d("PrivoRaError", "get_device_recovery: " + e.toString());
                                }
                            } else {
                                // Any error from the recovery request is shown to the user as no
                                // updates being available.
                                PrivoRaUtility.makeToast("No updates are currently available for your PrivoRa.");
                                Log.e("PrivoRaAPIError", error.toString());
                            }

                            break;

                        case "FBAPIGetSessionDetail":

                            if (error==null) {

                                try {

                                    JSONObject jsonData = new JSONObject(data);

                                    // Looks the session up by the reply's id and creates an empty
                                    // Session when none is held, so detail for a session missing
                                    // locally is added instead of dropped.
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

                                    // An empty body returns from onReceive, so no
                                    // UISessionNoteUpdated goes out; a parse failure still
                                    // broadcasts, only without a note_uuid.
                                    if (data.equals("")) {
                                        return;
                                    }

                                    JSONObject json = new JSONObject(data);
                                    JSONObject noteJSON = json.getJSONObject("note");

                                    note.updateWithData(noteJSON);

                                    // The note's session id must match a loaded session for the
                                    // note to be added and the notes re-sorted.
                                    Session s = userSessions.getItem(note.getSession_id());
                                    s.addNote(note);
                                    s.sortNotes();

                                    note.loadMediaCache();

                                    // Listeners find the saved note by 'note_uuid'; a failed
                                    // request gives them an 'error' extra instead.
                                    i.putExtra("note_uuid", note.getNote_uuid());

                                } catch (JSONException e) {
                                    Log.e("PrivoRaError",e.toString());
                                }

                            } else {
                                i.putExtra("error","There was a problem saving the note");
                            }

                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
                            break;
                        }

                        case "PrivoRaGetRealtime":
                            if (error==null) {
                                try {
                                    JSONObject jsonData = new JSONObject(data);
                                    // The realtime reply is an object keyed by device id; only
                                    // account devices present as keys are processed, and
                                    // UIRealtimeUpdate goes out once per matching device.
                                    for (FBDevice d : userDevices.getList()) {
                                        if (jsonData.has(d.getDeviceID())) {
                                            JSONObject deviceData = jsonData.getJSONObject(d.getDeviceID());
                                            try {
                                                if (deviceData.has("temps")) {
                                                    JSONArray temps = deviceData.getJSONArray("temps");
                                                    // Each entry needs 'created', 'temp' and 'channel',
                                                    // and 'degreetype' defaults to 1; a bad entry is
                                                    // logged and the loop moves on to the next one.
                                                    for (int x = 0; x < temps.length(); x++) {
                                                        try {
                                                            JSONObject tData = temps.getJSONObject(x);
                                                            String date = tData.getString("created");
                                                            Double temp = tData.getDouble("temp");
                                                            Integer channel = tData.getInt("channel");
                                                            Integer degreeType;
                                                            try {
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
                                                    // A 'drivelog' object in the reply replaces the
                                                    // device's stored drive log; its absence leaves the
                                                    // stored one as is.
                                                    d.setDriveLog(deviceData.getJSONObject("drivelog"));
                                                }
                                            } catch (Exception e) {
                                                Log.e("PrivoRaError","Error evaluating realtime drivelog: " + e);
                                            }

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

                                    // The 'data' field holds the chart as a JSON string, so it is
                                    // parsed a second time into an array. The session must already
                                    // be loaded; a missing one throws and is only logged.
                                    JSONObject jsonSessionChartData = new JSONObject(data);

                                    Session thisSession = userSessions.getItem(jsonSessionChartData.getInt("session_id"));
                                    JSONArray jsonChart = new JSONArray(jsonSessionChartData.getString("data"));

                                    thisSession.setChartData(jsonChart);
                                    userSessions.addItem(thisSession);

                                    // loadChartData feeds the points into the temp log manager on
                                    // a background task, whose completion broadcasts
                                    // UISessionChartUpdate with this session id.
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

                                    // A null session makes the background task broadcast
                                    // UIHistoricalChartUpdate when it finishes, in addition to the
                                    // immediate broadcast below, so listeners hear it once before
                                    // the points are stored and once after.
                                    loadChartData(jsonChart, null);

                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(historicalChartUpdateIntent);

                                } catch (Exception e) {

                                }

                            }

                        break;

                        case "FBAPIDeviceUpdate" :

                            Intent intentDeviceUpdateResponse = new Intent("UIDeviceUpdate");
                            if (error==null) {
                                // Only success is broadcast; this UIDeviceUpdate carries no data,
                                // unlike the one sent by the PrivoRaGetDeviceDetail branch.
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentDeviceUpdateResponse);
                            } else {
                                Log.e("PrivoRaAPIError",error.toString());
                            }

                            break;

                        case "FBAPIGetSessionShare":

                            if (error==null) {

                                try {

                                    JSONObject jsonData = new JSONObject(data);
                                    // The session is marked shared before the share key is read;
                                    // the session must be loaded and the reply must carry
                                    // 'share_key'.
                                    Session thisSession = userSessions.getItem(jsonData.getInt("session_id"));
                                    thisSession.setShared(true);

                                    String shareID = jsonData.getString("share_key");
                                    if (shareID==null) {
                                        return;
                                    }

                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    // The shared text is the session title followed by a link
                                    // built from the share key.
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s https://share.example/%s",thisSession.getTitle(),shareID));
                                    sendIntent.setType("text/plain");

                                    try {
                                        // The chooser is started from the current activity; with
                                        // none in the foreground the exception is logged and
                                        // nothing is shown.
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
                                    // The reply is a JSON array of drive programs handed to
                                    // DriveProgramManager; a body that is not an array is ignored
                                    // without logging.
                                    driveProgramManager.driveProgramsReceived(jsonDriveProgramResponse);
                                } catch (Exception e) {
                                }
                            }
                            break;

                        case "PrivoRaGetUserProfile":

                            if (error==null) {

                                try {

                                    // The raw profile body is cached under 'userDetails', which
                                    // getUserProfile reads on every call; the in-memory
                                    // userProfile field changes on the next getUserProfile call.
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
                                    // The user's analyses array is wrapped as {collection: [...]}
                                    // before AnalyzeManager loads it.
                                    analysisObject.put("collection",new JSONArray(data));

                                    analyzeManager.loadFromDictionary(analysisObject);

                                } catch (Exception e) {
                                    Log.e("PrivoRaError",e.toString());
                                }

                            } else {
                                Log.e("PrivoRaError",String.format(error));
                            }

                            break;

                        case "PrivoRaClaimedStatus" :

                            if (error==null) {

                                try {

                                    JSONObject jsonData = new JSONObject(data);
                                    // 'claimed' is required. The status is matched to local state
                                    // two ways: by serial number against wirelessDevicesInRange,
                                    // and by device_id against nearbyDevices.
                                    Boolean isClaimed = jsonData.getBoolean("claimed");

                                    // Try to find this item from the serial number of the device sent back
                                    if (jsonData.has("serial_number") && wirelessDevicesInRange.has(jsonData.getString("serial_number"))) {
                                        // Entries in wirelessDevicesInRange are created by
                                        // processWirelessDevicesInRange, which also gave serials
                                        // it asked about a random 'uuid'.
                                        JSONObject foundInWirelessList = wirelessDevicesInRange.getJSONObject(jsonData.getString("serial_number"));
                                        try {

                                            // Update the claimed status of the device, so the API is not hit on every scan result
                                            foundInWirelessList.put("claimed",isClaimed);

                                            // An unclaimed sensor becomes a blank nearby device
                                            // built from its serial and that uuid, so it can be
                                            // offered for adding to the account.
                                            if (!isClaimed) {

                                                JSONObject jsonResult = new JSONObject();
                                                jsonResult.put("serial_number", jsonData.getString("serial_number"));
                                                jsonResult.put("uuid", foundInWirelessList.get("uuid"));

                                                // Setting device_id to that uuid lets the block
                                                // below find the sensor just added to nearbyDevices
                                                // and update its claimed flag.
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

                                        // Only devices already in nearbyDevices are updated; a
                                        // device_id not found there ends processing without a
                                        // broadcast.
                                        FBDevice mDevice = nearbyDevices.getItem(_deviceID);

                                        if (mDevice != null) {

                                            mDevice.setClaimed(isClaimed);

                                            Log.d(call,"Claimed status for " + _deviceID + ": " + isClaimed.toString());

                                            final FBDevice nearbyDevice = mDevice;

                                            // Send a reset message to the device and remove it from the nearby device list
                                            if (jsonData.getBoolean("reset") == true) {

                                                // A sensor being reset also needs an unpairing request to its paired privora
                                                if (nearbyDevice.isSensor()) {
                                                    // Only a paired privora that is in the account
                                                    // gets the unpairing request.
                                                    FBDevice pairedDevice = userDevices.getItem(nearbyDevice.getPairedToDeviceID());
                                                    if (pairedDevice != null) {
                                                        // The unpair request goes to the host over Bluetooth
                                                        // when it has an address, otherwise through the
                                                        // API's device MQTT request.
                                                        sendSensorUnpairingRequest(pairedDevice,nearbyDevice.getDeviceID());
                                                    }
                                                }

                                                JSONObject jsonBleData = new JSONObject();
                                                jsonBleData.put("request_type", "resetrx");
                                                // The reset is written to the device's Bluetooth
                                                // address, then the device leaves nearbyDevices so
                                                // it no longer shows as addable.
                                                fbBLE.sendData(jsonBleData.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", mDevice.getBleAddress());
                                                Log.d("PrivoRaBleDebug", "Sending Reset signal to PrivoRa: " + _deviceID + ": " + jsonData.getBoolean("reset"));

                                                // Remove the device from the list of nearby devices
                                                nearbyDevices.removeItem(_deviceID);
                                            }

                                            // The disconnect runs one second later on a Timer
                                            // thread, after the reset write was queued; it happens
                                            // whether or not a reset was requested.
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

                        case "PrivoRaDeviceActivate" :

                            if (error==null) {
                                // Activation success refetches the device list with the reset
                                // extra; the PrivoRaGetDevices reply then connects any sensor
                                // still queued in queuedActivationSensors.
                                apiGetDevices(true);
                            } else {

                                Log.e("PrivoRaAPIError","Device failed to activate : " + error.toString());
                                try {
                                    // On failure the body is parsed for 'uuid', and a sensor with
                                    // that id in nearbyDevices leaves the activation queue, so a
                                    // later device list does not connect it.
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
                                // Deactivation success refetches the device list, whose stale pass
                                // removes locally any device the server no longer lists.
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
                                    // The body is parsed only to reject malformed JSON; listeners
                                    // receive the raw text in the 'data' extra of UIDeviceUpdate.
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
                                    // The reply is an array of device objects, each marked claimed
                                    // because the server lists it for this account. A failure
                                    // anywhere in this loop skips the rest, including stale
                                    // removal and the readiness flag, but realtime data and the
                                    // scan below still run.
                                    JSONArray jsonData = new JSONArray(data);
                                    for (int x = 0; x < jsonData.length(); x++) {

                                        JSONObject item = jsonData.getJSONObject(x);
                                        final FBDevice thisDevice = FBDevice.fromJSON(item);
                                        Log.d("PrivoRaDebug",item.toString());

                                        thisDevice.setClaimed(true);
                                        FBDevice existingDevice = userDevices.getItem(thisDevice.getDeviceID());
                                        // isNewDriveLog is true only when this reply carries a
                                        // drive log and the device was unknown or held none; a
                                        // device whose earlier copy had a drive log does not
                                        // trigger the download below.
                                        Boolean isNewDriveLog = false;
                                        if (existingDevice == null || existingDevice.getDriveLog() == null) {
                                            if (thisDevice.getDriveLog() != null) {
                                                isNewDriveLog = true;
                                            }
                                        }

                                        JSONObject driveLogCheck = thisDevice.getDriveLog();
                                        // The drive log's 'created' time is copied into its
                                        // programinfo before DriveProgramManager processes it; a
                                        // missing 'created' is logged and that update skipped.
                                        if (driveLogCheck != null && driveLogCheck.has("programinfo")) {
                                            try {
                                                JSONObject programInfo = driveLogCheck.getJSONObject("programinfo");
                                                programInfo.put("created",driveLogCheck.getString("created"));
                                                driveProgramManager.processDriveProgramInfoUpdate(thisDevice.getDeviceID(),programInfo);
                                            } catch (Exception e) {
                                                Log.e("PrivoRaError","Error parsing programinfo from driveLog: " + e);
                                            }
                                        }

                                        userDevices.addItem(thisDevice);

                                        // A device that was showing as nearby is now claimed, and
                                        // its channel settings are pushed to it over Bluetooth.
                                        FBDevice nearbyDevice = nearbyDevices.getItem(thisDevice.getDeviceID());
                                        if (nearbyDevice != null) {
                                            nearbyDevice.setClaimed(true);
                                            sendChannelstoPrivoRa(thisDevice,false);
                                        }

                                        // A newly received drive log triggers a request for the last day of drive data
                                        if (isNewDriveLog) {
                                            // 86400000 ms is 24 hours, so the drive data request
                                            // covers the day ending now.
                                            Date startDate = new Date(System.currentTimeMillis() - 86400000L );
                                            Date endDate = new Date();
                                            String start = PrivoRaUtility.formatDate(startDate,"Y-MM-dd'T'H:mm:ssZ");
                                            String end = PrivoRaUtility.formatDate(endDate,"Y-MM-dd'T'H:mm:ssZ");
                                            apiGetDeviceDriveData(thisDevice.getDeviceID(),start,end);
                                        }


                                        // Model 'fbxir' is matched ignoring case; its channel 2
                                        // gets a realtime expiration of 300 seconds, and a device
                                        // without channel 2 is only logged.
                                        if (thisDevice.getModel().toLowerCase().equals("fbxir")) {
                                            try {
                                                thisDevice.getChannel(2).setRealtimeExpirationSeconds(300);
                                            } catch (Exception e) {
                                                Log.e("PrivoRaError", e.toString());
                                            }
                                        }

                                        // Sensors need to be paired to a privora
                                        if (thisDevice.isSensor()) {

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

                                    try {
                                        // Devices missing from the reply are collected first and
                                        // removed afterwards, so userDevices is not changed while
                                        // iterated. Example: local A, B and C with reply A and C
                                        // removes B. Every reply item needs 'uuid'; a missing one
                                        // aborts this removal pass.
                                        ArrayList<String> foundKeys = new ArrayList<>();
                                        for (FBDevice device : userDevices.getList()) {
                                            boolean isFound = false;
                                            for (int i=0; i < jsonData.length(); i++) {
                                                JSONObject item = jsonData.getJSONObject(i);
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

                                    if (!isReadyForInteraction()) setIsReady(PrivoRaConstants.READY_DEVICES,true);

                                    // Topic subscriptions are requested again for every device on
                                    // every successful device list, not only for new devices.
                                    for (FBDevice ireg : userDevices.getList()) {

                                        startDeviceMQ(ireg);
                                        startDeviceIPCMQ(ireg);

                                    }

                                    // If user has no fireboards, notify the UI
                                    try {
                                        // An empty account gets UINoFireBoards 1.5 seconds later
                                        // on the main thread.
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

                                // Realtime data is fetched after the list is stored, since its
                                // handler only applies temperatures to devices already in
                                // userDevices.
                                apiGetRealtimeData();

                            }

                            // Device fetching has completed, scan for nearby devices
                            if (hasBLEPermission()) {
                                // This scan runs even when the device request failed, as long as
                                // Bluetooth permission is held; scanDevices also requires
                                // authentication.
                                Log.d("PrivoRaDebug","Scanning devices from getDevices callback");
                                scanDevices(false);
                            }

                            break;

                        case "FBAPINFCTagUpdate":

                            // Any NFC tag update reply, success or failure, refetches the profile
                            // with the reset extra, which refreshes the cached 'nfc' list.
                            apiGetUserDetails(true);

                            break;

                        case "FBAPIDeleteSession":

                            if (error==null) {
                                // apiDeleteSession already removed the local session; a successful
                                // reply refetches the list from the server.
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
                                // Listeners hear that the update finished before the sessions are
                                // refetched; the list itself changes when the PrivoRaGetSessions
                                // reply is processed.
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
                                    // The FBSessionLoader thread is created once and reused; each
                                    // reply posts to its looper, so replies are merged one at a
                                    // time in arrival order, off the main thread.
                                    mSessionsHandlerThread = new HandlerThread("FBSessionLoader");
                                    mSessionsHandlerThread.start();
                                }

                                mSessionsHandler = new Handler(mSessionsHandlerThread.getLooper());
                                mSessionsHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {

                                            // Make sure there is a response here from the server
                                            if (data == null) {
                                                // Null data posts nothing further and leaves
                                                // sessions and readiness unchanged.
                                                return;
                                            }

                                            Boolean newSessionDetected = false;
                                            ArrayList<Integer> sessionIds = new ArrayList<>();

                                            JSONArray jsonData = new JSONArray(data);
                                            for (int x = 0; x < jsonData.length(); x++) {

                                                JSONObject item_data = jsonData.getJSONObject(x);
                                                // Ids are recorded before the per-item try, so an
                                                // item that fails to merge still keeps its local
                                                // session from being removed below.
                                                sessionIds.add(item_data.getInt("id"));
                                                try {

                                                    // Create a new session or update an existing one
                                                    Session y;
                                                    // An existing session is updated in place; an
                                                    // unknown id creates a new session and sets
                                                    // newSessionDetected.
                                                    y = userSessions.getItem(item_data.getInt("id"));
                                                    if (y == null) {
                                                        newSessionDetected = true;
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
                                            // Removal only runs for a non-empty reply, so an empty
                                            // list from the server leaves local sessions alone.
                                            // Sessions with id -1 are local auto-sync sessions:
                                            // they are kept, and their presence sets
                                            // hasActiveSession.
                                            if (jsonData.length()>0) {

                                                ArrayList<Session> tSessions = new ArrayList<>();
                                                for (Session s : userSessions.getList()) {
                                                    if (!sessionIds.contains(s.getSessionID()) && s.getSessionID() != -1) {
                                                        tSessions.add(s);
                                                    }
                                                    if (s.getSessionID() == -1) {
                                                        hasActiveSession = true;
                                                    }
                                                }
                                                for (Session s : tSessions) {
                                                    userSessions.removeItem(s.getSessionID());
                                                }

                                            }

                                            userSessions.sortByEndDate();

                                            // A new session clears auto sync sessions
                                            if (newSessionDetected) {
                                                removeAutoSyncSessions();
                                            } else {

                                                // A local live session that is not the newest session also clears auto sync sessions
                                                try {
                                                    // Example: sessions 42, 41 and -1 with 42 sorted
                                                    // first means the -1 session is not the newest, so
                                                    // auto-sync sessions are removed.
                                                    if (hasActiveSession && userSessions.getList().size() > 1 && userSessions.getSortedList().get(0).getSessionID() != -1) {
                                                        removeAutoSyncSessions();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }


                                            }

                                            Intent intentResponse = new Intent("UISessionsLoaded");
                                            // UISessionsLoaded and the readiness update are sent
                                            // from the loader thread, after all merging and
                                            // removal.
                                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intentResponse);

                                            if (!isReadyForInteraction()) setIsReady(PrivoRaConstants.READY_SESSIONS,true);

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
                                    // Drive data is replayed into the temp log manager as fan and
                                    // setpoint series by loadDriveData; no UI broadcast follows.
                                    loadDriveData(jsonData);

                                } catch (Exception e) {
                                    Log.d("PrivoRaError","get_device_drive_data: " + e.toString());
                                }

                            }

                            break;

                    }

                    break;

                case "APIReady":
                    // APIReady only sets the flag; start sees it on its next timer run and
                    // authenticates with the cached token.
                    apiReady = true;
                    Log.d("PrivoRaAPIDebug","API is Ready");
                    break;

            }

        }
    };
    // Handles bluetooth events and data received from the device characteristics
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        // Dispatches on the "type" extra. PrivoRaBLEReceived carries the characteristic, data,
        // device address and an optional error.
        public void onReceive(Context context, Intent intent) {

            // The 'type' extra selects the event and must be present, since a switch on a null
            // String throws.
            String action = intent.getStringExtra("type");
            switch (action) {

                case "PrivoRaBLEScanRequest":


                    Log.d("PrivoRaDebug","Bluetooth scan requested for PrivoRa");
                    // A requested scan starts 500 ms later on a Timer thread and is skipped while
                    // fbBLE reports a scan in progress.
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
                    if (!bleDisabledWarning) {
                        PrivoRaUtility.makeToast("Turn on bluetooth to scan for nearby FireBoards");
                        bleDisabledWarning = true;
                    }
                    break;

                case "PrivoRaBLEScanComplete":

                    // The scan's device count becomes the target for the device-info branch:
                    // identified account devices count up toward it, unknown devices lower it, and
                    // UIFireBoardsReady goes out when the two match.
                    Integer deviceCount = intent.getIntExtra("device_count", 0);
                    numberOfPotentialFireBoards = deviceCount;

                    break;

                case "PrivoRaBLEDisconnected":
                    final String dcAddress = intent.getStringExtra("address");
                    // Disconnects are matched by Bluetooth address against account devices only; a
                    // device that is only nearby gets no state change.
                    FBDevice disconnectedDevice = userDevices.getItemByAddress(dcAddress);

                    if (disconnectedDevice != null ) {

                        // Log the disconnection
                        if (disconnectedDevice.isBleConnected() == true) {
                            // A status log is sent only when the device was marked connected, so
                            // repeated disconnect events for it send at most one.
                            sendStatusLog(disconnectedDevice.getDeviceID(),"Disconnected BLE: " + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL, "debug", "android", "io.privora.android.PrivoRaService");
                        }

                        // Clearing bleSubscribed makes the next startDeviceBLE run redo the
                        // subscription, clock and auth writes; clearing the Wi-Fi status makes
                        // privoraOnWifi report false until a new status arrives.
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
                    // mDevice is looked up by the sender's address and is null for a device
                    // outside the account; several branches below replace it with a device named
                    // in the payload.
                    FBDevice mDevice = userDevices.getItemByAddress(deviceAddress);
                    String bleError = intent.getStringExtra("error");

                    if (bleError != null) {
                        Log.d("PrivoRaBleError",bleError);
                    }

                    // The characteristic UUID decides how data is parsed, so the 'characteristic'
                    // extra must be non-null.
                    switch(characteristic) {

                        case "1b34d364-2156-4483-9389-e0eb6ccf8681":

                            try {

                                JSONObject jObjBroadcast = new JSONObject(data);

                                // Messages here carry a type code 't': 1 shows a notification from
                                // fields 'a' and 'b', 2 stores a probe configuration from 'p', 3
                                // reports a Wi-Fi site scan list in 's', 4 forwards a drive
                                // program in 'p'; other codes are only logged.
                                if (jObjBroadcast.has("t") && jObjBroadcast.getInt("t") == 1) {

                                    // Notification message
                                    String tone = getUserNotificationTone(0);
                                    // Any tone other than 'none' gets the '_tone' suffix, so
                                    // 'default' becomes 'default_tone'; 'none' passes unchanged.
                                    if (!tone.equals("none")) {
                                        tone = tone + "_tone";
                                    }
                                    PrivoRaUtility.displayNotification(jObjBroadcast.getString("a"),jObjBroadcast.getString("b"), tone);

                                } else if (jObjBroadcast.has("t") && jObjBroadcast.getInt("t") == 2) {

                                    // Probe configuration message
                                    String probeConfig = jObjBroadcast.getString("p");
                                    // The probe configuration string is applied to the device
                                    // first and then saved to the server under the device id.
                                    mDevice.loadProbeOptionsFromString(probeConfig);

                                    apiUpdateProbeConfig(mDevice.getDeviceID(),probeConfig);

                                } else if (jObjBroadcast.has("t") && jObjBroadcast.getInt("t") == 3) {

                                    try {

                                        JSONArray arrSSID = new JSONArray();
                                        JSONArray jsonSSIDs = jObjBroadcast.getJSONArray("s");
                                        // Blank SSIDs are dropped; the result is stored on the
                                        // device as {device: id, ssids: [...]} and announced with
                                        // privora_wifi_site_scan_received.
                                        for (int a = 0; a<jsonSSIDs.length(); a++) {
                                            String thisSSID = jsonSSIDs.getJSONObject(a).getString("ssid");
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

                                // 'deviceid', 'boardid', 'versionJava', 'versionUtils' and
                                // 'versionNode' are required, and a missing one aborts handling in
                                // the JSONException catch; model, firmware version, degree type
                                // and temperature filter are optional.
                                JSONObject jDeviceInfo = new JSONObject(data);
                                FBDevice existingDevice = userDevices.getItem(jDeviceInfo.getString("deviceid"));

                                if (existingDevice != null) {

                                    Boolean updateRequired = false;
                                    if (existingDevice.isBleConnected() == false) {
                                        updateRequired = true;
                                    }

                                    // The address is stored before startDeviceBLE, which looks the
                                    // device up again by this address.
                                    existingDevice.setBleAddress(deviceAddress);
                                    existingDevice.setBleConnected(true);
                                    // Counts an identified account device toward
                                    // numberOfPotentialFireBoards; scanDevices resets it to zero
                                    // at the start of each scan.
                                    numberOfFireBoardsIdentified++;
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

                                    try {
                                        // A missing degreeType defaults to 2, and a missing 'tf'
                                        // flag defaults the temperature filter to 1; 'tf' true
                                        // maps to 1 and false to 0.
                                        existingDevice.setDegreeType(jDeviceInfo.getInt("degreeType"));
                                    } catch (Exception e) {
                                        existingDevice.setDegreeType(2);
                                    }

                                    try {
                                        existingDevice.setTemperatureFilter((jDeviceInfo.getBoolean("tf")) ? 1 : 0);
                                    } catch (Exception e) {
                                        existingDevice.setTemperatureFilter(1);
                                    }


                                    existingDevice.setDeviceInfo(jDeviceInfo);

                                    // Enable BLE subscription for this device
                                    addToNearbyFireBoards(existingDevice);
                                    // bleSubscribed is cleared before startDeviceBLE, so a device
                                    // that identifies again gets the subscription, clock and auth
                                    // writes once more.
                                    existingDevice.setBleSubscribed(false);
                                    startDeviceBLE(userDevices.getItemByAddress(deviceAddress));

                                    // Tells the Bluetooth helper this address belongs to the
                                    // account; unknown devices below are marked false.
                                    fbBLE.setInAccount(deviceAddress, true);

                                } else {
                                    // An unknown device lowers the target count. Example: a scan
                                    // finds 3 devices and one is not in the account, so the target
                                    // becomes 2 and UIFireBoardsReady goes out after two account
                                    // devices identify.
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
                                    // The claimed-status request uses the device id, and its reply
                                    // updates this nearby device through the device_id branch of
                                    // that handler.
                                    apiClaimedStatus(jDeviceInfo.getString("deviceid"));

                                }

                                Log.d("bdr","Checking : " + numberOfFireBoardsIdentified + " vs " + numberOfPotentialFireBoards);

                                // If all devices discovered, send the trigger events to the UI
                                if (numberOfFireBoardsIdentified == numberOfPotentialFireBoards) {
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
                                // The Wi-Fi check uses the device found by address, before any
                                // 'deviceID' in the log replaces it.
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

                                // A 'uuid' field makes that account device the target instead of
                                // the sender.
                                if (tData.has("uuid")) {
                                    try {
                                        final String uuid = tData.getString("uuid");
                                        mDevice = userDevices.getItem(uuid);
                                    } catch (JSONException e) {
                                        Log.e("PrivoRaError", e.toString());
                                        e.printStackTrace();
                                    }
                                }

                                // handleTempLog returns true only when the reading went to the
                                // templog store; instant readings and readings with 'p' false do
                                // not touch sessions here.
                                Boolean dataProcessed = handleTempLog(mDevice, date, temp, degreeType, channel, "bluetooth", tData);
                                Session currentSession = getLatestKnownSession();

                                if (dataProcessed) {
                                    // With stored data: no session creates an auto-sync session
                                    // with id -1; 25200000 ms is 7 hours, so a session that ended
                                    // 3 hours ago is reopened by clearing its end date, while one
                                    // that ended 8 hours ago gets a new -1 session. An open
                                    // session is left alone.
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
                                // Drive logs with five or fewer fields are ignored; longer ones
                                // update the device, the temp log manager and drive programs.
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

                                // The source argument 2 marks Bluetooth and the MQTT path passes
                                // 1; handleSensorListChange does not read it.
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

                                // 'status_type' and 'ssid' are required; the device is found by
                                // address, and UIWifiStatusUpdate carries its id and the status.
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
                                    // Error codes 'authentication_failure' and 'network_not_found'
                                    // get their own messages; any other code shows the generic
                                    // unknown-error text, and the code is also sent as an 'info'
                                    // status log.
                                    String errorMessage = PrivoRaUtility.getApplication().getResources().getString(R.string.unknown_wifi_error);
                                    String titleMessage = PrivoRaUtility.getApplication().getResources().getString(R.string.wifi_error_title);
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
                                Log.d("PrivoRaBleDebug", "GFSTATS: Bytes: " + data.getBytes("UTF-8").length);
                            } catch (Exception e) {

                            }
                            // Gap-fill data that is not JSON is still republished; only the 'uuid'
                            // override needs it parsed.
                            JSONObject obj;
                            try {
                                obj = new JSONObject(data);
                            } catch (JSONException e) {
                                obj = null;
                            }

                            // The target is the sender by address unless the payload names another
                            // account device by 'uuid'.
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

                            // The raw payload is republished on the device's 'autofill' topic
                            // through publishDeviceMQTT, which wraps it as JSON; if it is not a
                            // JSON object, the envelope carries only the topic.
                            publishDeviceMQTT(device.getDeviceID(),"autofill", data);

                            final String deviceId = device.getDeviceID();

                            // GapFillSent is sent from the main looper with the resolved device
                            // id.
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
    private String current_notification_token;
    /**
     * Holds at most one token update built while the API was not ready or the user not
     * authenticated; a later call overwrites it, and the PrivoRaAuthenticate success branch sends
     * and clears it.
     */
    private Intent queuedNotificationTokenUpdateIntent = null;
//Stored pending notification token update
    private DriveProgramManager driveProgramManager;
    /**
     * Devices identified in the current scan; the device-info branch compares it with
     * numberOfPotentialFireBoards to decide when UIFireBoardsReady goes out.
     */
    private int numberOfFireBoardsIdentified;
    private int numberOfPotentialFireBoards;
    /**
     * Shared by the Bluetooth and notification prompts: while true neither asks again, and each
     * prompt clears it 5 seconds later.
     */
    private boolean askingPermission;
    private Handler mPersistentUpdateHandler = null;
    private HandlerThread mPersistentUpdateHandlerThread = null;
    private Runnable mPersistentUpdateRunnable = null;
    /**
     * Time of the last status log sent; sendStatusLog drops any log within 2 seconds of it.
     */
    private Date lastStatusLog;
    //Handler for MQTT checks
    private Handler mMQTTStatusCheckHandler;
    private Runnable mMQTTStatusCheckRunnable;
    //Event tracking
    private boolean driveActive;
    //Handlers for creating the session groups
    private Handler mSessionsHandler = null;
    /**
     * Loader thread for session replies, created on the first PrivoRaGetSessions reply and kept
     * for the instance's life.
     */
    private HandlerThread mSessionsHandlerThread = null;
    //Handler for processing chart data
    private Handler mProcessChartDataHandler = null;
    private HandlerThread mProcessChartDataHandlerThread = null;
    //No activity timer
    private Handler mNoActivityHandler = null;
    private HandlerThread mNoActivityHandlerThread = null;
    //Caching object for local data of the service
    private PrivoRaCache fbCache;
    //Log file object
    public FBTempLogManager fbTempLogManager;
    //Channel editing
    private FBChannel editedChannel;
    //Analyze Manager
    public AnalyzeManager analyzeManager;
    //Wifi Scan
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        // Registered on the application context in the constructor and removed by reset. Results
        // replace nearbySSID; the notification is built with apiIntent, so its action is
        // 'APIRequest' with 'UIFBWifiResults' as the apiRequest extra.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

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
    //Background scan
    private HandlerThread mBackgroundScanHandlerThread;
    private Handler mBackgroundScanHandler;
    private Runnable mBackgroundScanRunnable;

    /**
     * setContext runs first, so the four local receivers are registered before the shared helpers
     * are created with this instance. MQTT then connects, the Wi-Fi receiver is registered and a
     * Wi-Fi scan starts. The background Bluetooth scan repeats every 600000 ms, which is 10
     * minutes, with its first run 10 minutes after construction.
     */
    private PrivoRaService(Context ctx) {

        this.setContext(ctx);

        // Initialize dependencies
        fbBLE = PrivoRaBluetooth.getInstance(this);
        driveProgramManager = DriveProgramManager.getInstance(this);

        authenticated = false;
        fbGapFill = PrivoRaGapFill.getInstance(this);
        fbTempLogManager = FBTempLogManager.getInstance();

        fbCache = PrivoRaCache.getInstance();
        analyzeManager = AnalyzeManager.getInstance(PrivoRaUtility.getApplication());

        // Clears the cached current drive device, so getActiveDriveDevice falls back to
        // getDefaultDriveDevice until one is chosen.
        commitData("FBCurrentDriveDevice",null);
        startMQTT();

        // Set up listeners
        wirelessDevicesInRange     = new JSONObject();
        mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        ctx.getApplicationContext().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Create the bluetooth background scanning timer
        mBackgroundScanHandlerThread = new HandlerThread("FBBluetoothScanner");
        mBackgroundScanHandlerThread.start();
        mBackgroundScanHandler = new Handler(mBackgroundScanHandlerThread.getLooper());
        mBackgroundScanRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The background pass does nothing until the user is authenticated and
                    // Bluetooth permission is held, but it keeps rescheduling itself.
                    if (getAuthenticated() && hasBLEPermission()) {
                        fbBLE.connectedFireBoards();
                        scanDevices(true);
                    }
                } catch(Exception e) {
                    Log.e("PrivoRaError","Error attempting to run bakground scan");
                } finally {
                    // Rescheduling in finally keeps the 10-minute loop alive even when a pass
                    // throws; only reset removes the callback.
                    Log.d("PrivoRaDebug","Queueing ble background scanner to run again");
                    mBackgroundScanHandler.postDelayed(mBackgroundScanRunnable,600000); // Schedule this to run again, in the finally block
                }
            }
        };
        Log.d("PrivoRaDebug","Queueing ble background scanner to run the first time");
        mBackgroundScanHandler.postDelayed(mBackgroundScanRunnable,600000);

        scanWifi();

    }

    // A public singleton method for use when we don't have context
    public static synchronized PrivoRaService getInstance(Context context) {
        // The argument is ignored: the instance is built with the application context, and
        // synchronized keeps two first calls from creating two instances.
        if (mInstance == null) {
            mInstance = new PrivoRaService(PrivoRaApplication.getContext());
        }
        return mInstance;
    }


    public void setContext(Context context) {
        if(context == null) {
            Log.e("PrivoRaError", "Attempting to setContext with null Context on FBService");
            return;
        }
        // Only allow a context change if we were able to successfully unregister receivers
        if(unregisterReceivers()) {
            // unregisterReceivers returns true on every path, so the context is replaced here and
            // the receivers are registered again under it.
            mCtx = context;
            String ctxString = (mCtx==null) ? "" : mCtx.toString();
            Log.d("PrivoRaDebug", "Setting context on PrivoRaService:  mCtx=" + ctxString);
            if (mCtx != null) {
                registerReceivers();
            }
        }
    }


    // This method registers each of our receivers
    private void registerReceivers() {

        Log.d("PrivoRaDebug", "Registering Receivers on PrivoRaService");

        // The MQTT Receiver
        IntentFilter mqttRecieverIntentFilter = new IntentFilter("PrivoRaMQEvent");
        // The MQTT receiver listens for PrivoRaMQEvent, the drive program receiver for four drive
        // program actions, the Bluetooth receiver for PrivoRaBluetoothEvent and the API receiver
        // for PrivoRaAPIEvent.
        LocalBroadcastManager.getInstance(mCtx).registerReceiver(mMQTTReceiver, mqttRecieverIntentFilter);

        // Drive Program events
        IntentFilter dpRecieverIntentFilter = new IntentFilter("FBDriveProgramSendChanges");
        dpRecieverIntentFilter.addAction("FBDriveProgramDeleteStep");
        dpRecieverIntentFilter.addAction("FBDriveProgramDelete");
        dpRecieverIntentFilter.addAction("FBDriveProgramUpdated");
        LocalBroadcastManager.getInstance(mCtx).registerReceiver(mDriveProgramReceiver, dpRecieverIntentFilter);

        // The Bluetooth Receiver
        IntentFilter bluetoothRecieverIntentFilter = new IntentFilter("PrivoRaBluetoothEvent");
        LocalBroadcastManager.getInstance(mCtx).registerReceiver(mBluetoothReceiver, bluetoothRecieverIntentFilter);

        // The API Receiver
        IntentFilter apiReceiverIntentFilter = new IntentFilter("PrivoRaAPIEvent");
        LocalBroadcastManager.getInstance(mCtx).registerReceiver(mAPIReceiver, apiReceiverIntentFilter);

    }

    // Unregisters the MQTT, Bluetooth and API receivers; always reports success
    private boolean unregisterReceivers() {
        Log.d("PrivoRaDebug", "Unregistering receivers on PrivoRaService");

        try {
            // Unregistering uses the current mCtx, before setContext replaces it.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mCtx);
            manager.unregisterReceiver(mMQTTReceiver);
            manager.unregisterReceiver(mBluetoothReceiver);
            manager.unregisterReceiver(mAPIReceiver);
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            return true;
        }
        return true;
    }

    // This method configures our MQTT connections
    public void startMQTT() {

        // The callback set here handles broker messages directly, alongside the PrivoRaMQEvent
        // broadcasts handled by mMQTTReceiver, and it covers more topics than that receiver.
        fbMQTT = PrivoRaMQTT.getInstance(this);
        fbMQTT.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // On every connect or reconnect, all device and user topics are subscribed again
                // and the gap-fill keep-alive restarts with 30000; a failure there is only logged.
                Log.d("PrivoRaMQDebug", "MQTT Connected : result of reconnect? " + (reconnect ? "yes" : "no"));
                // Let's (re)subscribe to all of our connected devices and the user
                for (FBDevice device : userDevices.getList()) {
                    startDeviceMQ(device);
                    startDeviceIPCMQ(device);
                }
                startUserMQ();
                try {
                    fbGapFill.restartKeepAlive(30000, false);
                } catch (Exception e) {
                    Log.e("PrivoRaError", "Error restarting keepAlive timer after MQTT_CONNECTED");
                }
            }

            @Override
            public void connectionLost(Throwable cause) {

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // parts[0] is an ipc prefix or a device id, and parts[1] the user id or a device
                // subtopic.
                String[] parts = topic.split("/");
                try {
                    JSONObject data = new JSONObject(message.toString());
				    Log.d("PrivoRaMQDebug", "Received message: " + message.toString());

                    // ipc04 / ipc05 messages trigger a device refresh
		    if(parts[0].equals("ipc04") || parts[0].equals("ipc05"))
		    {
			    // ipc04 and ipc05 arrive on per-device topics from startDeviceMQ and refetch the
			    // device list; the chain below still runs for the same message.
			    apiGetDevices(true);
		    }

                    if(parts[0].equals("ipc07") || parts[0].equals("ipc08")) {
                        // ipc07 and ipc08 arrive on the user's topics from startUserMQ and refetch
                        // the profile.
                        apiGetUserDetails(true);
                    }
                    else if (parts[0].equals("ipc01")) {
                        try {

                            // Make sure the message is _for this user_ --if it's not, just disregard
                            String currentUserProfileId = getUserProfile().getString("id");
                            // Only messages whose second part is this user's id are handled; a
                            // profile without 'id' throws and the message is dropped.
                            if(parts[1].equals(currentUserProfileId)) {

                                if(data.getString("type").equals("sessionid")) {

                                    // Make sure we don't already have it
                                    if(userSessions.getItem(data.getInt("id")) == null) {
                                        // Create it, to be filled in with more data later
                                        Session nSession = new Session(data.getInt("id"), "New Session");
                                        // The new session uses the current time as created and
                                        // start date and is titled 'New Session' until the detail
                                        // reply fills it in.
                                        nSession.setCreatedDate(new Date());
                                        nSession.setStartDate(new Date());
                                        try {
                                            // Carry the devices of the previous Session over to the new Session
                                            Session previousSession = userSessions.getSortedList().get(0);
                                            // Devices are copied from the newest sorted session;
                                            // with no sessions get(0) throws, which is logged, and
                                            // the new session starts without devices.
                                            if(previousSession.getDevices() != null) {
                                                nSession.setDevices(previousSession.getDevices());
                                            }
                                        } catch(Exception e) {
                                            Log.e("PrivoRaError", "Could not find previousSession after receiving ipc01 :" + e.toString());
                                        }

                                        userSessions.addItem(nSession);
                                        userSessions.getSortedList();

                                        // Trigger a detail API request for the Session
                                        apiGetSessionDetail(data.getInt("id"));
                                    }

                                    // Also refresh the devices on the user after a short delay
                                    final Handler deviceRefreshHandler = new Handler();
                                    // The device list is refetched 4.4 seconds later, for new and
                                    // already known session ids alike.
                                    deviceRefreshHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            apiGetDevices(false);
                                        }
                                    }, 4400);

                                    // Tell the UI that we have a new session
                                    Intent uiIntent = new Intent("UISessionCreated");
                                    // The id is sent as a string extra, the same form
                                    // insertDummySession uses.
                                    uiIntent.putExtra("sessionid", data.getString("id"));
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(uiIntent);
                                }
                                Log.d("PrivoRaMQDebug", data.toString());
                            }
                        } catch (JSONException e) {
                            Log.e("PrivoRaMQError", e.toString());
                        }
                    }


                    // This is a device (parts[0] is deviceID, parts[1] is a subtopic)
                    else if (userDevices.hasItem(parts[0])) {
                        // For device topics parts[0] is the device id and parts[1] the subtopic.
                        FBDevice device = userDevices.getItem(parts[0]);

                        // Handling a Temp Update message?
                        if(parts[1] != null && parts[1].matches("(.*)templog(.*)")) {

			    Integer degreetype = null;

			    try{
				// get degree type
				degreetype = data.getInt("degreetype");
			    } catch (JSONException e) {
				degreetype = 1;
			    }
                            handleTempLog(device, data.getString("date"), data.getDouble("temp"), degreetype, data.getInt("channel"), "mqtt", data);
                        }
                        // Handling DeviceLog Updates
                        else if (parts[1].equals("devicelog")) {

                            // 'deviceID' is required on this path: getString throws when it is
                            // missing, and the outer catch drops the whole message.
                            if (data.getString("deviceID") != null) {
                                device = userDevices.getItem(data.getString("deviceID"));
                            }

                            if (device.isSensor()) {
                                Log.d("PrivoRaDebug", "Sensor device log received, forwarding to paired device");
                            }
                            device.setDeviceLog(data);

                            // Broadcast to the UI that we have a device log update
                            Intent uiIntent = new Intent("UIDeviceLogUpdate");
                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(uiIntent);
                            Log.d("PrivoRaDebug", "Device Log Update Notified");
                        } else if(parts[1].equals("status")) {
                            // A status message without 'status_type' is ignored here rather than
                            // rejected.
                            if(data.has("status_type")) {
                                device.setWifiStatus(data.getString("status_type"));
                            }
                        } else if (parts[1].equals("drivelog")) {
                            device.setDriveLog(data);
                            fbTempLogManager.processDriveLog(data, device.getDeviceID());

                            if(data.has("programinfo")) {
                                driveProgramManager.processDriveProgramInfoUpdate(device.getDeviceID(), data.getJSONObject("programinfo"));
                            }

                            // Broadcast to the UI that we have a drive log update
                            Intent uiIntent = new Intent("UIDeviceDriveLogUpdate");
                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(uiIntent);
                            Log.d("PrivoRaDebug", "Drive Log Update Notified");

                        } else if (parts[1].equals("sensor_list")) {

                            // Source 1 marks MQTT; handleSensorListChange does not read it.
                            handleSensorListChange(data, device.getDeviceID(), 1);

                        } else if (parts[1].equals("wireless_devices_in_range")) {

                            processWirelessDevicesInRange(data, device);

                        }

                    } else if (parts[0].equals("ipc06")) {
                        // A drive program message
                        driveProgramManager.processDriveProgramMessage(data, "DriveProgramMQTT");
                    }

                }
                catch(JSONException e) {
                    Log.e("PrivoRaMQError", e.toString());
                    e.printStackTrace();
                }
            }
        });

        // Connects, or keeps an existing connection; subscriptions follow in connectComplete.
        fbMQTT.ensureConnection();
    }

    public void publishMQTT(String topic, String payload) {
        fbMQTT.publish(topic, payload);
    }

    /**
     * Wraps a device message as {topic, payload} and sends it through the API's device MQTT
     * request, not through fbMQTT. Example: topic 'status' with '{"text":"x"}' becomes {topic:
     * 'status', payload: {text: 'x'}}. A payload that is not a JSON object is logged and the
     * envelope goes out with only the topic.
     */
    public void publishDeviceMQTT(String deviceID, String topic, String payload) {
        // This is for a mesage that is to be sent to a specific device;
        // it is wrapped with its topic and payload before sending

        JSONObject details = new JSONObject();

        try {
            details.put("topic", topic);
            details.put("payload", new JSONObject(payload));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }

        sendDeviceMQ(deviceID, details.toString());
    }


    // Adds a placeholder session holding the current devices
    private void insertDummySession(int id) {
        // Id -1 marks a local auto-sync session, which the sessions reply keeps and
        // removeAutoSyncSessions deletes; the created time is rounded to a minute and reused as
        // the start date.
        Session tempSession = new Session(id, "Auto Sync");
        tempSession.setCreatedDate(PrivoRaUtility.roundDateToNearestMinute(new Date(), -1.0, true));
        tempSession.setStartDate(tempSession.getCreatedDate());

        JSONObject dev = new JSONObject();
        try {
            // Snapshots every account device's JSON keyed by id, so the session lists the devices
            // present when it began.
            for(String key : userDevices.getDeviceIDs()){
                dev.put(key, userDevices.getItem(key).toJSON());
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", "No devices able to be added to dummy session : " + e.toString());
        }
        tempSession.setDevices(dev);

        userSessions.addItem(tempSession);
        userSessions.sortByEndDate();

        // Tell the UI that we have a new session
        Intent uiIntent = new Intent("UISessionCreated");
        uiIntent.putExtra("sessionid", String.valueOf(id));
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(uiIntent);
    }

    // This private method updates "isReady" and sends a UI broadcast
    // if it matches the criteria
    private void setIsReady(int index, Boolean setting) {
        // Callers only set flags while not yet ready; the call that completes all three broadcasts
        // UIReadyForInteraction.
        isReady[index] = setting;
        if(isReadyForInteraction()) {
            Log.d("PrivoRaDebug", "We are ready for interaction!");
            // Let's broadcast a message to the UI letting them know we can begin interaction
            Intent uiIntent = new Intent("UIReadyForInteraction");
            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(uiIntent);
        }
    }

    public Boolean isReadyForInteraction() {
        Log.d("PrivoRaDebug", "Checking value of isReadyForInteraction");
        Boolean ready = true;
        // Ready only when every flag is true: {true, true, false} yields false.
        for(int a=0; a<isReady.length; a++) {
            ready = isReady[a] ? ready : false;
        }
        return ready;
    }

    public void reset() {
        // Create a fresh instance with the current context
        Log.d("PrivoRaDebug", "RESET PrivoRaService");
        // Tears down this instance's receivers, the Wi-Fi scan receiver and the background scan
        // thread, then builds a new instance; it starts with empty device and session collections
        // and replaces the shared static helpers.
        unregisterReceivers();
        LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(mDriveProgramReceiver);
        try {
            mCtx.getApplicationContext().unregisterReceiver(mWifiScanReceiver);
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }
        mBackgroundScanHandler.removeCallbacks(mBackgroundScanRunnable);
        mBackgroundScanHandlerThread.quit();
        mInstance = new PrivoRaService(mCtx);
    }

    public void wipeData() {
        // Clears everything in the cache, including the token, cached profile and alert ids.
        fbCache.wipeData();
    }

    public void commitData(String key, String value) {
        fbCache.commitData(key, value);
    }

    public String readData(String key) {
        return fbCache.readData(key);
    }

    public boolean isCommercialUser() {
        JSONObject userProfile = getUserProfile();
        boolean commercialUser = false;

        try {
            JSONObject userProfileU = userProfile.getJSONObject("userprofile");
            // Commercial status comes from 'commercial_user' inside the nested 'userprofile'
            // object; a missing object or key gives false.
            commercialUser = (userProfileU != null && userProfileU.has("commercial_user") && userProfileU.getBoolean("commercial_user"));
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception isCommercialUser : %s", e));
        }

        return commercialUser;
    }

    public JSONArray getNFCTags() {
        JSONArray nfcTags = new JSONArray();

        try {
            // A profile without an 'nfc' array yields an empty array.
            nfcTags = getUserProfile().getJSONArray("nfc");
        } catch (JSONException e) {
            // No tags, keep the empty array
        }

        return nfcTags;
    }

    public JSONObject getNFCTagByNFCUID(String nfcUID) {
        JSONArray tags = getNFCTags();
        JSONObject temp = null;

        try {
            // Returns the first tag whose 'nfcuid' matches; with no match the last tag examined is
            // returned, and null only when there are no tags.
            for (int iii = 0; iii < tags.length(); iii++) {
                temp = tags.getJSONObject(iii);
                if (temp.getString("nfcuid").equals(nfcUID)) {
                    return temp;
                }
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        return temp;
    }

    // Save and push an NFC Edit
    public void saveNFCTag(JSONObject tag) {

        // Sends the edit to the API first, then mirrors it locally: the matching cached tag gets
        // the new label, limits and degree type, and the profile is cached again.
        apiUpdateNFCTag(tag.toString());

        JSONArray instantReadings = new JSONArray();

        try {
            JSONObject userProfile = getUserProfile();
            JSONArray tags = userProfile.getJSONArray("nfc");
            JSONObject temp = null;
            for (int iii = 0; iii < tags.length(); iii++) {
                temp = tags.getJSONObject(iii);
                if (temp.getString("nfcuid").equals(tag.getString("nfcuid"))) {
                    try {
                        // A tag missing 'label', 'temp_min', 'temp_max' or 'degreetype' is logged,
                        // and fields put before the failure stay changed.
                        temp.put("label", tag.getString("label"));
                        temp.put("temp_min", tag.getInt("temp_min"));
                        temp.put("temp_max", tag.getInt("temp_max"));
                        temp.put("degreetype", tag.getInt("degreetype"));
                    } catch (JSONException e) {
                        Log.e("PrivoRaError", e.toString());
                        e.printStackTrace();
                    }
                }
            }
            // Cache the updated profile
            commitData("userDetails", userProfile.toString());
        } catch (JSONException e) {
            // No NFC tags
        }

        // Let's also update intantaneous readings if a current session exists
        Session latestSessionKnown = getLatestKnownSession();
        // Instant readings of an open session, one with no end date, take their labels from the
        // updated tags.
        if (latestSessionKnown != null && latestSessionKnown.getEndDate() == null) {
            // Looks like a session is running, let's update those labels
            instantReadings = latestSessionKnown.getInstantReadings();
            JSONObject temp = null;
            for (int iii = 0; iii < instantReadings.length(); iii++) {
                try {
                    temp = instantReadings.getJSONObject(iii);
                    // A reading without 'nfcuid' throws and is skipped.
                    if (temp.getString("nfcuid") != null) {
                        temp.put("label", getNFCTagByNFCUID(temp.getString("nfcuid")).getString("label"));
                    }
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
            }
        }

        // And send the tags to all FBXIR devices
        for (FBDevice device : userDevices.getList()) {
            // The model is compared case-sensitively with 'FBXIR'; matching devices receive the
            // full tag list.
            if (device.getModel().equals("FBXIR")) {
                sendNFCTags(device);
            }
        }

    }

    public void sendNFCTags(FBDevice device) {
        JSONObject nfcData = null;
        try {
            JSONArray tags = getNFCTags();
            nfcData = new JSONObject();
            // The whole tag list goes out with request_type 'nfc_tag' and op 'load' over
            // Bluetooth.
            nfcData.put("request_type", "nfc_tag");
            nfcData.put("op", "load");
            nfcData.put("tags", tags);
            sendDatatoPrivoRa(device, nfcData.toString());
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
    }


    public boolean isBetaTester() {
        JSONObject userProfile = getUserProfile();
        boolean betaTester = false;

        try {
            JSONObject userProfileU = userProfile.getJSONObject("userprofile");
            // Beta status comes from 'beta' in the nested 'userprofile' object; absent means
            // false.
            betaTester = (userProfileU != null && userProfileU.has("beta") && userProfileU.getBoolean("beta"));
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception isBetaTester : %s", e));
        }

        return betaTester;
    }

    public boolean isAnalyzeEnabled() {
        JSONObject userProfile = getUserProfile();
        boolean analyzeEnabled = false;

        try {
            JSONObject userProfileU = userProfile.getJSONObject("userprofile");
            // Enabled unless the profile says otherwise
            analyzeEnabled = (userProfileU != null && userProfileU.has("analyze_enabled")) ? userProfileU.getBoolean("analyze_enabled") : true;
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception isBetaTester : %s", e));
        }

        return analyzeEnabled;
    }

    public Context getContext() {
        return mCtx;
    }

    public Activity getActivity() {
        return PrivoRaUtility.getCurrentActivity();
    }

    public Context getApplicationContext() {
        // Requires mCtx to be set; it is null only before the first setContext.
        return mCtx.getApplicationContext();
    }

    // This method lets the user refresh their notification token
    public void refreshNotificationToken() {
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(new Intent("FBNotificationRefreshToken"));
    }

    public void login(String username,String password) {
        apiLogin(username,password);
    }

    // Builds an API request intent
    private Intent apiIntent(String apiRequest) {
        // Every API request shares the action 'APIRequest' and names itself in 'apiRequest';
        // mAPIReceiver matches replies by these names in the 'call' extra.
        Intent intent = new Intent("APIRequest");
        intent.putExtra("apiRequest", apiRequest);
        return intent;
    }

    @Override
    public void apiLogin(String username, String password) {
        Intent login = apiIntent("PrivoRaLogin");
        login.putExtra("username", username);
        login.putExtra("password", password);
        // Credentials travel as extras of an in-process broadcast to the API component.
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(login);
    }

    @Override
    public void apiAuthenticate(String token) {
        Intent auth = apiIntent("PrivoRaAuthenticate");
        // The argument only decides whether a token is attached; the attached value is read from
        // the cache, so callers must commit the token first.
        if(token!=null) {
            auth.putExtra("token", readData("token"));
        }
        Log.d("PrivoRaAPIDebug", "Telling the API we'd like to authenticate");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(auth);
    }

    @Override
    public void apiGetFlaggedModels() {
        Intent c = apiIntent("PrivoRaGetFlaggedModels");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(c);
    }

    @Override
    public void apiGetRealtimeData() {
        Intent c = apiIntent("PrivoRaGetRealtime");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(c);
    }

    @Override
    public void apiGetSessions() {
        Intent c = apiIntent("PrivoRaGetSessions");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(c);
    }

    @Override
    public void apiGetDevices(boolean reset) {
        Intent c = apiIntent("PrivoRaGetDevices");
        if(reset) {
            // The 'reset' extra is added only on request; activation, deactivation and ipc04/ipc05
            // messages ask for it.
            c.putExtra("reset", true);
        }
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(c);
    }

    @Override
    public void apiClearFlags(String clearRequest) {
        Intent intent = apiIntent("PrivoRaApiClearFlags");
        // Called with 'PrivoRaGetDevices' by addPrivoRa and removePrivoRa before the device list
        // changes.
        intent.putExtra("flag", clearRequest);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void apiGetDrivePrograms() {
        Intent intent = apiIntent("FBAPIGetDrivePrograms");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void apiClaimedStatus(String deviceID) {
        Intent intent = apiIntent("PrivoRaClaimedStatus");
        // Called with a device id from the device-info branch and with a serial number from
        // processWirelessDevicesInRange; the reply handler checks both serial_number and
        // device_id.
        intent.putExtra("deviceID", deviceID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    @Override
    public void apiDeviceActivate(String deviceID, String newDevice) {
        Intent i = apiIntent("PrivoRaDeviceActivate");
        // newDevice carries the activation JSON built by addPrivoRa; the reply refetches devices
        // on success or clears a failed sensor from the activation queue.
        i.putExtra("deviceID", deviceID);
        i.putExtra("newDevice", newDevice);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateNFCTag(String nfcData) {
        Intent i = apiIntent("FBAPINFCTagUpdate");
        i.putExtra("nfcData", nfcData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void apiDeviceDeactivate(String deviceID) {
        Intent i = apiIntent("PrivoRaDeviceDeactivate");
        i.putExtra("deviceID", deviceID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateProbeConfig(String deviceID, String probeConfig) {
        Intent i = apiIntent("PrivoRaUpdateProbeConfig");
        i.putExtra("deviceID", deviceID);
        JSONObject j = new JSONObject();
        try {
            // The configuration string is wrapped as {options: <string>}; a JSON failure skips the
            // request without logging.
            j.put("options", probeConfig);
            i.putExtra("probeConfig", j.toString());
            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void apiGetSessionDetail(Integer sessionID) {
        Intent i = apiIntent("FBAPIGetSessionDetail");
        // The reply updates or creates the session with this id and broadcasts
        // UISessionDetailUpdate.
        i.putExtra("sessionID", sessionID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetLatestSession() {
        Intent i = apiIntent("FBAPIGetLatestSession");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetSessionShare(Integer sessionID) {
        Intent i = apiIntent("FBAPIGetSessionShare");
        // The reply marks the session shared and opens the share chooser from the current
        // activity.
        i.putExtra("sessionID", sessionID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetSessionChart(Integer sessionID) {
        Intent i = apiIntent("FBAPIGetSessionChart");
        i.putExtra("sessionID", sessionID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void sendAccountMQ(String packet) {
        Intent i = apiIntent("FBAPISendAccountMQ");
        i.putExtra("message", packet);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void sendDeviceMQ(String deviceID, String message) {
        Intent i = apiIntent("FBAPISendDeviceMQ");
        // Device messages go through the API component, not fbMQTT; publishDeviceMQTT and the
        // sensorevents senders use this path.
        i.putExtra("deviceID", deviceID);
        i.putExtra("message", message);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetDeviceDriveData(String deviceID, String deviceStartTime, String deviceStopTime) {
        Intent i = apiIntent("PrivoRaGetDeviceDriveData");
        i.putExtra("deviceID", deviceID);
        // Dates are passed through as formatted strings; the PrivoRaGetDevices branch sends a
        // 24-hour window ending now.
        i.putExtra("startDate", deviceStartTime);
        i.putExtra("stopDate", deviceStopTime);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetHistoricalChart(String device_channels, String time_range) {
        Intent i = apiIntent("FBAPIGetHistoricalSessionChart");
        i.putExtra("device_channels", device_channels);
        i.putExtra("time_range", time_range);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }



    @Override
    public void apiClearToken() {
        // Asks the API component to reset; logout calls this one second after starting, when the
        // cached token has been cleared.
        Intent i = apiIntent("FBAPIReset");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiStart() {
        // If the API service is not running it is started; otherwise an APIReady event is sent
        // locally, so apiReady turns true without a restart.
        if (!PrivoRaUtility.isMyServiceRunning(PrivoRaAPI.class)) {
            ((PrivoRaApplication) getApplicationContext()).startAPIService();
        } else {
            Intent intent = new Intent("PrivoRaAPIEvent");
            intent.putExtra("type", "APIReady");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void apiStop() {
        Intent i = apiIntent("FBAPIDisconnect");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateDriveProgram(String program) {
        Intent i = apiIntent("FBDriveProgramUpdate");
        i.putExtra("program", program);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiDeleteDriveProgram(String programData) {
        Intent i = apiIntent("FBDriveProgramDelete");
        i.putExtra("deleteData", programData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void apiUpdateSession(Integer sessionID, String sessionData) {
        Intent i = apiIntent("FBAPIUpdateSession");
        i.putExtra("sessionID", sessionID);
        i.putExtra("sessionData", sessionData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void apiDeleteSession(Integer sessionID) {
        Intent i = apiIntent("FBAPIDeleteSession");
        i.putExtra("sessionID", sessionID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
        // The session leaves the local list at once, before the server confirms; the reply then
        // refetches sessions.
        userSessions.removeItem(sessionID);
    }

    @Override
    public void apiDeleteInstantReading(Integer sessionID, String instantReadingTs) {
        Intent i = apiIntent("FBAPIDeleteInstantReading");
        i.putExtra("sessionID", sessionID);
        i.putExtra("instantReadingData", instantReadingTs);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void updateSessionNote(Integer sessionID, String note) {
        Intent i = apiIntent("FBAPIUpdateSessionNote");
        i.putExtra("sessionID", sessionID);
        i.putExtra("noteData", note);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateChannel(String deviceID, String channelData) {
        Intent i = apiIntent("FBAPIUpdateChannel");
        Log.d("channelData", channelData);
        i.putExtra("deviceID", deviceID);
        i.putExtra("channelData", channelData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
        // The channel change is also pushed to the device's host over Bluetooth right away.
        sendChannelstoPrivoRa(userDevices.getItem(deviceID), false);
    }

    @Override
    public void apiUpdateAccount(String accountData) {
        Intent i = apiIntent("FBAPIUpdateAccount");
        i.putExtra("accountData", accountData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void apiUpdateNotificationToken(String token, Boolean delete) {
        Intent i1 = apiIntent("FBNotificationTokenUpdate");
        String versionName = null;
        try {

            // The app version comes from the current activity's package info; without an activity
            // it falls back to an empty string.
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception apiUpdateNotificationToken : %s", e));
            try {
                versionName = "";
            } catch (Exception ignored) {
            }


        }
        try {
            JSONObject j1 = new JSONObject();
            j1.put("token", token);
            // A delete sends only the token and a delete flag, and clears the cached token.
            if (delete) {
                j1.put("delete", "true");
                commitData("notificationToken", null);
            } else {
                String existingToken = readData("notificationToken");
                //Only send the token when it changed or has not been posted yet.
                if (existingToken == null || !existingToken.equals(token) || !notificationTokenPosted) {
                    commitData("notificationToken", token);
                } else {
                    return;
                }
                // OS text is 'Android <release>', with '|<security patch>' added on API 23 and
                // later; description is manufacturer|brand|model.
                String osData = "Android " + Build.VERSION.RELEASE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    osData = osData + "|" + Build.VERSION.SECURITY_PATCH;
                }
                j1.put("operating_system", osData);
                j1.put("description", Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL);
                j1.put("app_version", versionName);
            }
            i1.putExtra("tokenData", j1.toString());
            // Marked posted even when the intent is only queued below.
            notificationTokenPosted = true;
            // Sent at once only when the API is ready and authenticated is true; otherwise it
            // replaces any queued update.
            if (isApiReady() && authenticated)
                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i1);
            else queuedNotificationTokenUpdateIntent = i1;
        } catch (Exception y) {
            Log.e("PrivoRaError", "Exception updating notification token : " + y.toString());
        }
    }

    @Override
    public void apiResetPassword(String postData) {
        Intent i = apiIntent("FBAPIPasswordReset");
        i.putExtra("submitData", postData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateDevice(String deviceID, String deviceData) {
        Intent i = apiIntent("FBAPIDeviceUpdate");
        i.putExtra("deviceID", deviceID);
        i.putExtra("deviceData", deviceData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetDeviceDetail(String deviceID) {
        Intent i = apiIntent("PrivoRaGetDeviceDetail");
        i.putExtra("deviceID", deviceID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetUserDetails(boolean CheckExpired) {
        Intent i = apiIntent("PrivoRaGetUserProfile");
        if (CheckExpired) i.putExtra("reset", true);
        // The reset extra is added when CheckExpired is true, as NFC tag replies and ipc07/ipc08
        // messages request.
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetUserAnalyses() {
        Intent i = apiIntent("PrivoRaGetUserAnalyses");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateUserAnalyses(String postData) {
        Intent i = apiIntent("PrivoRaUpdateUserAnalyses");
        i.putExtra("analysesData", postData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetDeviceRecovery(String deviceID) {
        Intent i = apiIntent("PrivoRaGetDeviceRecovery");
        i.putExtra("deviceID", deviceID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiCreateAccount(String postData) {
        Intent i = apiIntent("FBAPIAccountRegister");
        i.putExtra("accountData", postData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    public void sendDatatoPrivoRa(FBDevice device, @SuppressWarnings("SameParameterValue") String data) {
        try {
            // Writes go to one fixed characteristic at the device's Bluetooth address; a null
            // device or failed write is logged.
            fbBLE.sendData(data, "c2f780ec-45e1-452b-a879-327e3140d1e8", device.getBleAddress());
        } catch (Exception e) {
            Log.e("PrivoRaBleError", "Caught in sendDatatoPrivoRa : " + e.toString());
        }
    }


    public void requestWifiSiteScan(String deviceID) {
        try {
            JSONObject j1 = new JSONObject();
            // The device's answer arrives on the broadcast characteristic as type 3 and is stored
            // with setWifiSiteScanResults.
            j1.put("request_type", "wifisitescan");
            FBDevice mFBDevice = userDevices.getItem(deviceID);
            sendDatatoPrivoRa(mFBDevice, j1.toString());
        } catch (Exception e) {
            Log.e("PrivoRaBleError", "Exception requestWifiSiteScan");
        }
    }

    public void requestBLEPermission() {
        Intent i = new Intent("BLERequest");
        // Sent through the current activity's LocalBroadcastManager, so an activity must be in the
        // foreground.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }


    public boolean hasBLEPermission() {
        try {
            boolean hasLocation;
            boolean hasScan;
            boolean canConnect;

            // API 23 to 30 needs fine location only; API 31 and later also needs BLUETOOTH_SCAN
            // and BLUETOOTH_CONNECT; API 22 and earlier returns true. Checks use the current
            // activity, and any exception, such as no activity, returns false.
            if (Build.VERSION.SDK_INT > 22 && Build.VERSION.SDK_INT < 31) {
                return ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else if (Build.VERSION.SDK_INT >= 31) {
                hasLocation = ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                hasScan = ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
                canConnect = ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                return canConnect && hasScan && hasLocation;
            }
            return true;
        } catch (Exception e) {
            Log.e("PrivoRaError", "Checking permissions for BLE : " + e.toString());
            return false;
        }
    }

    public boolean hasNotificationPermission() {
        try {
            return NotificationManagerCompat.from(PrivoRaUtility.getCurrentActivity()).areNotificationsEnabled();
        } catch (Exception e) {
            Log.e("PrivoRaError", "Checking permissions for Notifications : " + e.toString());
            return false;
        }

    }


    public boolean hasFilePermission() {
        try {
            // API 22 and earlier counts as granted; later versions need WRITE_EXTERNAL_STORAGE
            // from the current activity.
            return Build.VERSION.SDK_INT <= 22 || ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e("PrivoRaError", "Checking permissions for External Storage Writing : " + e.toString());
            return false;
        }
    }

    public void stopFireBoards() {
        fbBLE.stopFireBoards(true);
        fbGapFill.resetGapFill();
    }

    public void removeGapFillTimer(String deviceId) {
        fbGapFill.removeTimer(deviceId);
    }

    public void askBlePermission(boolean bleOff) {
        // bleOff true prompts through PrivoRaUtility without the guard; false goes through
        // askBlePermission, which checks permission and the 5-second guard.
        if (!bleOff) {
            askBlePermission();
        } else {
            PrivoRaUtility.askBLEPermission();
        }
    }

    public void askBlePermission() {
        // askingPermission blocks repeat prompts for 5 seconds; the reset runs on the main looper.
        if (!hasBLEPermission() && !askingPermission) {
            askingPermission = true;
            PrivoRaUtility.askBLEPermission();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    askingPermission = false;
                }
            }, 5000);

        }
    }

    public void askNotificationPermission() {
        // Prompts when permission is missing and no prompt ran in the last 5 seconds. If a prompt
        // is still inside that window, it retries every 15 seconds until notifications are enabled
        // or the cache holds 'denied' under 'notification_permission'.
        if (!hasNotificationPermission() && !askingPermission) {
            askingPermission = true;
            PrivoRaUtility.askNotificationPermission();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    askingPermission = false;
                }
            }, 5000);
        } else if (!hasNotificationPermission()) {
            String notifications = readData("notification_permission");
            if (notifications != null) {
                if (notifications.equals("denied")) return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    askNotificationPermission();
                }
            }, 15000);
        }
    }

    public void scanDevices(boolean silentToasts) {
        // Needs authentication and no scan in progress; missing permission triggers a prompt
        // instead of a scan.
        if (getAuthenticated() != null && getAuthenticated()) {
            if (!fbBLE.ismScanning()) {
                if (!hasBLEPermission()) {
                    askBlePermission();
                    return;
                }
                Log.d("PrivoRaDebug", "scanDevices");

                // Resets the identified count so UIFireBoardsReady compares against this scan
                // only.
                this.numberOfFireBoardsIdentified = 0;
                Log.d("PrivoRaDebug", "Starting the bluetooth scan for FireBoards");
                fbBLE.setSilentToasts(silentToasts);
                fbBLE.startScan();
            }
        } else {
            Log.d("PrivoRaDebug", "Not scanning since we are not authenticated");
        }
    }

    public void scanWifi() {
        // Results arrive later through mWifiScanReceiver, which replaces nearbySSID.
        mWifiManager.startScan();
    }

    public boolean privoraOnWifi(String deviceID) {
        try {
            // Sensors never count as on Wi-Fi; an unknown device or a null status throws and
            // returns false; only 'wifionline' returns true.
            FBDevice deviceData = userDevices.getItem(deviceID);
            if (deviceData.isSensor()) return false;
            return (deviceData.getWifiStatus()).equals("wifionline");
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception privoraOnWifi: " + e);
            return false;
        }
    }

    public Boolean getAuthenticated() {
        return authenticated;
    }

    private void setAuthenticated(Boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void loadAccount() {
        // Requests are only broadcast; their replies are handled in mAPIReceiver. The commercial
        // check reads the cached profile, so it reflects the previous profile load until the new
        // reply arrives.
        apiGetDevices(false);
        apiGetSessions();
        apiGetUserDetails(false);
        apiGetDrivePrograms();
        apiGetUserAnalyses();
        if (isCommercialUser()) triggerCommercialUserUI();
    }

    public void start() {
        Log.d("PrivoRaDebug", "Starting PrivoRaService, is the API ready? " + isApiReady());

        // While the API is not ready, apiStart is called and start retries after 2 seconds on a
        // Timer; once ready it authenticates with the cached token.
        if (isApiReady()) {
            Log.d("PrivoRaDebug", "Token present: " + (readData("token") != null));
            apiAuthenticate(readData("token"));
        } else {
            apiStart();
            //Restart soon
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    start();
                }
            };
            timer.schedule(task, 2000);
        }
        // The keep-alive setting is applied on every call, including each retry: 'true' starts the
        // foreground service, any other value or none stops it.
        String keepAlive = readData("keep_alive");
        boolean mAlive = false;
        if (keepAlive != null) {
            mAlive = Boolean.parseBoolean(keepAlive);

        }
        if (mAlive) {
            PrivoRaUtility.startForegroundService();
        } else {
            PrivoRaUtility.stopForegroundService();
        }
        commitData("slow_device", null);
        // The gap-fill interval is set to 60*60*2, which is 7200.
        fbGapFill.gap_fill_time_interval = 60 * 60 * 2;
    }


    public void logout() {
        // Memory is cleared first, then the push token is removed on the server while
        // authenticated is still true, so that request goes out at once instead of being queued;
        // the token is read before wipeData erases the cache.
        userSessions = new SessionCollection();
        userDevices = new DeviceCollection();
        userProfile = new JSONObject();

        mDeviceChartData = null;
        fbTempLogManager.clearData();
        String token = readData("notificationToken");
        if (token != null && !token.isEmpty())
            apiUpdateNotificationToken(token, true);
        wipeData();
        // Readiness is reset so the next login broadcasts UIReadyForInteraction again.
        isReady = new Boolean[3];

        isReady[0] = false;
        isReady[1] = false;
        isReady[2] = false;

        // Stops Bluetooth, gap-fill listeners and every MQTT subscription.
        fbBLE.stopFireBoards(true);
        fbGapFill.unregisterListeners();
        fbMQTT.unsubscribeAll();

        Handler handler = new Handler();
        // One second later the token and authenticated flag are cleared and the API is told to
        // reset.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commitData("token", null);
                setAuthenticated(false);
                apiClearToken();
            }
        }, 1000);
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
            }
        });
        PrivoRaUtility.stopForegroundService();
    }

    public HashMap<String, String> getWebViewHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        if (readData("token") != null) {
            // The header value is 'Token ' plus the cached token; with no token the map is empty.
            headers.put("Authorization", "Token " + readData("token"));
        }
        return headers;
    }

    private void startAllDevicesBLE() {
        for (FBDevice device : userDevices.getList()) {
            if (device.getBleAddress() != null) {
                startDeviceBLE(device);
            }
        }
    }

    public boolean startKnownDevice(String address) {
        // Only account devices are started; true means the device was found, subscribed and
        // UIFireBoardsReady was sent.
        FBDevice device = userDevices.getItemByAddress(address);
        boolean result = true;

        if (device != null) {
            device.setBleConnected(true);
            startDeviceBLE(device);
            Intent intent = new Intent("UIFireBoardsReady");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else {
            Log.d("PrivoRaBLEComm", "Ooops, startKnownDevice is returning false");
            result = false;
        }
        return result;
    }

    public FBDevice getPrivoRaBySerial(String serial) {
        for (FBDevice device : this.userDevices.getList()) {
            // Matches by board id; the first matching account device is returned.
            if (device.getBoardID().equals(serial)) {
                return device;
            }
        }
        return null;
    }

    public ArrayList<FBDevice> getFireBoardsWithS1GAntennae() {
        ArrayList<FBDevice> result = new ArrayList<FBDevice>();
        for (FBDevice device : userDevices.getList()) {
            // Collects every account device that s1gReady accepts, in list order; sensors without
            // a host take the first one.
            if (s1gReady(device)) {
                result.add(device);
            }
        }
        return result;
    }

    public boolean s1gReady(FBDevice device) {
        boolean result = false;
        if (device != null) {
            // Ready only with a recent device log whose 'auxPort' is 'fbrfd-v1'.
            if (device.isDeviceLogRecent()) {
                JSONObject o = device.getDeviceLog();
                if (o != null) {
                    try {
                        if (o.has("auxPort")) {
                            if (o.getString("auxPort").equals("fbrfd-v1")) {
                                result = true;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("PrivoRaError", e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public JSONObject getTempStatsForRange(String deviceID, int channelNumber, Date startDate, Date endDate) {
        JSONObject result = new JSONObject();
        // The cache key joins device, channel and both dates' toString, such as
        // 'dev1-2-<start>-<end>', and stores the last computation time in seconds.
        String key = String.format("%s-%s-%s-%s", deviceID, channelNumber, startDate, endDate);
        String temp = fbCache.readData(key);
        Number max = null;
        Number min = null;
        Number avg = null;
        Double sum = 0.0;
        Double count = 0.0;

        Date lastUpdated;
        boolean updateCache = true;

        // Stats are only recomputed when the cached ones are older than 5 seconds
        if (temp != null) {
            // Stats are recomputed when none were cached or the last run was more than 5 seconds
            // ago; otherwise null is returned and callers keep their old values.
            lastUpdated = new Date(Long.parseLong(temp) * 1000);
            if (PrivoRaUtility.secondsBetweenDates(lastUpdated, new Date()) > 5) {
                updateCache = true;
            } else {
                updateCache = false;
            }
        } else {
            updateCache = true;
        }

        if (updateCache) {
            // Get all the temp logs for that date
            FBTempLogDatastore dataStore = FBTempLogDatastore.getInstance();

            ArrayList<String> list = new ArrayList<>();
            list.add(deviceID);
            // Logs come back as {deviceID: {channel: {key: {temp, ...}}}}; a missing device or
            // channel returns an empty object.
            JSONObject logs = dataStore.requestDeviceTempLogs(list, startDate, endDate);
            try {
                if (logs.get(deviceID) == null) {
                    return result;
                }
                JSONObject deviceLogs = logs.getJSONObject(deviceID);
                String channel = Integer.toString(channelNumber);

                if (!deviceLogs.has(channel)) {
                    return result;
                }

                JSONObject channelLogs = deviceLogs.getJSONObject(Integer.toString(channelNumber));
                if (channelLogs == null) {
                    return result;
                }

                // Walk every data point of the channel
                Iterator<String> i = channelLogs.keys();

                // Three passes over the same keys give max, min and average. Example: temps 70, 80
                // and 90 give max 90, min 70 and avg 80.0; entries without 'temp' are skipped in
                // every pass.
                while (i.hasNext()) {
                    try {
                        JSONObject obj = channelLogs.getJSONObject(i.next());
                        if (obj != null) {
                            // Calculate High Temp
                            if (max == null || max.doubleValue() < obj.getDouble("temp")) {
                                max = obj.getDouble("temp");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // add High to JSON
                result.put("max", max);

                i = channelLogs.keys();

                while (i.hasNext()) {
                    try {
                        JSONObject obj = channelLogs.getJSONObject(i.next());
                        if (obj != null) {
                            // Calculate Low Temp
                            if (min == null || min.doubleValue() > obj.getDouble("temp")) {
                                min = obj.getDouble("temp");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                result.put("min", min);

                i = channelLogs.keys();

                while (i.hasNext()) {
                    try {
                        JSONObject obj = channelLogs.getJSONObject(i.next());
                        if (obj != null) {
                            sum += obj.getDouble("temp");
                            count++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // avg stays null with no usable points; putting a null value removes the key in
                // org.json, so callers see that stat as absent.
                if (count > 0) {
                    avg = sum / count;
                }

                result.put("avg", avg);
                // The cache timestamp is written only after a computation completes without a JSON
                // error.
                fbCache.commitData(key, Long.toString(new Date().getTime() / 1000));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            result = null;
        }

        return result;
    }

    public void setChannelTempStats(FBChannel channel, String deviceID, Date startDate, Date endDate) {
        JSONObject stats = getTempStatsForRange(deviceID, channel.getNumber(), startDate, endDate);
        // Each stat is set independently; an absent stat throws and that channel value is left
        // unchanged.
        if (stats != null) {
            try {
                channel.setRangeHighTemp(stats.getDouble("max"));
            } catch (JSONException e) {

            }

            try {
                channel.setRangeAvgTemp(stats.getDouble("avg"));
            } catch (JSONException e) {

            }

            try {
                channel.setRangeLowTemp(stats.getDouble("min"));
            } catch (JSONException e) {

            }
        }
    }

    public void requestWifiStatus(String deviceID) {
        FBDevice device = userDevices.getItem(deviceID);
        // Needs a known device with a board id; the answer arrives on the Wi-Fi status
        // characteristic and updates the device.
        if (device != null && device.getBoardID() != null) {
            Log.d("PrivoRaBleDebug", "Requesting BLE Wifi Status for " + device.getBleAddress());
            fbBLE.requestWifiStatus(device.getBleAddress());
        }
    }

    public void requestDeviceLog(String deviceID) {
        FBDevice device = userDevices.getItem(deviceID);
        if (device != null && device.getBoardID() != null) {
            Log.d("PrivoRaBleDebug", "Requesting Device Log for " + device.getBoardID());
            // Bluetooth is used while connected; otherwise an MQTT request goes to
            // '<deviceID>/device'.
            if (device.isBleConnected()) {
                fbBLE.requestDeviceLog(device.getBleAddress());
            } else {
                requestDeviceLogMQ(device.getDeviceID());
            }
        }
    }

    private void startDeviceBLE(final FBDevice device) {
        Log.d("BDR", "Starting BLE subscriptions for " + device.getBleAddress());
        // An inactive app stops every device instead of subscribing; sensors return here without
        // any writes or requests.
        if (!isApplicationActive()) {
            stopFireBoards();
            Log.d("BDR", "Stopping all fireboards.. because application is not active, triggered by device " + device.getBleAddress());
            return;
        }
        if (device.isSensor()) {
            return;
        }
        if (!device.isBleSubscribed()) {
            // A first subscription subscribes all characteristics, schedules a channel push one
            // second later on the main looper, sets the device clock with settimerx and sends the
            // encrypted token with setauthrx.
            fbBLE.subscribeAll(device.getBleAddress());
            final Handler handler = new Handler(PrivoRaUtility.getApplication().getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    sendChannelstoPrivoRa(device, false);
                }
            };
            handler.postDelayed(runnable, 1000);
            JSONObject jsonSetTimerX = new JSONObject();
            try {
                jsonSetTimerX.put("request_type", "settimerx");
                // The clock is sent as local time in 'yyyy-MM-dd HH:mm:ssZ' form plus the default
                // time zone id.
                String timeStamp = PrivoRaUtility.formatDate(new Date(), "yyyy-MM-dd HH:mm:ssZ");
                String timeZone = TimeZone.getDefault().getID();
                jsonSetTimerX.put("timestamp", timeStamp);
                jsonSetTimerX.put("timezone", timeZone);
                fbBLE.sendData(jsonSetTimerX.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", device.getBleAddress());
            } catch (JSONException e) {
                Log.e("PrivoRaError", "settimerx exception: " + e.toString());
            }
            try {
                JSONObject jsonAuth = new JSONObject();
                // encrypt returns 'results' and 'iv', sent as fi1 and fia; a failure is logged and
                // the device still counts as subscribed.
                HashMap<String, String> encryptedData = PrivoRaUtility.encrypt(readData("token"), null);
                String iv = encryptedData.get("iv");
                String result = encryptedData.get("results");
                try {
                    jsonAuth.put("request_type", "setauthrx");
                    jsonAuth.put("fi1", result);
                    jsonAuth.put("fia", iv);
                    fbBLE.sendData(jsonAuth.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", device.getBleAddress());
                } catch (JSONException e) {
                    Log.e("PrivoRaError", "Error sending jsonAuth data to PrivoRa : " + e.toString());
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", "Error encrypting authToken : " + e.toString());
            }
            device.setBleSubscribed(true);
            sendStatusLog(device.getDeviceID(), "Connected BLE: " + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL, "debug", "android", "io.privora.android.PrivoRaService");
        } else {
            sendStatusLog(device.getDeviceID(), "Connected BLE, but already subscribed: " + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL, "debug", "android", "io.privora.android.PrivoRaService");
            Log.d("PrivoRaBleDebug", "Already subscribe to characteristics? " + device.getBleAddress());
        }
        // Runs for first and repeat subscriptions alike: asks the device for wireless devices in
        // range and its sensors, then refreshes the UI.
        getWirelessDevicesInRange(device);
        getSensors(device);
        Intent intent = new Intent("UIDevicesRefreshed");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void sendChannelstoPrivoRa(FBDevice device, boolean _refresh) {
        // Channels are sent to a host: for a sensor, its paired host device is used instead. An
        // unknown device returns without sending.
        FBDevice hostDevice = userDevices.getItem(device.getDeviceID());
        if (hostDevice == null) {
            return;
        }
        if (hostDevice.isSensor()) {
            hostDevice = userDevices.getItem(hostDevice.getPairedToDeviceID());
        }
        final FBDevice _device = hostDevice;
        final JSONObject payload = new JSONObject();
        Log.d("PrivoRaAlertsDebug", "sendChannelstoPrivoRa entered : " + _device.getBoardID());
        try {
            payload.put("request_type", "channels");
            // _refresh is passed to getTrimmedChannels; a null result means nothing is written for
            // the host.
            JSONObject trimmedDevices = _device.getTrimmedChannels(_refresh);
            JSONArray arrRefreshedSensors = new JSONArray();
            // Paired sensors known to the account get their channel names as sensor_rename_channel
            // events.
            for (int i = 0; i < _device.getPairedSensors().length(); i++) {
                JSONObject tmp = _device.getPairedSensors().getJSONObject(i);
                FBDevice sensorDevice = userDevices.getItem(tmp.getString("uuid"));
                if (sensorDevice == null) continue;
                JSONObject trimmedSensors = sensorDevice.getTrimmedChannels(_refresh);
                if (trimmedSensors != null) {
                    sendSensorRenameChannelsRequest(_device, sensorDevice.getDeviceID(), sensorDevice.getBoardID(), trimmedSensors);
                }
            }
            if (trimmedDevices != null) {
                // The alert id map is cached under 'alert_ids' before the send; authentication
                // reloads it from there.
                commitData("alert_ids", arrLocalAlertIDs.toString());
                Log.d("PrivoRaAlertsDebug", "trimmed devices are not null : " + _device.getBoardID());
                payload.put("c", trimmedDevices);
                Handler h = new Handler(Looper.getMainLooper());
                final String address = _device.getBleAddress();
                // The write is posted to the main looper with the host's address captured now.
                h.post(new Runnable() {
                    public void run() {
                        Log.d("PrivoRaBleDebug", "Sending payload to PrivoRa : " + payload.toString());
                        fbBLE.sendData(payload.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", address);
                    }
                });
            } else {
                Log.d("PrivoRaAlertsDebug", "trimmed devices are null : " + _device.getBoardID());
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", "sendChannelstoPrivoRa Error : " + e.toString());
            // On any exception the same call is retried after one second, and again after each
            // further failure.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendChannelstoPrivoRa(_device, _refresh);
                    Log.d("PrivoRaDebug", "sendChannelstoPrivoRa Sending again for device : " + _device.getBoardID());
                }
            }, 1000);
        }
    }

    public Integer getAlertID(Integer serverID) {
        // Null gets a fresh id with no mapping. Example: count 4 and unmapped server id 17 return
        // 4, store {'17': 4} and leave count at 5; a second call for 17 returns 4 again. A map
        // error returns null.
        if (serverID == null) {
            return localAlertCount++;
        }
        Integer result = null;

        try {
            if (arrLocalAlertIDs.has(serverID.toString())) {
                result = arrLocalAlertIDs.getInt(serverID.toString());
            }

            if (result == null) {
                result = localAlertCount++;
                arrLocalAlertIDs.put(serverID.toString(), result);
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception getAlertID : %s", e));
        }
        return result;
    }

    private void startUserMQ() {
        JSONObject userProfile = getUserProfile();
        try {
            // Subscribes ipc01/<id>/ui, ipc07/<id> and ipc08/<id>; a profile without 'id' fails
            // all three, each logged separately.
            String topic = String.format("ipc01/%s/ui", userProfile.getString("id"));
            this.fbMQTT.subscribe(topic);
        } catch (JSONException e) {
            Log.e("PrivoRaMQError", e.toString());
        }
        try {
            String topic = String.format("ipc07/%s", userProfile.getString("id"));
            this.fbMQTT.subscribe(topic);
        } catch (JSONException e) {
            Log.e("PrivoRaMQError", e.toString());
        }
        try {
            String topic = String.format("ipc08/%s", userProfile.getString("id"));
            this.fbMQTT.subscribe(topic);
        } catch (JSONException e) {
            Log.e("PrivoRaMQError", e.toString());
        }
    }

    private void startDeviceMQ(FBDevice device) {
        String deviceID = device.getDeviceID();
        // '<deviceID>/#' is an MQTT multi-level wildcard covering every subtopic of the device;
        // its ipc04 and ipc05 topics follow.
        String topic = String.format("%s/" + "#", deviceID);
        this.fbMQTT.subscribe(topic);
        topic = String.format("ipc04/%s", deviceID);
        this.fbMQTT.subscribe(topic);
        topic = String.format("ipc05/%s", deviceID);
        this.fbMQTT.subscribe(topic);
    }

    private void startDeviceIPCMQ(FBDevice device) {
        String deviceID = device.getDeviceID();
        String ipc = "ipc06";
        // ipc06 carries drive program messages, which the Paho callback hands to
        // DriveProgramManager.
        String topic = ipc + "/" + deviceID;
        this.fbMQTT.subscribe(topic);
    }

    public void requestDeviceLogMQ(String deviceID) {
        JSONObject jsonDeviceLogRequest = new JSONObject();
        try {
            jsonDeviceLogRequest.put("request_type", "getdevicelogrx");
            String topic = String.format("%s/device", deviceID);
            this.fbMQTT.publish(topic, jsonDeviceLogRequest.toString());
        } catch (JSONException e) {
            Log.e("PrivoRaMQError", e.toString());
        }
    }

    public void createSession() {
        // The message sent is {topic: 'sessions', payload: {type: 'new', source: 'bluetooth'}}
        // through sendAccountMQ; the first object built above is replaced before sending.
        JSONObject jsonSession = new JSONObject();
        try {
            jsonSession.put("type", "new");
            jsonSession.put("source", "app");
            getUserProfile();
            try {
                jsonSession = new JSONObject();
                jsonSession.put("type", "new");
                jsonSession.put("source", "bluetooth");
                JSONObject payload = new JSONObject();
                payload.put("topic", "sessions");
                payload.put("payload", jsonSession);
                sendAccountMQ(payload.toString());
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        } catch (JSONException e) {
            Log.e("PrivoRaMQError", e.toString());
        }
    }
    public void sendStatusLog(String deviceID, String message, String level, String module, String source) {
        if (lastStatusLog != null) {
            // One log per 2 seconds across all devices: a call 1 second after the previous one is
            // dropped, one 3 seconds after goes out. The time is formatted in UTC with a 'Z'
            // suffix.
            if (((System.currentTimeMillis() / 1000) - (lastStatusLog.getTime() / 1000)) < 2) {
                Log.d("PrivoRaDebug", "Not sending status log, one just sent");
                return;
            }
        }
        lastStatusLog = new Date();
        JSONObject statusLog = new JSONObject();
        try {
            statusLog.put("text", message);
            statusLog.put("loglevel", level);
            statusLog.put("module", module);
            statusLog.put("source", source);
            statusLog.put("date", PrivoRaUtility.formatDateUTC(new Date(), "yyyy-MM-dd HH:mm:ss") + "Z");
            publishDeviceMQTT(deviceID, "status", statusLog.toString());
        } catch (Exception e) {

        }
    }

    private void stopDeviceMQ(FBDevice device) {
        // Drops every subscription, not only this device's; user topics return on the next connect
        // or authentication and device topics on the next device list.
        this.fbMQTT.unsubscribeAll();
    }

    public Number getUserId() {
        JSONObject userProfile = getUserProfile();
        try {
            // Null when the profile has no numeric 'id'.
            return userProfile.getInt("id");
        } catch (Exception e) {
            return null;
        }
    }

    public void resetWifi(final String address) {
        try {
            JSONObject json = new JSONObject();
            // Sends purgewifirx to the device found by address, then requests its Wi-Fi status 2
            // seconds later on the caller's looper.
            json.put("request_type", "purgewifirx");
            FBDevice device = userDevices.getItemByAddress(address);
            fbBLE.sendData(json.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", device.getBleAddress());
            final String deviceID = device.getDeviceID();
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestWifiStatus(deviceID);
                }
            };
            handler.postDelayed(runnable, 2000);

        } catch (JSONException e) {
            Log.e("PrivoRaError", "resetWifi exception: " + e.toString());
        }
    }


    public void setWifi(String ssid, String key, final String address) {
        FBDevice device = userDevices.getItemByAddress(address);
        JSONObject jsonSetupWifi = new JSONObject();
        // Firmware versions that only accept unencrypted WiFi credentials
        String[] arr = new String[]{"2.6.4b", "2.6.3", "2.4.0", "2.4.4b", "2.4.6", "2.6.1", "2.1.0", "2.5.0b", "2.4.8"};
        // Devices whose Java version is in this list get the credentials as plain fields with
        // request_type 'wifi'; all others, including an unknown version, get the 'swc' form.
        Boolean usePlainTextWifi = false;
        if (device.getVersionJava() != null) {
            if (Arrays.asList(arr).contains(device.getVersionJava())) {
                usePlainTextWifi = true;
            }
        }

        if (usePlainTextWifi) {
            try {
                jsonSetupWifi.put("request_type", "wifi");
                jsonSetupWifi.put("ssid", ssid);
                jsonSetupWifi.put("password", key);
                fbBLE.sendData(jsonSetupWifi.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                HashMap<String, String> encryptedData;
                // The SSID is encrypted first and its iv reused for the password, so both fields
                // share the one iv sent as fia.
                encryptedData = PrivoRaUtility.encrypt(ssid, null);
                String iv = encryptedData.get("iv");
                String encryptedSSID = encryptedData.get("results");
                encryptedData = PrivoRaUtility.encrypt(key, iv);
                String encryptedPassword = encryptedData.get("results");

                try {
                    jsonSetupWifi.put("request_type", "swc");
                    jsonSetupWifi.put("fi1", encryptedSSID);
                    jsonSetupWifi.put("fi2", encryptedPassword);
                    jsonSetupWifi.put("fia", iv);
                    fbBLE.sendData(jsonSetupWifi.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", address);
                } catch (JSONException e) {
                    Log.e("PrivoRaError", "Error Creating JSONObject with encrypted WiFi Data : " + e.toString());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", "Encryption failed for wifi setup : " + e.toString());
            }
        }
    }

    private void loadChartData(JSONArray deviceList, Session session) {
        Integer sessionID = session != null ? session.getSessionID() : null;
        // Runs on an AsyncTask; the session id, or null for historical data, chooses the broadcast
        // when it finishes.
        new loadChartDataTask().execute(deviceList, sessionID);
    }

    public String getRealtimeWidgetMode() {
        String mode = readData("FBDashboardMode");
        // Defaults to 'FBRealtimeView' and caches that default on first read.
        if (mode == null) {
            mode = "FBRealtimeView";
            commitData("FBDashboardMode","FBRealtimeView");
        }
        return mode;
    }
    public Integer getSparkTableWidgetMode() {
        Session latestSession = getLatestKnownSession();
        // 0 unless the latest session has instant readings; then a cached 'spark_table_view' of 0
        // gives 0 and any other number gives 1.
        if (latestSession == null || latestSession.getInstantReadings().length() == 0) {
            return 0;
        }
        String mode = readData("spark_table_view");
        Integer result = 0;
        if (mode != null) {
            if (Integer.parseInt(mode) == 0) {
                result = 0;
            } else {
                result = 1;
            }
        } else {
            result = 0;
        }
        return result;
    }

    public String getDriveLayerState() {
        String driveLayerState = readData("UIDriveLayerState");
        // Defaults to 'UIDriveLayerOff' when nothing is cached.
        return driveLayerState == null ? "UIDriveLayerOff" : driveLayerState;
    }

    public boolean driveActive() {
        boolean anyDriveActive = false;
        for (FBDevice tmpDevice : userDevices.getList()) {
            try {
                // Drive is active when any device has a recent drive log, or isYoder is true and
                // it has recent temps; a device that throws is skipped.
                if (tmpDevice.isDriveLogRecent() || (tmpDevice.isYoder() && tmpDevice.hasRecentTemps())) {
                    anyDriveActive = true;
                    break;
                }
            }
            catch (Exception e) {
                // skip devices that cannot be checked
            }
        }

        // switch the drive layer off once no drive is active anymore
        if (!anyDriveActive && driveActive) {
            // Only the change from active to inactive switches the layer off and broadcasts; the
            // result is stored for the next call.
            commitData("UIDriveLayerState", "UIDriveLayerOff");
            Intent intent = new Intent("UIDriveLayerStateChanges");
            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
        }
        driveActive = anyDriveActive;
        return anyDriveActive;
    }

    public void toggleDriveLayerState() {
        String driveLayerState = getDriveLayerState();

        // cycle On -> OnFiltered -> Off -> On
        String newState = "UIDriveLayerOn";
        // Cycle: On to OnFiltered, OnFiltered to Off, and Off or any other value to On.
        if (driveLayerState.equals("UIDriveLayerOn")) {
            newState = "UIDriveLayerOnFiltered";
        }
        else if (driveLayerState.equals("UIDriveLayerOnFiltered")) {
            newState = "UIDriveLayerOff";
        }
        commitData("UIDriveLayerState", newState);
        Intent intent = new Intent("UIDriveLayerStateChanges");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    private void loadDriveData(JSONObject driveData) {
        try {
            // Drive data is turned into per-device logs and replayed in sorted key order.
            JSONObject tempLogs = PrivoRaUtility.transformDriveDataToTempLogs(driveData);
            ArrayList sortedKeys = PrivoRaUtility.sortJSONObjectByKeys(tempLogs);
            for (int i = 0; i < sortedKeys.size(); i++) {
                String key = sortedKeys.get(i).toString();
                JSONArray logs = tempLogs.getJSONArray(key);
                for (int j = 0; j < logs.length(); j++) {
                    JSONObject log = (JSONObject) logs.get(j);

                    // fan value as a temp log on channel 1
                    JSONObject fanLog = new JSONObject();
                    fanLog.put("date", log.get("date"));
                    fanLog.put("channel", 1);
                    // The fan value is scaled by 100 and stored on channel 1 under 'fan_<key>', so
                    // 0.45 becomes 45.0; a copy with 'setpoint' as temp goes under
                    // 'setpoint_<key>'. Both pass false as the last argument, where chart data
                    // passes true.
                    fanLog.put("temp", log.getDouble("temp") * 100.0);
                    fbTempLogManager.processTempLog(String.format("fan_%s", key), fanLog, false);

                    // setpoint as a copy of the fan log with the setpoint as temp
                    JSONObject setpointLog = new JSONObject(fanLog.toString());
                    setpointLog.put("temp", log.get("setpoint"));
                    fbTempLogManager.processTempLog(String.format("setpoint_%s", key), setpointLog, false);
                }
            }
            Log.d("PrivoRaDebug", "Done loadDriveData");
        }
        catch (Exception e) {
            Log.e("PrivoRaError", "Error in loadDriveData : " + e.toString());
        }
    }

    public void removeAutoSyncSessions() {
        // auto-synced sessions carry the session id -1
        ArrayList<Session> autoSyncSessions = new ArrayList<>();
        // Sessions with id -1 are collected first and removed under a lock on userSessions, so the
        // list is not changed while iterated.
        for (Session tmpSession : userSessions.getList()) {
            if (tmpSession.getSessionID().intValue() == -1) {
                autoSyncSessions.add(tmpSession);
            }
        }
        try {
            synchronized (userSessions) {
                for (Session tmpSession : autoSyncSessions) {
                    userSessions.removeItem(tmpSession.getSessionID());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean currentSessionActive() {
        Session latestSession = getLatestKnownSession();
        if (latestSession != null) {
            // Active while the latest session is open or ended less than 120 seconds ago: 90
            // seconds gives true, 150 gives false.
            try {
                // active while open or ended less than 2 minutes ago
                return latestSession.getEndDate() == null
                        || PrivoRaUtility.secondsBetweenDates(latestSession.getEndDate(), new Date()) < 120L;
            }
            catch (Exception e) {
                // treat as not active
            }
        }
        return false;
    }

    public Session getLatestKnownSession() {
        Session latestSession = null;
        try {
            JSONObject sessionDevices = new JSONObject();
            // The newest session by the sorted list; with no sessions get(0) throws and null is
            // returned.
            latestSession = userSessions.getSortedList().get(0);
            if (latestSession.getDevices() != null) {
                sessionDevices = latestSession.getDevices();
            }

            // fill in the account's devices if the session has none
            if (sessionDevices.length() == 0) {
                // A session without devices gets a snapshot of every account device, stored only
                // when there is at least one.
                try {
                    for (String deviceRenderID : userDevices.getDeviceIDs()) {
                        FBDevice tmpDevice = userDevices.getItem(deviceRenderID);
                        if (tmpDevice != null) {
                            sessionDevices.put(deviceRenderID, tmpDevice.toJSON());
                        }
                    }
                    if (sessionDevices.length() > 0) {
                        latestSession.setDevices(sessionDevices);
                    }
                }
                catch (Exception e) {
                    Log.e("PrivoRaError", String.format("Exception getLatestKnownSession : %s", e));
                }
            }
        }
        catch (Exception e) {
            Log.e("PrivoRaError", "Exception getLatestKnownSession outer : " + e);
        }
        if (latestSession == null) {
            Log.e("asdf", "ASdf");
        }
        return latestSession;
    }

    public JSONObject _getWirelessDevicesInRange () {
        return this.wirelessDevicesInRange;
    }

    public void sendSensorSettings (FBDevice fb, String renderID, final String serialNumber, FBProbeOptions newProbeOpts, Number newTransmitInterval, Number newLedIntensity) {
        try {
            // Builds one sensorevents request with a sensor_settings_change event naming the
            // sensor by uuid and serial; probe type, extension count and offset_c, interval and
            // LED intensity are added only when non-null.
            JSONObject d = new JSONObject();
            d.put("request_type", "sensorevents");
            JSONArray events = new JSONArray();
            JSONObject e = new JSONObject();
            e.put("date", PrivoRaUtility.getUTCNowString());
            e.put("event_type", "sensor_settings_change");
            JSONObject e_data = new JSONObject();
            e_data.put("uuid", renderID);
            e_data.put("serial_number", serialNumber);
            if (newProbeOpts != null) {
                JSONObject pc = new JSONObject();
                pc.put("type", newProbeOpts.getProbeType());
                pc.put("extension_count", newProbeOpts.getExtensions());
                pc.put("offset_c", newProbeOpts.getOffset().floatValue());
                e_data.put("probe_config", pc);
            }
            if (newTransmitInterval != null) {
                e_data.put("interval_secs", newTransmitInterval);
            }
            if (newLedIntensity != null) {
                e_data.put("led_intensity", newLedIntensity);
            }
            e.put("event_data", e_data);
            events.put(e);
            d.put("events", events);

            // Sent over Bluetooth when the host has an address, otherwise through the API's device
            // MQTT request; the other sensorevents senders route the same way.
            if (fb.getBleAddress() != null) {
                fbBLE.sendData(d.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", fb.getBleAddress());
            }
            else {
                sendDeviceMQ(fb.getDeviceID(), d.toString());
            }

        }
        catch (JSONException e) {
            Log.e("PrivoRaError", "sendSensorSettings exception: " + e.toString());
        }
    }

    public void handleSensorListChange(JSONObject newSensors, String deviceRenderID, int source) {
        final FBDevice ourDevice = userDevices.getItem(deviceRenderID);
        if (ourDevice == null) { return; }

        Long lastModifiedInteger = Long.valueOf(newSensors.optLong("paired_last_modified"));

        Iterator<String> keyName = newSensors.keys();
        while (keyName.hasNext()){
            String keyString = keyName.next();
            // Only 'paired_sensors' is read; any reported sensor uuid not in the account gets an
            // unpair request sent to this host.
            if (keyString.equals("paired_sensors")) {
                JSONArray paired_sensors = new JSONArray();
                try {
                    paired_sensors = newSensors.getJSONArray(keyString);

                    for (int i = 0; i < paired_sensors.length(); i++) {
                        JSONObject s = paired_sensors.getJSONObject(i);
                        String reportedSensorUUID = s.getString("uuid");

                        if (userDevices.getItem(reportedSensorUUID) == null) {
                            // sensor is not in the account, unpair it
                            sendSensorUnpairingRequest(ourDevice, reportedSensorUUID);
                        }
                    }
                }
                catch (JSONException e) {
                    Log.e("PrivoRaError","handleSensorListChange exception: " + e.toString());
                }
            }
        }
    }

    public void sendSensorRenameRequest (FBDevice fb, String sensorDeviceRenderID, String newName) {
        try {
            JSONObject d = new JSONObject();
            d.put("request_type", "sensorevents");
            JSONArray events = new JSONArray();
            JSONObject e = new JSONObject();
            e.put("date", PrivoRaUtility.getUTCNowString());
            e.put("event_type", "sensor_rename");
            JSONObject e_data = new JSONObject();
            e_data.put("uuid", sensorDeviceRenderID);
            e_data.put("name", newName);
            e.put("event_data", e_data);
            events.put(e);
            d.put("events", events);

            if (fb.getBleAddress() != null) {
                fbBLE.sendData(d.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", fb.getBleAddress());
            }
            else {
                sendDeviceMQ(fb.getDeviceID(), d.toString());
            }

        }
        catch (JSONException e) {
            Log.e("PrivoRaError", "sendSensorRenameRequest exception: " + e.toString());
        }
    }

    public void sendSensorRenameChannelsRequest (FBDevice fb, String sensorDeviceRenderID, final String serialNumber, JSONObject channelsUpdate) {
        try {
            JSONObject d = new JSONObject();
            d.put("request_type", "sensorevents");
            JSONArray events = new JSONArray();

            Iterator<String> cKeys = channelsUpdate.keys();

            while (cKeys.hasNext()){
                String key = cKeys.next();
                JSONObject e = new JSONObject();
                e.put("date", PrivoRaUtility.getUTCNowString());
                e.put("event_type", "sensor_rename_channel");
                JSONObject e_data = new JSONObject();
                e_data.put("uuid", sensorDeviceRenderID);
                // Each channel key becomes its own sensor_rename_channel event, with the key
                // parsed as the channel number and 'n' as the name; {'1': {n: 'Pit'}} gives
                // channel_number 1 and name 'Pit'.
                e_data.put("channel_number", Integer.parseInt(key));
                e_data.put("name", channelsUpdate.getJSONObject(key).getString("n"));
                e.put("event_data", e_data);
                events.put(e);
            }
            d.put("events", events);

            if (fb.getBleAddress() != null) {
                fbBLE.sendData(d.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", fb.getBleAddress());
            }
            else {
                sendDeviceMQ(fb.getDeviceID(), d.toString());
            }

        }
        catch (JSONException e) {
            Log.e("PrivoRaError", "sendSensorRenameChannelsRequest exception: " + e.toString());
        }
    }

    public void sendSensorUnpairingRequest(FBDevice fb, String sensorDeviceRenderID) {
        try {
            JSONObject d = new JSONObject();
            d.put("request_type", "sensorevents");
            JSONArray events = new JSONArray();
            JSONObject e = new JSONObject();
            e.put("date", PrivoRaUtility.getUTCNowString());
            e.put("event_type", "sensor_unpair");
            JSONObject e_data = new JSONObject();
            e_data.put("uuid", sensorDeviceRenderID);
            e.put("event_data", e_data);
            events.put(e);
            d.put("events", events);

            if (fb.getBleAddress() != null) {
                fbBLE.sendData(d.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", fb.getBleAddress());
            }
            else {
                sendDeviceMQ(fb.getDeviceID(), d.toString());
            }

        }
        catch (JSONException e) {
            Log.e("PrivoRaError", "sendSensorUnpairingRequest exception: " + e.toString());
        }
    }

    public void sendPairingRequest(FBDevice fb, String sensorDeviceRenderID, final String serialNumber) {
        try {
            JSONObject d = new JSONObject();
            d.put("request_type", "sensorevents");
            JSONArray events = new JSONArray();
            JSONObject e = new JSONObject();
            e.put("date", PrivoRaUtility.getUTCNowString());
            e.put("event_type", "sensor_pair");
            JSONObject e_data = new JSONObject();
            e_data.put("uuid", sensorDeviceRenderID);
            e_data.put("serial_number", serialNumber);
            e.put("event_data", e_data);
            events.put(e);
            d.put("events", events);

            fb.getBleAddress();
            if (fb.getBleAddress() != null) {
                fbBLE.sendData(d.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", fb.getBleAddress());
            }
            else {
                sendDeviceMQ(fb.getDeviceID(), d.toString());
            }

        }
        catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
    }

    public void connectSensor(FBDevice fb, String renderID, String serialNumber) {
        // Pairs an account sensor to host fb and then sends its settings; a sensor not in the
        // account does nothing.
        FBDevice fb_sensor = userDevices.getItem(renderID);
        if (fb_sensor == null) { return; }


        sendPairingRequest(fb, fb_sensor.getDeviceID(), fb_sensor.getBoardID());

        Number queued_transmit_interval = null;
        Number queued_led_intensity = null;

        // get probeOpts
        FBProbeOptions myProbeOpts = null;
        // FBRFS sensors without probe options get '8|0|0.0' three times, saved to the server too;
        // entry 1 of the options is sent.
        if (fb_sensor.getModel().equals("FBRFS")) {
            if (fb_sensor.getProbeOptions() == null || fb_sensor.getProbeOptions().size() == 0) {
                fb_sensor.loadProbeOptionsFromString("8|0|0.0|8|0|0.0|8|0|0.0");
                apiUpdateProbeConfig(fb_sensor.getDeviceID(), "8|0|0.0|8|0|0.0|8|0|0.0");
            }
            myProbeOpts = fb_sensor.getProbeOptions().get(1);
        }


        // get intensity and interval, if new ones are waiting
        try {
            // The queued interval and LED intensity are taken once from the sensor's
            // wirelessDevicesInRange entry and removed; a missing entry or missing interval stops
            // the lookup before intensity is read.
            queued_transmit_interval = (Number) wirelessDevicesInRange.getJSONObject(fb_sensor.getBoardID()).get("queued_transmit_interval");
            wirelessDevicesInRange.getJSONObject(fb_sensor.getBoardID()).remove("queued_transmit_interval");
            queued_led_intensity = (Number) wirelessDevicesInRange.getJSONObject(fb_sensor.getBoardID()).get("queued_led_intensity");
            wirelessDevicesInRange.getJSONObject(fb_sensor.getBoardID()).remove("queued_led_intensity");
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }

        // if queued transmit interval from wireless devices, use that
        if (queued_transmit_interval != null) {
            fb_sensor.transmitInterval = queued_transmit_interval;
        }

        // if queued led intensity from wireless devices, use that
        if (queued_led_intensity != null) {
            fb_sensor.ledIntensity = queued_led_intensity;
        }

        sendSensorSettings(fb, fb_sensor.getDeviceID(), fb_sensor.getBoardID(), myProbeOpts, fb_sensor.transmitInterval, fb_sensor.ledIntensity);
    }

    public void getWirelessDevicesInRangeAll() {
        for (String fbRenderID : userDevices.getDeviceIDs()) {
            FBDevice tmpDevice = userDevices.getItem(fbRenderID);
            // Sensors are skipped; every other account device is asked.
            if (tmpDevice.isSensor()) { continue; }
            getWirelessDevicesInRange(tmpDevice);
        }
    }

    public void getWirelessDevicesInRange(FBDevice fb) {
        try {
            JSONObject d = new JSONObject();
            d.put("request_type", "getwirelessdevicesinrange");
            // The answer comes back through the Bluetooth branch or the
            // 'wireless_devices_in_range' MQTT subtopic, both handled by
            // processWirelessDevicesInRange.
            if (fb.getBleAddress() != null) {
                fbBLE.sendData(d.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", fb.getBleAddress());
            }
            else {
                sendDeviceMQ(fb.getDeviceID(), d.toString());
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", "getWirelessDevicesInRange exception: " + e.toString());
        }
    }

    public void getSensorsAll() {
        for (FBDevice tmpDevice : userDevices.getList()) {
            if (tmpDevice.isSensor()) { continue; }
            getSensors(tmpDevice);
        }
    }

    public void getSensors(FBDevice fb) {
        try {
            JSONObject d = new JSONObject();
            // The sensor list answer reaches handleSensorListChange through Bluetooth or the
            // 'sensor_list' MQTT subtopic.
            d.put("request_type", "getsensors");
            if (fb.getBleAddress() != null) {
                fbBLE.sendData(d.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", fb.getBleAddress());
            }
            else {
                sendDeviceMQ(fb.getDeviceID(), d.toString());
            }

        } catch (JSONException e) {
            Log.e("PrivoRaError", "getSensors exception: " + e.toString());
        }
    }

    public DeviceCollection getOrphanFireBoards() {
        DeviceCollection orphanDevices = new DeviceCollection();
        for (FBDevice fb : this.nearbyDevices.getList()) {
            // Orphans are nearby devices whose claimed flag is false, which the claimed-status
            // reply sets.
            if (!fb.getClaimed()) {
                orphanDevices.addItem(fb);
            }
        }
        return orphanDevices;
    }


    public void addToNearbyFireBoards(FBDevice fb) {
        fb.isSensor();
        // Is this a refresh or a new device?
        String oldRenderID = null;
        // A device with the same board id replaces the older entry even when its device id
        // differs, so a re-identified device is not listed twice.
        for (String fb_i : this.nearbyDevices.getDeviceIDs()) {
            FBDevice existingBle = this.nearbyDevices.getItem(fb_i);
            if (existingBle.getBoardID().equals(fb.getBoardID())) {
                oldRenderID = fb_i;
            }
        }

        if (oldRenderID != null) {
            this.nearbyDevices.removeItem(oldRenderID);
        }

        this.nearbyDevices.addItem(fb);
    }

    public void addPrivoRa(String renderID) {

        // The device must be in nearbyDevices; it is unmarked and disconnected in the Bluetooth
        // helper before activation.
        FBDevice ourDevice = this.nearbyDevices.getItem(renderID);

        Log.d("PrivoRaDebug", "Adding PrivoRa : " + ourDevice.getBleAddress());
        fbBLE.setInAccount(ourDevice.getBleAddress(), null);
        fbBLE.disconnect(ourDevice.getBleAddress(), true);

        JSONObject postData = new JSONObject();
        try {
            postData.put("uuid", renderID);
            postData.put("title", ourDevice.getTitle());
            postData.put("hardware_id", ourDevice.getBoardID());
            postData.put("fbj_version", ourDevice.getVersionJava());
            postData.put("fbn_version", ourDevice.getVersionNode());
            postData.put("fbu_version", ourDevice.getVersionUtil());
            postData.put("version", ourDevice.getVersionFirmware());

            // check if it is a sensor
            if (ourDevice.isSensor()) {

                try {
                    // A sensor's host comes from the 'reporting_device' of its
                    // wirelessDevicesInRange entry, and it is queued so the next device list
                    // connects it; without that entry it is activated without a host.
                    ourDevice.setPairedToDeviceID(wirelessDevicesInRange.getJSONObject(ourDevice.getBoardID()).getString("reporting_device"));
                    postData.put("paired_uuid", ourDevice.getPairedToDeviceID());
                    queuedActivationSensors.put(ourDevice.getDeviceID(), ourDevice);
                }
                catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
            }

            // send request to activate device
            apiDeviceActivate(renderID, postData.toString());

            // setFirstScan and apiClearFlags run after activation is requested; non-sensors also
            // reset the helper's found devices.
            fbBLE.setFirstScan(true);
            apiClearFlags("PrivoRaGetDevices");

        } catch (JSONException e) {
            Log.d("PrivoRaError", e.toString());
        }
        if (!ourDevice.isSensor()) {
            fbBLE.resetFoundDevices();
        }
    }

    public void removePrivoRa(String renderID) {
        // Deactivation is requested first; the device must be in userDevices.
        this.apiDeviceDeactivate(renderID);
        final FBDevice thisDevice = this.userDevices.getItem(renderID);

        thisDevice.setBleConnected(false);
        thisDevice.setBleSubscribed(false);

        if (thisDevice.isSensor()) {
            // A sensor's wirelessDevicesInRange entry is dropped and its host, when in the
            // account, is told to unpair it.
            wirelessDevicesInRange.remove(thisDevice.getBoardID());
            // Find device and send unpair command
            FBDevice tmpDevice = userDevices.getItem(thisDevice.getPairedToDeviceID());
            if (tmpDevice != null) {
                sendSensorUnpairingRequest(tmpDevice, thisDevice.getDeviceID());
            }
        }

        if (thisDevice.getBleAddress() != null) {
            fbBLE.setInAccount(thisDevice.getBleAddress(), null);
            try {
                JSONObject postData = new JSONObject();
                // Devices with an address get resetrx and are disconnected 3 seconds later.
                postData.put("request_type", "resetrx");
                fbBLE.sendData(postData.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", thisDevice.getBleAddress());
                Log.d("PrivoRaBleDebug", "Sending Reset signal to PrivoRa: " + thisDevice.getBleAddress());

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fbBLE.disconnect(thisDevice.getBleAddress(), true);
                    }
                }, 3000L);
            } catch (JSONException e) {
                Log.e("PrivoRaError", "resetrx exception: " + e.toString());
            }
        }

        // Device list flags are cleared, every MQTT subscription removed, the device dropped from
        // both lists, and a scan runs with a 15000 ms timeout.
        this.apiClearFlags("PrivoRaGetDevices");
        stopDeviceMQ(thisDevice);
        userDevices.removeItem(renderID);
        nearbyDevices.removeItem(renderID);

        // rescan for visible devices
        fbBLE.setScanTimeout(15000L);
        this.scanDevices(true);

    }

    public String getUserNotificationTone(int type) {
        JSONObject userProfile = this.getUserProfile();

        String defaultURI = "default";
        String defaultName = "Default";

        if (userProfile != null) {
            try {
                // Reads 'notification_tone' from the nested 'userprofile'; any failure keeps
                // 'default' and 'Default'.
                defaultURI = ((JSONObject)userProfile.get("userprofile")).getString("notification_tone");
                defaultName = PrivoRaUtility.getNotificationName(defaultURI);
            }
            catch (Exception e) {
                Log.e("PrivoRaError", "Exception getUserNotificiationTone : " + e.toString());
            }
        }

        // type 1 asks for the tone's name, anything else for its URI
        return type == 1 ? defaultName : defaultURI;
    }

    private final class loadChartDataTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            // params[0] is the chart array and params[1] the session id or null; the session id is
            // returned unchanged for onPostExecute.
            JSONArray chartArray = (JSONArray) params[0];
            Integer sessionID = (Integer) params[1];
            try {
                JSONObject tempData = PrivoRaUtility.transformChartDataToTempLogs(chartArray);

                ArrayList sortedDevices = PrivoRaUtility.sortJSONObjectByKeys(tempData);
                for (int i = 0; i < sortedDevices.size(); i++) {
                    String deviceID = sortedDevices.get(i).toString();
                    JSONArray deviceLogs = tempData.getJSONArray(deviceID);
                    for (int ii = 0; ii < deviceLogs.length(); ii++) {
                        JSONObject tempLog = (JSONObject) deviceLogs.get(ii);
                        // Points are fed to the temp log manager by device in sorted id order,
                        // passing true as the last argument.
                        fbTempLogManager.processTempLog(deviceID, tempLog, true);
                    }
                }
                Log.d("PrivoRaDebug", "Done loadChartData");

            } catch (Exception e) {
                Log.e("PrivoRaError", "Error in loadChartData : " + e.toString());
            }
            return sessionID;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result != null) {
                Intent intent = new Intent("UISessionChartUpdate");
                intent.putExtra("session_id", result);
                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
            } else {
                Intent intent = new Intent("UIHistoricalChartUpdate");
                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
            }
        }
    }

    public void requestSessionDetail(Integer sessionID) {
        this.apiGetSessionDetail(sessionID);
        this.apiGetSessionChart(sessionID);
    }

    public boolean handleTempLog(FBDevice device, String dateString, Double temperature, Integer degreeType, Integer channelNumber, String device_uuid, JSONObject tLog) {
        // tLog keys read here:
        // v - source, 2 marks an instant reading
        // p - whether the reading goes to the templog store
        // nfc - uid of the NFC tag the reading belongs to
        // date - time of the reading
        try {
            // A null date returns false without changing anything.
            Date tStamp = PrivoRaUtility.dateFromString(dateString);
            Log.d("PrivoRaDebug", "receivedTemplog : " + device.getDeviceID() + " " + dateString + " " + temperature + " " + channelNumber + " " + device_uuid);
            if (tStamp != null) {
                // An unknown channel number is created with label 'Channel N', enabled, id -1 and
                // source from 'v', then sent to the server, which also pushes channels to the
                // device's host.
                FBChannel channel_RT = device.getChannel(channelNumber);
                // Pick some defaults if we haven't heard about any channels yet
                if ( channel_RT == null ) {
                    // New channel on our record
                    FBChannel newChan = new FBChannel();
                    newChan.setNumber(channelNumber);
                    newChan.setLabel(String.format("Channel %s", channelNumber));
                    newChan.setEnabled(true);
                    newChan.setDeviceID(device.getDeviceID());
                    newChan.setID(-1);
                    try {
                        newChan.setSource(tLog.getInt("v"));
                    } catch (JSONException e) {
                        Log.e("PrivoRaError", e.toString());
                    }

                    device.setChannel(newChan);
                    // Update server about this channel
                    this.apiUpdateChannel(device.getDeviceID(), FBChannel.toJSON(newChan).toString());
                }
                // Update the device degree type
                device.setDegreeType(degreeType);

                // The device degree type follows each reading.
                FBTemp tempUnit = new FBTemp(temperature, tStamp, degreeType);
                // Assign the temperature and per channel flags to our channel for realtime
                channel_RT = device.getChannel(channelNumber);
                // The channel's live value is set; 'v' defaults to 0 and 'p' to true when absent.
                if ( channel_RT != null ) {
                    channel_RT.setCurrentTemp(tempUnit);
                    try {
                        if ( tLog.has("v") ) channel_RT.setSource( tLog.getInt("v") );
                        else channel_RT.setSource(0);
                        if ( tLog.has("p") ) channel_RT.setRealtimePersist( tLog.getBoolean("p") );
                        else channel_RT.setRealtimePersist(true);
                    } catch (JSONException e) { }
                }
                boolean processTemplog = true;
                // An instant reading is stored on the latest session instead of the templog store
                if ( tLog.has("v") && tLog.getInt("v") == 2 ) {
                    // Source 2 is an instant reading: it gets device_uuid, created and, for an
                    // 'nfc' uid, the matching tag label, then joins the latest session only if
                    // created after that session's start. The first such reading switches
                    // spark_table_view to 1. With no session this throws and the method returns
                    // false.
                    processTemplog = false;
                    Session currSession = this.getLatestKnownSession();
                    tLog.put("device_uuid", device.getDeviceID());
                    tLog.put("created", tLog.getString("date"));
                    if ( tLog.has("nfc") ) {
                        tLog.put("nfcuid", tLog.getString("nfc"));

                        JSONArray nfcTags = getNFCTags();
                        for (int i = 0; i < nfcTags.length(); i++) {
                            JSONObject nfcTag = nfcTags.getJSONObject(i);
                            String nfc1 = nfcTag.getString("nfcuid");
                            String nfc2 = tLog.getString("nfcuid");
                            if ( nfc1.equals(nfc2) ) {
                                tLog.put("label", nfcTag.getString("label"));
                            }
                        }
                    }
                    int cc = currSession.getInstantReadings().length();
                    if (PrivoRaUtility.secondsBetweenDates(currSession.getStartDate(), PrivoRaUtility.dateFromString(tLog.getString("created") )) > 0) {
                        currSession.addInstantReading(tLog);
                        if ( cc == 0 ) {
                            commitData("spark_table_view", "1");
                        }
                    }


                }
                // 'p' false also keeps a reading out of the store; the return value tells callers
                // whether it was stored.
                if ( tLog.has("p") && tLog.getBoolean("p") == false ) processTemplog = false;
                if ( processTemplog ) fbTempLogManager.processTempLog(device.getDeviceID(), tLog, true);

                try {
                    // With keep_alive on, the persistent notification shows current temps or
                    // 'Ready for temps'.
                    if (readData("keep_alive") == null ? false : Boolean.parseBoolean(readData("keep_alive"))) {
                        String tempInfo = getCurrentTempsString();
                        PrivoRaUtility.updatePersistentNotification( (tempInfo.equals("") ? "Ready for temps" : tempInfo), "");
                    }
                } catch (Exception e) {
                    Log.e("PrivoRaError", "received templog exception: " + e.toString());
                }
                return processTemplog;
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", "received templog exception: " + e.toString());
        }
        return false;
    }

    public void processWirelessDevicesInRange(JSONObject devicesInRange, FBDevice fromDeviceID) {
        JSONArray deviceArray;
        Log.i("PrivoRaDebug", "Beacon: processWirelessDevicesInRange running");

        try {
            // Each advertised device is merged into wirelessDevicesInRange by serial, recording
            // the raw object and the reporting device.
            deviceArray = devicesInRange.getJSONArray("devices");
            for (int i = 0; i < deviceArray.length(); i++) {
                try {
                    JSONObject advertisingWirelessDevice = deviceArray.getJSONObject(i);
                    String serialNumber = advertisingWirelessDevice.getString("serial_number");
                    if (serialNumber != null) {
                        JSONObject pendingDevice = new JSONObject();
                        if (wirelessDevicesInRange.has(serialNumber)) {
                            pendingDevice = wirelessDevicesInRange.getJSONObject(serialNumber);
                        } else {
                            wirelessDevicesInRange.put(serialNumber, pendingDevice);
                        }
                        pendingDevice.put("object", advertisingWirelessDevice);
                        pendingDevice.put("reporting_device", fromDeviceID.getDeviceID());

                        boolean is_claimed = false;
                        // check if its uuid is in our userDevices
                        if (advertisingWirelessDevice.has("uuid")) {
                            // A 'uuid' known to the account marks it claimed; an unknown uuid
                            // makes the reporter unpair it and clears any claimed mark.
                            FBDevice chn = userDevices.getItem(advertisingWirelessDevice.getString("uuid"));
                            if (chn != null) {
                                pendingDevice.put("claimed", true);
                                is_claimed = true;
                            } else {
                                sendSensorUnpairingRequest(fromDeviceID, advertisingWirelessDevice.getString("uuid"));
                                pendingDevice.remove("claimed");
                            }
                        }
                        // check if device is in our userDevices, then we have claimed it
                        FBDevice device_claimed = getPrivoRaBySerial(serialNumber);
                        // A serial matching an account device's board id also counts as claimed.
                        if (device_claimed != null) {
                            pendingDevice.put("claimed", true);
                            is_claimed = true;
                        }
                        // Unclaimed serials ask the API once: the claimed-status reply sets
                        // 'claimed', so later reports are not asked again. The random uuid
                        // assigned here names the nearby sensor built from that reply.
                        if (!is_claimed) {
                            // We didnt catch this device advertising data to us by its serial
                            // So lets check our API for this device
                            if (!pendingDevice.has("claimed")) {
                                // claimed status will come back, but we only ask if its not already been asked
                                this.apiClaimedStatus(serialNumber);
                                Log.d("PrivoRaDebug", "Beacon: claimed status called " + serialNumber);
                                String chnUUID = UUID.randomUUID().toString().toLowerCase();
                                pendingDevice.put("uuid", chnUUID);
                            }
                        } else {
                            // claimed on this account, make sure its on this device too
                            FBDevice claimedFBDevice = getPrivoRaBySerial(serialNumber);
                            // If its not on A device on our device list -OR- it does not have a uuid already, then we add it as a new sensor on ourself (the reporter)
                            if ((userDevices.getItem(claimedFBDevice.getPairedToDeviceID()) == null) || (!advertisingWirelessDevice.has("uuid"))) {
                                // A claimed sensor whose host is not in the account, or that
                                // advertises no uuid, is paired to the reporting device.
                                claimedFBDevice.setPairedToDeviceID( fromDeviceID.getDeviceID() );
                                this.connectSensor(fromDeviceID, claimedFBDevice.getDeviceID(), claimedFBDevice.getBoardID());
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }

    }

    private ArrayList arrayFromJSON(JSONArray jArray) {
        // Copies elements in order; an unreadable element is logged and skipped.
        ArrayList aList = new ArrayList();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                aList.add(jArray.get(i));
            } catch (JSONException e) {
                Log.d("PrivoRaError", e.toString());
            }
        }
        return aList;
    }

    @Override
    protected void finalize() throws Throwable {
        // Receivers are also unregistered if the garbage collector finalizes this instance.
        unregisterReceivers();
        Log.d("PrivoRaDebug", "Finalize from PrivoRaService - Garbage Collector taking action");
        super.finalize();
    }

    public String getToken() {
        return readData("token");
    }

    public void triggerCommercialUserUI() {
        Log.d("PrivoRaDebug", "Changing to Commercial USER UI");
        Intent intent = new Intent("UICommercialUserActive");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    //Bluetooth
    public ArrayList<String> getSlowBluetoothModels () { return lowMTU; }

    public void setSlowBluetoothModels (JSONArray modelNumbers) {
        // Replaces the list in place, so references from getSlowBluetoothModels see the new
        // models.
        lowMTU.clear();
        for ( int i=0; i<modelNumbers.length(); i++ ) {
            try {
                lowMTU.add( modelNumbers.getString(i) );
            } catch (Exception e) {
                Log.e("PrivoRaError", "Exception setting SlowBluetoothModels : "+e.toString());
            }
        }
    }


    public FBChannel getEditedChannel() {
        return editedChannel;
    }

    public void setEditedChannel(FBChannel editedChannel) {
        this.editedChannel = editedChannel;
    }

    public JSONObject getUserProfile() {
        try {
            // Re-reads the cached 'userDetails' on every call and overwrites the field; when the
            // cache is empty or invalid, the field's last value is returned.
            userProfile = new JSONObject(readData("userDetails"));
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }
        return userProfile;
    }

    public String getPendingLoginPassword() {
        return pendingLoginPassword;
    }

    public void setPendingLoginPassword(String pendingLoginPassword) {
        this.pendingLoginPassword = pendingLoginPassword;
    }

    public String getPendingLoginEmail() {
        return pendingLoginEmail;
    }

    public void setPendingLoginEmail(String pendingLoginEmail) {
        this.pendingLoginEmail = pendingLoginEmail;
    }

    //BG Service
    public boolean isPendingShutdown() {
        return pendingShutdown;
    }

    public void setPendingShutdown(boolean pendingShutdown) {
        this.pendingShutdown = pendingShutdown;
    }

    public boolean isPendingGapFill() {
        return pendingGapFill;
    }

    public void setPendingGapFill(boolean pendingGapFill) {
        this.pendingGapFill = pendingGapFill;
    }

    public boolean isApiReady() {
        return apiReady;
    }

    public void setApiReady(boolean apiReady) {
        this.apiReady = apiReady;
    }

    public boolean isApplicationActive() {
        return applicationActive;
    }

    public void setApplicationActive(boolean applicationActive) {
        this.applicationActive = applicationActive;
    }


    public HashMap<String, FBChartManager.TempCollection> getmDeviceChartData() {
        return mDeviceChartData;
    }

    public void setmDeviceChartData(HashMap<String, FBChartManager.TempCollection> mDeviceChartData) {
        this.mDeviceChartData = mDeviceChartData;
    }

    public int getPreviousFragment() {
        return previousFragment;
    }

    public void setPreviousFragment(int previousFragment) {
        this.previousFragment = previousFragment;
    }

    public boolean accountSupportsDrive() {
        boolean enable_drive_ui = false;
        for (FBDevice device : userDevices.getList()) {
            // True when any account device supports drive.
            if (device.supportsDrive()) {
                enable_drive_ui = true;
            }
        }
        return enable_drive_ui;
    }


    public FBDevice getDefaultDriveDevice() {
        FBDevice mainDevice = null;
        // The cached 'FBCurrentDriveDevice' wins at once when its drive log is recent. Otherwise a
        // drive-capable device with a recent drive log beats any pick with an earlier date. Among
        // devices that support drive or are isYoder without one, the first becomes the pick when
        // none exists; later ones replace it only when no recent drive log was seen so far, their
        // device log is recent and not older than the pick's date.
        String storedDeviceID = readData("FBCurrentDriveDevice");
        try {
            Date lastEntry = null;
            boolean hasReadingsToday = false;

            for (FBDevice device : userDevices.getList()) {
                // Must equal the stored/current zone
                if ((storedDeviceID != null) && (device.getDeviceID().equals(storedDeviceID)) && (device.isDriveLogRecent())) return device;
                if (device.isDriveLogRecent()) hasReadingsToday = true;
                if ( (device.supportsDrive()) && (device.getDriveLog() != null) && (device.isDriveLogRecent()) ) {
                    Date lastEntry_NoChange = device.getDriveLogDate();
                    // Find the most recently accessed drive zone device available to us
                    if ((lastEntry == null) || (lastEntry_NoChange.after(lastEntry))) {
                        lastEntry = lastEntry_NoChange;
                        mainDevice = device;
                    }
                } else if ((device.supportsDrive() || device.isYoder()) ) {
                    // The first such device is taken as it is
                    if ( mainDevice == null ) {
                        mainDevice = device;
                        if ( device.getDeviceLogDate() != null ) {
                            lastEntry = device.getDeviceLogDate();
                        }
                        continue;
                    }
                    if ( ((lastEntry != null) && (!device.isDeviceLogRecent())) || (hasReadingsToday) ) continue;
                    // Find the most recently accessed device available to us
                    if ((lastEntry != null) && (!lastEntry.after(device.getDeviceLogDate()))) {
                        lastEntry = device.getDeviceLogDate();
                        mainDevice = device;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception getDefaultDriveDevice : %s", e));
        }
        return mainDevice;
    }

    public FBDevice getActiveSpark() {
        FBDevice deviceZone;
        boolean foundSpark = false;
        for (String devSerial : userDevices.getDeviceIDs()) {
            deviceZone = userDevices.getItem(devSerial);
            // First device whose model contains 'FBXIR' with recent temps or a recent device log;
            // otherwise the device of the first instant reading in the latest session; otherwise
            // null.
            if ( (deviceZone.getModel() != null) && (deviceZone.getModel().contains("FBXIR")) ) {
                if ( (deviceZone.hasRecentTemps()) || (deviceZone.isDeviceLogRecent()) ) foundSpark = true;
            }
            if ( foundSpark ) return deviceZone;
        }

        Session nowS = this.getLatestKnownSession();
        JSONArray irLog = (nowS != null) ? nowS.getInstantReadings() : new JSONArray();
        if (irLog.length() > 0) {
            try {
                JSONObject mostRecent = irLog.getJSONObject(0);
                String device_uuid = mostRecent.getString("device_uuid");
                deviceZone = userDevices.getItem(device_uuid);
                return deviceZone;
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }
        return null;
    }

    public FBDevice getActiveDriveDevice() {
        FBDevice device = null;

        try {
            // The cached device is used only while its drive log is recent; otherwise the default
            // is chosen and cached. With no default, the null dereference is caught and null
            // returned without caching.
            String deviceID = readData("FBCurrentDriveDevice");
            device = userDevices.getItem(deviceID);
            if ((device == null) || (!device.isDriveLogRecent()))  device = null;

            if (device == null) {
                // fall back to the default drive device
                device = getDefaultDriveDevice();
                this.commitData("FBCurrentDriveDevice", device.getDeviceID());
            }
        } catch (Exception e) {}
        return device;
    }

    public void setActiveDriveDevice(String deviceID) {
        try {
            FBDevice device = userDevices.getItem(deviceID);
            // Only an account device is cached; an unknown id leaves the current choice unchanged.
            if (device != null) this.commitData("FBCurrentDriveDevice", device.getDeviceID());
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception setActiveDriveDevice: " + e);
        }
    }

    // Get the collection of devices that support drive
    public ArrayList<FBDevice> getDriveEnabledDevices() {
        ArrayList<FBDevice> enabledDevices = new ArrayList<FBDevice>();
        try {
            for (FBDevice device : userDevices.getList()) {
                if (device.supportsDrive()) {
                    enabledDevices.add(device);
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception getDefaultDriveDevice : %s", e));
        }
        return enabledDevices;
    }

    private String getCurrentTempsString() {
        String formatted = "";
        try {
            ArrayList tempChannels = new ArrayList<String>();
            for (FBDevice device : userDevices.getList()) {
                // Builds '<label>: <temp><degree>' for each enabled channel with a current temp,
                // joined by ', '; returns an empty string when there are none or on error.
                for (FBChannel channel : device.getSortedChannels().values()) {
                    FBTemp temp = channel.getCurrentTemp();
                    if (temp != null) {
                        if (channel.getEnabled()) {
                            String add = String.format("%s: %s%s", channel.getLabel(), temp.getTemperature(), temp.getDegreeString());
                            tempChannels.add(add);
                        }
                    }
                }
            }
            return TextUtils.join(", ", tempChannels);
        } catch (Exception e) {
        }
        return formatted;
    }

    private void startNoActivityCountdown() {

    }

    private void addReceiver(LocalBroadcastManager mgr) {

    }

    public void startForegroundService( ) {

    };

    public void resetBluetooth() {

    };
}
