/*
 * Keeps one shared list of analyses, each made of layers, and computes the temperature series
 * drawn for them: observed readings, readings from an earlier session shifted onto the current
 * timeline, and predicted curves. getAnalysisTemplogs is the main entry point. For each layer it
 * first fills the layer's observedTemplogs cache, which getLayerPredictedTemplogs then reads, so
 * that order must be kept. State lives in three places: the analyze_collection list, the fit cache
 * in matchedModels/matchedModelDate that every layer shares, and per-layer caches and estimates
 * written into the FBAnalyzeLayer objects. The collection is saved and loaded as a {"collection":
 * [...]} JSON record through PrivoRaService.
 */
package io.privora.android.analyzemanagement.controllers;

import android.content.Context;
import android.util.Log;

import io.privora.android.analyzemanagement.FBAnalyzeUtility;
import io.privora.android.analyzemanagement.PolynomialRegression;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the list of all FBAnalyzes.
 */
public class AnalyzeManager {

    /**
     * The single shared instance. Both getInstance overloads create and return it.
     */
    private static AnalyzeManager mInstance = null;
    /**
     * Holds live FBAnalyze objects rather than JSON values, which is why every read casts the
     * element. Only getDictionary turns them into JSON, and it is replaced wholesale by
     * removeUnsaved and loadFromDictionary.
     */
    public JSONArray analyze_collection = new JSONArray();
    /**
     * Model curves that FBAnalyzeUtility.matchModel compares against when a layer of type 2 is
     * predicted. They are loaded once, when the instance is built.
     */
    public JSONArray curveSamples = FBAnalyzeUtility.loadCurvesFile();
    /**
     * Set by getActiveAnalyze whenever it finds a match. It is handed back directly while its
     * first layer's session_id still equals the current session's ID.
     */
    public FBAnalyze activeAnalyze;
    /**
     * Last model found by matchModel. Its q1/q2/q3 arrays become the low and high estimation
     * equations. It is shared by every layer of every analysis, not stored per layer.
     */
    public JSONObject matchedModels;
    /**
     * When matchedModels was last set. getLayerPredictedTemplogs only searches for a model again
     * once this is more than 30 seconds old.
     */
    public Date matchedModelDate;

    /**
     * The context argument is not used. Because the method is synchronized, concurrent first calls
     * still build only one instance.
     */
    public static synchronized AnalyzeManager getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new AnalyzeManager();
        }
        return mInstance;
    }

    /**
     * Wraps each analysis's own dictionary in a {"collection": [...]} object, the same shape
     * loadFromDictionary reads back. An analysis whose conversion throws is logged and left out,
     * so the output can be shorter than the collection.
     */
    public JSONObject getDictionary () {
        JSONObject record = new JSONObject();
        try {
            JSONArray collection = new JSONArray();
            for (int i = 0; i < this.analyze_collection.length(); i++) {
                try {
                    collection.put(((FBAnalyze)this.analyze_collection.get(i)).getDictionary());
                } catch (JSONException err) {
                    Log.e("PrivoRaError", err.toString());
                    err.printStackTrace();
                }
            }
            record.put("collection", collection);
        } catch (JSONException err) {
            Log.e("PrivoRaError", err.toString());
            err.printStackTrace();
        }
        return record;
    }

    /**
     * Rebuilds the collection, keeping an analysis only if it is flagged saved or isActive reports
     * it is tied to the running session. Everything else is dropped from memory, not just from
     * what gets saved.
     */
    public void removeUnsaved() {
        // For all of the Analyzes in the collection, determine their saved status.
        // Do not save if unsaved
        JSONArray savedCollection = new JSONArray();
        for (int i = 0; i < this.analyze_collection.length(); i++) {
            try {
                FBAnalyze analyze = (FBAnalyze)this.analyze_collection.get(i);
                // A saved value of 0 means unsaved. An active analysis survives even when unsaved,
                // so a running session never loses its analysis.
                if (analyze.saved.intValue() != 0 || this.isActive(analyze)) {
                    savedCollection.put(analyze);
                }
            } catch (JSONException err) {
                Log.e("PrivoRaError", err.toString());
                err.printStackTrace();
            }
        }
        try {
            this.analyze_collection = savedCollection;
        } catch (Exception err) {
            Log.e("PrivoRaError", err.toString());
            err.printStackTrace();
        }
    }

    /**
     * removeUnsaved must run first so the dictionary sent to apiUpdateUserAnalyses holds only
     * saved or active analyses. Unsaved inactive ones are also gone from memory afterwards.
     */
    public void saveLocally() {
        this.removeUnsaved();
        // Trigger the save
        PrivoRaService.getInstance(PrivoRaUtility.getApplication()).apiUpdateUserAnalyses(this.getDictionary().toString());
    }

    /**
     * Rebuilds the collection from a record shaped like getDictionary's output, building each
     * FBAnalyze with updateWithDict. Entries that fail are skipped. A record without a
     * "collection" key leaves an empty collection. A null record keeps the current collection, but
     * preloadData still runs either way.
     */
    public void loadFromDictionary(JSONObject record) {
        if (record!=null) {
            JSONArray collection = new JSONArray();
            try {
                JSONArray json_collection = record.getJSONArray("collection");
                for (int i = 0; i < json_collection.length(); i++) {
                    try {
                        FBAnalyze a = new FBAnalyze();
                        a.updateWithDict(json_collection.getJSONObject(i));
                        collection.put(a);
                    } catch (JSONException err) {
                        Log.e("PrivoRaError", err.toString());
                        err.printStackTrace();
                    }
                }
            } catch (JSONException err) {
                Log.e("PrivoRaError", err.toString());
                err.printStackTrace();
            }
            // Assigned after the loop, so entries parsed before a failure are kept.
            this.analyze_collection = collection;
        }
        this.preloadData();
        return;
    }

    /**
     * Walks every layer of every analysis so that comparison sessions have their detail requested
     * while the device is still online.
     */
    public void preloadData() {
        // Preload the data for each loaded session
        for (int i = 0; i < this.analyze_collection.length(); i++) {
            try {
                FBAnalyze analyze = (FBAnalyze)this.analyze_collection.get(i);
                if (analyze!=null) {
                    for (int j = 0; j < analyze.layers.length(); j++) {
                        preloadData((FBAnalyzeLayer)analyze.layers.get(j));
                    }
                }
            } catch (JSONException err) {
                Log.e("PrivoRaError", err.toString());
                err.printStackTrace();
            }
        }
    }

    /**
     * Only comparison layers (type 4) with a session_id trigger work. The detail request is made
     * when the session is unknown locally or has no chart data, which lets layers whose data is
     * already cached avoid a network call.
     */
    public void preloadData(FBAnalyzeLayer layer) {
        if (layer!=null) {
            // Basically, what we want is to preload all data that you could POTENTIALLY see without
            // having to be online to redownload it

            // IF SESSION?
            // A request for downloading the sessions data for the local sessions should be issued
            if (layer.layer_type.intValue()==4 &&
                layer.session_id!=null) {
                PrivoRaService fb = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
                Session session = fb.userSessions.getItem(layer.session_id.intValue());
                // If there is no chart data yet, lets just refresh it
                if (session==null || session.getChartData()==null || session.getChartData().length()==0) {
                    // Asynchronous request. Nothing here waits for the result, so callers cannot
                    // assume chart data exists when this returns.
                    fb.apiGetSessionDetail(layer.session_id.intValue());
                }
            }
        }
    }

    /**
     * For every comparison layer (type 4) that points at this session, replaces
     * compare_session_channels with the session's current device channel list. Each channel's
     * "enabled" value is copied over from the old entry with the same device_id and channel_id.
     * Any exception abandons the rest of that analysis silently.
     */
    public void loadSessionChannels(Session session) {
        for (int i = 0; i < this.analyze_collection.length(); i++) {
            try {
                FBAnalyze analyze = (FBAnalyze)this.analyze_collection.get(i);
                if (analyze!=null) {
                    for (int j = 0; j < analyze.layers.length(); j++) {
                        FBAnalyzeLayer layer = (FBAnalyzeLayer)analyze.layers.get(j);
                        if (layer.layer_type.intValue()==4 &&
                            layer.session_id!=null &&
                            layer.session_id.intValue()==session.getSessionID().intValue()) {
                            // We need to grab the device channels and merge them
                            JSONArray newChannelList = session.getDeviceChartChannels();
                            for (int k = 0; k < newChannelList.length(); k++) {
                                JSONObject new_channel = newChannelList.getJSONObject(k);
                                // A null compare_session_channels skips the carry-over, so the new
                                // list keeps its own "enabled" values.
                                for (int l = 0; layer.compare_session_channels != null && l < layer.compare_session_channels.length(); l++) {
                                    JSONObject existing_channel = layer.compare_session_channels.getJSONObject(l);
                                    // Lock to specific device
                                    if (existing_channel.getString("device_id").equals(new_channel.getString("device_id"))) {
                                        if (existing_channel.getInt("channel_id")==new_channel.getInt("channel_id")) {
                                            // LOCK TO SPECIFIC CHANNEL
                                            if (existing_channel.getString("enabled")!=null) {
                                                new_channel.put("enabled", existing_channel.getString("enabled"));
                                            }
                                        }
                                    }
                                }
                            }
                            // The layer now points at the fresh list, so channels missing from the
                            // new session disappear from the layer.
                            layer.compare_session_channels = newChannelList;
                        }
                    }
                }
            } catch (Exception err) {
            }
        }
    }

    /**
     * Finds the first element equal to the given analysis by FBAnalyze.equals and removes it by
     * index. The search stops at the first hit, so only one copy of a duplicate is removed.
     */
    public void deleteAnalysis(FBAnalyze analyze) {
        Integer deleteIndex = -1;
        for (int i = 0; i < this.analyze_collection.length(); i++) {
            try {
                if (this.analyze_collection.get(i).equals(analyze)) {
                    deleteIndex = i;
                    break;
                }
            } catch (JSONException err) {
                Log.e("PrivoRaError", err.toString());
                err.printStackTrace();
            }
        }
        // deleteIndex stays -1 when nothing matched.
        this.analyze_collection.remove(deleteIndex);
    }


    /**
     * The only difference from the Context overload is that this one assigns analyze_collection
     * and curveSamples again after construction. The values are the same as the field
     * initializers'.
     */
    public static synchronized AnalyzeManager getInstance() {
        if (null == mInstance) {
            mInstance = new AnalyzeManager();
            mInstance.analyze_collection = new JSONArray();
            mInstance.curveSamples = FBAnalyzeUtility.loadCurvesFile();
        }
        return mInstance;
    }

    /**
     * Returns the session_id of the first layer only, because the loop returns on its first pass.
     * The result can be null when that layer has no session, and is null when the analysis has no
     * layers.
     */
    public Number getAnalyzeSession(FBAnalyze analyze) {
        for (int i = 0; i < analyze.layers.length(); i++) {
            try {
                FBAnalyzeLayer layer = (FBAnalyzeLayer)analyze.layers.get(i);
                return layer.session_id;
            } catch (JSONException err) {
                Log.e("PrivoRaError", err.toString());
                err.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Identifies an analysis by its position in the collection, matching creation times at
     * whole-second resolution. For example, 12,345 ms and 12,999 ms both reduce to 12 and match.
     * The first match wins, and -1 means no match or a missing created date.
     */
    public int getAnalyzeID(FBAnalyze analyze) {
        // The index is found by matching the creation unix timestamp
        try {
            // Integer division drops the milliseconds, so two analyses created in the same second
            // look identical here.
            Long token = analyze.created.getTime() / 1000;
            for (int i = 0; i < this.analyze_collection.length(); i++) {
                try {
                    Long compare = ((FBAnalyze)this.analyze_collection.get(i)).created.getTime() / 1000;
                    if (token.longValue() == compare.longValue()) {
                        return i;
                    }
                } catch (JSONException err) {
                }
            }
        } catch (Exception err) {
            Log.e("PrivoRaError", err.toString());
        }

        return -1;
    }

    /**
     * Returns the analysis tied to the running session, or null when no session is active. The
     * cached activeAnalyze is reused when its first layer points at the current session. Otherwise
     * every layer of every analysis is scanned. A null result does not clear the cache.
     */
    public FBAnalyze getActiveAnalyze() {
        FBAnalyze output = null;
        PrivoRaService fb = PrivoRaService.getInstance(PrivoRaUtility.getApplication());

        // Check if the current session is no longer active.  If it's no longer active, no Analyze is returned
        if (fb.currentSessionActive()) {
            // The current session is active, lets figure out if we have an active Analyze going on, and which layers are ACTIVE
            Session currentSession = fb.getLatestKnownSession();

            // First check if we have an established Active Analyze going.  If so, lets compare with the current session.
            if (this.activeAnalyze!=null) {
                // Only return the active analysis if it hasn't changed
                Number analyze_session = this.getAnalyzeSession(this.activeAnalyze);
                // The comparison uses getAnalyzeSession, so only the first layer of the cached
                // analysis decides whether it is still valid.
                if (analyze_session != null && currentSession.getSessionID().intValue() == analyze_session.intValue()) {
                    return this.activeAnalyze;
                }
            }

            // Otherwise, we have a new session, lets figure out if one of our current Analyzes is triggered by this session
            // find the active layer with the current session
            for (int i = 0; i < this.analyze_collection.length(); i++) {
                try {
                    FBAnalyze analyze = (FBAnalyze)this.analyze_collection.get(i);

                    for (int j = 0; j < analyze.layers.length(); j++) {
                        try {
                            FBAnalyzeLayer layer = (FBAnalyzeLayer)analyze.layers.get(j);

                            // The layer belongs to the current session, so the analyze (the last one found) is the active one
                            if (currentSession.getSessionID()!=null && layer.session_id!=null && layer.session_id.intValue()==currentSession.getSessionID().intValue()) {
                                output = analyze;
                            }
                        } catch (JSONException err) {
                            Log.e("PrivoRaError", err.toString());
                            err.printStackTrace();
                        }

                    }
                } catch (JSONException err) {
                    Log.e("PrivoRaError", err.toString());
                }
            }
        }

        // Remember the active Analyze
        if (output!=null) {
            // Only a found analysis replaces the cache. The previous value stays when nothing
            // matched or the session has ended.
            this.activeAnalyze = output;
        }

        return output;
    }

    /**
     * Delegates to each layer so that each layer drops its own cached observed readings. A layer
     * that fails to load is logged and the rest are still processed.
     */
    public void invalidateObservedTemplogs(FBAnalyze analyze) {
        try {
            for (int j = 0; j < analyze.layers.length(); j++) {
                try {
                    FBAnalyzeLayer layer = (FBAnalyzeLayer) analyze.layers.get(j);
                    layer.invalidateObservedTemplogs();
                } catch (JSONException err) {
                    Log.e("PrivoRaError", err.toString());
                    err.printStackTrace();
                }
            }
        } catch (Exception err) {
            Log.e("PrivoRaError", err.toString());
            err.printStackTrace();
        }
    }

    /**
     * For each layer it refreshes the observed, comparison and predicted series and stores each
     * one on the layer, then merges them into one object keyed as the underlying logs are keyed.
     * Observed and comparison logs go into one accumulator and predictions into the other, and the
     * two are merged at the end.
     */
    public JSONObject getAnalysisTemplogs(FBAnalyze analyze) {
        JSONObject observedTempLogs = new JSONObject();
        JSONObject compareTempLogs = new JSONObject();
        JSONObject predictedTempLogs = null;

        for (int j = 0; j < analyze.layers.length(); j++) {
            try {
                FBAnalyzeLayer layer = (FBAnalyzeLayer) analyze.layers.get(j);

                // Fills layer.observedTemplogs, which getLayerPredictedTemplogs reads a few lines
                // below, so this call must come first.
                layer.observedTemplogs = this.getLayerObservedTemplogs(layer);
                observedTempLogs = PrivoRaUtility.mergeJSONObjects(observedTempLogs, layer.observedTemplogs);

                // getAnalysisStartTime is evaluated once per layer, so each layer's comparison
                // series is shifted onto the same analysis start.
                layer.compareTemplogs = this.getLayerCompareTemplogs(layer, this.getAnalysisStartTime(analyze));
                observedTempLogs = PrivoRaUtility.mergeJSONObjects(observedTempLogs, layer.compareTemplogs);

                // Unless the analysis locks its look-ahead, the horizon is cleared so the
                // prediction works out a new one from the current estimate.
                if (!analyze.lookAheadLocked) {
                    layer.lookAheadMinutes = null;
                }
                predictedTempLogs = this.getLayerPredictedTemplogs(layer);
                layer.predictedTemplogs = predictedTempLogs;
            } catch (JSONException err) {
                Log.e("PrivoRaError", err.toString());
                err.printStackTrace();
            }
            // Runs after the catch, so predictedTempLogs may still hold the previous layer's
            // value, or null when the first layer failed.
            compareTempLogs = PrivoRaUtility.mergeJSONObjects(compareTempLogs, predictedTempLogs);
        }

        JSONObject allLogs = PrivoRaUtility.mergeJSONObjects(observedTempLogs, compareTempLogs);
        return allLogs;
    }

    /**
     * Returns the readings of the layer's device for the whole span of the latest known session,
     * keeping only the layer's channel. Results are cached on the layer for 10 seconds. The
     * session used is always the latest known one, not layer.session_id. A missing device, channel
     * or session yields an empty object, and that empty result is cached too.
     */
    public JSONObject getLayerObservedTemplogs(FBAnalyzeLayer layer) {

        // Don't re-query in less than 10 seconds
        if (layer.observedTemplogs!=null && layer.observedTemplogsCreationDate!=null) {
            // For example, a cache written 7 seconds ago is returned as is, while one written 12
            // seconds ago triggers a new query.
            if (PrivoRaUtility.secondsBetweenDates(layer.observedTemplogsCreationDate, new Date()) < 10) {
                return layer.observedTemplogs;
            }
        }

        JSONObject record = null;
        try {
            record = new JSONObject();

            //Get the PrivoRaService
            PrivoRaService fb_service = PrivoRaService.getInstance(PrivoRaUtility.getApplication());

            // Test that there's a current session
            Session session = fb_service.getLatestKnownSession();

            // If this isn't nil lets basically pull the tempLog for this specific session.
            // We want the entire session, not just the first X minutes, for more natural rendering.
            if (layer.device_uuid!=null && layer.channel!=null && session!=null) {
                // A running session has no end date, which getTempLogs receives as the end of the
                // window.
                Date endDate = session.getEndDate();
                Date startDate = session.getStartDate();

                ArrayList<String> dev_uuids = new ArrayList<String>();
                dev_uuids.add(layer.device_uuid);
                // The result is keyed by device UUID and then by channel number as a string.
                record = fb_service.fbTempLogManager.getTempLogs(dev_uuids, startDate, endDate);
                // Now we have to filter down only to the requested channel
                Iterator<String> it_dev_uuid = record.keys();
                while (it_dev_uuid.hasNext()) {
                    try {
                        String dev_uuid_key = it_dev_uuid.next();
                        JSONObject dev_uuid_obj = record.getJSONObject(dev_uuid_key);

                        Iterator<String> it_chan_vals = dev_uuid_obj.keys();
                        JSONObject channels_vals = new JSONObject();
                        while (it_chan_vals.hasNext()) {
                            String chan_vals_key = it_chan_vals.next();
                            // Channel keys must parse as integers. A non-numeric key throws
                            // NumberFormatException, which the outer catch logs, leaving the
                            // record partly filtered.
                            if (Integer.parseInt(chan_vals_key)==layer.channel.intValue()) {
                                // Rebuild the object
                                channels_vals.put(chan_vals_key, dev_uuid_obj.getJSONObject(chan_vals_key));
                            }
                        }
                        record.put(dev_uuid_key, channels_vals);
                    } catch (JSONException err) {
                        Log.e("PrivoRaError", err.toString());
                        err.printStackTrace();
                    }
                }
            }
        } catch (NumberFormatException err) {
            Log.e("PrivoRaError", err.toString());
            err.printStackTrace();
        }

        // The timestamp is set even for an empty record, so an empty result also holds for 10
        // seconds.
        layer.observedTemplogsCreationDate = new Date();
        layer.observedTemplogs = record;
        return record;
    }

    /**
     * Builds predicted curves for layers of types 1 to 3, starting from the readings already
     * cached in layer.observedTemplogs. Type 1 fits a straight line. Type 2 matches stored curves
     * to get low and high equations. For type 3 no equation is built, so only an empty label entry
     * is added. It also writes estimatedX, estimatedX_a, estimatedX_b and lookAheadMinutes onto
     * the layer. Any exception is logged and the record built so far is returned.
     */
    public JSONObject getLayerPredictedTemplogs(FBAnalyzeLayer layer) {
        // We're going to fill this with observed points until we add new prediction points
        JSONObject record = new JSONObject();
        try {
            // Fill in the prediction layer if the current layer is active and active prediction mode is
            // built into the layer.

            // Step 1.  Get the Session for the end date
            PrivoRaService fbm = PrivoRaService.getInstance(PrivoRaUtility.getApplication());

            Session session;
            // Without a session_id the layer follows the latest known session.
            if (layer.session_id==null) {
                session = fbm.getLatestKnownSession();
            } else {
                //Get layer session
                session = fbm.userSessions.getItem(layer.session_id.intValue());
            }

            // Check if the recipe is predictive
            if (layer.layer_type.intValue() >= 1 && layer.layer_type.intValue() <= 3) {

                // The predicted curve starts at this date: now for a running session, otherwise
                // the session's end.
                Date sessionEndDate;
                if (session.getEndDate()==null) {
                    // This is the current active session.  We're going to apply the prediction from now to the horizon
                    sessionEndDate = new Date();
                } else {
                    sessionEndDate = session.getEndDate();
                }

                // Look for the relevant device channel
                JSONObject channel_val_obj = layer.observedTemplogs;

                // Throws if observedTemplogs is still null, which the outer catch turns into an
                // empty result. Callers therefore need getLayerObservedTemplogs to have run first.
                Iterator<String> it_dev_uuid = PrivoRaUtility.getKeys(channel_val_obj).iterator();
                while (it_dev_uuid.hasNext()) {
                    String dev_uuid = it_dev_uuid.next();

                    JSONObject dev_uuid_obj = channel_val_obj.getJSONObject(dev_uuid);

                    Iterator<String> it_chan_vals = PrivoRaUtility.getKeys(dev_uuid_obj).iterator();
                    while (it_chan_vals.hasNext()) {
                        String chan_vals_key = it_chan_vals.next();

                        if (layer.channel.intValue()!=Integer.parseInt(chan_vals_key)) {
                            continue;
                        }

                        JSONObject chanVals_obj = dev_uuid_obj.getJSONObject(chan_vals_key);

                        JSONObject xy_data = PrivoRaUtility.getXY(chanVals_obj);
                        // Taken before trimming, so it is always the first timestamp of the whole
                        // series. For type 1 the regression x values therefore do not necessarily
                        // start at 0.
                        long x_offset = ((Number)((ArrayList)xy_data.get("x")).get(0)).longValue();

                        // Only the linear fit is limited to the last evaluationSpan of data. Type
                        // 2 uses the whole series.
                        if (layer.layer_type.intValue()==1) {
                            // LAYER TYPE: Linear Regression
                            xy_data = FBAnalyzeUtility.trimXY(xy_data, layer.evaluationSpan);
                        }

                        ArrayList y_data = (ArrayList)xy_data.get("y");
                        ArrayList x_data = (ArrayList)xy_data.get("x");
                        // Unix seconds of the newest reading. The freshness check and the curve
                        // equations both measure from it.
                        long last_x_data = ((Number)x_data.get(x_data.size() - 1)).longValue();

                        long unixNow = new Date().getTime()/1000;
                        // IF (now-lastcollect > 2 minutes) then dont do anything; checked before
                        // targetY is converted below, so this return leaves it as it was.
                        if (unixNow - last_x_data > 120) {
                            // Readings older than 120 seconds, for example a last sample 150
                            // seconds ago, stop the whole method and return whatever earlier
                            // devices added.
                            return record;
                        }

                        // Capture last temp and grade type (for convert later as needed)
                        Number degree_type = PrivoRaUtility.lastDegreeType(chanVals_obj);
                        // A degree type of 1 converts the readings and the target from Celsius to
                        // Fahrenheit before fitting. The target is converted back at the end of
                        // this channel's pass, so the two conversions must stay paired.
                        if (degree_type.intValue()==1) { // Need to make the curve fitting engine able to handle this at some point.
                            ArrayList y_data_f = new ArrayList();
                            for (int i = 0; i < y_data.size(); i++) {
                                y_data_f.add(PrivoRaUtility.convertCtoF(((Number) y_data.get(i)).doubleValue()));
                            }
                            JSONObject xy_data_f = new JSONObject();
                            xy_data_f.put("x", xy_data.get("x"));
                            xy_data_f.put("y", y_data_f);
                            xy_data = xy_data_f;

                            // Create the temp
                            if (layer.targetY!=null) {
                                // Writes the converted value onto the layer itself. Everything up
                                // to the back-conversion below sees Fahrenheit.
                                layer.targetY = PrivoRaUtility.convertCtoF(layer.targetY.doubleValue());
                            }
                        }
                        // Re-read because xy_data may have been replaced by the converted copy.
                        // last_y_data must come from the same units as the fit.
                        y_data = (ArrayList)xy_data.get("y");

                        // Last reading, in the units just chosen. The equations extend the curve
                        // from this value.
                        double last_y_data = ((Number)y_data.get(y_data.size() - 1)).doubleValue();

                        JSONArray estimationEquation = new JSONArray();
                        JSONArray estimationEquation_a = null;
                        JSONArray estimationEquation_b = null;

                        // *************************
                        // Estimate the line
                        if (layer.layer_type.intValue()==1) {
                            // LAYER TYPE: Linear Regression
                            // Calculate line of best fit
                            ArrayList genYX = new ArrayList<Number>();
                            // x values are shifted so they count seconds from x_offset. For
                            // example, x = [1000, 1060, 1120] with x_offset 1000 becomes [0, 60,
                            // 120], which keeps the regression away from huge timestamp values.
                            for (int i = 0; i < x_data.size(); i++) {
                                genYX.add(((Number) x_data.get(i)).longValue() - x_offset);
                            }

                            double[] y_input_x = FBAnalyzeUtility.fillData(genYX);
                            double[] y_output_x = FBAnalyzeUtility.fillData(y_data);
                            // Degree 1 gives a straight line. beta(1) is the slope per second and
                            // beta(0) is the value at x_offset.
                            PolynomialRegression regression = new PolynomialRegression(y_input_x,y_output_x,1);
                            // Slope first, then intercept
                            estimationEquation.put(regression.beta(1));
                            estimationEquation.put(regression.beta(0));
                        } else if (layer.layer_type.intValue()==2) {
                            // Normalization and outlier rejection (with a parameter of 2) happen
                            // before matching, so the model is fitted to cleaned data.
                            xy_data = FBAnalyzeUtility.rejectOutliers(FBAnalyzeUtility.normalizeXY(xy_data), 2, /*verbose=*/false);

                            // Make a prediction by comparing it with the different models, delta
                            // 1. If never found a model or stale, lets find a model first
                            if (this.matchedModelDate==null || PrivoRaUtility.secondsBetweenDates(this.matchedModelDate, new Date()) > 30) {
                                // Check varying accuracies
                                ArrayList prediction_accuracies = new ArrayList<Double>();
                                // Tried from strictest to loosest (0.15, then 0.2, then 0.5). The
                                // first accuracy that yields a model is kept and the looser ones
                                // are not tried.
                                prediction_accuracies.add(0.15);
                                prediction_accuracies.add(0.2);
                                prediction_accuracies.add(0.5);
                                for (Object accuracy_obj : prediction_accuracies) {
                                    double accuracy = ((Number)accuracy_obj).doubleValue();
                                    JSONObject q = FBAnalyzeUtility.matchModel(xy_data, this.curveSamples, layer.targetY, accuracy);
                                    if (q!=null) {
                                        this.matchedModels = q; // Set analysis_estimation
                                        break;
                                    }
                                }
                                // The date advances only while a model is held, so a missing model
                                // is searched for again on the next call.
                                if (this.matchedModels!=null) {
                                    this.matchedModelDate = new Date();
                                }
                            }
                            if (this.matchedModels!=null && this.matchedModels.length()>0) {
                                // Found the model! We need all analysis_estimation
                                if (this.matchedModels.has("q3")) {
                                    // The high equation prefers q3 and falls back to q2.
                                    estimationEquation_b = this.matchedModels.getJSONArray("q3");
                                } else if (this.matchedModels.has("q2")) {
                                    estimationEquation_b = this.matchedModels.getJSONArray("q2");
                                }

                                if (this.matchedModels.has("q1")) {
                                    // The low equation prefers q1 and falls back to q2, so a model
                                    // with only q2 gives identical low and high curves.
                                    estimationEquation_a = this.matchedModels.getJSONArray("q1");
                                } else if (this.matchedModels.has("q2")) {
                                    estimationEquation_a = this.matchedModels.getJSONArray("q2");
                                }
                            }
                        }

                        Integer plot_resolution = 60;

                        // *******************************
                        // Make data layer to record in the host format
                        layer.estimatedX_a = null;
                        layer.estimatedX_b = null;
                        // All three estimates are cleared before recomputing, so a channel that
                        // produces no estimate leaves none behind from an earlier call.
                        layer.estimatedX = null;

                        // One entry per layer type and device, for example "analyze_1_<uuid>".
                        // Channels and their _low/_high variants are stored inside it.
                        String analysisPredictionLabel = String.format("analyze_%s_%s", layer.layer_type, dev_uuid);
                        if (!record.has(analysisPredictionLabel)) {
                            record.put(analysisPredictionLabel, new JSONObject());
                        }
                        // With no targetY set, estimatedX aims at 204.
                        Number y_max = layer.targetY==null ? 204 : layer.targetY;
                        if (estimationEquation!=null && estimationEquation.length()>0) {
                            // Recomputes the horizon unless an analysis in the collection that
                            // locks look-ahead contains this exact layer object.
                            if (!this.isLookAheadLocked(layer)) {
                                layer.lookAheadMinutes = null;
                            }

                            // Predicted time at which the curve reaches y_max. It is kept on the
                            // layer only if it lies in the future.
                            Number estimatedX = FBAnalyzeUtility.estimatedX(last_y_data, y_max, x_offset, last_x_data, estimationEquation);
                            if (estimatedX!=null && (new Date()).getTime() / 1000 < estimatedX.intValue()) {
                                layer.estimatedX = estimatedX;
                            }
                            // Computed from the estimate even when that estimate was not stored on
                            // the layer.
                            Number lookAheadMinutes = FBAnalyzeUtility.calculateLookAheadMinutes(estimatedX, x_offset, last_x_data);

                            // The first horizon computed is kept. An unlocked layer was cleared
                            // above, so it takes the new value, while a locked one keeps its old
                            // one.
                            if (layer.lookAheadMinutes==null) {
                                layer.lookAheadMinutes = lookAheadMinutes;
                            } else {
                                lookAheadMinutes = layer.lookAheadMinutes;
                            }
                            // The curve spans from the session end to that end plus the horizon.
                            // For example, 15 minutes adds 900 seconds.
                            Date endDate = PrivoRaUtility.addSeconds(sessionEndDate, lookAheadMinutes.intValue()*60);
                            // The degree type is passed so the curve can be produced in the same
                            // units as the logs.
                            JSONObject log = FBAnalyzeUtility.createTempLogsToCurve(sessionEndDate, endDate, estimationEquation, last_y_data, x_offset, degree_type.intValue());
                            record.getJSONObject(analysisPredictionLabel).put(chan_vals_key, log);
                        }

                        // Same steps for the low equation, stored under "<channel>_low".
                        if (estimationEquation_a!=null && estimationEquation_a.length() > 0) {
                            if (!this.isLookAheadLocked(layer)) {
                                layer.lookAheadMinutes = null;
                            }

                            // The low estimate, kept on the layer only if it lies in the future.
                            Number estimatedX_a = FBAnalyzeUtility.estimatedX(last_y_data, y_max, x_offset, last_x_data, estimationEquation_a);
                            if (estimatedX_a!=null && (new Date()).getTime() / 1000 < estimatedX_a.intValue()) {
                                layer.estimatedX_a = estimatedX_a;
                            }
                            Number lookAheadMinutes = FBAnalyzeUtility.calculateLookAheadMinutes(estimatedX_a, x_offset, last_x_data);

                            if (layer.lookAheadMinutes==null) {
                                layer.lookAheadMinutes = lookAheadMinutes;
                            } else {
                                lookAheadMinutes = layer.lookAheadMinutes;
                            }
                            Date endDate = PrivoRaUtility.addSeconds(sessionEndDate, lookAheadMinutes.intValue()*60);
                            JSONObject log = FBAnalyzeUtility.createTempLogsToCurve(sessionEndDate, endDate, estimationEquation_a, last_y_data, x_offset, degree_type.intValue());
                            record.getJSONObject(analysisPredictionLabel).put(String.format("%s_low", chan_vals_key), log);
                        }

                        // Same steps for the high equation, stored under "<channel>_high".
                        if (estimationEquation_b!=null && estimationEquation_b.length() > 0) {
                            if (!this.isLookAheadLocked(layer)) {
                                layer.lookAheadMinutes = null;
                            }

                            // The high estimate, kept on the layer only if it lies in the future.
                            Number estimatedX_b = FBAnalyzeUtility.estimatedX(last_y_data, y_max, x_offset, last_x_data, estimationEquation_b);
                            if (estimatedX_b!=null && (new Date()).getTime() / 1000 < estimatedX_b.intValue()) {
                                layer.estimatedX_b = estimatedX_b;
                            }
                            Number lookAheadMinutes = FBAnalyzeUtility.calculateLookAheadMinutes(estimatedX_b, x_offset, last_x_data);

                            if (layer.lookAheadMinutes==null) {
                                layer.lookAheadMinutes = lookAheadMinutes;
                            } else {
                                lookAheadMinutes = layer.lookAheadMinutes;
                            }
                            Date endDate = PrivoRaUtility.addSeconds(sessionEndDate, lookAheadMinutes.intValue()*60);
                            JSONObject log = FBAnalyzeUtility.createTempLogsToCurve(sessionEndDate, endDate, estimationEquation_b, last_y_data, x_offset, degree_type.intValue());
                            record.getJSONObject(analysisPredictionLabel).put(String.format("%s_high", chan_vals_key), log);
                        }

                        // Reduce layer estimation
                        if (layer.estimatedX_a!=null && layer.estimatedX_b!=null) {
                            // We've got both low and high, so we're using neither, technically
                            layer.estimatedX = null;
                        } else if (layer.estimatedX_a!=null && layer.estimatedX_b==null) {
                            // We have low, so let's just use that
                            layer.estimatedX = layer.estimatedX_a;
                            // When only the low estimate exists it is moved into estimatedX.
                            // Consumers then see a single value, and both band fields stay null.
                            layer.estimatedX_a = null;
                            layer.estimatedX_b = null;
                        } else if (layer.estimatedX_b!=null && layer.estimatedX_a==null) {
                            // We have high, so let's just use that
                            layer.estimatedX = layer.estimatedX_b;
                            // The same move for a lone high estimate. If neither exists,
                            // estimatedX keeps any value from the linear fit.
                            layer.estimatedX_a = null;
                            layer.estimatedX_b = null;
                        }

                        // Now lets convert the target temperature back
                        if (degree_type.longValue() == 1 && layer.targetY!=null) {
                            // We know that the vals in chanVals_obj are celcius, and the user likes fahrenheit
                            // Convert the target back to celcius
                            layer.targetY = PrivoRaUtility.convertFtoC(layer.targetY.doubleValue());
                        }
                    }

                }
            }
        } catch (Exception err) {
            // The catch covers the whole body, so a failure on one channel also drops any channels
            // not yet processed.
            Log.e("PrivoRaError", String.format("PL %s", err));
            err.printStackTrace();
        }

        return record;
    }

    /**
     * Builds comparison logs for a type 4 layer. It reads the compared session's readings for each
     * device in compare_session_channels and keeps only channels with an entry whose "enabled" is
     * 1. Each timestamp is shifted so the old session lines up with offsetStartDate plus the layer
     * offset. Output keys are "compare_<session_id>_<device>". Other layer types, or a null
     * channel list, give an empty object.
     */
    public JSONObject getLayerCompareTemplogs (FBAnalyzeLayer layer, Date offsetStartDate) {
        JSONObject compareObj = new JSONObject();

        if (layer.layer_type.intValue()==4 && layer.session_id!=null) {
            //Get the session
            PrivoRaService fb_service = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());

            // The session is looked up by the layer's own session_id. Its window sets the query
            // range below.
            Session offsetSession = fb_service.userSessions.getItem(layer.session_id.intValue());

            if (layer.compare_session_channels!=null) {
                // Basically, if one of the dev_uuids hasn't been enabled, it will not be included in the output

                Date endDate = offsetSession.getEndDate();
                Date startDate = offsetSession.getStartDate();

                // Get the device_uuid
                ArrayList<String> dev_uuids = new ArrayList<String>();

                // Each device is added once even if several of its channels are listed.
                for (int i = 0; i < layer.compare_session_channels.length(); i++) {
                    try {
                        JSONObject obj = layer.compare_session_channels.getJSONObject(i);
                        if (!dev_uuids.contains(obj.getString("device_id"))) {
                            dev_uuids.add(obj.getString("device_id"));
                        }
                    } catch (JSONException err) {
                        Log.e("PrivoRaError", err.toString());
                        err.printStackTrace();
                    }
                }

                // Covers the compared session's full start-to-end window.
                JSONObject tempLogs = fb_service.fbTempLogManager.getTempLogs(dev_uuids, startDate, endDate);

                Iterator<String> it_dev_uuid = PrivoRaUtility.getKeys(tempLogs).iterator();

                // Find the specific device UUID
                while (it_dev_uuid.hasNext()) {
                    String toKeep;
                    String dev_uuid_key = it_dev_uuid.next();
                    try {
                        JSONObject dev_uuid_obj = tempLogs.getJSONObject(dev_uuid_key);

                        Iterator<String> it_channel = PrivoRaUtility.getKeys(dev_uuid_obj).iterator();

                        // Find the specific channel
                        while (it_channel.hasNext()) {

                            String channel_id_key = it_channel.next();

                            // What we should see here, is a bunch of timestamps
                            // These get shifted onto the analysis start date (plus the layer offset)

                            // Check for enabled channels
                            toKeep = null;
                            // A channel is kept only when some entry matches both device and
                            // channel and has "enabled" equal to 1. A missing "enabled" counts as
                            // disabled.
                            for (int i = 0; i < layer.compare_session_channels.length(); i++) {
                                JSONObject channel_chooser = layer.compare_session_channels.getJSONObject(i);
                                Boolean enabled = false;
                                if (channel_chooser.has("enabled") && channel_chooser.get("enabled")!=null) {
                                    // getInt also accepts a numeric string, so values copied by
                                    // loadSessionChannels still compare.
                                    enabled = channel_chooser.getInt("enabled")==1;
                                }
                                if (enabled) {
                                    if (channel_chooser.getString("device_id").equals(dev_uuid_key)) {
                                        if (channel_chooser.getInt("channel_id") == Integer.parseInt(channel_id_key)) {
                                            toKeep = channel_id_key;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Unkept channels are removed from the fetched object rather than only
                            // skipped.
                            if (toKeep==null) {
                                // Remove that channel from the device
                                dev_uuid_obj.remove(channel_id_key);
                            } else {
                                JSONObject chan_obj = dev_uuid_obj.getJSONObject(channel_id_key);
                                // The long division truncates to whole seconds before widening to
                                // double.
                                double offsetInSeconds = (offsetStartDate.getTime() - startDate.getTime())/1000;

                                JSONObject new_chan_obj = new JSONObject();
                                Iterator<String> it_temps = PrivoRaUtility.getKeys(chan_obj).iterator();
                                while (it_temps.hasNext()) {
                                    String temp_key = it_temps.next();
                                    // For example, with a compared session starting at 1000 s, an
                                    // offsetStartDate of 5000 s and a layer offset of 2 minutes, a
                                    // reading keyed 1060 becomes 1060 + 4000 + 120 = 5180.
                                    Number compareDate = Double.valueOf(Double.parseDouble(temp_key)) + offsetInSeconds + (layer.offset.doubleValue()*60.0);
                                    new_chan_obj.put(String.format("%d", compareDate.longValue()), chan_obj.get(temp_key));
                                }
                                // Channels of the same device share one label object, keyed by the
                                // original channel ID.
                                String compareLabel = String.format("compare_%s_%s", layer.session_id, dev_uuid_key);
                                if (!compareObj.has(compareLabel)) {
                                    compareObj.put(compareLabel, new JSONObject());
                                }
                                compareObj.getJSONObject(compareLabel).put(channel_id_key, new_chan_obj);
                            }
                        }
                    } catch (JSONException err) {
                        Log.e("PrivoRaError", err.toString());
                        err.printStackTrace();
                    }
                }
            }
        }

        return compareObj;
    }

    //InstantTimeDuration
    public Number layerDuration(FBAnalyzeLayer layer) {
        // Returns the total number of seconds as the analysis
        double observedInstantTimeDuration = 0.0;
        // Returns the span in seconds between the first and last observed reading on the layer's
        // channel, using the cached observed logs. If several devices carry that channel, the last
        // one visited wins. No match, or a NumberFormatException, leaves 0.0.
        try {
            // 1. Basically, what we want to do here is
            // a. Get the observed temperatures
            // b. Get the date range
            // c. Get the difference
            JSONObject tempLogs = this.getLayerObservedTemplogs(layer);

            Iterator<String> it_dev_uuid = tempLogs.keys();
            while(it_dev_uuid.hasNext()) {
                try {
                    String dev_uuid = it_dev_uuid.next();
                    JSONObject dev_uuid_obj = tempLogs.getJSONObject(dev_uuid);

                    Iterator<String> it_dev_chans = dev_uuid_obj.keys();
                    while(it_dev_chans.hasNext()) {
                        String dev_chan = it_dev_chans.next();
                        if (layer.channel.intValue() != Integer.parseInt(dev_chan))
                            continue;

                        JSONObject dev_chan_arr = dev_uuid_obj.getJSONObject(dev_chan);
                        JSONObject dev_chan_xy = PrivoRaUtility.getXY(dev_chan_arr);

                        ArrayList dev_chan_x = (ArrayList)dev_chan_xy.get("x");

                        // For example, x = [100, 160, 400] gives 400 - 100 = 300 seconds.
                        observedInstantTimeDuration = ((Number)dev_chan_x.get(dev_chan_x.size()-1)).longValue() - ((Number)dev_chan_x.get(0)).longValue();
                    }
                } catch (JSONException err) {
                    Log.e("PrivoRaError", err.toString());
                    err.printStackTrace();
                }
            }
        } catch (NumberFormatException err) {
            Log.e("PrivoRaError", err.toString());
            err.printStackTrace();
        }

        return observedInstantTimeDuration;
    }

    /**
     * Returns how far the layer's channel has changed over roughly the last evaluationSpan
     * seconds, taken as the newest reading minus an earlier one. It returns null when the device
     * or channel is absent from the observed logs.
     */
    public Number degreesDelta(FBAnalyzeLayer layer, double evaluationSpan) {

        Number calculation = null;

        JSONObject tempLogs = this.getLayerObservedTemplogs(layer);

        // Look for specific device
        for (Iterator<String> it_dev_uuid = tempLogs.keys(); it_dev_uuid.hasNext(); ) {
            String dev_uuid = it_dev_uuid.next();
            if (dev_uuid.equals(layer.device_uuid)) {
                try {
                    JSONObject dev_uuid_obj = tempLogs.getJSONObject(dev_uuid);

                    // Look for specific channel
                    for (Iterator<String> it_dev_chans = dev_uuid_obj.keys(); it_dev_chans.hasNext(); ) {
                        String dev_chan = it_dev_chans.next();
                        if (layer.channel.intValue() != Integer.parseInt(dev_chan))
                            continue;

                        try {
                            JSONObject dev_chan_arr = dev_uuid_obj.getJSONObject(dev_chan);
                            JSONObject dev_chan_xy = PrivoRaUtility.getXY(dev_chan_arr);

                            ArrayList dev_chan_x = (ArrayList) dev_chan_xy.get("x");
                            ArrayList dev_chan_y = (ArrayList) dev_chan_xy.get("y");

                            long instantTimeDuration = ((Number) dev_chan_x.get(dev_chan_x.size() - 1)).longValue(); //whichever is your 'live' instant time
                            double lastDevChanVal = ((Number) dev_chan_y.get(dev_chan_y.size() - 1)).doubleValue();

                            int fromEnd = dev_chan_x.size() - 1;
                            // Walks back from the newest sample to the first one at least
                            // evaluationSpan older. For example, x = [0, 60, 120, 180] with a span
                            // of 100 stops at index 1 (180 - 60 = 120). If no sample is that old,
                            // it reaches index 0.
                            while (fromEnd > 0) {
                                long diff = instantTimeDuration - ((Number) dev_chan_x.get(fromEnd)).longValue();
                                if (diff >= evaluationSpan) {
                                    break;
                                }
                                fromEnd -= 1;
                            }

                            // The reference reading at the chosen index. The delta is the newest
                            // value minus this one.
                            double spannedDevChanVal = ((Number) dev_chan_y.get(fromEnd)).doubleValue();
                            calculation = lastDevChanVal - spannedDevChanVal;
                        } catch (JSONException err) {
                            Log.e("PrivoRaError", err.toString());
                            err.printStackTrace();
                        }
                    }
                } catch (JSONException err) {
                    Log.e("PrivoRaError", err.toString());
                    err.printStackTrace();
                }
            }
        }
        return calculation;
    }

    /**
     * Returns the rate of change per second on the layer's channel, measured from the newest
     * reading back to the first reading more than evaluationSpan older. The data is normalized and
     * outliers are rejected first. It returns null when the device or channel is not in the
     * observed logs.
     */
    public Number layerSlope(FBAnalyzeLayer layer, double evaluationSpan) {
        Number calculation = null;

        JSONObject tempLogs = this.getLayerObservedTemplogs(layer);

        // Look for specific device
        for (Iterator<String> it_dev_uuid = tempLogs.keys(); it_dev_uuid.hasNext(); ) {
            String dev_uuid = it_dev_uuid.next();
            if (dev_uuid.equals(layer.device_uuid)) {
                try {
                    JSONObject dev_uuid_obj = tempLogs.getJSONObject(dev_uuid);

                    // Look for specific channel
                    for (Iterator<String> it_dev_chans = dev_uuid_obj.keys(); it_dev_chans.hasNext(); ) {
                        String dev_chan = it_dev_chans.next();
                        if (layer.channel.intValue() != Integer.parseInt(dev_chan))
                            continue;

                        try {
                            JSONObject dev_chan_arr = dev_uuid_obj.getJSONObject(dev_chan);
                            JSONObject dev_chan_xy = PrivoRaUtility.getXY(dev_chan_arr);

                            // NORMALIZE TIMESTAMPS FIRST
                            dev_chan_xy = FBAnalyzeUtility.rejectOutliers(FBAnalyzeUtility.normalizeXY(dev_chan_xy), 1, /*verbose=*/false);

                            // After normalization the series are read as JSONArrays, unlike the
                            // ArrayLists used elsewhere.
                            JSONArray dev_chan_y = dev_chan_xy.getJSONArray("y");
                            JSONArray dev_chan_x = dev_chan_xy.getJSONArray("x");

                            double lastDevChanVal = dev_chan_y.getDouble(dev_chan_y.length() - 1);
                            double lastTimestamp = dev_chan_x.getDouble(dev_chan_x.length() - 1);
                            double spannedDevChanVal = dev_chan_y.getDouble(0);
                            double spannedTimestamp = dev_chan_x.getDouble(0);

                            // Scans backwards from the second-newest sample. For example, x = [0,
                            // 60, 120, 180] with a span of 100 stops at index 1, giving (y[3] -
                            // y[1]) / 120. Without a strictly older sample it falls back to index
                            // 0.
                            for (int j = 1; j < dev_chan_x.length(); j++) {
                                double _spannedTimestamp = dev_chan_x.getDouble(dev_chan_x.length() - j);
                                double delta = lastTimestamp - _spannedTimestamp;
                                if (delta > evaluationSpan) {
                                    spannedTimestamp = _spannedTimestamp;
                                    spannedDevChanVal = dev_chan_y.getDouble(dev_chan_y.length() - j);
                                    break;
                                }
                            }

                            // Slope over the evaluation span
                            calculation = (lastDevChanVal - spannedDevChanVal) / (lastTimestamp - spannedTimestamp);
                        } catch (JSONException err) {
                            Log.e("PrivoRaError", err.toString());
                            err.printStackTrace();
                        }
                    }
                } catch (JSONException err) {
                    Log.e("PrivoRaError", err.toString());
                    err.printStackTrace();
                }
            }
        }
        return calculation;
    }

    /**
     * The analysis start used to align comparison logs. It is the start of a running session
     * belonging to one of the layers, or 30 minutes before now when no layer's session is running.
     */
    public Date getAnalysisStartTime(FBAnalyze analyze) {
        // The 1800-second fallback gives a comparison curve a fixed half-hour head start when
        // nothing is running.
        Date startDate = PrivoRaUtility.addSeconds(new Date(), -1800);

        // Use the start time of a layer session that is still running
        try {
            PrivoRaService fb_service = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
            for (int j = 0; j < analyze.layers.length(); j++) {
                FBAnalyzeLayer layer = (FBAnalyzeLayer) analyze.layers.get(j);
                Session layerSession;
                if (layer.session_id==null) {
                    layerSession = fb_service.getLatestKnownSession();
                } else {
                    layerSession = fb_service.userSessions.getItem(layer.session_id.intValue());
                }

                // Each running session overwrites the start, so the last such layer decides.
                if (layerSession!=null && layerSession.getEndDate()==null) {
                    // It is the active start date
                    startDate = layerSession.getStartDate();
                }
            }

        } catch (JSONException err) {
            Log.e("PrivoRaError", err.toString());
            err.printStackTrace();
        }

        return startDate;
    }

    /**
     * Returns the right-hand bound of the layer's chart in unix seconds: the session end, or now
     * for a running session. A layer without a session_id uses the latest known session. It
     * returns null when the device, channel or session is missing.
     */
    public Number getLayerLimitLine(FBAnalyzeLayer layer) {
        PrivoRaService fb_service = PrivoRaService.getInstance(PrivoRaUtility.getApplication());

        Session session;
        if (layer.session_id==null) {
            session = fb_service.getLatestKnownSession();
        } else {
            session = fb_service.userSessions.getItem(layer.session_id.intValue());
        }

        Long unixUntil = null;
        if (layer.device_uuid!=null && layer.channel!=null && session!=null) {
            Date until = session.getEndDate();
            if (until==null) {
                // A running session is limited at the current time
                until = new Date();
            }
            // Whole seconds, matching the readings' timestamps.
            unixUntil = until.getTime()/1000;
        }
        return unixUntil;
    }

    /**
     * Copies the collection into a typed list. Elements that fail to load are logged and left out.
     */
    public ArrayList<FBAnalyze> getAnalysesArray() {
        ArrayList<FBAnalyze> record = new ArrayList<FBAnalyze>();
        for (int i = 0; i < this.analyze_collection.length(); i++) {
            try {
                record.add((FBAnalyze)this.analyze_collection.get(i));
            } catch (JSONException err) {
                Log.e("PrivoRaError", err.toString());
                err.printStackTrace();
            }
        }
        return record;
    }


    /**
     * The evaluation window's left bound. For example, a limit of 10,000 with an evaluationSpan of
     * 600 gives 9,400. It is null whenever getLayerLimitLine is null.
     */
    public Number getLayerEvaluationStartLine(FBAnalyzeLayer layer) {
        Number limitLine = this.getLayerLimitLine(layer);
        if (limitLine == null) {
            return null;
        }
        return limitLine.doubleValue() - layer.evaluationSpan.doubleValue();
    }

    /**
     * True when the exact layer object belongs to an analysis with lookAheadLocked set. opt is
     * used so that null or missing entries are skipped rather than thrown.
     */
    private boolean isLookAheadLocked(FBAnalyzeLayer layer) {
        for (int i = 0; i < this.analyze_collection.length(); i++) {
            FBAnalyze analyze = (FBAnalyze)this.analyze_collection.opt(i);
            if (analyze != null && analyze.lookAheadLocked) {
                for (int j = 0; j < analyze.layers.length(); j++) {
                    // Compared by reference, so an equal copy of the layer does not count.
                    if (analyze.layers.opt(j) == layer) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if any layer's session is the latest known session and that session has not ended. The
     * loop does not stop early, but once set the flag stays true.
     */
    public boolean isActive(FBAnalyze analyze) {
        // For all of the layers, see if there is
        //   1. a current session
        //   2. a matching session ID
        PrivoRaService fb_service = PrivoRaService.getInstance(PrivoRaUtility.getApplication());

        boolean isActive = false;
        for (int j = 0; j < analyze.layers.length(); j++) {
            try {
                FBAnalyzeLayer layer = (FBAnalyzeLayer)analyze.layers.get(j);

                Session currentSession = fb_service.getLatestKnownSession();
                Session layerSession;
                // A layer without a session_id follows the current session, so it counts as active
                // whenever a session is running.
                if (layer.session_id==null) {
                    layerSession = currentSession;
                } else {
                    layerSession = fb_service.userSessions.getItem(layer.session_id.intValue());
                }

                // IDs match either as the same reference or by equals, which covers both being
                // null as well as equal boxed values.
                if (currentSession!=null && layerSession!=null && (currentSession.getSessionID() == layerSession.getSessionID() || (currentSession.getSessionID()!=null && currentSession.getSessionID().equals(layerSession.getSessionID())))) {
                    if (currentSession.getEndDate() == null) {
                        isActive = true;
                    }
                }
            } catch (JSONException err) {
                Log.e("PrivoRaError", err.toString());
                err.printStackTrace();
            }
        }

        return isActive;
    }

    /*
    Turn the layer into a comparison with the given session
     */
    public void updateLayerCompareSession(FBAnalyzeLayer layer, Session s) {
        // Lock the session to the layer
        layer.layer_type = 4;
        // Turns the layer into a comparison against the given session. The channel list is
        // cleared, so getLayerCompareTemplogs returns nothing until the list is set again.
        layer.session_id = s.getSessionID();

        // Blanket enable all
        layer.compare_session_channels = null;

        // No shift beyond aligning the session start with the analysis start.
        layer.offset = 0;
        layer.compareTemplogs = new JSONObject();

        // Requests the session's detail so the comparison data can be loaded. The call does not
        // wait for the response.
        PrivoRaService.getInstance(PrivoRaUtility.getApplication()).apiGetSessionDetail(s.getSessionID());
    }

}
