/*
 * Fits, checks and evaluates temperature curves. Each curve model is a JSONArray of polynomial
 * coefficients, highest power first, in seconds. Readings travel as JSONObjects whose "x" and "y"
 * keys hold ArrayLists of Numbers. solveForY evaluates a model, and solveForX searches a model for
 * the time at which it reaches a temperature; most other helpers build on these two. matchModel
 * filters candidate models against recent readings, splits the survivors by their "s" value and
 * reduces each group through averageModels, bestFitModel and testModel. createTempLogsToCurve
 * turns one model into timestamped points. Two dialogs edit an analysis layer's channel selection
 * or delete an analysis. Errors are logged under "PrivoRaError" and mostly swallowed, so callers
 * get empty, partial or null results.
 */
package io.privora.android.analyzemanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.PrivoRaApplication;
import io.privora.android.R;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.analyzemanagement.views.forms.CompareSessionTableViewHolder;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.Session;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAnalyzeUtility {
    
    /**
     * Reads the raw curves resource into one buffer and parses it as a JSON array. Any read or
     * parse error is logged and yields an empty array, so callers cannot tell a missing file from
     * an empty one.
     */
    public static JSONArray loadCurvesFile() {
        
        JSONArray curves = new JSONArray();
        
        try (InputStream inputStream = PrivoRaApplication.getContext().getResources().openRawResource(R.raw.curves)) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            String rawJson = new String(buffer);
            curves = new JSONArray(rawJson);
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        return curves;
    }
    
    /**
     * Produces 20 intervals of points between start_date and stop_date along the model in factors.
     * Each point is keyed by its epoch-second string and holds a UTC date string, a temperature
     * and degree_type. The curve is slid so that start_date lines up with the model time at which
     * goal_temp is reached.
     */
    public static JSONObject createTempLogsToCurve(Date start_date, Date stop_date, JSONArray factors, double goal_temp, long x_offset, int degree_type) {
        
        JSONObject data = new JSONObject();
        
        long points = 20;
        long seconds_start = start_date.getTime() / 1000;
        long seconds_stop = stop_date.getTime() / 1000;
        
        // The curve never spans more than 104400 seconds (29 hours) past start_date, whatever
        // stop_date says.
        long max_seconds_stop = seconds_start + 104400;
        
        // Limit the curve stop date
        if(max_seconds_stop < seconds_stop) {
            seconds_stop = max_seconds_stop;
        }
        
        // The span is divided as a long before it becomes a double, so fractions of a second are
        // dropped. For example, a 3600 s span gives 180 s steps: 19 inner points plus both ends,
        // 21 in total.
        double time_delta = (seconds_stop - seconds_start) / points;
        
        // Short spans are stretched to 60 s steps. For example, a 600 s span would give 30 s
        // steps; at 60 s only i = 1..9 stay below the stop, so 11 points result.
        if(time_delta < 60) {
            time_delta = 60;
        }
        
        JSONArray xvalues = new JSONArray();
        xvalues.put(seconds_start);
        
        // Inner points at or beyond the stop are dropped, and the stop itself is appended last, so
        // the final point is always exactly seconds_stop.
        for(int i = 1; i < points; i++) {
            double new_x = seconds_start + ((double) i * time_delta);
            
            if(new_x < seconds_stop) {
                xvalues.put((long) new_x);
            }
        }
        xvalues.put(seconds_stop);
        
        Number min_x_start = FBAnalyzeUtility.solveForX(goal_temp, factors, null);
        
        long delta_seconds = 0;
        if(min_x_start != null) {
            // With this offset the curve is evaluated at x - seconds_start + min_x_start. So
            // start_date maps to the model x where goal_temp is reached, and x_offset
            // cancels out. When goal_temp can't be located the offset stays 0 and only
            // x_offset shifts the curve.
            delta_seconds = seconds_start - x_offset - min_x_start.intValue();
        }
        
        try {
            for(int i = 0; i < xvalues.length(); i++) {
                
                Number x_value = (Number) xvalues.getLong(i);
                
                double temp_value = FBAnalyzeUtility.solveForY((x_value.longValue() - x_offset - delta_seconds), factors).doubleValue();
                
                // A degree_type of 1 runs each model value through convertFtoC; any other value
                // stores it unchanged.
                if(degree_type == 1) {
                    temp_value = PrivoRaUtility.convertFtoC(temp_value);
                }
                
                Date date = new Date(x_value.longValue() * 1000);
                
                JSONObject point = new JSONObject();
                point.put("date", PrivoRaUtility.formatDateUTC(date, "yyyy-MM-dd HH:mm:ss z"));
                point.put("temp", temp_value);
                point.put("degreetype", degree_type);
                
                // Keys are whole seconds, so two points with the same second overwrite each other.
                // When start equals stop the first and last points collapse into one entry.
                data.put(String.valueOf(date.getTime() / 1000), point);
                
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        return data;
    }
    
    /**
     * Finds the model x (seconds) at which the curve first climbs to Y. Two factors are solved
     * directly as y = m·x + b. Longer arrays use a coarse-to-fine search that stops within 30 s.
     * Returns null when no crossing is found, when the refinement steps to x ≤ 0 or reaches
     * 172800, or when evaluation fails. start_x only sets where the forward scan begins.
     */
    public static Number solveForX(double Y, JSONArray factors, Number start_x) {
        
        long last_x = (start_x == null) ? 0 : start_x.longValue();
        
        // Linear Regression
        
        if(factors.length() == 2) {
            
            Number x_value = 0.0;
            
            try {
                double m = factors.getDouble(0);
                double b = factors.getDouble(1);
                
                x_value = (Y - b) / m;
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
            
            return x_value;
        }
        
        // Non-Linear Regression
        
        try {
            double expected_last_y = 0.0;
            
            try {
                // With highest-power-first coefficients, the last factor is the constant term,
                // that is, the curve's value at x = 0.
                expected_last_y = factors.getDouble(factors.length() - 1);
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
            
            // When the curve already starts above Y, the scan begins 5 hours before zero to look
            // for an earlier crossing.
            if(expected_last_y > Y) {
                // Must invert
                last_x = -18000;
            }

            // Index Forward
            for(long forward_x = last_x; forward_x < 172800; forward_x += 3600) {

                Number projected_y = FBAnalyzeUtility.solveForY(forward_x, factors);

                if (projected_y.doubleValue() >= Y) {
                    
                    long search_x = forward_x;
                    
                    // Index backwards
                    do {
                        search_x -= 600;
                        if(search_x <= 0) {
                            return null;
                        }
                    } while(!(FBAnalyzeUtility.solveForY(search_x, factors).doubleValue() <= Y));
                    
                    // Index forward again
                    do {
                        search_x += 300;
                        if(search_x >= 172800) {
                            return null;
                        }
                    } while(!(FBAnalyzeUtility.solveForY(search_x, factors).doubleValue() >= Y));
                    
                    // Index backwards again
                    do {
                        search_x -= 30;
                        if(search_x <= 0) {
                            return null;
                        }
                    } while(!(FBAnalyzeUtility.solveForY(search_x, factors).doubleValue() <= Y));
                    
                    // The result is the last probe at or below Y, so it sits up to 30 s before the
                    // true crossing.
                    return search_x;
                }
            }
            
        } catch (Exception e) {
            
            Log.e("PrivoRaError", e.toString());
            
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Evaluates the polynomial whose coefficients run from the highest power down to the constant.
     * For example, [2, 3, 4] at X = 10 gives 2·100 + 3·10 + 4 = 234.
     */
    public static Number solveForY(long X, JSONArray factors) {
        
        double values_count = 0;
        double result_y = 0;

        try {
            int degrees = factors.length() - 1;
            int counted = 0;

            for(int index = 0; index < factors.length(); index++) {
                result_y += factors.getDouble(index) * Math.pow((double) X, degrees);
                degrees--;
                counted++;
            }
            
            // If a coefficient fails to read part way through, the sum of the terms already added
            // is still returned.
            values_count = counted;
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        // An empty factor array, or one whose first coefficient cannot be read, yields null rather
        // than 0. Callers that call doubleValue() directly depend on the factors being non-empty.
        if(values_count != 0) {
            return result_y;
        }
        
        return null;
    }
    
    /**
     * Keeps the tail of the x/y lists that lies within trim_seconds of the last x, plus one more
     * earlier point. For example, x = [0, 10, 20, 30, 40] with trim 15 gives a cutoff of 25.
     * Removals pass 40, 30 and 20, and low_index ends at 1, so [10, 20, 30, 40] is kept. A trim of
     * 0 keeps only the last point.
     */
    public static JSONObject trimXY(JSONObject trainXY, Number trim_seconds) {
        
        JSONObject newXY = new JSONObject();
        
        try {
            ArrayList<Number> x_values = new ArrayList<>();
            ArrayList<Number> y_values = new ArrayList<>();
            
            ArrayList xvalues = (ArrayList) trainXY.get("x");
            ArrayList yvalues = (ArrayList) trainXY.get("y");
            
            // Removals work on a copy, so the caller's x list is left intact.
            ArrayList tempxvalues = (ArrayList) xvalues.clone();
            
            int low_index = xvalues.size() - 1;
            int xvalue = ((Number) xvalues.get(xvalues.size() - 1)).intValue();
            int xvalue_stop = ((Number) xvalues.get(xvalues.size() - 1)).intValue();
            
            xvalue_stop -= trim_seconds.intValue();
            
            try {
                // The first pass removes the last element itself, so every pass moves low_index
                // one place earlier. When the trim reaches past the first x, the copy runs empty
                // and remove(-1) throws. That exception ends the loop, and the clamp below then
                // keeps every point.
                while (xvalue > xvalue_stop) {
                    xvalue = ((Number) tempxvalues.remove(tempxvalues.size() - 1)).intValue();
                    low_index -= 1;
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
            
            if(low_index < 0) {
                low_index = 0;
            }
            
            for(int index = low_index; index < xvalues.size(); index++) {
                x_values.add(((Number) xvalues.get(index)));
                y_values.add(((Number) yvalues.get(index)));
            }
            
            newXY.put("x", x_values);
            newXY.put("y", y_values);
            
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        return newXY;
    }
    
    /**
     * Returns a new list of the four model-type labels each time, in a fixed order that callers
     * can index into.
     */
    public static ArrayList<String> modelTypes() {
        
        ArrayList<String> model_types = new ArrayList<>();
        model_types.add("Linear");
        model_types.add("Non-Linear");
        model_types.add("Predictive");
        model_types.add("Historical");
        
        return model_types;
    }
    
    /**
     * Checks that a coefficient array describes a plausible rising curve. Its value at zero must
     * lie between -100 and 100 (the cap of 100 comes from the last-factor check). Sampled every
     * 900 s, it must never fall more than 1.5% below its running peak. Sampling ends after 100000
     * s, or early once the curve passes 400 after 24 hours.
     */
    public static boolean testModel(JSONArray model_factors, double maximum_temp, long required_seconds) {
        
        try {
            
            // The last factor is the value at x = 0, so curves starting above 100 are rejected
            // before any sampling. This makes the later 200 bound at x = 0 unreachable in
            // practice.
            Number lastFactor = Double.valueOf(model_factors.getDouble(model_factors.length() - 1));
            
            if(lastFactor.doubleValue() > 100) {
             return false;
            }
        
            double last_y_value = 0;
            double max_y_value = 0;
            
            for(int x = 0; x < 100000; x+=900) {
                
                double projected_y = solveForY(x, model_factors).doubleValue();
                
                // Starting value must be within a plausible range
                if(x == 0) {
                    if(projected_y < -100) {
                        return false;
                    }
                    if (projected_y > 200) {
                        return false;
                    }
                }
                
                // The drop is measured against the highest value seen so far and divided by the
                // current value. For example, a peak of 80 followed by 79 gives 1/79 ≈ 0.0127,
                // which passes. A following 78 gives 2/78 ≈ 0.026, which fails.
                double ydiff = Math.abs(projected_y - max_y_value) / projected_y;
                    
                // A sample that still rises always passes. The check is skipped while the previous
                // value is exactly 0, which includes the first sample.
                if(last_y_value != 0 && !(projected_y > last_y_value) && !(ydiff < .015)) {
                    return false;
                }
                
                if(projected_y > max_y_value) {
                    max_y_value = projected_y;
                }
                
                if (projected_y > 400 && x > (24 * 3600)) {
                    break;
                }
                    
                last_y_value = projected_y;
            }
            
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Drops readings that stray from their local neighbourhood. Each point is compared with the
     * mean and population standard deviation of itself and the next two points, clipped at the end
     * of the list. A point is kept when it lies within m deviations. The verbose flag does not
     * change the result.
     */
    public static JSONObject rejectOutliers(JSONObject dataXY, int m, boolean verbose) {
        
        JSONObject newXY = null;
        
        try {
            // The result is a reparsed copy of the input, so keys other than "x" and "y" carry
            // over. If that copy fails, null is returned.
            newXY = new JSONObject(dataXY.toString());
            
            ArrayList values = (ArrayList) dataXY.get("x");
            ArrayList values2 = (ArrayList) dataXY.get("y");
            
            ArrayList<Number> values_new = new ArrayList<>();
            ArrayList<Number> values2_new = new ArrayList<>();
            
            int evaluate_size = 3;
            
            for(int index = 0; index < values2.size(); index++) {
                
                Number mean;
                Number stddev;
    
                double yval = ((Number) values2.get(index)).doubleValue();
                long xval = ((Number) values.get(index)).longValue();
                
                int start_index = index;
                int stop_index = index + evaluate_size;
                
                // Near the end the window shrinks to the remaining points. The last point
                // therefore has a one-element window with zero deviation, and it is always kept.
                if(values2.size() <= stop_index) {
                    stop_index = start_index + (values2.size() - start_index);
                }
                
                int last_evaluate_size = stop_index - start_index;
                
                int right_start_index = start_index + last_evaluate_size;
                
                if(values2.size() - last_evaluate_size <= right_start_index) {
                    right_start_index = values2.size();
                }

                // Calculate local midpoint and standard deviation
                
                mean = meanOf(new ArrayList<>(values2.subList(start_index, stop_index)));
                stddev = standardDeviationOf(new ArrayList<>(values2.subList(start_index, stop_index)));
                
                // Keep only values within m standard deviations of the local mean
                
                if (Math.abs(yval - mean.doubleValue()) <= (m * stddev.doubleValue())) {
                    values2_new.add(yval);
                    values_new.add(xval);
                }
            }
            
            newXY.put("x", values_new);
            newXY.put("y", values2_new);
            
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        return newXY;
    }
    
    /**
     * Divides by the list size, so an empty list gives NaN rather than an error.
     */
    public static Number meanOf(ArrayList<Number> yvalues) {
        double y_sum = 0;
        for(int i = 0; i < yvalues.size(); i++) {
            y_sum += yvalues.get(i).doubleValue();
        }
        return y_sum / yvalues.size();
    }
    
    /**
     * Population standard deviation (dividing by n). For example, [10, 20, 30] gives sqrt(200/3) ≈
     * 8.16. Returns null for an empty list.
     */
    public static Number standardDeviationOf(ArrayList<Number> yvalues) {
        
        if(yvalues.size() == 0) {
            return null;
        }
        
        double y_avg = meanOf(yvalues).doubleValue();
        double sqrd = 0;
        
        for(int i = 0; i < yvalues.size(); i++) {
            sqrd += (yvalues.get(i).doubleValue() - y_avg) * (yvalues.get(i).doubleValue() - y_avg);
        }
        
        return Math.sqrt(sqrd / yvalues.size());
    }
    
    /**
     * Picks the candidate models ("m", "s" and "factors" keys) that agree with recent readings.
     * The survivors are split into three groups by "s", and each group is averaged into one fitted
     * model. The result has keys "q1" to "q3", each a factor array. It is returned only when at
     * least two groups fitted to more than one coefficient; otherwise the result is null.
     */
    public static JSONObject matchModel(JSONObject dataXY, JSONArray models, Number slope, double accuracy_threshold) {
        
        Date start = new Date();
        
        try {
            
            JSONArray matchModels = new JSONArray();
            
            double last_fraction = 0;
            
            try {
                ArrayList xvalues = (ArrayList) dataXY.get("x");
                ArrayList yvalues = (ArrayList) dataXY.get("y");
                
                for(int i = 0; i < models.length(); i++) {
                    
                    boolean pass = true;
                    JSONObject model = models.getJSONObject(i);
                    
                    double candidate_angle_m = model.getDouble("m");
                    
                    // When a slope is supplied, a model is skipped if its "m" differs by more than
                    // 25% of itself. For example, m = 0.02 against a slope of 0.026 gives 0.3, so
                    // that model is skipped.
                    if(slope != null) {
                        double model_angle_m = slope.doubleValue();
                        double angle_m_difference = Math.abs(candidate_angle_m - model_angle_m)
                                / candidate_angle_m;
                        
                        if(angle_m_difference > 0.25) {
                            continue;
                        }
                        
                    }
                    
                    long min_x = ((Number) xvalues.get(0)).longValue();
                    long max_x = ((Number) xvalues.get(xvalues.size() -1)).longValue();
                    
                    long eval_seconds = max_x - min_x;
                    
                    double train_y = ((Number) yvalues.get(yvalues.size() -1)).doubleValue();
        
                    // Both time checks compare the model's "s" with the last reading's x. For
                    // example, with max_x = 20000, s = 14000 passes the 3-hour rule (it is at
                    // least 9200). It then fails the 25% rule, because (20000 - 14000) / 20000 =
                    // 0.3.
                    if(model.getLong("s") < (max_x - (3600 * 3))) { // reject models ending more than 3 hours before the last reading
                        pass = false;
                    }
                    
                    double percent_reject = ((double) (max_x - model.getLong("s"))) / ((double) max_x);
                    if(percent_reject > 0.25) { // If trim will exceed 25%, eliminate
                        pass = false;
                    }
                    
                    if(pass) {
                        // This locates the model time at which the curve reaches the latest
                        // reading. x_offset then maps model time onto reading time.
                        Number proj_x_value = FBAnalyzeUtility.solveForX(train_y, model.getJSONArray("factors"), null);
                        if(proj_x_value != null) {
                            long proj_x = proj_x_value.longValue();
                            double x_offset = max_x - proj_x;
                            
                            double window_percent = eval_seconds * .05;
                            
                            int trim_length = 0;
                            
                            // Counts the trailing readings within 5% of the observed span, never
                            // counting index 0, with a floor of 5. For example, a 10000 s span
                            // sampled every 60 s gives a 500 s window. The deltas 0, 60, …, 480
                            // give 9 readings.
                            for(int x_index = xvalues.size() - 1; x_index > 0; x_index--) {
                                
                                long test_x_delta = max_x - ((Number) xvalues.get(x_index)).longValue();
                                
                                if(test_x_delta > window_percent) {
                                    break;
                                }
                                
                                trim_length += 1;
                            }
                            
                            if(trim_length < 5) {
                                trim_length = 5;
                            }
                            
                            JSONArray trim_counts = new JSONArray();
                            trim_counts.put(trim_length);
                            
                            boolean doublechecked = true;
                            // Thresholds above 0.5 add a second trial at double the length. A
                            // model passes on the first trial that meets the threshold.
                            if(accuracy_threshold > 0.5) {
                                doublechecked = false;
                                trim_counts.put(trim_length * 2);
                            }

                            double accuracy = 0;
                            
                            for(int trim_index = 0; trim_index < trim_counts.length(); trim_index++) {
                                
                                trim_length = trim_counts.getInt(trim_index);
                                
                                if(trim_length > yvalues.size()) {
                                    trim_length = yvalues.size();
                                }
                                
                                long new_seconds_range = max_x - ((Number) xvalues.get(xvalues.size() - trim_length)).longValue();
                                
                                JSONObject trimmed_dataXY = FBAnalyzeUtility.trimXY(dataXY, new_seconds_range);
                            
                                // A straight-line fit over the trimmed readings gives their
                                // measured slope, taken from beta at the fit's degree.
                                PolynomialRegression regression = new PolynomialRegression(fillData((ArrayList) trimmed_dataXY.get("x")), fillData((ArrayList) trimmed_dataXY.get("y")), 1);
                                double model_slope = regression.beta(regression.degree());
                                
                                long seconds_delta = max_x - ((Number) xvalues.get(xvalues.size() - trim_length)).longValue();
    
                                double start_temp = FBAnalyzeUtility.solveForY(proj_x, model.getJSONArray("factors")).doubleValue();
                                long proj_x_start = proj_x - seconds_delta;
                                double end_temp = FBAnalyzeUtility.solveForY(proj_x_start , model.getJSONArray("factors")).doubleValue();
                                
                                // This is the model's own average slope over the same number of
                                // seconds, ending at the matched model time.
                                double pop_slope = (start_temp - end_temp) / (proj_x - proj_x_start);
                                
                                // Relative disagreement between the two slopes. For example, a
                                // measured slope of 0.01 against a model slope of 0.012 gives 0.2.
                                // A trial fails when this exceeds the threshold, or when the
                                // readings fall faster than -0.002 per second.
                                accuracy = Math.abs(model_slope - pop_slope) / Math.abs(model_slope);
                                
                                if(accuracy > accuracy_threshold || model_slope < -0.002) {
                                    doublechecked = false;
                                }
                                else {
                                    doublechecked = true;
                                    // This writes into the caller's model object. The summary
                                    // below is copied after this step, so it also carries
                                    // x_offset.
                                    model.put("x_offset", x_offset);
                                    break;
                                }
                            }
                            
                            if(doublechecked) {
                                
                                JSONArray factors = model.getJSONArray("factors");
                                
                                JSONObject modelSummary = new JSONObject(model.toString());
                                modelSummary.put("error", (double) 0);
                                modelSummary.put("ydiff", (double) 0);
                                modelSummary.put("factors", factors);
                                modelSummary.put("accuracy", accuracy);
                                
                                matchModels.put(modelSummary);
                                
                                if(modelSummary.getDouble("s") >  last_fraction) {
                                    last_fraction = modelSummary.getDouble("s");
                                }
                            }
                        }
                    }
                }
            }
            catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }

            // An empty match list yields an empty grouping, so no keys are set and the method
            // returns null.
            JSONObject window_models = groupModelsByDurationQuartile(matchModels);
            
            JSONObject return_values = new JSONObject();
            
            try {
                
                if(window_models.has("q3")) {
                    JSONArray modelGroup = window_models.getJSONArray("q3");
                    return_values.put("q3", FBAnalyzeUtility.averageModels(modelGroup));
                }
                if(window_models.has("q2")) {
                    JSONArray modelGroup = window_models.getJSONArray("q2");
                    return_values.put("q2", FBAnalyzeUtility.averageModels(modelGroup));
                }
                if(window_models.has("q1")) {
                    JSONArray modelGroup = window_models.getJSONArray("q1");
                    return_values.put("q1", FBAnalyzeUtility.averageModels(modelGroup));
                }
                
            }
            catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
            
            Iterator<String> keyIterator = return_values.keys();
            
            int models_with_values = 0;
            while(keyIterator.hasNext()){
                String key = keyIterator.next();
                try {
                    JSONArray modelGroup = return_values.getJSONArray(key);
                    // bestFitModel returns an empty array when no degree passes testModel. Such
                    // groups do not count toward the two that are required.
                    if(modelGroup.length() > 1) {
                        models_with_values += 1;
                        if(models_with_values > 1) {
                            break;
                        }
                    }
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
            }

            if(models_with_values > 1) {
                return return_values;
            }
        }
        catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Copies Numbers into a primitive array for the regression. An element that fails to convert
     * is left at 0.0, so the array length always matches the list.
     */
    public static double[] fillData(ArrayList<Number> values) {
        
        double[] data_array = new double[values.size()];
        
        for(int index =0; index < values.size(); index++) {
            try {
                data_array[index] = values.get(index).doubleValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return data_array;
    }
    
    /**
     * Sorts models by "s" and splits them into a first half and two following quarters. Each group
     * is narrowed to models within 5% of its mean "s" when more than two such models exist. Empty
     * groups are left out of the result.
     */
    public static JSONObject groupModelsByDurationQuartile(JSONArray models) {
        
        if(models.length() == 0) {
            return new JSONObject();
        }
        
        JSONArray Q1 = new JSONArray();
        JSONArray Q2 = new JSONArray();
        JSONArray Q3 = new JSONArray();
        
        int Q1_cutoff = -1;
        int Q2_cutoff = -1;
        
        int index = 0;
        
        JSONArray sortedModels = PrivoRaUtility.sortJSONArrayByJSONObjectKey(models, "s", true);
    
        double q1_duration_avg = 0.0;
        double q2_duration_avg = 0.0;
        double q3_duration_avg = 0.0;
        
        // For example, 10 models give cutoffs of 5 and 8 (7.5 rounds up). Indices 0–4 go to q1,
        // 5–7 to q2 and 8–9 to q3. A single model gives cutoffs of 1 and 1, so it lands in q1.
        Q1_cutoff = (int) (Math.round(sortedModels.length() * 0.5));
        Q2_cutoff = (int) (Math.round(sortedModels.length() * 0.75));
        
        for(int sorted_index = 0; sorted_index < sortedModels.length(); sorted_index++) {
            
            try {
                JSONObject model = sortedModels.getJSONObject(sorted_index);
                
                if(index < Q1_cutoff) {
                    Q1.put(model);
                    q1_duration_avg += model.getDouble("s");
                    double accuracy = model.getDouble("accuracy");
                }
                else if(index < Q2_cutoff) {
                    Q2.put(model);
                    q2_duration_avg += model.getDouble("s");
                    double accuracy = model.getDouble("accuracy");
                }
                else {
                    Q3.put(model);
                    q3_duration_avg += model.getDouble("s");
                    double accuracy = model.getDouble("accuracy");
                }
                
                index++;
            }
            catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }

        // An empty group divides by zero here. This does no harm, because its filter loop then has
        // nothing to visit.
        q1_duration_avg /= Q1.length();
        q2_duration_avg /= Q2.length();
        q3_duration_avg /= Q3.length();
        
        JSONArray Q1Filtered = new JSONArray();

        for(int i =0; i < Q1.length(); i++) {
            try {
                JSONObject modelE = Q1.getJSONObject(i);
                
                double difference = Math.abs(q1_duration_avg - modelE.getDouble("s"));
                double percent_different = difference / q1_duration_avg;
                // For example, with a group mean of 10000, "s" values from 9501 to 10499 survive
                // (within 500).
                if(percent_different < 0.05f) {
                    Q1Filtered.put(modelE);
                }
            }
            catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }

        // The narrowed set replaces the group only when it keeps at least three models; otherwise
        // the whole group stays.
        if(Q1Filtered.length() > 2) {
            Q1 = Q1Filtered;
        }

        JSONArray Q2Filtered = new JSONArray();

        for(int i =0; i < Q2.length(); i++) {
            try {
                JSONObject modelE = Q2.getJSONObject(i);
                
                double difference = Math.abs(q2_duration_avg - modelE.getDouble("s"));
                double percent_different = difference / q2_duration_avg;
                if(percent_different < 0.05f) {
                    Q2Filtered.put(modelE);
                }
            }
            catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }

        if(Q2Filtered.length() > 2) {
            Q2 = Q2Filtered;
        }

        JSONArray Q3Filtered = new JSONArray();

        for(int i =0; i < Q3.length(); i++) {
            try {
                JSONObject modelE = Q3.getJSONObject(i);
                
                double difference = Math.abs(q3_duration_avg - modelE.getDouble("s"));
                double percent_different = difference / q3_duration_avg;
                if(percent_different < 0.05f) {
                    Q3Filtered.put(modelE);
                }
            }
            catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }

        if(Q3Filtered.length() > 2) {
            Q3 = Q3Filtered;
        }
        
        JSONObject models_in_quartiles = new JSONObject();
        
        try {
            if(Q1.length() > 0) {
                models_in_quartiles.put("q1", Q1);
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        try {
            if(Q2.length() > 0) {
                models_in_quartiles.put("q2", Q2);
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        try {
            if(Q3.length() > 0) {
                models_in_quartiles.put("q3", Q3);
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        return models_in_quartiles;
    }
    
    /**
     * Pools every model's values at the same sample times into one x/y set and fits a single curve
     * through it with bestFitModel. The result is an empty array when no fit passes testModel.
     */
    public static JSONArray averageModels(JSONArray models) {
        
        JSONArray average_models = new JSONArray();
        
        double compose_seconds_delta = 30.0 * 60.0;
        double compose_seconds = 24 * 3600;
        double compose_seconds_start = 0;
        
        ArrayList<Number> model_x_values = new ArrayList<>();
        ArrayList<Number> model_y_values = new ArrayList<>();

        // Samples every 1800 s from 0 to 84600, giving 48 times per model. Three models therefore
        // give 144 points.
        for(int i = (int) (compose_seconds_start * .5); i < compose_seconds; i += compose_seconds_delta) {
            
            for(int x = 0; x < models.length(); x++) {
                
                double projected_y = 0;
                
                try {
                    projected_y = solveForY(i, models.getJSONObject(x).getJSONArray("factors")).doubleValue();
                    model_x_values.add(i);
                    model_y_values.add(projected_y);
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
                
            }
        }
        
        JSONObject mean_model = new JSONObject();
        
        try {
            mean_model.put("x", model_x_values);
            mean_model.put("y", model_y_values);
        }
        catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        average_models = bestFitModel(mean_model);
            
        return average_models;
    }
    
    /**
     * Tries polynomial degrees 4 to 19 and returns the first one whose coefficients pass
     * testModel. A degree whose regression throws is skipped. An empty array is returned when no
     * degree qualifies.
     */
    public static JSONArray bestFitModel(JSONObject averagedTrainingModel) {
        
        JSONArray factors = new JSONArray();
            
        try {
            for(int fitting_degree = 4; fitting_degree < 20; fitting_degree++) {

                double[] x = fillData((ArrayList) averagedTrainingModel.get("x"));
                double[] y = fillData((ArrayList) averagedTrainingModel.get("y"));

                PolynomialRegression fit = null;

                try {
                    fit = new PolynomialRegression(x, y, fitting_degree);
                }
                catch (Exception e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }

                if(fit != null) {

                    JSONArray coeffArray = FBAnalyzeUtility.convertPolynomialResultsToModel(fit);

                    if(testModel(coeffArray, 204, 0)) {
                        return coeffArray;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
    
        return factors;
    }
    
    /**
     * Writes beta(degree) down to beta(0), the highest-power-first order that solveForY expects.
     */
    public static JSONArray convertPolynomialResultsToModel(PolynomialRegression poly) {
        
        JSONArray model = new JSONArray();
        
        try {
            for(int degree = 0; degree <= poly.degree(); degree++) {
                model.put(poly.beta(poly.degree() - degree));
            }
        }
        catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        return model;
    }
    
    /**
     * Shifts every x so that the first reading is at 0, and passes the y list through unchanged.
     * The x list must not be empty.
     */
    public static JSONObject normalizeXY(JSONObject dataXY) {
        
        JSONObject newXY = new JSONObject();
        
        try {
            double[] liveTimeModelGroupX = fillData((ArrayList) dataXY.get("x"));
            double[] liveTimeModelGroupY = fillData((ArrayList) dataXY.get("y"));
            
            ArrayList<Number> modified_x_values = new ArrayList<>();
            ArrayList<Number> modified_y_values = new ArrayList<>();
            
            // The first x is truncated to a whole number before subtracting, so a fractional first
            // x leaves its fraction in every shifted value.
            double starting_x = (long) liveTimeModelGroupX[0];
            
            for(int index = 0; index < liveTimeModelGroupX.length; index++) {
                modified_x_values.add(liveTimeModelGroupX[index] - starting_x);
            }
            
            newXY.put("x", modified_x_values);
            newXY.put("y", (ArrayList) dataXY.get("y"));
        }
        catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        
        return newXY;
    }
    
    /**
     * Central difference over ±5 s. For example, y = 0.01·x² at x = 100 gives (110.25 - 90.25) /
     * 10 = 2, the exact derivative for a quadratic.
     */
    public static double slopeAtX(Number this_x, JSONArray model) {
        
        Number this_y = solveForY(this_x.intValue() - 5, model);
        Number plus_1_y = solveForY(this_x.intValue() + 5, model);
        
        double model_angle_m = (plus_1_y.doubleValue() - this_y.doubleValue()) / (5 * 2);
        
        return model_angle_m;
    }
    
    /**
     * Estimates when the session will reach sessionCurveHold, based on where liveTimeY sits on the
     * model. Algebraically, x_offset cancels and the result is this_x + currentX - curveX. Returns
     * null if either temperature cannot be located on the model.
     */
    public static Number estimatedX(double sessionCurveHold, Number liveTimeY, long x_offset, long this_x, JSONArray model) {
        Number estimated_x = null;
    
        Number curveX = solveForX(sessionCurveHold, model, null);
        Number currentX = solveForX(liveTimeY.doubleValue(), model, null);
    
        if(currentX != null && curveX != null) {
            double x_diff = this_x - x_offset - curveX.doubleValue();
            estimated_x = currentX.doubleValue() + x_offset + x_diff;
        }
    
        return estimated_x;
    }
    
    /**
     * Minutes from this_x to the estimate, floored at 0. For example, an estimate 3000 s ahead
     * gives 50. A null estimate is treated as x = 0, which gives 0 for any positive this_x.
     */
    public static Number calculateLookAheadMinutes(Number estimated_x, long x_offset, long this_x) {
    
        Number dest_x = estimated_x != null ? estimated_x.doubleValue() : 0.0;
    
        float lookahead_minutes = (float) (dest_x.doubleValue() - this_x) / 60.0f;
    
        if(lookahead_minutes <= 0.0f) {
            lookahead_minutes = 0.0f;
        }
    
        return lookahead_minutes;
    }
    
    /**
     * Lists the chosen session's chart channels as "label (channel_id)" in a multi-choice dialog.
     * OK writes one entry per channel, with "enabled" set to 1 or 0, into
     * layer.compare_session_channels and then notifies the row delegate.
     */
    public static void showCompareChannelsDialog(Number sessionPosition, final FBAnalyzeLayer layer, final CompareSessionTableViewHolder.CompareSessionTableViewDelegate compareSessionRow) {
        
        PrivoRaService privoRaService = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
        Session session = privoRaService.userSessions.getItem(sessionPosition.intValue());
        
        
        // A channel that fails to parse is skipped in both lists, so the dialog index and the
        // session_channels index stay aligned.
        final JSONArray session_channels = new JSONArray();
        ArrayList<String> channel_labels = new ArrayList<>();
        
        JSONArray channels = session.getDeviceChartChannels();
        for(int i =0; i < channels.length(); i++) {
            try {
                JSONObject channel_obj = channels.getJSONObject(i);
                
                JSONObject item = new JSONObject();
                item.put("device_id", channel_obj.getString("device_id"));
                item.put("channel_id", channel_obj.getString("channel_id"));
                String channel_label = String.format("%s (%s)", channel_obj.getString("label"), channel_obj.getString("channel_id"));
                session_channels.put(item);
    
                channel_labels.add(channel_label);
            }
            catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }
        
        MaterialDialog dialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                .title("Select a Channel to Analyze")
                .items(channel_labels)
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        return false;
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        JSONArray new_channel_selections = new JSONArray();
                        for(int i =0; i < session_channels.length(); i++) {
                            
                            try {
                                JSONObject channel = session_channels.getJSONObject(i);
                                
                                List<Integer> newChartSelected = Arrays.asList(dialog.getSelectedIndices());
                                
                                boolean found = false;
                                if(newChartSelected.contains(i)) {
                                    found = true;
                                }
                                
                                if(found) {
                                    channel.put("enabled", 1);
                                }
                                else {
                                    channel.put("enabled", 0);
                                }
    
                                new_channel_selections.put(channel);
                                
                            } catch (JSONException e) {
                                Log.e("PrivoRaError", e.toString());
                                e.printStackTrace();
                            }
                        }
                        // The whole selection array is replaced, not merged, so channels absent
                        // from this session drop out of the layer.
                        layer.compare_session_channels = new_channel_selections;
                        
                        if(compareSessionRow != null) {
                            compareSessionRow.compareSessionChannelsPicked();
                        }
                    }
                })
                .positiveText("OK")
                .negativeText("Cancel").build();
    
        // Stored choices are matched to the current list by position only. With no stored choices,
        // every channel starts selected.
        if(layer.compare_session_channels != null && layer.compare_session_channels.length() > 0) {
            ArrayList<Integer> existingEnabledChart = new ArrayList<>();
        
            for(int i = 0; i < layer.compare_session_channels.length(); i++) {
                try {
                    JSONObject chart = layer.compare_session_channels.getJSONObject(i);
                    
                    if(chart.getInt("enabled") == 1) {
                        existingEnabledChart.add(i);
                    }
                    
                } catch (final JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
            }
        
            dialog.setSelectedIndices(existingEnabledChart.toArray(new Integer[0]));
        }
        else {
            // All Selected
            dialog.selectAllIndices();
        }
    
        dialog.show();
    }
    
    /**
     * Asks for confirmation and, on Delete, removes the analysis, clears the active one and saves
     * locally. It then broadcasts "FBGoToAnalyzeList", dismisses the keyboard and finishes the
     * activity.
     */
    public static void showDeleteAnalyzeDialog(FBAnalyze activeAnalyze, Activity activity) {
    
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Delete analysis
                        try {
                            // These steps run in order inside one try block. An exception at any
                            // step skips the rest, so the activity stays open and the error is
                            // only logged.
                            PrivoRaService fireboardservice = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());
                            fireboardservice.analyzeManager.deleteAnalysis(activeAnalyze);
        
                            fireboardservice.analyzeManager.activeAnalyze = null;
        
                            // Save analyze manager
                            fireboardservice.analyzeManager.saveLocally();
        
                            Intent intentSwitchView = new Intent("FBGoToAnalyzeList");
                            LocalBroadcastManager.getInstance(PrivoRaUtility.getCurrentActivity()).sendBroadcast(intentSwitchView);
        
                            // Hide keyboard
                            PrivoRaUtility.dismissKeyboard();
        
                            // Close view
                            activity.finish();
                        }
    
                        catch (Exception e) {
                            Log.e("PrivoRaError", String.format("Exception deleting session : %s", e));
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
    
        AlertDialog.Builder builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
        builder.setTitle("Delete Analysis?");
        builder.setMessage("This analysis will be deleted from your account.").setNegativeButton("Cancel", dialogClickListener).setPositiveButton("Delete", dialogClickListener).show();
    }
}
