/*
 * A note record that is filled from JSON, merged with later JSON and written back to JSON.
 * updateWithData overwrites only the scalar fields whose keys are present, but it always rebuilds
 * the media list. addMedia keeps media unique by media UUID: a repeat is merged into the existing
 * entry at its original position. getJSONObject writes dates through PrivoRaUtility and stamps
 * each media item with its list position as weight. Notes order by note_time through compareTo,
 * which Session.sortNotes relies on.
 */
package io.privora.android.models;

import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBNote implements Comparable<FBNote> {

    private String note_text;

    private Date created;

    private Date note_time;

    private String note_uuid;

    private String device;

    private Integer channel;

    private Integer session_id;

    /**
     * Starts as an empty list, so addMedia and getJSONObject work on a new note before any data is
     * loaded.
     */
    private ArrayList<FBMedia> media = new ArrayList<>();

    /**
     * A new note already has a sort key (now) and a fresh random identity. updateWithData replaces
     * either one only when its key is present.
     */
    public FBNote() {
        note_time = new Date();
        note_uuid = UUID.randomUUID().toString();
    }

    @Override
    public int compareTo(FBNote o) {
        // Orders notes ascending by note_time. A null note_time on either side, possible through
        // setNote_time(null), throws NullPointerException.
        return getNote_time().compareTo(o.getNote_time());
    }

    /**
     * An absent key leaves the field as it was. A value that cannot be read prints a stack trace
     * and also leaves that field unchanged, so one bad key does not stop the others.
     */
    public void updateWithData(JSONObject data) {
        if (data.has("note_text")) {
            try {
                note_text = data.getString("note_text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("created")) {
            try {
                created = PrivoRaUtility.dateFromString(data.getString("created"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("note_time")) {
            try {
                note_time = PrivoRaUtility.dateFromString(data.getString("note_time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("note_uuid")) {
            try {
                note_uuid = data.getString("note_uuid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("session_id")) {
            try {
                session_id = data.getInt("session_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("channel")) {
            try {
                channel = data.getInt("channel");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("device")) {
            try {
                device = data.getString("device");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Unlike the scalar fields, media is cleared unconditionally, so input without a "media"
        // key leaves the note with no media.
        media = new ArrayList<>();

        if (data.has("media")) {
            try {
                JSONArray mediaArray = data.getJSONArray("media");
                // Each entry goes through addMedia, so entries sharing a UUID in one array
                // collapse into one item at the first one's position. A failing entry ends the
                // loop, and items already added are kept.
                for (int i = 0; i < mediaArray.length(); i++) {

                    FBMedia media = new FBMedia();
                    media.updateWithData(mediaArray.getJSONObject(i));
                    addMedia(media);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The scan has no break, so with several matches the last index wins. Example: list [A, B]
     * plus B' carrying B's UUID gives index 1. B is removed, updated from B', and reinserted at 1,
     * so the list stays [A, B].
     */
    public void addMedia(FBMedia media) {
        int index = -1;
        for (int i = 0; i < this.media.size(); i++) {
            if (this.media.get(i).getMedia_uuid().equals(media.getMedia_uuid())) {
                index = i;
            }
        }

        if (index > -1) {
            // Merge into the existing entry and put it back in its place
            FBMedia current = this.media.remove(index);
            // The incoming item is passed in its JSON form, so what the merge copies is decided by
            // FBMedia.updateWithData and FBMedia.getJSONObject.
            current.updateWithData(media.getJSONObject());
            this.media.add(index, current);
        } else {
            this.media.add(media);
        }

    }

    /**
     * Every put sits in its own try, so one failing key does not keep the rest out of the result.
     */
    public JSONObject getJSONObject() {
        JSONObject data = new JSONObject();
        try {
            data.put("note_uuid", note_uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("note_text", note_text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (created != null) {
                data.put("created", PrivoRaUtility.getAPIDateString(created));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // note_time falls back to created only when note_time is null, which a new note reaches
        // only through setNote_time(null). If both are null, no note_time key is written.
        if (note_time == null && created != null) {
            try {
                data.put("note_time", PrivoRaUtility.getAPIDateString(created));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (note_time != null) {
            try {
                data.put("note_time", PrivoRaUtility.getAPIDateString(note_time));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            data.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            data.put("device", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            data.put("session_id", session_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // i2 advances with i, so each weight equals the list position. For three items the weights
        // are 0, 1 and 2. Serializing therefore also changes the media objects themselves.
        JSONArray mediaArray = new JSONArray();
        int i2 = 0;
        for (int i = 0; i < media.size(); i++) {
            FBMedia m = media.get(i);
            m.setWeight(i2);
            mediaArray.put(m.getJSONObject());
            i2++;
        }

        try {
            data.put("media", mediaArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * getLoadedImage is called only for its side effect on each item; the returned values are
     * discarded.
     */
    public void loadMediaCache() {
        for (int i = 0; i < media.size(); i++) {
            FBMedia m = media.get(i);
            m.getLoadedImage();
        }
    }

    public String getNote_text() {
        return note_text;
    }

    public void setNote_text(String note_text) {
        this.note_text = note_text;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getNote_time() {
        return note_time;
    }

    public void setNote_time(Date note_time) {
        this.note_time = note_time;
    }

    public String getNote_uuid() {
        return note_uuid;
    }

    public void setNote_uuid(String note_uuid) {
        this.note_uuid = note_uuid;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Integer getChannel() {
        return channel;
    }

    public void setChannel(Integer channel) {
        this.channel = channel;
    }

    public Integer getSession_id() {
        return session_id;
    }

    public void setSession_id(Integer session_id) {
        this.session_id = session_id;
    }

    /**
     * Returns the live list, so additions made through it bypass the UUID merging in addMedia.
     */
    public ArrayList<FBMedia> getMedia() {
        return media;
    }

    public void setMedia(ArrayList<FBMedia> media) {
        this.media = media;
    }
}
