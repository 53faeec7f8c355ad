package io.privora.android.core;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.privora.android.models.DeviceCollection;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBProbeOptions;
import io.privora.android.models.Session;
import io.privora.android.models.SessionCollection;
import io.privora.android.templogmanagement.FBTempLogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivoRaService implements PrivoRaAPI.apiRequests {
    // setup singletons
    private static PrivoRaBluetooth fbBLE;
    private static Context mCtx;
    private boolean driveActive;

    // in memory data
    public SessionCollection userSessions;
    public DeviceCollection userDevices;
    public DeviceCollection nearbyDevices;

    /**
     * This is keyed by board ID. An entry may hold "reporting_device", "queued_transmit_interval"
     * and "queued_led_intensity".
     */
    private JSONObject wirelessDevicesInRange;
    /**
     * This is keyed by device ID and holds the FBDevice awaiting activation.
     */
    public JSONObject queuedActivationSensors;
    public FBTempLogManager fbTempLogManager;

    /**
     * "UIDriveLayerOff" is used when nothing is stored.
     */
    public String getDriveLayerState() {
        String driveLayerState = readData("UIDriveLayerState");
        return driveLayerState == null ? "UIDriveLayerOff" : driveLayerState;
    }

    /**
     * Returns true if any account device has a recent drive log, or is a Yoder with recent temps.
     * A device whose check throws counts as inactive.
     */
    public boolean driveActive() {
        boolean anyDriveActive = false;
        for (FBDevice tmpDevice : userDevices.getList()) {
            try {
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
            commitData("UIDriveLayerState", "UIDriveLayerOff");
            Intent intent = new Intent("UIDriveLayerStateChanges");
            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
        }
        // This must be stored after the check above, because the switch-off runs only on the
        // change from active to inactive, not on every inactive call.
        driveActive = anyDriveActive;
        return anyDriveActive;
    }

    public void toggleDriveLayerState() {
        String driveLayerState = getDriveLayerState();

        // cycle On -> OnFiltered -> Off -> On
        String newState = "UIDriveLayerOn";
        // Any stored state other than the two On states, including unknown ones, moves to On.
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

    /**
     * Each key yields two series, fan_<key> and setpoint_<key>, both on channel 1, and keys are
     * handled in sorted order. Any exception stops the remaining logs and is only logged.
     */
    private void loadDriveData(JSONObject driveData) {
        try {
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
                    // The fan value is scaled by 100 to fit the temp field; for example, 0.45
                    // becomes 45.0. The setpoint below is stored unscaled.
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

    /**
     * Auto-synced sessions are gathered first and removed in a second pass, so the list is not
     * changed while it is being iterated. Removal errors are only printed.
     */
    public void removeAutoSyncSessions() {
        // auto-synced sessions carry the session id -1
        ArrayList<Session> autoSyncSessions = new ArrayList<>();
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

    /**
     * A session counts as active while it has no end date, or if it ended less than 120 s ago; for
     * example, one that ended 90 s ago is still active. Errors count as not active.
     */
    public boolean currentSessionActive() {
        Session latestSession = getLatestKnownSession();
        if (latestSession != null) {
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

    /**
     * Takes the first entry of the sorted list. An empty list throws inside the try, is logged,
     * and gives null. This changes the returned session in place by giving it the account's
     * devices when it has none, and only if there is at least one.
     */
    public Session getLatestKnownSession() {
        Session latestSession = null;
        try {
            JSONObject sessionDevices = new JSONObject();
            latestSession = (Session) userSessions.getSortedList().get(0);
            if (latestSession.getDevices() != null) {
                sessionDevices = latestSession.getDevices();
            }

            // fill in the account's devices if the session has none
            if (sessionDevices.length() == 0) {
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

    /**
     * fb is the device that carries the request, and renderID is the sensor's uuid. Optional
     * settings are sent only when non-null, so a null argument leaves that setting out of the
     * event.
     */
    public void sendSensorSettings (FBDevice fb, String renderID, final String serialNumber, FBProbeOptions newProbeOpts, Number newTransmitInterval, Number newLedIntensity) {
        try {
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

            // Requests go over BLE whenever fb has a BLE address, and otherwise through the device
            // message queue. The other senders in this class follow the same rule.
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

    /**
     * Only the "paired_sensors" key is read. Every paired sensor whose uuid is not among the
     * account devices gets an unpair request through this device. An unknown deviceRenderID does
     * nothing.
     */
    public void handleSensorListChange(JSONObject newSensors, String deviceRenderID, int source) {
        final FBDevice ourDevice = userDevices.getItem(deviceRenderID);
        if (ourDevice == null) { return; }

        Long lastModifiedInteger = Long.valueOf(newSensors.optLong("paired_last_modified"));

        Iterator<String> keyName = newSensors.keys();
        while (keyName.hasNext()){
            String keyString = keyName.next();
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
                // Channel keys must be decimal integers. A non-numeric key throws
                // NumberFormatException, which this method does not catch, so it reaches the
                // caller. Each value must carry an "n" name.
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

    /**
     * Sends the pairing request first and then the sensor settings, both through the reporting
     * device fb. Settings fall back to the sensor's current interval and intensity when nothing is
     * queued.
     */
    public void connectSensor(FBDevice fb, String renderID, String serialNumber) {
        FBDevice fb_sensor = userDevices.getItem(renderID);
        if (fb_sensor == null) { return; }


        sendPairingRequest(fb, fb_sensor.getDeviceID(), fb_sensor.getBoardID());

        Number queued_transmit_interval = null;
        Number queued_led_intensity = null;

        // get probeOpts
        FBProbeOptions myProbeOpts = null;
        if (fb_sensor.getModel().equals("FBRFS")) {
            // An FBRFS sensor with no probe options gets this default config, both locally and
            // through the API, so entry 1 below exists.
            if (fb_sensor.getProbeOptions() == null || fb_sensor.getProbeOptions().size() == 0) {
                fb_sensor.loadProbeOptionsFromString("8|0|0.0|8|0|0.0|8|0|0.0");
                apiUpdateProbeConfig(fb_sensor.getDeviceID(), "8|0|0.0|8|0|0.0|8|0|0.0");
            }
            myProbeOpts = fb_sensor.getProbeOptions().get(1);
        }


        // get intensity and interval, if new ones are waiting
        try {
            // Each queued value is removed as soon as it is read, so it is applied only once. If
            // the sensor's board ID has no entry, both values stay null. If only the interval is
            // queued, the interval is already consumed before the intensity lookup throws.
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

    /**
     * Only non-sensor devices are asked; sensors are skipped.
     */
    public void getWirelessDevicesInRangeAll() {
        for (String fbRenderID : userDevices.getDeviceIDs()) {
            FBDevice tmpDevice = userDevices.getItem(fbRenderID);
            if (tmpDevice.isSensor()) { continue; }
            getWirelessDevicesInRange(tmpDevice);
        }
    }

    public void getWirelessDevicesInRange(FBDevice fb) {
        try {
            JSONObject d = new JSONObject();
            d.put("request_type", "getwirelessdevicesinrange");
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

    /**
     * Builds a new collection of nearby devices that are not claimed, on every call.
     */
    public DeviceCollection getOrphanFireBoards() {
        DeviceCollection orphanDevices = new DeviceCollection();
        for (FBDevice fb : this.nearbyDevices.getList()) {
            if (!fb.getClaimed()) {
                orphanDevices.addItem(fb);
            }
        }
        return orphanDevices;
    }


    /**
     * A device seen again with the same board ID replaces its earlier entry, even if its render ID
     * has changed.
     */
    public void addToNearbyFireBoards(FBDevice fb) {
        fb.isSensor();
        // Is this a refresh or a new device?
        String oldRenderID = null;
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

    /**
     * The BLE link is dropped before activation. A sensor also records its reporting device from
     * the in-range data and is queued for activation by device ID. If that lookup fails,
     * activation is still sent, only without paired_uuid.
     */
    public void addPrivoRa(String renderID) {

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

            fbBLE.setFirstScan(true);
            apiClearFlags("PrivoRaGetDevices");

        } catch (JSONException e) {
            Log.d("PrivoRaError", e.toString());
        }
        // The found-device list is reset only after adding a non-sensor, so scan results survive a
        // sensor activation.
        if (!ourDevice.isSensor()) {
            fbBLE.resetFoundDevices();
        }
    }

    /**
     * Deactivates through the API, unpairs a sensor through its reporting device, resets and
     * disconnects a BLE device, then drops the device from both collections and rescans.
     */
    public void removePrivoRa(String renderID) {
        this.apiDeviceDeactivate(renderID);
        final FBDevice thisDevice = this.userDevices.getItem(renderID);

        thisDevice.setBleConnected(false);
        thisDevice.setBleSubscribed(false);

        if (thisDevice.isSensor()) {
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
                postData.put("request_type", "resetrx");
                fbBLE.sendData(postData.toString(), "c2f780ec-45e1-452b-a879-327e3140d1e8", thisDevice.getBleAddress());
                Log.d("PrivoRaBleDebug", "Sending Reset signal to PrivoRa: " + thisDevice.getBleAddress());

                Handler handler = new Handler();
                // The disconnect waits 3000 ms so the resetrx message can go out before the link
                // closes. new Handler() binds to the calling thread's Looper, so this method must
                // run on a thread that has one.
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

        this.apiClearFlags("PrivoRaGetDevices");
        stopDeviceMQ(thisDevice);
        userDevices.removeItem(renderID);
        nearbyDevices.removeItem(renderID);

        // rescan for visible devices
        fbBLE.setScanTimeout(15000L);
        this.scanDevices(true);

    }

    /**
     * Type 1 returns the tone's name, and any other type returns its URI. Without a profile, the
     * values are "Default" and "default". If only the name lookup fails, the URI is kept and the
     * name stays "Default".
     */
    public String getUserNotificationTone(int type) {
        JSONObject userProfile = this.getUserProfile();

        String defaultURI = "default";
        String defaultName = "Default";

        if (userProfile != null) {
            try {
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

}
