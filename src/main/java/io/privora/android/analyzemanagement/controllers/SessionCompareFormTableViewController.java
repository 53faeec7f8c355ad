/*
 * Lets the user edit a session-compare analysis, either one loaded from the manager's collection
 * by the "analyze_id" extra or a default one built here, as a RecyclerView form. Position 0 edits
 * the title, position 1 picks the device channel for the first layer, each position from 2 up to
 * the layer count edits one compare layer, and the last row appends a new compare layer. Each
 * row's view type equals its position, so rows are set up once in onCreateViewHolder, and
 * refresh() rewrites their labels from the shared analyze and layer fields. Adding or deleting a
 * layer flushes every row so all are rebuilt against the new positions. The analysis is added to
 * the collection when saved or when the analysis screen is opened, and the manager saves locally
 * on save and on pause.
 */
package io.privora.android.analyzemanagement.controllers;

import android.content.Context;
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
import io.privora.android.analyzemanagement.views.forms.CompareSessionTableViewHolder;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionCompareFormTableViewController extends AppCompatActivity implements CompareSessionTableViewHolder.CompareSessionTableViewDelegate {
    /**
     * btnAnalyzeChannel is assigned only when the channel row is created, so it is null until the
     * list first lays out; btnViewAnalysis is found in onCreate.
     */
    Button btnAnalyzeChannel, btnViewAnalysis;
    RecyclerView formRows;
    SessionCompareFormRowAdapter adapter;
    Menu editMenu;
    /**
     * Assigned only when the title row is created; refresh() skips it while it is still null.
     */
    TextView analyze_title;
    PrivoRaService mService;
    FBAnalyze analyze = null;
    /**
     * The first layer of analyze, which the channel row edits; it stays null if reading layer 0
     * fails.
     */
    FBAnalyzeLayer layer = null;

    /**
     * Holds one holder per compare row, where entry k edits layer k+1. Rows add to it as they are
     * created, and flushViewholders empties it.
     */
    ArrayList<CompareSessionTableViewHolder> compareSessionTableViewHolders = new ArrayList<>();
    int session_row_index = 0;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_analyze, menu);
        editMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.delete_analyze:
                FBAnalyzeUtility.showDeleteAnalyzeDialog(analyze, this);
                break;
            case R.id.save_analyze:
                // onPrepareOptionsMenu reads this flag to hide the save item.
                analyze.saved = 1;
                // A new analysis joins the collection here, so the save includes it.
                if (mService.analyzeManager.getAnalyzeID(analyze) == -1) mService.analyzeManager.analyze_collection.put(analyze);
                mService.analyzeManager.saveLocally();
                break;
        }
        // Returns true for every item, handled or not, so no selection reaches the superclass.
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem save_analyze = menu.findItem(R.id.save_analyze);
        // Once the analysis is saved, the save item is hidden.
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
        setContentView(R.layout.activity_session_compare_form_table_view_controller);
        mService = PrivoRaService.getInstance(this);

        try {
            Bundle extras = getIntent().getExtras();
            // Looks up the analysis only when an id was passed. A JSONException from the lookup is
            // logged, and the default analysis below is used instead.
            if(extras != null && extras.get("analyze_id") != null){
                this.analyze = (FBAnalyze) PrivoRaService.getInstance(this).analyzeManager.analyze_collection.get(extras.getInt("analyze_id"));
            }
        } catch(JSONException e){
            Log.e("PrivoRaError", e.toString());
        }
        if (this.analyze == null){
            this.analyze = getDefaultAnalyze();
        }
        try {
            // Layer 0 is the analysed channel, and later layers are compare layers. If reading it
            // fails, the error is logged, layer stays null, and refresh() skips the channel label.
            layer = (FBAnalyzeLayer)analyze.layers.get(0);
        } catch(JSONException e){
            Log.e("PrivoRaError", e.toString());
        }

        formRows = (RecyclerView)findViewById(R.id.linear_analysis_recycler_view);

        btnViewAnalysis = (Button)findViewById(R.id.btnViewAnalysis);
        btnViewAnalysis.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                PrivoRaService mService = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
                // Adds the analysis to the collection if it is missing and makes it active. It
                // then sends the local "FBGoToAnalyzeActivity" broadcast to show the analysis
                // screen and closes this form.
                if (mService.analyzeManager.getAnalyzeID(analyze) == -1) {
                    mService.analyzeManager.analyze_collection.put(analyze);
                }
                mService.analyzeManager.activeAnalyze = analyze;
                Intent intent = new Intent("FBGoToAnalyzeActivity");
                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
                PrivoRaUtility.dismissKeyboard();
                finish();
            }
        });


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        formRows.setLayoutManager(linearLayoutManager);

        // The activity is both the adapter's context and the delegate that compare rows call back
        // into.
        adapter = new SessionCompareFormRowAdapter(this, this);
        adapter.context = this;
        formRows.setAdapter(adapter);

        // No rows exist yet, so only the start button text and the screen title are set here; each
        // row creation calls refresh() again.
        refresh();
    }
    /**
     * Builds an analysis whose first layer is the first channel, across all user devices, that has
     * a current temperature, paired with the latest known session. Example: if a device's channel
     * 1 has no temperature and channel 2 has one, channel_id becomes 2, which matches at once and
     * fills the layer. If no channel qualifies, an FBAnalyze with no layers is returned.
     */
    private FBAnalyze getDefaultAnalyze() {
        PrivoRaService mService = PrivoRaService.getInstance(this);

        FBAnalyze analyze = new FBAnalyze();

        FBAnalyzeLayer firstLayer = new FBAnalyzeLayer();
        Number channel_id = null;
        Session session = mService.getLatestKnownSession();
        for (String device_uuid : mService.userDevices.getKeys()) {
            FBDevice device = mService.userDevices.getItem(device_uuid);
            for(Map.Entry<Integer, FBChannel> entry : device.getChannels().entrySet()){
                FBChannel c = entry.getValue();
                if(c.getCurrentTemp() != null){
                    channel_id = c.getNumber();
                }
                // channel_id was just set from this same channel, so the match happens on the
                // first channel with a current temperature.
                if (channel_id != null && c.getNumber().intValue() == channel_id.intValue()) {
                    firstLayer.device_uuid = device.getDeviceID();
                    firstLayer.channel = c.getNumber();
                    firstLayer.session_id = session.getSessionID();
                    firstLayer.layer_type = 0;
                    break;
                }
            }
            // Stops the device loop once a layer has been filled.
            if (firstLayer.device_uuid != null){ break; }
        }
        if (firstLayer.device_uuid != null) {// Only if we have at least one device do we then add an empty compare layer
            analyze = new FBAnalyze();
            analyze.layers.put(firstLayer);

            // The compare layer starts with no session and uses layer_type 4, the same type the
            // add row gives new compare layers.
            FBAnalyzeLayer targetTempLayer = new FBAnalyzeLayer();
            targetTempLayer.layer_type = 4;
            analyze.layers.put(targetTempLayer);
            analyze.analyze_type = 2;
        }
        return analyze;
    }

    /**
     * Sets every visible label from the current analysis state. It is called after any change: row
     * creation, session or channel picks, adding or deleting layers, and channel selection.
     */
    public void refresh(){
        // The button says "Resume" when the manager reports this analysis as active.
        if(mService.analyzeManager.isActive(analyze)){
            btnViewAnalysis.setText("Resume Analysis");
        } else {
            btnViewAnalysis.setText("Start Analysis");
        }
        if (analyze_title != null) {
            analyze_title.setText(analyze.getAnalyzeTitle());
        }
        if (btnAnalyzeChannel != null && layer != null) {
            PrivoRaService mService = PrivoRaService.getInstance(this);
            FBDevice device = mService.userDevices.getItem(layer.device_uuid);
            if (device != null) {
                FBChannel channel = device.getChannel(layer.channel.intValue());
                btnAnalyzeChannel.setText(channel.getLabel());
            }
        }
        // Walks only the compare rows created so far; rows not yet laid out are filled when their
        // creation calls refresh().
        for(int i = 0; i < compareSessionTableViewHolders.size(); i++){
            CompareSessionTableViewHolder vHolder = compareSessionTableViewHolders.get(i);
            // The channel picker is shown only after a session has been chosen for the layer.
            if (vHolder.getAnalyzeLayer().session_id != null) {
                vHolder.btnChannels.setVisibility(View.VISIBLE);
            } else {
                vHolder.btnChannels.setVisibility(View.GONE);
            }
            String sessionStr = "Compare to session...";
            if (vHolder.getAnalyzeLayer().session_id != null) {
                // If the session id has no matching user session, the prompt text stays.
                Session s = mService.userSessions.getItem(vHolder.getAnalyzeLayer().session_id.intValue());
                if (s != null) {
                    sessionStr = s.getTitle();
                }
            }
            vHolder.btnCompareSession.setText(sessionStr);

            // Counts the entries in compare_session_channels whose "enabled" is 1; an entry that
            // can't be read is logged and not counted.
            int countSelectedChannels = 0;
            for(int j = 0; j < vHolder.getAnalyzeLayer().compare_session_channels.length(); j++){
                try {
                    if (vHolder.getAnalyzeLayer().compare_session_channels.getJSONObject(j).getInt("enabled") == 1) {
                        countSelectedChannels++;
                    }
                } catch(JSONException e){
                    Log.e("PrivoRaError", e.toString());
                }
            }
            String channelStr = "Select Channels...";
            // Example: 1 gives "1 channel", 3 gives "3 channels", and 0 keeps the "Select
            // Channels..." prompt.
            if(countSelectedChannels > 0){channelStr = String.format("%d channel%s", countSelectedChannels, (countSelectedChannels > 1)?"s":"");}
            vHolder.btnChannels.setText(channelStr);

            // Delete shows only when there are more than two layers, that is at least two compare
            // layers, so the last compare row cannot be removed.
            vHolder.btnDelete.setVisibility((analyze.layers.length() > 2)?View.VISIBLE:View.GONE);
        }
        this.setTitle("Session Compare Analysis");
    }

    @Override
    protected void onPause(){
        // Saving on pause keeps edits when the user leaves the screen by any route.
        PrivoRaService.getInstance(this).analyzeManager.saveLocally();
        super.onPause();
    }

    //DelegateMethods
    private void flushViewholders(){
        // The layout manager drops every child as well as the adapter notifying. Without it, the
        // per-position view types would keep old rows whose layers have since moved. Pooled rows
        // are dropped too, so every row is created again and re-adds its holder.
        compareSessionTableViewHolders.clear();
        formRows.getRecycledViewPool().clear();
        formRows.getLayoutManager().removeAllViews();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void compareSessionPicked(FBAnalyzeLayer analyze_layer){
        // Loads data for the newly picked session before the labels are redrawn.
        mService.analyzeManager.preloadData(analyze_layer);
        refresh();
    }

    @Override
    public void deleteCompareLayer(FBAnalyzeLayer analyze_layer){
        // Matches layers with equals. If a layer matches more than once, the last index wins; if
        // none matches, lyrIndex stays -1.
        int lyrIndex = -1;
        for(int i = 0; i < analyze.layers.length(); i++){
            try {
                if (analyze.layers.get(i).equals(analyze_layer)) {
                    lyrIndex = i;
                }
            } catch(JSONException e){
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }
        analyze.layers.remove(lyrIndex);
        // Removing a layer shifts the positions of the later rows, so all rows are rebuilt.
        flushViewholders();
        refresh();
    }

    @Override
    public void compareSessionChannelsPicked(){
        refresh();
    }

    /**
     * Maps list positions to the analysis layers, with view type equal to position. All row setup
     * happens in onCreateViewHolder, which writes the activity's row fields and holder list
     * directly.
     */
    public class SessionCompareFormRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        CompareSessionTableViewHolder.CompareSessionTableViewDelegate delegate;
        public SessionCompareFormRowAdapter(Context context, CompareSessionTableViewHolder.CompareSessionTableViewDelegate delegate){
            this.context = context;
            this.delegate = delegate;
        }
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder){
            super.onViewAttachedToWindow(holder);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = getLayoutInflater();
            View v;

            RecyclerView.ViewHolder vh;
            // Since view type equals position, type 0 is always the top row.
            if(viewType == 0) {
                v = inflater.inflate(R.layout.form_row_analyze_title, parent, false);
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The row's text field becomes analyze_title. Text set by refresh() also fires the
                // watcher below, which writes the title back into analyze.
                analyze_title = (TextView)v.findViewById(R.id.txtAnalyzeTargetTemperature);
                analyze_title.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        if(analyze != null){
                            String titleText = analyze_title.getText().toString();
                            // An empty field stores a generated title from getAnalysisText, while
                            // the field itself stays empty.
                            if (titleText == null || titleText.equals("")) {
                                titleText = PrivoRaUtility.getAnalysisText(analyze);
                            }
                            analyze.title = titleText;
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                vh = new RecyclerView.ViewHolder(v) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            } else if(viewType == 1){
                v = inflater.inflate(R.layout.form_row_analyze_channel, parent, false);
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Type 1 is the channel row for layer 0; its button text comes from refresh().
                btnAnalyzeChannel = (Button)v.findViewById(R.id.btn_analyze_channel);

                btnAnalyzeChannel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final PrivoRaService fbs = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
                        final JSONArray channels = new JSONArray();
                        ArrayList<CharSequence> channelNames = new ArrayList<CharSequence>();

                        // Builds two parallel lists, where channels[i] holds the device and number
                        // behind channelNames[i], so the dialog's selected index maps straight
                        // back to a channel.
                        for(FBDevice device : fbs.userDevices.getList()) {
                            // Channel numbers are taken as 1 through each device's channel count,
                            // and only channels with a current temperature are offered.
                            for (int j = 1; j <= device.getChannels().size(); j++) {
                                try {
                                    FBChannel channel = device.getChannel(j);
                                    if (channel.getCurrentTemp() != null) {
                                        JSONObject channelObject = new JSONObject();
                                        channelObject.put("device_uuid", device.getDeviceID());
                                        channelObject.put("channel", j);
                                        channels.put(channelObject);
                                        channelNames.add(String.format("%s (%s)", channel.getLabel(), channel.getNumber()));
                                    }
                                } catch (JSONException e2) {
                                    Log.e("PrivoRaError", e2.toString());
                                }
                            }
                        }

                        MaterialDialog md = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                                .title("Select a Channel to Analyze")
                                .items(channelNames)
                                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // Returning true accepts the tapped choice; the layer
                                        // changes only when OK is pressed.
                                        return true;
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.getSelectedIndex();
                                        try {
                                            // With an empty channel list, the index lookup throws
                                            // JSONException, which is logged and leaves the layer
                                            // unchanged.
                                            JSONObject channelObj = channels.getJSONObject(dialog.getSelectedIndex());
                                            // Points layer 0 at the chosen device and channel and
                                            // invalidates its observed templogs. The channel
                                            // number is stored under "analyze_default_channel"
                                            // before the labels refresh.
                                            layer.channel = channelObj.getInt("channel");
                                            layer.device_uuid = channelObj.getString("device_uuid");
                                            layer.invalidateObservedTemplogs();
                                            fbs.commitData("analyze_default_channel", layer.channel.toString());
                                            refresh();
                                        } catch(JSONException e){
                                            Log.e("PrivoRaError", e.toString());
                                        }
                                    }
                                })
                                .positiveText("OK")
                                .negativeText("Cancel")
                                .build();
                        // Preselects the first entry, so pressing OK without tapping picks index
                        // 0.
                        md.setSelectedIndex(0);
                        md.show();
                    }
                });

                vh = new RecyclerView.ViewHolder(v) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };

            } else if(viewType > 1 && viewType < (analyze.layers.length() + 1)){
                v = inflater.inflate(R.layout.form_row_compare_session, parent, false);
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                vh = new CompareSessionTableViewHolder(v, getSupportFragmentManager());
                try {
                    ((CompareSessionTableViewHolder) vh).setAnalyzeLayer((FBAnalyzeLayer)analyze.layers.get(viewType - 1));
                } catch(JSONException e){
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
                ((CompareSessionTableViewHolder) vh).compareSessionDelegate = delegate;
                // The holder for position p goes in at index p-2. ArrayList.add at an index needs
                // at least that many entries already, so this depends on compare rows being
                // created in position order after a clear.
                compareSessionTableViewHolders.add((viewType - 2), ((CompareSessionTableViewHolder)vh));

            } else { //Add Row

                v = inflater.inflate(R.layout.form_row_add_compare_session, parent, false);
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                Button btnAddCompareSession = (Button)v.findViewById(R.id.btnAddCompareSession);
                btnAddCompareSession.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Appends an empty compare layer, then flushes so every row is recreated.
                        // The old add-row position becomes the new compare row, and the add row
                        // moves down one.
                        FBAnalyzeLayer lyr = new FBAnalyzeLayer();
                        lyr.layer_type = 4;
                        analyze.layers.put(lyr);
                        flushViewholders();
                        refresh();
                    }
                });

                vh = new RecyclerView.ViewHolder(v) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            // Every row creation refreshes, so each new row's labels are filled as soon as it
            // exists.
            refresh();
            return vh;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i){
        }

        @Override
        public int getItemViewType(int position){
            // A unique type per position keeps RecyclerView from moving a row to another position.
            return position;
        }
        @Override
        public int getItemCount() {
            // One title row, one channel row, one row per layer after the first, and one add row.
            // For example, 2 layers give 4 rows.
            return analyze.layers.length() + 2;
        }
    }
}
