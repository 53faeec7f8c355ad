/*
 * Holds one device channel's settings and its list of FBAlert rules, along with the most recent
 * live temperature reading. fromJSON builds a channel from API JSON, parsing each nested alert
 * with FBAlert.fromJSON; toJSON writes the same keys back, and makeCopy round-trips through both.
 * trimmedObject builds a compact form that packs each alert into one pipe-separated string. Live
 * readings come in through setCurrentTemp, which accepts only first or newer readings.
 * getCurrentTemp hides a reading once its realtime date is older than realtimeExpirationSeconds.
 */
package io.privora.android.models;

import android.util.Log;

import io.privora.android.PrivoRaApplication;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBChannel {

    /**
     * Set to 0 both by the constructor and by fromJSON; not part of the JSON form.
     */
    private Integer source;
    private boolean realtimePersist;
    /**
     * Freshness limit in seconds that getCurrentTemp applies to the stored reading.
     */
    private Integer realtimeExpirationSeconds;
    /**
     * Latest live reading; it is not serialized, so makeCopy and fromJSON always leave it null.
     */
    private FBTemp currentTemp;
    // Model Fields
    private Integer ID;
    private String deviceID;
    private Integer number;
    private String label;
    private Double rangeAvgTemp;
    private Double rangeLowTemp;
    private Double rangeHighTemp;
    private Double rangeSeconds;
    private Double minutesBuffer;
    private Date timeStop;
    private Date timeStart;
    private String color;
    /**
     * Defaults to true, and fromJSON keeps that value when "enabled" is missing.
     */
    private Boolean enabled = true;
    private Boolean notifyEmail;
    private Boolean notifySMS;

    /**
     * Created lazily by getAlerts and replaced wholesale by fromJSON and setAlerts.
     */
    private ArrayList<FBAlert> alerts;

    public FBChannel() {
        source = 0;
        realtimePersist = true;
        realtimeExpirationSeconds = 30; // 30 seconds default
    }

    public void setRealtimeExpirationSeconds(Integer realtimeExpirationSeconds) {
        this.realtimeExpirationSeconds = realtimeExpirationSeconds;
    }

    /**
     * Each key is written in its own try, so one failing value is logged and the rest are still
     * written; null values leave their keys out under org.json's put rules.
     */
    public static JSONObject toJSON(FBChannel channel) {
        JSONObject channelObj = new JSONObject();
        try {
            channelObj.put("id", channel.getID() );
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("channel", channel.getNumber() );
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("channel_label", channel.getLabel());
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("enabled", channel.getEnabled() );
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("range_average_temp", channel.getRangeAvgTemp() );
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("range_max_temp", channel.getRangeHighTemp() );
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("range_min_temp", channel.getRangeLowTemp() );
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("range_seconds", channel.getRangeSeconds() );
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("minutes_buffer", channel.getMinutesBuffer() );
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("time_start", PrivoRaUtility.apiDateString( channel.getTimeStart(), null));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channelObj.put("time_stop", PrivoRaUtility.apiDateString( channel.getTimeStop(), null));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        // getAlerts never returns null, so "alerts" is always written, as an empty array when the
        // channel has no alerts.
        JSONArray alarms = new JSONArray();
        try {
            for (FBAlert a : channel.getAlerts()) {
                JSONObject alarm_json = FBAlert.toJSON(a);
                alarms.put(alarm_json);
            }
            channelObj.put("alerts", alarms);
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        return channelObj;
    }

    public static FBChannel fromJSON(JSONObject channel_json) {
        FBChannel channel = new FBChannel();
        // Missing or mistyped keys keep constructor defaults; only a missing "id" and a failed
        // "alerts" read are logged.
        channel.setSource(0);
        try {
            channel.setID(channel_json.getInt("id"));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        try {
            channel.setNumber(channel_json.getInt("channel"));
        } catch (JSONException e) {

        }
        try {
            channel.setLabel(channel_json.getString("channel_label"));
        } catch (JSONException e) {
        }
        try {
            channel.setEnabled(channel_json.getBoolean("enabled"));
        } catch (JSONException e) {

        }
        try {
            channel.setRangeAvgTemp(channel_json.getDouble("range_average_temp"));
        } catch (JSONException e) {
        }
        try {
            channel.setRangeHighTemp(channel_json.getDouble("range_max_temp"));
        } catch (JSONException e) {
        }
        try {
            channel.setRangeLowTemp(channel_json.getDouble("range_min_temp"));
        } catch (JSONException e) {
        }
        try {
            channel.setRangeSeconds(channel_json.getDouble("range_seconds"));
        } catch (JSONException e) {

        }
        try {
            channel.setMinutesBuffer(channel_json.getDouble("minutes_buffer"));
        } catch (JSONException e) {

        }
        try {
            channel.setTimeStart(PrivoRaUtility.dateFromString(channel_json.getString("time_start")));
        } catch (JSONException e) {
        }
        try {
            channel.setTimeStop(PrivoRaUtility.dateFromString(channel_json.getString("time_stop")));
        } catch (JSONException e) {
        }
        // Assigned before parsing, so the returned channel has a non-null list even when "alerts"
        // is absent or fails partway through.
        channel.alerts = new ArrayList<FBAlert>();
        JSONArray alerts;
        try {
            alerts = channel_json.getJSONArray("alerts");
            for (int i = 0; i < alerts.length(); i++){
                FBAlert alert = null;
                alert = FBAlert.fromJSON((JSONObject)alerts.get(i));
                if (alert != null) {
                    channel.alerts.add(alert);
                }
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        return channel;
    }

    /**
     * deviceID, color, notify flags, source, realtime settings and currentTemp are not in the JSON
     * form, so the copy lacks them. Each alert's enabled flag is lost as well.
     */
    public FBChannel makeCopy() {
        // This makes a deep copy by making JSON output, and converting back from JSON
        return FBChannel.fromJSON(FBChannel.toJSON(this));
    }

    /**
     * Returns the first alert whose ID matches, or null when none does. Both alertID and each
     * alert's ID must be non-null, because intValue is called on them.
     */
    public FBAlert getAlertByID(Integer alertID) {
        for (FBAlert __alert : this.getAlerts()) {
            if (__alert.getID().intValue() == alertID.intValue()) {
                return(__alert);
            }
        }
        return null;
    }

    /**
     * The new alert's ID is -1, or one below the lowest existing ID if that is lower. For example,
     * existing IDs 5 and -1 give -2.
     */
    public FBAlert addEmptyAlert() {
        Integer highestID = -1;
        for (FBAlert __alert : this.getAlerts()) {
            highestID = Math.min(highestID, __alert.getID() - 1);
        }
        FBAlert alert = new FBAlert();
        alert.setID(highestID);
        // The getAlerts call in the loop above has already created the list if it was null, so the
        // field can be used directly here.
        alerts.add(alert);
        return alert;
    }

    /**
     * A suffix of "min" picks the lowest tempMin across all alerts; any other suffix picks the
     * highest tempMax. For example, tempMin values 4 and 2 with "min" give 2, followed by the
     * degree string. suffix must be non-null, and the result is null when no alert has the chosen
     * limit.
     */
    public String getAlarmDisplay(String suffix, Integer degreeUnit) {
        String out = null;
        ArrayList<FBAlert> alarms = this.getAlerts();
        if (alarms == null) {
            return out;
        }

        Double target = null;
        for (FBAlert alarm : alarms) {
            Double alarm_target = null;
            if (suffix.equals("min")) {
                alarm_target = alarm.getTempMin();
            } else {
                alarm_target = alarm.getTempMax();
            }
            if (alarm_target != null) {
                if ((target == null) || ((suffix.equals("min")) && (target > alarm_target)) || ((!suffix.equals("min")) && (target < alarm_target))) {
                    target = alarm_target;
                }
            }
        }
        if (target != null) {
            try {
                // A failure while formatting is logged and turns the result back into null, not a
                // partial string.
                out = String.format("%s%s", PrivoRaUtility.roundTemperature(target), PrivoRaUtility.getDegreeString(degreeUnit));
            } catch (Exception ex) {
                out = null;
                Log.e("PrivoRaError", "Error in getDisplayAlarm : "+ex.toString());
            }
        }
        return out;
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

    public void setID(Integer channel) {
        this.ID = channel;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Double getMinutesBuffer() {
        return minutesBuffer;
    }

    public void setMinutesBuffer(Double minutesBuffer) {
        this.minutesBuffer = minutesBuffer;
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

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Double getRangeAvgTemp() {
        return rangeAvgTemp;
    }

    public void setRangeAvgTemp(Double rangeAvgTemp) {
        this.rangeAvgTemp = rangeAvgTemp;
    }

    public Double getRangeHighTemp() {
        return rangeHighTemp;
    }

    public void setRangeHighTemp(Double rangeHighTemp) {
        this.rangeHighTemp = rangeHighTemp;
    }

    public Double getRangeLowTemp() {
        return rangeLowTemp;
    }

    public void setRangeLowTemp(Double rangeLowTemp) {
        this.rangeLowTemp = rangeLowTemp;
    }

    public Double getRangeSeconds() {
        return rangeSeconds;
    }

    public void setRangeSeconds(Double rangeSeconds) {
        this.rangeSeconds = rangeSeconds;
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

    public void setSource(Integer source) {
        this.source = source;
    }

    public void setRealtimePersist(boolean rtp) {
        this.realtimePersist = rtp;
    }

    public boolean isRealtimePersist() {return this.realtimePersist; }

    public Integer getSource() {
        return this.source;
    }

    /**
     * The check below is measured from the reading's realtime date, not from when this setter was
     * called.
     */
    public FBTemp getCurrentTemp() {
        // Handle case if this.currentTemp is null
        if (this.currentTemp == null) return null;
        try {
            // handle case of a stale value (older than realtimeExpirationSeconds)
            Date now = new Date();
            // Integer division truncates, so 30.9 seconds counts as 30. With the default 30-second
            // limit, that reading is still returned, and one 31 seconds old is not. A missing
            // realtime date or a null limit throws inside the try and also yields null.
            Long secondsAge = (now.getTime() - this.currentTemp.getRealtimeDate().getTime()) / 1000;
            if (secondsAge <= this.realtimeExpirationSeconds) {
                return this.currentTemp;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public void setCurrentTemp(FBTemp currentTemp) {
        try {
            // A reading replaces the stored one only when none is stored yet, or when its
            // timestamp is strictly greater; equal or older readings are ignored.
            if (this.currentTemp == null || ((currentTemp != null) && (currentTemp.getTimestamp() > this.currentTemp.getTimestamp()))) {
                // Only update with a first or newer reading
                if (this.currentTemp == null) {
                    // first reading: its own date becomes the realtime date
                    currentTemp.setRealtimeDate( currentTemp.getDate() );
                }
                // Only the first stored reading has its realtime date set here; later readings
                // keep whatever realtime date the caller gave them.
                this.currentTemp = currentTemp;
            }
        } catch (Exception ex) {
            // Passing null while nothing is stored throws on the setRealtimeDate call; that is
            // logged here and the field stays null.
            Log.e("PrivoRaError", ex.toString());
        }

    }

    public void removeAlert(int id) {
        this.getAlerts();
        int index = -1;
        for (int i = 0; i < this.getAlerts().size(); i++) {
            // Unboxes each alert's ID, so every alert must have a non-null ID. The loop stops at
            // the first match.
            if (this.getAlerts().get(i).getID() == id) {
                index = i;
                break;
            }
        }

        try {
            // If no alert matched, index is -1 and remove throws; that is logged and the list is
            // left unchanged.
            this.getAlerts().remove(index);
        } catch (Exception ex) {
            Log.e("PrivoRaError", ex.toString());
        }
    }

    /**
     * Returns the channel's own list, not a copy, so changes by the caller alter the channel's
     * alerts.
     */
    public ArrayList<FBAlert> getAlerts() {
        try {
            if (this.alerts == null) {
                // Construct ArrayList
                this.alerts = new ArrayList<FBAlert>();
            }
            return this.alerts;
        } catch (Exception ex) {
            Log.e("PrivoRaError", ex.toString());
            return new ArrayList<FBAlert>();
        }
    }

    public void setAlerts(ArrayList<FBAlert> al) {
        // Assign the alerts ArrayList. If it is null, construct a new ArrayList object.
        if (al == null) {
            alerts = new ArrayList<>();
        } else {
            // The caller's list is stored by reference, so later changes to it show up in this
            // channel.
            alerts = al;
        }
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * With no color set, the channel number indexes the default palette modulo its length. For
     * example, channel 7 with a five-color palette uses entry 2. The number must then be non-null
     * and non-negative.
     */
    public String getColor() {
        // Return channel color. If one is not assigned, return the default value based on channel number (default array position )
        if ((this.color != null) && (!this.color.equals(""))) {
            return this.color;
        } else {
            int[] colors = PrivoRaUtility.defaultColors();
            return PrivoRaUtility.hexColorFromInt(colors[getNumber() % colors.length]);
        }
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Returns {"n": label, "a": [...]}, where each array entry is one alert's values joined by
     * "|". The order is max, min, app, email, sms, start, stop, buffer, repeat, the service's
     * value for the alert ID, and the alert ID. Any exception is logged and the object built so
     * far is returned.
     */
    public JSONObject trimmedObject() {
        PrivoRaService fbs = PrivoRaService.getInstance( PrivoRaApplication.getContext() );
        JSONObject obj = new JSONObject();
        try {
            // Set Label
            obj.put("n", this.getLabel());
            JSONArray alerts = new JSONArray();
            for (int i = 0; i < this.getAlerts().size(); i++) {
                JSONArray alert = new JSONArray();
                FBAlert thisAlert = this.alerts.get(i);
                // Alerts with neither temperature limit are left out entirely, so positions in "a"
                // do not always match positions in the alerts list.
                if ((thisAlert.getTempMax() != null) || (thisAlert.getTempMin() != null)) {
                    if (thisAlert.getTempMax() != null) {
                        alert.put(thisAlert.getTempMax());
                    } else {
                        alert.put("");
                    }
                    if (thisAlert.getTempMin() != null) {
                        alert.put(thisAlert.getTempMin());
                    } else {
                        alert.put("");
                    }
                    if (thisAlert.getNotifyApp() != null) {
                        // True flags become 1; false or null flags become empty strings, which
                        // show as empty fields between pipes.
                        alert.put((thisAlert.getNotifyApp()) ? 1 : "");
                    } else {
                        alert.put("");
                    }
                    if (thisAlert.getNotifyEmail() != null) {
                        alert.put((thisAlert.getNotifyEmail()) ? 1 : "");
                    } else {
                        alert.put("");
                    }
                    if (thisAlert.getNotifySMS() != null) {
                        alert.put((thisAlert.getNotifySMS()) ? 1 : "");
                    } else {
                        alert.put("");
                    }
                    if (thisAlert.getTimeStart() != null) {
                        // Only the hour and minute are kept, in 24-hour form, so the date part of
                        // the window is dropped.
                        alert.put(PrivoRaUtility.formatDate(thisAlert.getTimeStart(), "HH:mm"));
                    } else {
                        alert.put("");
                    }
                    if (thisAlert.getTimeStop() != null) {
                        alert.put(PrivoRaUtility.formatDate(thisAlert.getTimeStop(), "HH:mm"));
                    } else {
                        alert.put("");
                    }
                    if (thisAlert.getMinutesBuffer() != null) {
                        alert.put(thisAlert.getMinutesBuffer());
                    } else {
                        alert.put("");
                    }
                    if (thisAlert.getMinutesRepeat() != null) {
                        alert.put(thisAlert.getMinutesRepeat());
                    } else {
                        alert.put("");
                    }
                    if (fbs.getAlertID( thisAlert.getID() ) != null) {
                        alert.put( fbs.getAlertID( thisAlert.getID() ) );
                    } else {
                        alert.put("");
                    }
                    if (thisAlert.getID() != null) {
                        alert.put(thisAlert.getID());
                    } else {
                        alert.put("");
                    }

                    // join quotes string elements, and the quotes are stripped afterwards. Empty
                    // strings therefore become empty fields, as in "8||1|...", and any quote
                    // inside a value is removed as well.
                    alerts.put(alert.join("|").replace("\"",""));
                }
            }
            // "a" is omitted when no alert had a temperature limit, so the object then holds only
            // "n".
            if (alerts.length() > 0) {
                obj.put("a", alerts);
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", "Trimmed Object Failure: "+e.toString());
        }
        return obj;
    }

}
