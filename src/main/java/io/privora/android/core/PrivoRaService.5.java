package io.privora.android.core;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.privora.android.models.DeviceCollection;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.Session;
import io.privora.android.templogmanagement.FBTempLogDatastore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivoRaService implements PrivoRaAPI.apiRequests {

    private static PrivoRaBluetooth fbBLE;
    private static PrivoRaMQTT fbMQTT;
    private PrivoRaCache fbCache;
    int localAlertCount;
    JSONObject arrLocalAlertIDs;
    public DeviceCollection userDevices;

    public HashMap<String, String> getWebViewHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        if (readData("token") != null) {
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
            if (device.getBoardID().equals(serial)) {
                return device;
            }
        }
        return null;
    }

    public ArrayList<FBDevice> getFireBoardsWithS1GAntennae() {
        ArrayList<FBDevice> result = new ArrayList<FBDevice>();
        for (FBDevice device : userDevices.getList()) {
            if (s1gReady(device)) {
                result.add(device);
            }
        }
        return result;
    }

    public boolean s1gReady(FBDevice device) {
        boolean result = false;
        if (device != null) {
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

                if (count > 0) {
                    avg = sum / count;
                }

                result.put("avg", avg);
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
        if (device != null && device.getBoardID() != null) {
            Log.d("PrivoRaBleDebug", "Requesting BLE Wifi Status for " + device.getBleAddress());
            fbBLE.requestWifiStatus(device.getBleAddress());
        }
    }

    public void requestDeviceLog(String deviceID) {
        FBDevice device = userDevices.getItem(deviceID);
        if (device != null && device.getBoardID() != null) {
            Log.d("PrivoRaBleDebug", "Requesting Device Log for " + device.getBoardID());
            if (device.isBleConnected()) {
                fbBLE.requestDeviceLog(device.getBleAddress());
            } else {
                requestDeviceLogMQ(device.getDeviceID());
            }
        }
    }

    private void startDeviceBLE(final FBDevice device) {
        Log.d("BDR", "Starting BLE subscriptions for " + device.getBleAddress());
        if (!isApplicationActive()) {
            stopFireBoards();
            Log.d("BDR", "Stopping all fireboards.. because application is not active, triggered by device " + device.getBleAddress());
            return;
        }
        if (device.isSensor()) {
            return;
        }
        if (!device.isBleSubscribed()) {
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
        getWirelessDevicesInRange(device);
        getSensors(device);
        Intent intent = new Intent("UIDevicesRefreshed");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void sendChannelstoPrivoRa(FBDevice device, boolean _refresh) {
        FBDevice devicez = userDevices.getItem(device.getDeviceID());
        if (devicez == null) {
            return;
        }
        if (devicez.isSensor()) {
            devicez = userDevices.getItem(devicez.getPairedToDeviceID());
        }
        final FBDevice _device = devicez;
        final JSONObject payload = new JSONObject();
        Log.d("PrivoRaAlertsDebug", "sendChannelstoPrivoRa entered : " + _device.getBoardID());
        try {
            payload.put("request_type", "channels");
            JSONObject trimmedDevices = _device.getTrimmedChannels(_refresh);
            JSONArray arrRefreshedSensors = new JSONArray();
            for (int i = 0; i < _device.getPairedSensors().length(); i++) {
                JSONObject tmp = _device.getPairedSensors().getJSONObject(i);
                FBDevice sensorz = userDevices.getItem(tmp.getString("uuid"));
                JSONObject trimmedSensors = sensorz.getTrimmedChannels(_refresh);
                if (trimmedSensors != null) {
                    sendSensorRenameChannelsRequest(_device, sensorz.getDeviceID(), sensorz.getBoardID(), trimmedSensors);
                }
            }
            if (trimmedDevices != null) {
                commitData("alert_ids", arrLocalAlertIDs.toString());
                Log.d("PrivoRaAlertsDebug", "trimmed devices are not null : " + _device.getBoardID());
                payload.put("c", trimmedDevices);
                Handler h = new Handler(Looper.getMainLooper());
                final String address = _device.getBleAddress();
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

    private Date lastStatusLog;
    public void sendStatusLog(String deviceID, String message, String level, String module, String source) {
        if (lastStatusLog != null) {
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
        this.fbMQTT.unsubscribeAll();
    }

    public Number getUserId() {
        JSONObject userProfile = getUserProfile();
        try {
            return userProfile.getInt("id");
        } catch (Exception e) {
            return null;
        }
    }

    public void resetWifi(final String address) {
        try {
            JSONObject json = new JSONObject();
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
        new loadChartDataTask().execute(deviceList, sessionID);
    }

    public String getRealtimeWidgetMode() {
        String mode = readData("FBDashboardMode");
        if (mode == null) {
            mode = "FBRealtimeView";
            commitData("FBDashboardMode","FBRealtimeView");
        }
        return mode;
    }
    public Integer getSparkTableWidgetMode() {
        if (getLatestKnownSession().getInstantReadings().length() == 0) {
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
}
