package io.privora.android.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.PrivoRaApplication;
import io.privora.android.models.DeviceCollection;
import io.privora.android.models.FBDevice;
import io.privora.android.models.Session;
import io.privora.android.models.SessionCollection;
import io.privora.android.templogmanagement.FBTempLogManager;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivoRaService implements PrivoRaAPI.apiRequests {
    private static PrivoRaService mInstance;

    private static Context mCtx;

    // Service instances
    private static PrivoRaMQTT fbMQTT;
    private PrivoRaCache fbCache;
    private static PrivoRaGapFill fbGapFill;
    private DriveProgramManager driveProgramManager;
    public FBTempLogManager fbTempLogManager;

    // Receivers
    private BroadcastReceiver mDriveProgramReceiver;
    private BroadcastReceiver mMQTTReceiver;
    private BroadcastReceiver mAPIReceiver;
    private BroadcastReceiver mBluetoothReceiver;

    // Objects
    public JSONObject userProfile;
    public SessionCollection userSessions;
    public DeviceCollection userDevices;

    // Readiness flags, one per loading step
    private Boolean [] isReady;

    // A public singleton method for use when we don't have context
    public static synchronized PrivoRaService getInstance(Context context) {
        // Built once, on the first call, from the application context; later callers share that
        // instance whatever context they pass, and synchronized keeps concurrent first calls from
        // building two.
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
        LocalBroadcastManager.getInstance(mCtx).registerReceiver(mMQTTReceiver, mqttRecieverIntentFilter);

        // Drive Program events
        IntentFilter dpRecieverIntentFilter = new IntentFilter("FBDriveProgramSendChanges");
        dpRecieverIntentFilter.addAction("FBDriveProgramDeleteStep");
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

        // Exceptions during unregistering, such as a receiver that was never registered, are only
        // logged; the method still reports success.
        try {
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

        fbMQTT = PrivoRaMQTT.getInstance(this);
        fbMQTT.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.d("PrivoRaMQDebug", "MQTT Connected : result of reconnect? " + (reconnect ? "yes" : "no"));
                // Let's (re)subscribe to all of our connected devices and the user
                for (FBDevice device : userDevices.getList()) {
                    startDeviceMQ(device);
                    startDeviceIPCMQ(device);
                }
                startUserMQ();
                try {
                    // The gap-fill keep-alive restarts with 30000 ms (30 s) after each connect; a
                    // failure here is logged and does not undo the subscriptions above.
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
                // The first topic segment is either an ipc code or a device ID; the second is the
                // user ID for ipc01 or a subtopic for devices. A payload that is not a JSON object
                // throws and the message is dropped by the outer catch.
                String[] parts = topic.split("/");
                try {
                    JSONObject data = new JSONObject(message.toString());
				    Log.d("PrivoRaMQDebug", "Received message: " + message.toString());

                    // ipc04 / ipc05 messages trigger a device refresh
		    if(parts[0].equals("ipc04") || parts[0].equals("ipc05"))
		    {
			    apiGetDevices(true);
		    }

                    if(parts[0].equals("ipc07") || parts[0].equals("ipc08")) {
                        apiGetUserDetails(true);
                    }
                    else if (parts[0].equals("ipc01")) {
                        try {

                            // Make sure the message is _for this user_ --if it's not, just disregard
                            String currentUserProfileId = getUserProfile().getString("id");
                            // ipc01 messages addressed to any other user ID are ignored.
                            if(parts[1].equals(currentUserProfileId)) {

                                if(data.getString("type").equals("sessionid")) {

                                    // Make sure we don't already have it
                                    if(userSessions.getItem(data.getInt("id")) == null) {
                                        // Create it, to be filled in with more data later
                                        Session nSession = new Session(data.getInt("id"), "New Session");
                                        nSession.setCreatedDate(new Date());
                                        nSession.setStartDate(new Date());
                                        try {
                                            // Carry the devices of the previous Session over to the new Session
                                            Session previousSession = userSessions.getSortedList().get(0);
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
                                    // Devices are refreshed without reset 4400 ms (4.4 s) later,
                                    // for new and already known sessions alike.
                                    deviceRefreshHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            apiGetDevices(false);
                                        }
                                    }, 4400);

                                    // Tell the UI that we have a new session
                                    Intent uiIntent = new Intent("UISessionCreated");
                                    // The id is sent as a string extra, as in insertDummySession,
                                    // so receivers read it with getStringExtra.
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
                        FBDevice device = userDevices.getItem(parts[0]);

                        // Handling a Temp Update message?
                        if(parts[1] != null && parts[1].matches("(.*)templog(.*)")) {

			    Integer degreetype = null;

			    try{
				// get degree type
				degreetype = data.getInt("degreetype");
			    } catch (JSONException e) {
				// A missing or non-integer degreetype falls back to 1.
				degreetype = 1;
			    }
                            // date, temp and channel are required; if any is missing a
                            // JSONException drops the whole message.
                            handleTempLog(device, data.getString("date"), data.getDouble("temp"), degreetype, data.getInt("channel"), "mqtt", data);
                        }
                        // Handling DeviceLog Updates
                        else if (parts[1].equals("devicelog")) {

                            // getString throws on a missing key instead of returning null, so a
                            // devicelog without deviceID is dropped; when present, the log goes to
                            // the named device, not the topic's device.
                            if (data.getString("deviceID") != null) {
                                device = userDevices.getItem(data.getString("deviceID"));
                            }

                            // Only logged; the log is stored on the device either way.
                            if (device.isSensor()) {
                                Log.d("PrivoRaDebug", "Sensor device log received, forwarding to paired device");
                            }
                            device.setDeviceLog(data);

                            // Broadcast to the UI that we have a device log update
                            Intent uiIntent = new Intent("UIDeviceLogUpdate");
                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(uiIntent);
                            Log.d("PrivoRaDebug", "Device Log Update Notified");
                        } else if(parts[1].equals("status")) {
                            // A status message without status_type changes nothing.
                            if(data.has("status_type")) {
                                device.setWifiStatus(data.getString("status_type"));
                            }
                        } else if (parts[1].equals("drivelog")) {
                            device.setDriveLog(data);
                            // The drive log is stored and handed to the temp log manager before
                            // any program info is applied and before the UI is told.
                            fbTempLogManager.processDriveLog(data, device.getDeviceID());

                            if(data.has("programinfo")) {
                                driveProgramManager.processDriveProgramInfoUpdate(device.getDeviceID(), data.getJSONObject("programinfo"));
                            }

                            // Broadcast to the UI that we have a drive log update
                            Intent uiIntent = new Intent("UIDeviceDriveLogUpdate");
                            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(uiIntent);
                            Log.d("PrivoRaDebug", "Drive Log Update Notified");

                        } else if (parts[1].equals("sensor_list")) {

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

        fbMQTT.ensureConnection();
    }

    public void publishMQTT(String topic, String payload) {
        fbMQTT.publish(topic, payload);
    }

    public void publishDeviceMQTT(String deviceID, String topic, String payload) {
        // This is for a mesage that is to be sent to a specific device;
        // it is wrapped with its topic and payload before sending

        JSONObject details = new JSONObject();

        // If payload is not valid JSON, the message is still sent, carrying only the topic. With
        // topic "t" and payload {"a":1} the sent text is {"topic":"t","payload":{"a":1}}.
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
        Session tempSession = new Session(id, "Auto Sync");
        // The start date copies the rounded created date, so both match.
        tempSession.setCreatedDate(PrivoRaUtility.roundDateToNearestMinute(new Date(), -1.0, true));
        tempSession.setStartDate(tempSession.getCreatedDate());

        JSONObject dev = new JSONObject();
        try {
            // Snapshots every current device's JSON keyed by device ID; a JSON failure midway
            // leaves the devices added so far.
            for(String key : userDevices.getDeviceIDs()){
                dev.put(key, userDevices.getItem(key).toJSON());
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", "No devices able to be added to dummy session : " + e.toString());
        }
        tempSession.setDevices(dev);

        userSessions.addItem(tempSession);
        // Re-sorted by end date after the insert.
        userSessions.sortByEndDate();

        // Tell the UI that we have a new session
        Intent uiIntent = new Intent("UISessionCreated");
        uiIntent.putExtra("sessionid", String.valueOf(id));
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(uiIntent);
    }

    // This private method updates "isReady" and sends a UI broadcast
    // if it matches the criteria
    private void setIsReady(int index, Boolean setting) {
        // isReady must already hold one slot per loading step; an index out of range throws. Each
        // call made while every flag is true broadcasts again, so the UI can get
        // UIReadyForInteraction more than once.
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
        for(int a=0; a<isReady.length; a++) {
            // Every slot must be non-null, since unboxing a null Boolean throws. An empty array
            // counts as ready.
            ready = isReady[a] ? ready : false;
        }
        return ready;
    }

    public void reset() {
        // Create a fresh instance with the current context
        Log.d("PrivoRaDebug", "RESET PrivoRaService");
        // Only the static reference is replaced; holders of the old instance keep its state, and
        // static fields such as mCtx and fbMQTT are shared by both.
        mInstance = new PrivoRaService(mCtx);
    }

    public void wipeData() {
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
            // A missing key, non-boolean value or missing profile yields false.
            commercialUser = (userProfileU != null && userProfileU.has("commercial_user") && userProfileU.getBoolean("commercial_user"));
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception isCommercialUser : %s", e));
        }

        return commercialUser;
    }

    public JSONArray getNFCTags() {
        JSONArray nfcTags = new JSONArray();

        try {
            // A profile without "nfc" yields the empty array.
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

        // The update is sent to the API before the cached profile and running session are changed
        // locally.
        apiUpdateNFCTag(tag.toString());

        JSONArray instantReadings = new JSONArray();

        try {
            JSONObject userProfile = getUserProfile();
            JSONArray tags = userProfile.getJSONArray("nfc");
            JSONObject temp = null;
            for (int iii = 0; iii < tags.length(); iii++) {
                temp = tags.getJSONObject(iii);
                // Only label, temp_min, temp_max and degreetype are copied onto the matching
                // cached tag, which is edited in place and then saved under "userDetails".
                if (temp.getString("nfcuid").equals(tag.getString("nfcuid"))) {
                    try {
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
        // A session with no end date is treated as still running.
        if (latestSessionKnown.getEndDate() == null) {
            // Looks like a session is running, let's update those labels
            instantReadings = latestSessionKnown.getInstantReadings();
            JSONObject temp = null;
            for (int iii = 0; iii < instantReadings.length(); iii++) {
                try {
                    temp = instantReadings.getJSONObject(iii);
                    // getString throws on a missing nfcuid instead of returning null; the catch
                    // skips that reading and the loop continues.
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
            // Only FBXIR devices are sent the tag list.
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
        // Every API call goes out as an "APIRequest" broadcast whose "apiRequest" extra names the
        // call.
        Intent intent = new Intent("APIRequest");
        intent.putExtra("apiRequest", apiRequest);
        return intent;
    }

    @Override
    public void apiLogin(String username, String password) {
        Intent login = apiIntent("PrivoRaLogin");
        login.putExtra("username", username);
        login.putExtra("password", password);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(login);
    }

    @Override
    public void apiAuthenticate(String token) {
        Intent auth = apiIntent("PrivoRaAuthenticate");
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
        // The reset extra is added only when true, so receivers see it absent otherwise.
        if(reset) {
            c.putExtra("reset", true);
        }
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(c);
    }

    @Override
    public void apiClearFlags(String clearRequest) {
        Intent intent = apiIntent("PrivoRaApiClearFlags");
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
        intent.putExtra("deviceID", deviceID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
