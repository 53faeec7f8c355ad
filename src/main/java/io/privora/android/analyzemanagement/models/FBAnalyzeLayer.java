/*
 * Settings of a single analysis layer, plus JSON caches for computed templogs that getDictionary
 * does not write. getDictionary writes eight of the fields under snake_case keys, and
 * updateWithDict reads the same eight keys back. Every numeric key is read as an integer; the
 * compare session channels are read as an array.
 */
package io.privora.android.analyzemanagement.models;

import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAnalyzeLayer {
    public String device_uuid;
    public Number channel;
    /**
     * Defaults to 0, so a layer serialized without ever being updated still carries an offset key.
     */
    public Number offset = 0;
    public Number evaluationSpan;
    public Number lookAheadMinutes;
    public Number session_id;
    public Number layer_type;
    public Number color;


    public JSONArray compare_session_channels = new JSONArray();
    public Number targetY;

    public Number estimatedX;
    public Number estimatedX_a;
    public Number estimatedX_b;
    public JSONObject predictedTemplogs;
    public JSONObject templogs;

    /**
     * Paired with observedTemplogsCreationDate; invalidateObservedTemplogs clears both together,
     * so a cleared cache leaves no stale date behind.
     */
    public JSONObject observedTemplogs;
    public Date observedTemplogsCreationDate;

    public JSONObject compareTemplogs;

    public FBAnalyzeLayer() {

    }

    public void invalidateObservedTemplogs() {
        observedTemplogs = null;
        observedTemplogsCreationDate = null;
    }

    public JSONObject getDictionary() {
        JSONObject dictionary = new JSONObject();
        try {
            // JSONObject.put drops null values, so an unset channel or session_id yields no key in
            // the output.
            dictionary.put("device_uuid", device_uuid);
            dictionary.put("channel", channel);
            dictionary.put("offset", offset);
            dictionary.put("session_id", session_id);
            dictionary.put("layer_type", layer_type);
            dictionary.put("evaluation_span", evaluationSpan);
            dictionary.put("target_y", targetY);
            dictionary.put("compare_session_channels", compare_session_channels);
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        return dictionary;
    }

    /**
     * Each key is read in its own try block, so one bad value doesn't stop the other keys from
     * being read.
     */
    public void updateWithDict(JSONObject dict) {
        if (dict.has("device_uuid")) {
            try {
                device_uuid = dict.getString("device_uuid");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }

        if (dict.has("channel")) {
            try {
                // Read with getInt, so a fractional channel such as 3.7 is stored as 3; a
                // non-numeric value is logged and the previous value is kept.
                channel = dict.getInt("channel");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        if (dict.has("offset")) {
            try {
                offset = dict.getInt("offset");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        if (dict.has("session_id")) {
            try {
                session_id = dict.getInt("session_id");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        if (dict.has("compare_session_channels")) {
            try {
                // Replaces the whole array rather than merging it with the current one.
                compare_session_channels = dict.getJSONArray("compare_session_channels");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }

        if (dict.has("layer_type")) {
            try {
                layer_type = dict.getInt("layer_type");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        if (dict.has("evaluation_span")) {
            try {
                evaluationSpan = dict.getInt("evaluation_span");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }

        if (dict.has("target_y")) {
            try {
                targetY = dict.getInt("target_y");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
    }
}
