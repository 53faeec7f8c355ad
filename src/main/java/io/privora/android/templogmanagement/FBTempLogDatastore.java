/*
 * Keeps temperature logs in memory as nested JSON: device id, then channel, then an epoch-second
 * string key, then the log object. insertTempLog files each log under its device and channel,
 * keyed by its date in seconds. requestDeviceTempLogs copies out, per requested device and
 * channel, the entries that fall inside a time window. latestDate scans every channel for the
 * newest date. One shared instance is handed out by getInstance, which FBTempLogManager uses for
 * both writes and reads.
 */
package io.privora.android.templogmanagement;

import android.util.Log;

import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBTempLogDatastore {

    /**
     * Created lazily by the synchronized getInstance; the constructor is public, so other code can
     * still build separate instances.
     */
    public static FBTempLogDatastore mInstance = null;

    /**
     * All stored logs: device id → channel → epoch seconds → log.
     */
    private JSONObject deviceTempLogs;

    public static synchronized FBTempLogDatastore getInstance() {
        if (mInstance == null) {
            mInstance = new FBTempLogDatastore();
        }
        return mInstance;
    }

    public FBTempLogDatastore() {
        deviceTempLogs = new JSONObject();
    }

    public JSONObject requestDeviceTempLogs(ArrayList<String> deviceIds, Date startRange, Date endRange) {
        // This local shadows the field; the result is a new object, and the stored data is reached
        // through this.deviceTempLogs.
        JSONObject deviceTempLogs = new JSONObject();

        try {
            for (String deviceId : deviceIds) {
                // Requested devices with no stored logs are left out of the result entirely.
                if (this.deviceTempLogs.has(deviceId)) {
                    JSONObject tempLogs = new JSONObject();
                    JSONObject thisDeviceTemplogs = this.deviceTempLogs.getJSONObject(deviceId);

                    // Channels are visited in the order PrivoRaUtility.sortJSONObjectByKeys
                    // returns.
                    List<String> channels = PrivoRaUtility.sortJSONObjectByKeys(thisDeviceTemplogs);

                    for (String channel : channels) {
                        JSONObject data = getTempLogsByDate(thisDeviceTemplogs.getJSONObject(channel), startRange, endRange);
                        // Channels with nothing inside the window are skipped, so a device can
                        // appear with an empty channel object.
                        if (data != null && data.length() != 0) {
                            FBTempLogManager.calculateOutputResolution(startRange, endRange, data.length());
                            tempLogs.put(channel, data);
                        }
                    }

                    deviceTempLogs.put(deviceId, tempLogs);
                }
            }
        }
        catch (Exception e) {
            // Any JSON error ends the loop, and the devices gathered so far are still returned.
            Log.e("PrivoRaError", "Error in requestDeviceTempLogs : " + e.toString());
        }

        return deviceTempLogs;
    }

    /**
     * Relies on the timestamps from PrivoRaUtility.getTimestamps being in ascending order.
     * startInt is the first index at or after the start, endInt the first index at or after the
     * end, and the slice is [startInt, endInt), so an entry exactly at the end is left out.
     * Example: timestamps 100, 160, 220, 280 with start 150 and end 250 give startInt 1 and endInt
     * 3, which yields 160 and 220.
     */
    private JSONObject getTempLogsByDate(JSONObject tempLogs, Date startRange, Date endRange) {
        JSONObject newData = new JSONObject();

        try {
            Number startEpoch = startRange.getTime() / 1000;
            // A null end means now.
            endRange = (endRange == null) ? new Date() : endRange;
            Number endEpoch = endRange.getTime() / 1000;

            ArrayList<String> timestamps = PrivoRaUtility.getTimestamps(tempLogs);

            Number startInt = null;
            Number endInt = null;

            // timestampsI advances in step with i, so the saved positions are indexes into
            // timestamps.
            for (int i = 0, timestampsI = 0; i < timestamps.size(); i++) {
                Number compareDate = Double.valueOf(timestamps.get(i)).longValue();

                if (startInt == null) {
                    if (compareDate.longValue() >= startEpoch.longValue()) {
                        startInt = timestampsI;
                    }
                }
                if (endInt == null) {
                    if (endRange == null) {
                        endInt = Float.valueOf(timestamps.get(timestamps.size()));
                    }
                    else {
                        if (compareDate.longValue() >= endEpoch.longValue()) {
                            endInt = timestampsI;
                        }
                    }
                }

                if (startInt != null && endInt != null) {
                    // Once both bounds are found, the rest of the list need not be scanned.
                    break;
                }

                timestampsI++;
            }

            if (startInt == null) {
                // No entry at or after the start means nothing in range, and the caller skips this
                // channel.
                return null;
            }
            // If the range goes past what we have, return the latest data
            endInt = (endInt == null) ? timestamps.size() : endInt;

            List<String> slice = timestamps.subList(startInt.intValue(), endInt.intValue());

            for (int i = 0; i < slice.size(); i++) {
                String timestamp = slice.get(i);
                // The stored log objects are put into the result as they are, not copied.
                newData.put(timestamp, tempLogs.getJSONObject(timestamp));
            }
        }
        catch (Exception e) {
            Log.e("PrivoRaError", "Error in getTempLogsByDate : " + e.toString());
        }

        // After an error this returns whatever was copied before it.
        return newData;
    }

    /**
     * Walks every device and every channel under it and keeps the greatest date that
     * PrivoRaUtility.getLatestDateFromTemplogs reports. Errors are logged, and the date found so
     * far is returned; the result is null when nothing is stored.
     */
    public Date latestDate() {
        Date latestDate = null;
        try{
            JSONArray devices = deviceTempLogs.names();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject thisDeviceTemplogs = deviceTempLogs.getJSONObject(devices.getString(i));

                JSONArray dates = thisDeviceTemplogs.names();
                for (int ii = 0; ii < dates.length(); ii++) {
                    JSONObject thisDate = thisDeviceTemplogs.getJSONObject(dates.getString(ii));

                    Date compareDate = PrivoRaUtility.getLatestDateFromTemplogs(thisDate);

                    if (latestDate == null && compareDate != null || compareDate.compareTo(latestDate) > 0) {
                        latestDate = compareDate;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("PrivoRaError", "Error in latestDate : " + e.toString());
        }

        return latestDate;
    }

    public void insertTempLog(String deviceId, JSONObject tempLog) {
        try {
            // A log whose "temp" is present but JSON null is dropped; a log without "temp" is
            // still stored.
            if (tempLog.has("temp")) {
                if (tempLog.isNull("temp")) {
                    return;
                }
            }

            // Integer division drops milliseconds, so two logs in the same second share a key and
            // the later one replaces the earlier. For example, 90,500 ms gives the key "90".
            Long epoch = (PrivoRaUtility.dateFromString(tempLog.getString("date")).getTime() / 1000);
            String channel = tempLog.getString("channel");

            // The fan and setpoint series built from drive logs are always filed under channel
            // "1", whatever channel the log names.
            if (deviceId.indexOf("fan_") >= 0 || deviceId.indexOf("setpoint_") >= 0) {
                channel = "1";
            }

            JSONObject channelsObj;

            if (deviceTempLogs.has(deviceId)) {
                channelsObj = deviceTempLogs.getJSONObject(deviceId);
            }
            else {
                channelsObj = new JSONObject();
            }

            if (epoch != null && channel != null) {
                JSONObject channelObj;

                if (channelsObj.has(channel)) {
                    channelObj = channelsObj.getJSONObject(channel);
                }
                else {
                    channelObj = new JSONObject();
                }

                // Putting the same epoch key again replaces the log stored there.
                channelObj.put(epoch.toString(), tempLog);

                channelsObj.put(channel, channelObj);
                // These puts are what store newly created channel or device objects; for existing
                // ones they put back the same object.
                deviceTempLogs.put(deviceId, channelsObj);
            }
        }
        catch (Exception e) {
            // A missing "date" or "channel" or an unparsable date throws, so the log is dropped
            // and only this line is logged.
            Log.e("PrivoRaError", "Error in insertTempLog : " + e.toString());
        }
    }

}
