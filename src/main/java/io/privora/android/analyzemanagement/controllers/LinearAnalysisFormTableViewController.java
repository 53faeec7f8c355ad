/*
 * Lets the user edit a predictive analysis on a screen with three fixed form rows: a title, a
 * channel picker and a target temperature. onCreate takes the analysis from the shared manager's
 * collection using the "analyze_id" extra, or builds a default from the user's devices and the
 * latest session. It then keeps the analysis's first layer, which the rows edit directly. The row
 * widgets are stored in activity fields as the adapter creates them, and refresh() fills in
 * whichever ones exist. The options menu saves or deletes the analysis, the bottom button opens
 * the analysis view, and onPause writes the manager's data locally.
 */
package io.privora.android.analyzemanagement.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.R;
import io.privora.android.analyzemanagement.FBAnalyzeUtility;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.interfaces.MainActivityTabListener;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinearAnalysisFormTableViewController extends AppCompatActivity {
    RecyclerView formRows;

    Button btnAnalyzeChannel;
    PrivoRaService fbs;

    /**
     * Set once in onCreate, from the collection or getDefaultAnalyze, and not reassigned
     * afterwards.
     */
    FBAnalyze analyze = null;
    /**
     * The analysis's first layer, shared by the channel and target temperature rows; it stays null
     * when the analysis has no layers.
     */
    FBAnalyzeLayer layer = null;
    Button btnViewAnalysis;
    /**
     * This field and the row widgets below are null until the adapter creates their rows, so
     * refresh checks each one before use.
     */
    TextView analyze_title;
    TextView txtAnalyzeTargetTemperature;
    MainActivityTabListener mainActivityTabListener;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_analyze, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.save_analyze:
                // While saved is 1, onPrepareOptionsMenu hides this item.
                this.analyze.saved = 1;
                // A new analyze joins the collection here, so the save includes it.
                if (fbs.analyzeManager.getAnalyzeID(analyze) == -1) fbs.analyzeManager.analyze_collection.put(analyze);
                fbs.analyzeManager.saveLocally();

                return true;
            case R.id.delete_analyze:

                FBAnalyzeUtility.showDeleteAnalyzeDialog(this.analyze, this);

                return true;
            default:
                // Unknown items are also reported as handled, so they are never passed to the
                // superclass.
                return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem save_analyze = menu.findItem(R.id.save_analyze);

        // Hides Save for analyses already marked saved and shows it for any other value of saved.
        if (analyze.saved.intValue() == 1) {
            save_analyze.setVisible(false);
        } else {
            save_analyze.setVisible(true);
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linear_analysis_form_table_view_controller);
        fbs = PrivoRaService.getInstance(this);

        try {
            // If the intent has no extras, the lookup below throws, the error is logged and the
            // default analysis is used instead.
            Bundle extras = getIntent().getExtras();

            Object analyze_id = extras.get("analyze_id");

            if (analyze_id != null) {
                // The extra is used as a position in the manager's collection.
                this.analyze = (FBAnalyze) PrivoRaService.getInstance(this).analyzeManager.analyze_collection.get(extras.getInt("analyze_id"));
            }

        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }


        if (this.analyze == null) {
            this.analyze = getDefaultAnalyze();
        }

        try {
            // Throws when the analysis has no layers, as the blank default does when no device
            // matched; layer then stays null and the layer-based rows do nothing.
            this.layer = (FBAnalyzeLayer) analyze.layers.get(0);
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }
        formRows = findViewById(R.id.linear_analysis_recycler_view);

        btnViewAnalysis = findViewById(R.id.btnViewAnalysis);
        btnViewAnalysis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivoRaService fbs = PrivoRaService.getInstance(PrivoRaUtility.getApplication());

                // An analysis built here is added to the collection only once, when it is not
                // already found in it.
                if (fbs.analyzeManager.getAnalyzeID(analyze) == -1) {
                    fbs.analyzeManager.analyze_collection.put(analyze);
                }
                fbs.analyzeManager.activeAnalyze = analyze;
                // A local broadcast asks another screen to show the now-active analysis, and this
                // screen then closes itself.
                Intent viewAnalysis = new Intent("FBGoToAnalyzeActivity");

                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(viewAnalysis);
                PrivoRaUtility.dismissKeyboard();
                finish();


            }
        });


        LinearLayoutManager llmCurrent = new LinearLayoutManager(this);
        llmCurrent.setOrientation(LinearLayoutManager.VERTICAL);
        formRows.setLayoutManager(llmCurrent);


        LinearAnalysisFormRowAdapter adapter = new LinearAnalysisFormRowAdapter();
        formRows.setAdapter(adapter);


        // The rows do not exist yet, so at this point only the button text is set; each row calls
        // refresh again when it is created.
        refresh();


    }

    private void refresh() {
        // Saved analyses and ones the manager reports as active both show Resume; only an unsaved,
        // inactive analysis shows Start.
        if (analyze.saved.intValue() == 1) {
            btnViewAnalysis.setText("Resume Analysis");
        } else if (!(fbs.analyzeManager.isActive(analyze))) {
            btnViewAnalysis.setText("Start Analysis");
        } else {
            btnViewAnalysis.setText("Resume Analysis");
        }
        if (analyze_title != null) {
            analyze_title.setText(analyze.getAnalyzeTitle());

        }
        if (btnAnalyzeChannel != null) {
            try {

                // The label comes from the layer's device and channel number; a null layer or an
                // unknown device or channel throws, and the button keeps its old text.
                FBChannel channel = PrivoRaService.getInstance(this).userDevices.getItem(layer.device_uuid).getChannel(layer.channel.intValue());
                btnAnalyzeChannel.setText(channel.getLabel());


            } catch (Exception e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }
        if (txtAnalyzeTargetTemperature != null) {
            try {
                FBAnalyzeLayer analyzeLayer = (FBAnalyzeLayer) analyze.layers.get(0);
                if (analyzeLayer.targetY != null) {
                    // Setting the text fires the row's watcher, which parses the same digits back
                    // into targetY.
                    txtAnalyzeTargetTemperature.setText(analyzeLayer.targetY.toString());
                } else {
                    txtAnalyzeTargetTemperature.setText("");
                }
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }

        setTitle("Predictive Analysis");

    }


    @Override
    protected void onPause() {

        // Runs each time the screen leaves the foreground, so the collection is written even
        // without pressing Save.
        PrivoRaService.getInstance(this).analyzeManager.saveLocally();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Scans devices in the order returned by getDeviceIDs and builds a one-layer analysis on the
     * first channel it accepts; if no channel is accepted, it returns an empty FBAnalyze with no
     * layers.
     */
    private FBAnalyze getDefaultAnalyze() {
        PrivoRaService fbs = PrivoRaService.getInstance(this);
        FBAnalyze analyzeDefault = new FBAnalyze();
        FBAnalyzeLayer layerDefault = new FBAnalyzeLayer();
        Session current_session = fbs.getLatestKnownSession();

        // Use the first matching channel of the first device that has one
        for (String uuid : fbs.userDevices.getDeviceIDs()) {
            FBDevice device = fbs.userDevices.getItem(uuid);
            // Reset for each device, so a device's channel 1 is accepted even when no channel on
            // it has a temperature.
            Number channel = 1;
            for (Map.Entry<Integer, FBChannel> channelEntry : device.getChannels().entrySet()) {
                FBChannel c = channelEntry.getValue();
                if (c.getCurrentTemp() != null) {
                    channel = c.getNumber();
                }
                // Because the loop breaks on the first match, this accepts the first channel in
                // iteration order that either has a current temperature or is number 1.
                if (channel != null && c.getNumber().intValue() == channel.intValue()) {

                    layerDefault.device_uuid = device.getDeviceID();
                    layerDefault.channel = c.getNumber();
                    layerDefault.session_id = current_session.getSessionID();
                    layerDefault.layer_type = 2;
                    layerDefault.offset = 60;
                    layerDefault.targetY = null;
                    Number duration = PrivoRaUtility.session_duration_seconds(current_session);

                    // Clamped span: a 7200 s session gives 3600, a 30 s session gives 60, and a
                    // 1000 s session gives 30% of it, which is 300. Between 60 and 200 s the 30%
                    // rule drops below 60, so a 100 s session gives 30.
                    double evaluationSpan = 60;
                    if (duration.doubleValue() > 3600) {
                        evaluationSpan = 3600;
                    } else if (duration.doubleValue() < 60) {
                        evaluationSpan = 60;
                    } else {
                        evaluationSpan = duration.doubleValue() * .30;
                    }

                    layerDefault.evaluationSpan = evaluationSpan;
                    break;
                }
            }
            // Stops at the first device that produced a layer.
            if (layerDefault.device_uuid != null) {
                break;
            }
        }
        if (layerDefault.device_uuid != null) {
            analyzeDefault = new FBAnalyze();
            analyzeDefault.analyze_type = 1;
            analyzeDefault.layers.put(layerDefault);


        }

        return analyzeDefault;
    }

    /**
     * Has no data binding: each of the three positions has its own view type, the created rows
     * write their widgets into the activity's fields, and those fields are filled by refresh()
     * rather than by onBindViewHolder.
     */
    public class LinearAnalysisFormRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater();
            View formRowView;
            RecyclerView.ViewHolder formRow = null;

            switch (viewType) {

                case 0:

                    formRowView = inflater.inflate(R.layout.form_row_analyze_title, parent, false);

                    formRowView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    // The title field is kept in the activity so refresh can show getAnalyzeTitle
                    // in it.
                    analyze_title = formRowView.findViewById(R.id.txtAnalyzeTargetTemperature);
                    analyze_title.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (analyze != null) {

                                String value = analyze_title.getText().toString();

                                // Clearing the field stores generated analysis text as the title
                                // instead of an empty string.
                                if (value == null || value.equals("")) {
                                    value = PrivoRaUtility.getAnalysisText(analyze);
                                }


                                analyze.title = value;

                            }


                        }
                    });
                    formRow = new RecyclerView.ViewHolder(formRowView) {
                        @Override
                        public String toString() {
                            return super.toString();
                        }
                    };


                    break;

                case 1:


                    formRowView = inflater.inflate(R.layout.form_row_analyze_channel, parent, false);
                    formRowView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Kept in the activity so refresh can show the label of the layer's current
                    // channel.
                    btnAnalyzeChannel = formRowView.findViewById(R.id.btn_analyze_channel);
                    btnAnalyzeChannel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PrivoRaService fbs = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
                            JSONArray deviceChannels = new JSONArray();
                            ArrayList<String> channelLabels = new ArrayList<>();

                            // Builds two parallel lists with one entry per eligible channel, so a
                            // dialog index maps directly to a device and channel.
                            for (FBDevice device : fbs.userDevices.getList()) {

                                // Channels are read by number from 1 up to the channel count, and
                                // only those with a current temperature are offered.
                                for (int c = 1; c <= device.getChannels().size(); c++) {
                                    try {
                                        FBChannel channel = device.getChannel(c);
                                        // Has a current temperature
                                        if (channel.getCurrentTemp() != null) {
                                            JSONObject jsonChannel = new JSONObject();
                                            jsonChannel.put("device_uuid", device.getDeviceID());
                                            jsonChannel.put("channel", c);
                                            deviceChannels.put(jsonChannel);
                                            channelLabels.add(String.format("%s (%s)", channel.getLabel(), channel.getNumber()));
                                        }
                                    } catch (JSONException e) {
                                        Log.e("PrivoRaError", e.toString());
                                    }
                                }

                            }


                            // Single-choice dialog of the collected labels; the selection is
                            // applied only when OK is pressed.
                            MaterialDialog chooseChanelDialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                                    .title("Select a Channel to Analyze")
                                    .items(channelLabels)
                                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            return true;
                                        }
                                    })
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            dialog.getSelectedIndex();

                                            try {
                                                // With no eligible channels, the array is empty and
                                                // this throws, so the error is logged and the layer
                                                // is left unchanged.
                                                JSONObject jsonObject = deviceChannels.getJSONObject(dialog.getSelectedIndex());
                                                layer.channel = jsonObject.getInt("channel");
                                                layer.device_uuid = jsonObject.getString("device_uuid");
                                                // The layer now points at a different channel, so
                                                // its observed temperature logs are invalidated.
                                                layer.invalidateObservedTemplogs();
                                                // Also stores the chosen channel number under
                                                // "analyze_default_channel".
                                                fbs.commitData("analyze_default_channel", layer.channel.toString());
                                                refresh();
                                            } catch (JSONException e) {
                                                Log.e("PrivoRaError", e.toString());

                                            }

                                        }
                                    })
                                    .positiveText("OK")
                                    .negativeText("Cancel")
                                    .build();
                            // The first offered channel is preselected, so pressing OK without
                            // choosing picks entry 0.
                            chooseChanelDialog.setSelectedIndex(0);

                            chooseChanelDialog.show();


                        }
                    });

                    formRow = new RecyclerView.ViewHolder(formRowView) {
                        @Override
                        public String toString() {
                            return super.toString();
                        }
                    };
                    break;

                case 2:

                    formRowView = inflater.inflate(R.layout.form_row_analyze_target_temperature, parent, false);

                    formRowView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    txtAnalyzeTargetTemperature = formRowView.findViewById(R.id.txtAnalyzeTargetTemperature);
                    txtAnalyzeTargetTemperature.addTextChangedListener(new TextWatcher() {


                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (analyze != null && layer != null) {
                                try {


                                    // Only whole numbers are kept, so "225" becomes 225 while
                                    // "22.5" or an empty field clears targetY to null.
                                    layer.targetY = Integer.parseInt(txtAnalyzeTargetTemperature.getText().toString());


                                } catch (NumberFormatException e) {
                                    layer.targetY = null;
                                }

                            }


                        }
                    });
                    formRow = new RecyclerView.ViewHolder(formRowView) {
                        @Override
                        public String toString() {
                            return super.toString();
                        }
                    };
                    break;
            }
            // Fills in the widget that was just created, since onBindViewHolder does nothing.
            refresh();
            return formRow;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemViewType(int position) {

            // Each position is its own view type, so positions 0, 1 and 2 map to the title,
            // channel and target temperature cases.
            return position;
        }

        @Override
        public int getItemCount() {
            // The form always shows exactly these three rows.
            return 3;

        }
    }
}
