/*
 * Holds one temperature alert rule: min and max limits, app, email and SMS notify flags, an active
 * time window, and buffer and repeat minutes. toJSON and fromJSON map fields to snake_case keys
 * one at a time, each in its own try, so a bad or missing key skips only that field. FBChannel's
 * toJSON and fromJSON call them for each alert in a channel's list. makeCopy gives a shallow
 * clone, and toString(degreeUnit) builds the short label for the alert.
 */
package io.privora.android.models;

import android.text.TextUtils;
import android.util.Log;

import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAlert implements Cloneable {

    private Integer ID;
    /**
     * Not written by toJSON or read by fromJSON, so an alert rebuilt from JSON has enabled null.
     */
    private Boolean enabled;
    /**
     * These defaults survive fromJSON whenever the matching key is missing or has the wrong type;
     * for example, JSON without "minutes_repeat" leaves minutesRepeat at 30.
     */
    private Boolean notifyApp = true;
    private Boolean notifyEmail = false;
    private Boolean notifySMS = false;
    private Double tempMin;
    private Double tempMax;
    private Date timeStart;
    private Date timeStop;
    private Integer minutesBuffer = 0;
    private Integer minutesRepeat = 30;

    private boolean raised;
    private Date raisedTime;
    private Date lastViolated;
    private DateTime resetStart;
    private int resetWindowMins = 3;

    public static JSONObject toJSON(FBAlert alert) {
        JSONObject alert_json = new JSONObject();
        // With org.json, putting a null value removes the key, so a null getter result leaves that
        // key out of the output.
        try {
            alert_json.put("id", alert.getID());
        } catch (JSONException e) {

        }
        try {
            alert_json.put("notify_app", alert.getNotifyApp());
        } catch (JSONException e) {

        }
        try {
            alert_json.put("notify_email", alert.getNotifyEmail());
        } catch (JSONException e) {

        }
        try {
            alert_json.put("notify_sms", alert.getNotifySMS());
        } catch (JSONException e) {

        }
        try {
            alert_json.put("temp_max", alert.getTempMax());
        } catch (JSONException e) {

        }
        try {
            alert_json.put("temp_min", alert.getTempMin());
        } catch (JSONException e) {

        }
        try {
            // Dates are written with the pattern year-month-day, 24-hour time and a numeric zone
            // offset.
            alert_json.put("time_start", PrivoRaUtility.formatDate(alert.getTimeStart(), "yyyy-MM-dd HH:mm:ss Z"));
        } catch (JSONException e) {

        }
        try {
            alert_json.put("time_stop", PrivoRaUtility.formatDate(alert.getTimeStop(), "yyyy-MM-dd HH:mm:ss Z"));
        } catch (JSONException e) {

        }
        try {
            alert_json.put("minutes_buffer", alert.getMinutesBuffer());
        } catch (JSONException e) {

        }
        try {
            alert_json.put("minutes_repeat", alert.getMinutesRepeat());
        } catch (JSONException e) {

        }
        return alert_json;
    }

    public static FBAlert fromJSON(JSONObject alert_json) {
        FBAlert alert = new FBAlert();
        // getInt, getBoolean, getDouble and getString throw JSONException when the key is missing
        // or cannot be coerced; the empty catch then keeps the field's default.
        try {
            alert.setID(alert_json.getInt("id"));
        } catch (JSONException e) {

        }
        try {
            alert.setNotifyApp(alert_json.getBoolean("notify_app"));
        } catch (JSONException e) {
        }
        try {
            alert.setNotifyEmail(alert_json.getBoolean("notify_email"));
        } catch (JSONException e) {

        }
        try {
            alert.setNotifySMS(alert_json.getBoolean("notify_sms"));
        } catch (JSONException e) {

        }
        try {
            alert.setTempMax(alert_json.getDouble("temp_max"));
        } catch (JSONException e) {

        }
        try {
            alert.setTempMin(alert_json.getDouble("temp_min"));
        } catch (JSONException e) {

        }
        try {
            alert.setTimeStart(PrivoRaUtility.dateFromString(alert_json.getString("time_start")));
        } catch (JSONException e) {

        }
        try {
            alert.setTimeStop(PrivoRaUtility.dateFromString(alert_json.getString("time_stop")));
        } catch (JSONException e) {

        }
        try {
            alert.setMinutesBuffer(alert_json.getInt("minutes_buffer"));
        } catch (JSONException e) {

        }
        try {
            alert.setMinutesRepeat(alert_json.getInt("minutes_repeat"));
        } catch (JSONException e) {

        }
        return alert;
    }

    /**
     * Object.clone is shallow, so a copy shares the same Date and DateTime objects with the
     * original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns null only if clone throws, which cannot happen while the class implements Cloneable.
     */
    public FBAlert makeCopy() {
        try {
            return (FBAlert) this.clone();
        } catch (CloneNotSupportedException ex) {
            Log.e("PrivoRaError", ex.toString());
        }
        return null;
    }


    /**
     * For example, tempMin 2 and tempMax 8 with unit "°C" give "Min: 2°C, Max: 8°C", each number
     * passed through roundTemperature first. An alert with neither limit gives "Configure alert".
     */
    public String toString(String degreeUnit) {
        List<String> out = new ArrayList<>();
        if (this.tempMin != null) {
            out.add(String.format("Min: %s%s", PrivoRaUtility.roundTemperature(this.tempMin), degreeUnit));
        }
        if (this.tempMax != null) {
            out.add(String.format("Max: %s%s", PrivoRaUtility.roundTemperature(this.tempMax), degreeUnit));
        }
        if (out.size() == 0) {
            return "Configure alert";
        }
        return TextUtils.join(", ", out);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    /* // Getters and Setters  */
    //////////////////////////////////////////////////////////////////////////////////////

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public Integer getMinutesBuffer() {
        return minutesBuffer;
    }

    public void setMinutesBuffer(Integer minutesBuffer) {
        this.minutesBuffer = minutesBuffer;
    }

    public Integer getMinutesRepeat() {
        return minutesRepeat;
    }

    public void setMinutesRepeat(Integer minutesRepeat) {
        this.minutesRepeat = minutesRepeat;
    }

    public Boolean getNotifyApp() {
        return notifyApp;
    }

    public void setNotifyApp(Boolean notifyApp) {
        this.notifyApp = notifyApp;
    }

    public Boolean getNotifyEmail() {
        return notifyEmail;
    }

    public void setNotifyEmail(Boolean notifyEmail) {
        this.notifyEmail = notifyEmail;
    }

    public Boolean getNotifySMS() {
        return notifySMS;
    }

    public void setNotifySMS(Boolean notifySMS) {
        this.notifySMS = notifySMS;
    }

    public Double getTempMax() {
        return tempMax;
    }

    public void setTempMax(Double tempMax) {
        this.tempMax = tempMax;
    }

    public Double getTempMin() {
        return tempMin;
    }

    public void setTempMin(Double tempMin) {
        this.tempMin = tempMin;
    }

    public Date getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    public Date getTimeStop() {
        return timeStop;
    }

    public void setTimeStop(Date timeStop) {
        this.timeStop = timeStop;
    }

}
