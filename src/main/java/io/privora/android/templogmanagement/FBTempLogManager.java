/*
 * Runs the temperature-log pipeline. Writes go through FBTempLogInputFilter, which rounds each
 * date to the input grid, into the shared FBTempLogDatastore. Reads fetch a time window from the
 * datastore and pass it to FBTempLogOutputFilter to thin the points out for charting. Drive logs
 * are split into two derived devices, "fan_<id>" and "setpoint_<id>", each stored like a
 * temperature series on channel 1. One shared manager is handed out by getInstance.
 */
package io.privora.android.templogmanagement;

import android.util.Log;

import io.privora.android.core.PrivoRaConstants;
import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class FBTempLogManager {

    private static FBTempLogManager mInstance = null;

    private FBTempLogInputFilter inputFilter;
    private FBTempLogOutputFilter outputFilter;
    private FBTempLogDatastore datastore;

    /**
     * Null until getTempLogs first runs, so isWorking returns null before then.
     */
    private Boolean _working;

    public static synchronized FBTempLogManager getInstance() {
        if (mInstance == null) {
            mInstance = new FBTempLogManager();
        }
        return mInstance;
    }

    public FBTempLogManager() {
        inputFilter = new FBTempLogInputFilter();
        // Every incoming log date is rounded up to a multiple of PRIVORA_TEMPLOG_INPUT_RESOLUTION
        // seconds.
        inputFilter.setSecondsResolution(PrivoRaConstants.PRIVORA_TEMPLOG_INPUT_RESOLUTION);

        outputFilter = new FBTempLogOutputFilter();

        datastore = FBTempLogDatastore.getInstance();
    }

    public void processTempLog(String device_id, JSONObject log, Boolean formatInput) {
        // formatInput must not be null, because unboxing it would throw. Passing false stores the
        // log with its date as given.
        if (formatInput) {
            log = inputFilter.formatTempLog(log);
        }
        // A null log means formatting failed, and the log is not stored.
        if (log != null) {
            datastore.insertTempLog(device_id, log);
        }
    }

    public void processDriveLog(JSONObject driveLog, String device_id) {
        try {
            JSONObject fanLog = new JSONObject();

            // The drive log's "c" becomes the date, and "d" times 100 becomes the fan value, so a
            // "d" of 0.42 is stored as 42.0.
            fanLog.put("date", driveLog.get("c"));

            fanLog.put("channel", 1);
            fanLog.put("temp", (driveLog.getDouble("d") * 100));

            processTempLog(String.format("fan_%s", device_id), fanLog, true);

            // The copy shares the fan log's date and channel but gets its own "temp" from "sp".
            // The fan log itself is not changed.
            JSONObject setpointLog = new JSONObject(fanLog.toString());

            setpointLog.put("temp", driveLog.get("sp"));

            processTempLog(String.format("setpoint_%s", device_id), setpointLog, true);
        }
        catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception processDriveLog : %s", e));
        }
    }

    public JSONObject getTempLogs(ArrayList<String> deviceIds, Date startRange, Date endRange) {
        // With neither bound there is no window. Giving only an end also yields null, because
        // calculateOutputResolution throws on a null start inside the try below.
        if (startRange == null && endRange == null) {
            return null;
        }

        // An open end becomes now, rounded by PrivoRaUtility.roundDateToNearestMinute.
        endRange = (endRange == null) ? PrivoRaUtility.roundDateToNearestMinute(new Date(), 1.0, true) : endRange;

        _working = true;

        JSONObject tempLogs = null;

        try {
            // This window-wide resolution is only the starting value; the output filter recomputes
            // it for each non-empty channel.
            Number outputResolution = calculateOutputResolution(startRange, endRange, null);

            JSONObject rawData = datastore.requestDeviceTempLogs(deviceIds, startRange, endRange);

            tempLogs = outputFilter.formatTempLogs(rawData, outputResolution);
        }
        catch (Exception e) {
            Log.e("PrivoRaError", "Error getTempLogs : " + e.toString());
        }

        // Reached even after an exception, since the catch does not rethrow.
        _working = false;

        return tempLogs;
    }

    public Boolean isWorking() {
        return _working;
    }

    public void setIsWorking(Boolean working) {
    }

    /**
     * startRange must not be null. For a window of W seconds, if W/5 (integer division) is below
     * PRIVORA_CHART_MAX_POINTS, the input resolution R is used. Otherwise the result is W / max
     * points rounded up to a multiple of R and capped at
     * PRIVORA_TEMPLOG_MINIMUM_OUTPUT_RESOLUTION. For example, with R = 60 and 500 points, W =
     * 86,400 gives 17,280 ≥ 500, then 172.8 / 60 rounds up to 3, so the result is 180.
     */
    public static Number calculateOutputResolution(Date startRange, Date endRange, Number temp_logs_length) {
        // Use the current date and time when no end of the range is given
        endRange = (endRange == null) ? new Date() : endRange;

        Number windowLengthMS = endRange.getTime() - startRange.getTime();

        Number windowLengthSeconds = windowLengthMS.longValue() / 1000;

        Number reduce = 5;

        Number tempWinLenSec = windowLengthSeconds;

        tempWinLenSec = windowLengthSeconds.intValue() / reduce.intValue();

        Number outputResolution = PrivoRaConstants.PRIVORA_TEMPLOG_INPUT_RESOLUTION;

        if (tempWinLenSec.intValue() < PrivoRaConstants.PRIVORA_CHART_MAX_POINTS.intValue()) {
            outputResolution = PrivoRaConstants.PRIVORA_TEMPLOG_INPUT_RESOLUTION;
        }
        else {
            outputResolution = Math.ceil(
                    (1.0 / (PrivoRaConstants.PRIVORA_CHART_MAX_POINTS.doubleValue() / windowLengthSeconds.doubleValue())) / PrivoRaConstants.PRIVORA_TEMPLOG_INPUT_RESOLUTION.doubleValue()) *
                    PrivoRaConstants.PRIVORA_TEMPLOG_INPUT_RESOLUTION.intValue();

            if (outputResolution.intValue() > PrivoRaConstants.PRIVORA_TEMPLOG_MINIMUM_OUTPUT_RESOLUTION.intValue())
                outputResolution = PrivoRaConstants.PRIVORA_TEMPLOG_MINIMUM_OUTPUT_RESOLUTION.intValue();
        }

        // The result is whole seconds.
        return (outputResolution.intValue());
    }

    /**
     * Rebuilds both filters with their starting settings and fetches the datastore reference again
     * from FBTempLogDatastore.getInstance().
     */
    public void clearData() {
        inputFilter = new FBTempLogInputFilter();
        inputFilter.setSecondsResolution(PrivoRaConstants.PRIVORA_TEMPLOG_INPUT_RESOLUTION);

        outputFilter = new FBTempLogOutputFilter();

        datastore = FBTempLogDatastore.getInstance();
    }
}
