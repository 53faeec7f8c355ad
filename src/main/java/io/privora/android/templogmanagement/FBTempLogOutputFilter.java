/*
 * Thins the windowed logs returned by the datastore for charting and keeps the same device →
 * channel → timestamp → log layout. For each channel it steps from the first to the last timestamp
 * at the output resolution, takes PrivoRaUtility.getNearestTempLog at each step, and then always
 * adds the last raw entry.
 */
package io.privora.android.templogmanagement;

import android.util.Log;

import io.privora.android.core.PrivoRaUtility;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBTempLogOutputFilter {
    /**
     * For every non-empty channel the resolution is recomputed from that channel's first and last
     * dates and replaces the value passed in.
     */
    public JSONObject formatTempLogs(JSONObject rawTempLogs, Number outputResolution) {
        JSONObject currentTempLog = new JSONObject();

        try {
            List<String> devices = PrivoRaUtility.sortJSONObjectByKeys(rawTempLogs);

            for (String device : devices) {
                JSONObject channels = new JSONObject();
                JSONObject deviceSlice = rawTempLogs.getJSONObject(device);

                List<String> deviceKeys = PrivoRaUtility.sortJSONObjectByKeys(deviceSlice);

                for (String thisChannel : deviceKeys) {
                    JSONObject currentChannel = deviceSlice.getJSONObject(thisChannel);

                    JSONArray logsFiltered = currentChannel.names();

                    // First and last are taken in the JSONObject's key order, the same order
                    // names() uses below for the start and end timestamps.
                    Iterator<?> keys = currentChannel.keys();
                    JSONObject firstObj = null;
                    JSONObject lastObj = null;

                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        JSONObject value = (JSONObject) currentChannel.get(key);
                        firstObj = (firstObj==null) ? value : firstObj;
                        if (!keys.hasNext()) {
                            lastObj = value;
                        }
                    }

                    if (firstObj != null && lastObj != null) {
                        Date firstDate = PrivoRaUtility.dateFromString(firstObj.getString("date"));
                        Date lastDate = PrivoRaUtility.dateFromString(lastObj.getString("date"));

                        // The last date is rounded with roundDateToNearestMinute before the window
                        // length is measured.
                        lastDate = PrivoRaUtility.roundDateToNearestMinute(lastDate, 1.0, true);
                        outputResolution = FBTempLogManager.calculateOutputResolution(firstDate, lastDate, logsFiltered.length());
                    }

                    if (logsFiltered.length() != 0) {
                        Number currentTimestamp = logsFiltered.getDouble(0);
                        JSONObject channelObj = new JSONObject();
                        Number endTimestamp = logsFiltered.getDouble(logsFiltered.length() - 1);

                        // Example: first 100, last 400 and resolution 120 give steps at 100, 220
                        // and 340; the next step, 460, passes the end, and 400 is added just after
                        // the loop.
                        while (currentTimestamp.longValue() <= endTimestamp.longValue()) {

                            JSONObject nearestTempLog = PrivoRaUtility.getNearestTempLog(
                                    currentTimestamp.longValue(),
                                    currentChannel,
                                    outputResolution.intValue());

                            // Steps for which getNearestTempLog returns null are left as gaps.
                            if (nearestTempLog != null) {
                                channelObj.put(String.valueOf(currentTimestamp.longValue()), nearestTempLog);
                            }
                            currentTimestamp = currentTimestamp.longValue() + outputResolution.intValue();

                        }

                        // The final raw entry is always kept at its exact timestamp. If that
                        // timestamp was also a step, this replaces the step's entry.
                        channelObj.put(String.valueOf(endTimestamp.longValue()), currentChannel.get(String.valueOf(endTimestamp.longValue())));

                        if (channelObj.length() > 0) {
                            channels.put(thisChannel, channelObj);
                        }

                    }
                }

                // Each device is written even when none of its channels produced points.
                currentTempLog.put(device, channels);
                Log.d("PrivoRaDebug", device);
            }

        }
        catch (Exception e) {
            // An error stops the loop, and the devices built so far are returned.
            Log.e("PrivoRaError", "Error in formatTempLogs : " + e.toString());
        }

        return currentTempLog;
    }
}
