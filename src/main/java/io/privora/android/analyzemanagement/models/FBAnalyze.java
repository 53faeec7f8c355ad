/*
 * Model for one analysis: a title, a type number, and a JSONArray whose entries are FBAnalyzeLayer
 * objects rather than raw JSON. updateWithDict builds those layer objects from a dictionary, and
 * getDictionary turns them back into nested JSON. Both methods, and the channel helpers that read
 * the layers, cast each entry to FBAnalyzeLayer, so the array must hold only such objects.
 */
package io.privora.android.analyzemanagement.models;

import android.util.Log;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAnalyze {
    public String title;
    public Number analyze_type;
    public JSONArray layers = new JSONArray();
    public boolean lookAheadLocked;
    public Date created = new Date();
    public Number saved = 0;

    /**
     * analyze_type must be set first, by updateWithDict or directly, because calling intValue on a
     * null field throws.
     */
    public int getAnalyzeType() {
        return analyze_type.intValue();
    }

    /**
     * Each layer overwrites the result, so the last layer's device and channel win, and with no
     * layers the result is null. The channel is looked up through the service's userDevices by the
     * layer's device UUID.
     */
    public FBChannel getAnalyzeChannel() {
        PrivoRaService service = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
        FBChannel analyzeChannel = null;
        for (int i = 0; i < layers.length(); i++) {
            try {
                FBAnalyzeLayer currentLayer = (FBAnalyzeLayer)layers.get(i);
                analyzeChannel = service.userDevices.getItem(currentLayer.device_uuid).getChannel(currentLayer.channel.intValue());
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        return analyzeChannel;
    }

    public Number getAnalyzeChannelNumber() {
        // Defaults to 1 when there are no layers; otherwise it is the last layer's channel, so
        // layers on channels 2 and 4 give 4.
        Number analyzeChannelNumber = 1;
        for (int i = 0; i < layers.length(); i++) {
            try {
                FBAnalyzeLayer currentLayer = (FBAnalyzeLayer)layers.get(i);
                analyzeChannelNumber = currentLayer.channel;
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        return analyzeChannelNumber;
    }



    public JSONObject getDictionary() {
        JSONObject dictionary = new JSONObject();
        try {
            JSONArray layersData = new JSONArray();
            for (int i = 0; i < layers.length(); i++) {
                try {
                    FBAnalyzeLayer currentLayer = (FBAnalyzeLayer)layers.get(i);
                    // A layer that fails to serialize is logged and left out, so layersData can be
                    // shorter than layers.
                    layersData.put(currentLayer.getDictionary());
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                }
            }

            // JSONObject.put with a null value removes the key, so a null title or type produces
            // no entry rather than a JSON null.
            dictionary.put("title", title);
            dictionary.put("analyze_type", analyze_type);
            dictionary.put("layers", layersData);
            dictionary.put("created", PrivoRaUtility.getAPIDateString(created));
            dictionary.put("saved", saved);
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            Integer code = 0x03;
        }
        return dictionary;
    }

    public String getAnalyzeTitle() {
        if(title == null) {
            // Without a stored title, the displayed title is generated by PrivoRaUtility from this
            // analysis.
            return PrivoRaUtility.getAnalysisText(this);
        }
        return title;
    }

    /**
     * Only keys present in dict are applied and absent keys leave their fields untouched; a value
     * that can't be converted is logged, and the field keeps its old value.
     */
    public void updateWithDict(JSONObject dict) {
        if (dict.has("title")) {
            try {
                title = dict.getString("title");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        if (dict.has("layers")) {
            try {
                JSONArray layersData = dict.getJSONArray("layers");
                for (int i = 0; i < layersData.length(); i++) {
                    try {
                        JSONObject currentLayerData = layersData.getJSONObject(i);
                        FBAnalyzeLayer currentLayer = new FBAnalyzeLayer();
                        currentLayer.updateWithDict(currentLayerData);
                        // Layers are appended rather than replaced, so applying the same
                        // dictionary twice doubles the layer count.
                        layers.put(currentLayer);
                    } catch (JSONException e) {
                        Log.e("PrivoRaError", e.toString());
                    }
                }
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());

            }
        }
        if (dict.has("created")) {
            try {
                created = PrivoRaUtility.dateFromString(dict.getString("created"));
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        if (dict.has("saved")) {
            try {
                // getInt accepts numbers and numeric strings and drops any fraction, so 1.9
                // becomes 1.
                saved = dict.getInt("saved");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        if (dict.has("analyze_type")) {
            try {
                analyze_type = dict.getInt("analyze_type");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
    }
}
