/*
 * A session model filled from JSON: dates, sharing flags, a map of device objects keyed by UUID,
 * notes and instant readings. updateWithData reads each key in its own try, so a missing key
 * leaves the earlier value in place. Notes are merged by UUID and sorted by note_time. Instant
 * readings are rebuilt, deduplicated and sorted on a templog_date Date that addInstantReading adds
 * to each reading. Channel labels, the drive-control channel and the default device and channel
 * are read from the devices map, helped by PrivoRaUtility's active-channel lookup.
 */
package io.privora.android.models;

import android.util.Log;

import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    private Date startDate;
    private Date endDate;
    private Date createdDate;

    private Integer sessionID;
    private ArrayList<FBNote> notes;
    private String title;
    private String description;
    private JSONArray instantReadings;
    private boolean shared;
    private boolean hasDrive;
    private String share_key;
    /**
     * setDuration stores this, but getDuration computes its text from the start and end dates and
     * does not read this field.
     */
    private String duration;
    private JSONArray chartData;
    /**
     * Device JSON objects keyed by their "uuid" value, as updateWithData puts them.
     */
    private JSONObject devices;

    public JSONArray getInstantReadings() {
        return instantReadings;
    }

    /**
     * Entries that are not JSON objects are left out of the list.
     */
    public ArrayList<JSONObject> getInstantReadingsAsArrayList() {

        ArrayList<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < instantReadings.length(); i++) {
            try {
                result.add(instantReadings.getJSONObject(i));
            } catch (JSONException e) {
                // not including
            }
        }

        return result;
    }

    /**
     * Entries are matched on the full JSON text, and only the first exact match is removed.
     * Objects taken from getInstantReadingsAsArrayList carry the same contents as the stored
     * entries.
     */
    public void removeInstantReading(JSONObject reading) {

        int index = -1;
        for (int i = 0; i < instantReadings.length(); i++) {
            try {
                JSONObject ir = instantReadings.getJSONObject(i);

                if (reading.toString().equals(ir.toString())) {
                    index = i;
                    break;
                }
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }

        if (index > -1) {
            instantReadings.remove(index);
        }

    }

    /**
     * Both constructors start devices, notes and readings empty, so adders and lookups never see
     * null collections. chartData stays null until setChartData.
     */
    public Session(Integer id, String title) {
        this.sessionID = id;
        this.title = title;
        this.devices = new JSONObject();
        this.notes = new ArrayList<>();
        this.instantReadings = new JSONArray();
    }

    public Session() {
        this.devices = new JSONObject();
        this.notes = new ArrayList<>();
        this.instantReadings = new JSONArray();
    }

    public void updateWithData(JSONObject data) {

        // Session ID

        try {
            // A missing "id" is ignored silently and keeps any earlier ID.
            setSessionID(data.getInt("id"));
        } catch (JSONException e) {
        }


        try {
            setTitle(data.getString("title"));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }

        try {
            setStartDate(PrivoRaUtility.dateFromString(data.getString("start_time")));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }

        try {
            setCreatedDate(PrivoRaUtility.dateFromString(data.getString("created")));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }

        try {
            setEndDate(PrivoRaUtility.dateFromString(data.getString("end_time")));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }

        try {
            setDuration(data.getString("duration"));
        } catch (JSONException e) {
        }

        try {
            setShared(data.getBoolean("shared"));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }

        try {
            setShare_key(data.getString("share_key"));
        } catch (JSONException e) {
        }

        try {
            setHasDrive(data.getBoolean("drive"));
        } catch (JSONException e) {
        }

        try {
            // If "description" cannot be read, the "notes" key is tried instead; the description
            // error is logged either way.
            setDescription(data.getString("description"));
        } catch (JSONException e) {
            try {
                setDescription(data.getString("notes"));
            } catch (JSONException ee) {
                Log.e("PrivoRaError", "Error getting notes from session object " + e.toString());
            }
            Log.e("PrivoRaError", "Error getting description from session object " + e.toString());
        }

        try {
            // Devices are merged into the existing map, and a repeated UUID replaces the earlier
            // entry. Devices absent from this input stay. An unreadable entry stops the remaining
            // ones.
            JSONArray devices = data.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject deviceObject = devices.getJSONObject(i);
                this.devices.put(deviceObject.getString("uuid"), deviceObject);
            }
        } catch (JSONException e) {
        }

        try {
            JSONArray notes = data.getJSONArray("notes");

            if (notes != null && notes.getClass().equals(JSONArray.class)) {

                // Each note goes through addNote, so a UUID already held updates that note in
                // place. A failing entry skips only itself, and sorting runs once at the end.
                for (int i = 0; i < notes.length(); i++) {
                    try {
                        FBNote note = new FBNote();
                        note.updateWithData(notes.getJSONObject(i));
                        addNote(note);
                    } catch (JSONException e) {
                    }
                }
                sortNotes();
            }

        } catch (JSONException e) {
        }

        try {
            JSONArray instantReadings = data.getJSONArray("instant_readings");
            // An absent or empty array keeps the current readings. Once replacement starts, an
            // unreadable entry stops the loop and skips the sort, leaving only the readings added
            // so far.
            if (instantReadings != null && instantReadings.length() > 0) {
                this.instantReadings = new JSONArray();
                for (int i = 0; i < instantReadings.length(); i++) {
                    JSONObject ir = instantReadings.getJSONObject(i);
                    addInstantReading(ir);
                }
                sortInstantReadings();
            }

        } catch (JSONException e) {
        }


    }

    private void sortInstantReadings() {
        // Orders readings on the Date that addInstantReading stored under templog_date.
        this.instantReadings = PrivoRaUtility.sortJSONArrayByJSONObjectKey(instantReadings, "templog_date", false);
    }

    /**
     * Mutates the caller's object by adding templog_date, parsed from "created". A reading without
     * "created", or any reading missing a compared key, is logged and not added.
     */
    public void addInstantReading(JSONObject reading) {
        try {
            reading.put("templog_date", PrivoRaUtility.dateFromString(reading.getString("created")));

            // Skip readings already present for the same device, channel, temperature and second
            boolean append = true;
            // A reading counts as a duplicate when device_uuid, temp and channel match an existing
            // one and secondsBetweenDates of the two dates returns 0.
            for (int i = 0; i < instantReadings.length(); i++) {
                JSONObject ir = instantReadings.getJSONObject(i);
                if (ir.getString("device_uuid").equals(reading.getString("device_uuid")) &&
                        ir.getDouble("temp") == reading.getDouble("temp") &&
                        ir.getInt("channel") == reading.getInt("channel") &&
                        (PrivoRaUtility.secondsBetweenDates((Date) ir.get("templog_date"), (Date) reading.get("templog_date")) == 0)) {
                    append = false;
                }
            }

            if (append) {
                this.instantReadings.put(reading);
            }

        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
    }

    public void sortNotes() {
        // Ascending by note_time through FBNote.compareTo. Collections.sort is stable, so notes
        // with equal times keep their insertion order.
        Collections.sort(notes);
    }

    public FBNote getNote(String uuid) {
        FBNote note = null;
        int noteIndex = getNoteIndex(uuid);
        if (noteIndex > -1) {
            note = notes.get(noteIndex);
        }
        return note;
    }

    /**
     * Returns the first note with that UUID, or -1. Each stored note needs a non-null UUID, or the
     * comparison throws.
     */
    public int getNoteIndex(String uuid) {
        int value = -1;
        for (int i = 0; i < notes.size(); i++) {
            FBNote note = notes.get(i);
            if (note.getNote_uuid().equals(uuid)) {
                value = i;
                break;
            }
        }
        return value;
    }

    /**
     * Returns null when the UUID is absent or belongs to the last note. It yields the next note in
     * time only while the list is sorted.
     */
    public FBNote getNextNote(String uuid) {
        FBNote note = null;
        int noteIndex = getNoteIndex(uuid);

        if (noteIndex > -1 && noteIndex < notes.size() - 1) {
            note = notes.get(noteIndex + 1);
        }

        return note;
    }

    /**
     * Returns null when the UUID is absent or belongs to the first note.
     */
    public FBNote getPreviousNote(String uuid) {
        FBNote note = null;
        int noteIndex = getNoteIndex(uuid);

        if (noteIndex > 0 && noteIndex <= notes.size() - 1) {
            note = notes.get(noteIndex - 1);
        }

        return note;
    }

    public void removeNote(String uuid) {
        int index = getNoteIndex(uuid);
        if (index > -1) {
            notes.remove(index);
        }
    }

    /**
     * The incoming note's JSON always contains "media", so a merged note ends up with exactly the
     * incoming media list. Its other fields are overwritten only where keys are present. The note
     * keeps its index, so call sortNotes if note_time changed.
     */
    public void addNote(FBNote note) {
        int index = getNoteIndex(note.getNote_uuid());
        if (index > -1) {
            FBNote currentNote = notes.remove(index);
            currentNote.updateWithData(note.getJSONObject());
            notes.add(index, currentNote);
        } else {
            notes.add(note);
        }
    }

    public String getChannelLabel(String deviceUuid, Number channelNumber) {
        // The label is looked up in devices[deviceUuid].channels by channel number. If there is no
        // match or any error, the default is returned; for example channel 2 gives "Channel 2".
        String defaultValue = "Channel " + channelNumber.toString();

        try {
            if (this.devices.has(deviceUuid)) {
                JSONObject deviceObject = this.devices.getJSONObject(deviceUuid);
                if (deviceObject.has("channels")) {
                    JSONArray channels = deviceObject.getJSONArray("channels");
                    for (int i = 0; i < channels.length(); i++) {
                        JSONObject channelObj = channels.getJSONObject(i);
                        if (channelObj.getInt("channel") == channelNumber.intValue()) {
                            return channelObj.getString("channel_label");
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception in getChannelLabel : %s", e));
        }

        return defaultValue;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean getShared() {
        return shared;
    }

    public boolean isHasDrive() {
        return hasDrive;
    }

    public void setHasDrive(boolean hasDrive) {
        this.hasDrive = hasDrive;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Integer getSessionID() {
        return sessionID;
    }

    public void setSessionID(Integer sessionID) {
        this.sessionID = sessionID;
    }

    public ArrayList<FBNote> getNotes() {
        return notes;
    }

    public void setNotes(ArrayList<FBNote> notes) {
        this.notes = notes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Formats getDurationSeconds and ignores the stored duration string.
     */
    public String getDuration() {
        return PrivoRaUtility.timeFormatted(getDurationSeconds());
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public JSONArray getChartData() {
        return chartData;
    }

    public void setChartData(JSONArray chartData) {
        // A null argument is ignored and keeps the previous chart data.
        if (chartData == null) {
            return;
        }
        this.chartData = chartData;
    }

    public JSONObject getDevices() {
        return devices;
    }

    public String getShare_key() {
        return share_key;
    }

    public void setShare_key(String share_key) {
        this.share_key = share_key;
    }

    public ArrayList<String> getDeviceIds() {
        ArrayList<String> result = new ArrayList<>();
        try {
            // An empty devices object makes names() return null; the exception is caught and an
            // empty list is returned.
            JSONArray names = devices.names();
            for (int i = 0; i < names.length(); i++) {
                result.add(names.get(i).toString());
            }
        } catch (Exception e) {
        }
        return result;
    }

    public void setDevices(JSONObject devices) {
        this.devices = devices;
    }

    /**
     * Returns null when the UUID is absent or its value is not a JSON object.
     */
    public JSONObject getSessionDevice(String deviceUuid) {
        JSONObject result = null;
        try {
            result = getDevices().getJSONObject(deviceUuid);
        } catch (Exception e) {
        }
        return result;
    }

    public Integer getDriveControlChannel(String deviceUuid) {
        Integer result = null;
        JSONObject sessionDevice = getSessionDevice(deviceUuid);
        if (sessionDevice != null) {
            try {
                // Reads last_drivelog.tc and falls back to "tiedchannel" when tc cannot be read.
                // It returns null when the device, the log or both keys are missing.
                if (sessionDevice.getJSONObject("last_drivelog") != null) {
                    try {
                        result = sessionDevice.getJSONObject("last_drivelog").getInt("tc");
                    } catch (JSONException e) {
                        result = sessionDevice.getJSONObject("last_drivelog").getInt("tiedchannel");
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    public int getDurationSeconds() {
        long seconds;
        try {
            Date start = startDate;
            // An open session, with no end date, is measured up to now. A null start or any
            // failure logs the error and returns 0, and the long result is narrowed to int.
            Date end = (endDate == null) ? new Date() : endDate;
            seconds = PrivoRaUtility.secondsBetweenDates(start, end);
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            return 0;
        }
        return (int) seconds;
    }

    public String getDefaultDevice() {
        String result = null;
        // The first key is the fallback, but any later key with active channels overwrites it. The
        // result is the last device with active channels, or the first key when none has any, or
        // null when there are no devices.
        Iterator<String> keys = devices.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (result == null) {
                result = key;
            }
            ArrayList<Integer> channels = PrivoRaUtility.getActiveChannels(key, getStartDate(), getEndDate());
            if (channels.size() > 0) {
                result = key;
            }
        }
        return result;
    }


    /**
     * Defaults to channel 1. If the default device's entry is not a JSON object, the exception
     * skips the lookup and 1 is returned.
     */
    public Integer getDefaultChannel() {
        Integer value = 1;
        String device = getDefaultDevice();
        if (device != null) {
            try {
                devices.getJSONObject(device);
                ArrayList<Integer> channels = PrivoRaUtility.getActiveChannels(device, getStartDate(), getEndDate());
                if (channels.size() > 0) {
                    value = channels.get(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public JSONArray getDeviceChartChannels() {

        JSONArray result = new JSONArray();

        try {
            // Setpoint and fan channels are dropped, and the others are reduced to device_id,
            // channel_id and label. A bad entry is skipped alone, and null chartData is caught and
            // yields an empty array.
            for (int i = 0; i < chartData.length(); i++) {
                try {
                    JSONObject cd = chartData.getJSONObject(i);
                    if (!PrivoRaUtility.isSetpoint(cd.getString("channel_id")) && !PrivoRaUtility.isFan(cd.getString("channel_id"))) {

                        JSONObject newObj = new JSONObject();
                        newObj.put("device_id", cd.getString("device"));
                        newObj.put("channel_id", cd.getString("channel_id"));
                        newObj.put("label", cd.getString("label"));

                        result.put(newObj);
                    }
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }

        return result;
    }
}
