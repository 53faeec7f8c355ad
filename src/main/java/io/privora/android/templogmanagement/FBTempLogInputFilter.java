/*
 * Aligns incoming log timestamps to a grid of secondsResolution seconds. formatTempLog copies a
 * raw log, rounds its "date" up to the next grid point and writes it back as a UTC string in
 * "yyyy-MM-dd HH:mm:ss z" format. setSecondsResolution must be called first; with a null
 * resolution the rounding throws, and formatTempLog returns null.
 */
package io.privora.android.templogmanagement;

import android.util.Log;

import io.privora.android.core.PrivoRaUtility;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class FBTempLogInputFilter {

    private Number secondsResolution;

    /**
     * Milliseconds are dropped, then the seconds are rounded up to a multiple of the resolution.
     * For example, 125 s with resolution 60 gives ceil(2.083) = 3, which is 180 s; exact multiples
     * stay as they are.
     */
    public Date roundDateUp(Date startDate, Number resolutionSeconds) {
        if (startDate == null) {
            return null;
        }

        Number epochSeconds = startDate.getTime() / 1000;

        Double tempDivide = Math.ceil(epochSeconds.doubleValue() / resolutionSeconds.doubleValue());

        Double tempMultiply = tempDivide * resolutionSeconds.doubleValue();

        Number newDate = tempMultiply.longValue() * 1000;

        return new Date(newDate.longValue());
    }

    /**
     * Same grid as roundDateUp but rounded toward zero: 125 s with resolution 60 gives 120 s.
     */
    public Date roundDateDown(Date startDate, Number resolutionSeconds) {
        if (startDate == null) {
            return null;
        }

        Number epochSeconds = startDate.getTime() / 1000;

        Double tempDivide = Math.floor(epochSeconds.doubleValue() / resolutionSeconds.doubleValue());

        Double tempMultiply = tempDivide * resolutionSeconds.doubleValue();

        Number newDate = tempMultiply.longValue() * 1000;

        return new Date(newDate.longValue());
    }

    public JSONObject formatTempLog(JSONObject rawTempLog) {
        try {
            // Copying through toString leaves the caller's raw log unchanged.
            JSONObject data = new JSONObject(rawTempLog.toString());

            Date date = PrivoRaUtility.dateFromString(data.getString("date"));

            Date formattedDate = roundDateUp(date, secondsResolution);

            DateTime thisDateTime = new DateTime(formattedDate);

            String formattedDateString = PrivoRaUtility.formatDateWithTimeZone(formattedDate, "yyyy-MM-dd HH:mm:ss z", DateTimeZone.UTC);

            data.put("date", formattedDateString);

            return (data);
        }
        catch (Exception e) {
            Log.e("PrivoRaError", "Error formatting templog " + e.toString());

            // A null result tells FBTempLogManager.processTempLog to drop the log.
            return null;
        }
    }

    public void setSecondsResolution(Number secondsResolution) {
        this.secondsResolution = secondsResolution;
    }
}
