/*
 * Shows one stored analysis as a non-scrolling RecyclerView: a title row, one row per analysis
 * layer, and a chart row that takes the leftover height. The analysis id is kept in the fragment
 * arguments, so onCreateView can reload the analysis from the analyze manager after the fragment
 * is recreated. The adapter creates each row holder once and records it in this fragment's fields,
 * and refreshUI walks those records. onResume starts a refresh loop that runs every 20 seconds and
 * is debounced through triggerRefreshUI. Layer and chart rows report changes back through the
 * delegate callbacks, which clear cached layer values and schedule a refresh.
 */
package io.privora.android.analyzemanagement.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.analyzemanagement.views.analyzeRows.AnalyzeRowChart;
import io.privora.android.analyzemanagement.views.analyzeRows.AnalyzeRowCompareSession;
import io.privora.android.analyzemanagement.views.analyzeRows.AnalyzeRowLayer;
import io.privora.android.analyzemanagement.views.analyzeRows.AnalyzeRowTitle;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class AnalyzeActivity extends Fragment implements AnalyzeRowChart.AnalyzeChartDelegate, AnalyzeRowLayer.AnalyzeLayerDelegate
{
    /**
     * Set by the host. Menu actions are forwarded only while it is non-null, and are ignored
     * otherwise.
     */
    public AnalyzeActivityListener analyzeActivityListener;

    /**
     * Filled by the adapter's onCreateViewHolder at each layer's index and cleared by loadAnalyze.
     * refreshUI refreshes every entry and adds its height to the total.
     */
    ArrayList<DashboardWidgetCell> analyzeRowLayerArrayList  = new ArrayList<DashboardWidgetCell>();

    public AnalyzeRowTitle analyzeRowTitleViewHolder;
    public AnalyzeRowChart analyzeRowChart;

    PrivoRaService fbs;

    FBAnalyze currentAnalyze;

    /**
     * Combined height of the title and layer rows, recomputed by every refreshUI and subtracted
     * from the list height to size the chart.
     */
    int widgetHeights = 0;

    /**
     * The first handler drives the repeating refresh loop. refreshing blocks re-entry into
     * refreshUI. The trigger handler holds the one pending debounced refresh and is null when none
     * is pending.
     */
    Handler widgetRefreshHandler;
    Runnable widgetRefreshRunnable;
    boolean refreshing;
    Handler widgetTriggerRefreshHandler;

    RecyclerView analyzeRows;
    AnalyzeWidgetCellAdapter analyzeRowsCellAdapter;

    public AnalyzeActivity() { }

    /**
     * Resolves the analysis straight away and also saves its id as a string argument, because a
     * fragment recreated through the empty constructor gets its data only from those arguments.
     */
    public AnalyzeActivity(Integer analyze_id) {
        fbs = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());

        try {
            // If the lookup fails, the error is logged and currentAnalyze stays null.
            currentAnalyze = (FBAnalyze) fbs.analyzeManager.analyze_collection.get(analyze_id);
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putString("analyze_id", analyze_id.toString());
        this.setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_analyze, container, false);

        // Fetched again here because the empty constructor leaves fbs unset.
        fbs = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());
        fbs.getLatestKnownSession();

        analyzeRows = (RecyclerView) view.findViewById(R.id.analyze_controller_recyclerview);
        // Vertical scrolling is turned off because the rows have fixed heights and the chart is
        // sized to fill whatever space remains.
        LinearLayoutManager layoutManager=new LinearLayoutManager(PrivoRaUtility.getCurrentActivity())
        {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        this.analyzeRows.setLayoutManager(layoutManager);

        // The adapter and the layer list are created only once per fragment instance; a recreated
        // view reattaches the same adapter with the holders it already recorded.
        if (analyzeRowsCellAdapter == null) {
            analyzeRowsCellAdapter = new AnalyzeWidgetCellAdapter();

            analyzeRowLayerArrayList =  new ArrayList<DashboardWidgetCell>();
            analyzeRowsCellAdapter.layerDelegate = this;
            analyzeRowsCellAdapter.chartDelegate = this;
        }
        analyzeRows.setAdapter(analyzeRowsCellAdapter);

        String analyze_id = null;
        try {
            analyze_id = getArguments().getString("analyze_id");
            // Reloads the analysis by its stored id, which rebinds session ids and notifies the
            // adapter.
            if (analyze_id != null) this.loadAnalyze((FBAnalyze) fbs.analyzeManager.analyze_collection.get(Integer.parseInt(analyze_id)));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }


        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_analyze_activity, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.analyze_list_menu_item:
                if (this.analyzeActivityListener != null) {
                    this.analyzeActivityListener.showAllAnalyses();
                }
                return true;
            case R.id.analyze_edit_menu_item:
                if (this.analyzeActivityListener != null) {
                    // Passes the id that the manager reports for the analysis currently shown.
                    this.analyzeActivityListener.editAnalyzeClicked(fbs.analyzeManager.getAnalyzeID(this.currentAnalyze));
                }
                return true;
            case R.id.analyze_help_link:
                String url = "https://docs.vendor.example/app/analyze.html?utm_source=android";

                // Opens the help page through ACTION_VIEW. This case falls through to the
                // superclass result instead of returning true.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An analysis that belongs to a session other than the latest known one leaves through
        // viewAllAnalysisTable before the refresh loop is started.
        if (currentAnalyze != null) {
            Number analyze_session = fbs.analyzeManager.getAnalyzeSession(currentAnalyze);
            Session currentSession = fbs.getLatestKnownSession();

            if (analyze_session.intValue() != currentSession.getSessionID().intValue()) {
                viewAllAnalysisTable();
                return;
            } else {
                // Clears each layer's cached observed templogs so the next refresh reads fresh
                // data.
                for (int i = 0; i < currentAnalyze.layers.length(); i++) {
                    try {
                        ((FBAnalyzeLayer) currentAnalyze.layers.get(i)).invalidateObservedTemplogs();
                    } catch (JSONException e) {
                        Log.e("PrivoRaError", e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }

        refreshUI();

        // Cancels any loop left from an earlier resume, so that only one 20-second loop runs at a
        // time.
        if (widgetRefreshHandler != null) {
            widgetRefreshHandler.removeCallbacksAndMessages(null);
            widgetRefreshHandler = null;
        }

        widgetRefreshHandler = new Handler();
        // The runnable reposts itself every 20000 ms after its first run at zero delay. It stops
        // only when onPause or the next onResume removes its callbacks.
        widgetRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                triggerRefreshUI();
                widgetRefreshHandler.postDelayed(widgetRefreshRunnable, 20000);
            }
        };
        widgetRefreshHandler.postDelayed(widgetRefreshRunnable, 0);

        // Asks the service for the latest session and the device list.
        fbs.apiGetLatestSession();
        fbs.apiGetDevices(false);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (widgetRefreshHandler != null) {
            widgetRefreshHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Debounces refreshes: each call cancels the pending one and schedules refreshUI 100 ms later.
     * For example, three calls 30 ms apart produce a single refreshUI about 100 ms after the last
     * call.
     */
    public void triggerRefreshUI() {
        if (widgetTriggerRefreshHandler != null) {
            widgetTriggerRefreshHandler.removeCallbacksAndMessages(null);
            Log.e("PrivoRaDebug", "TriggerRefresh!");
        }

        widgetTriggerRefreshHandler = new Handler();
        widgetTriggerRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                widgetTriggerRefreshHandler = null;
                refreshUI();
            }
        }, 100);
    }

    /**
     * The refreshing flag makes a nested call return at once while a refresh is already running.
     */
    private void refreshUI() {
        if (refreshing) return;
        refreshing = true;

        try {
            // Throws when no analysis or no type is loaded; the catch below absorbs it, so nothing
            // is refreshed in that state.
            currentAnalyze.analyze_type.intValue();

            widgetHeights = 0;

            if (analyzeRowTitleViewHolder != null) {
                widgetHeights += analyzeRowTitleViewHolder.getHeight();
                analyzeRowTitleViewHolder.refresh();
            }

            for (DashboardWidgetCell widget : analyzeRowLayerArrayList) {
                widget.refresh();
                widgetHeights += widget.getHeight();
            }

            // Example: a 1000 px list with a 120 px title and two 330 px layer rows leaves the
            // chart 220 px.
            if (analyzeRowChart != null) {
                // the chart takes the space left below the other rows
                analyzeRowChart.setHeight(analyzeRows.getHeight() - widgetHeights);
                analyzeRowChart.refresh();
                analyzeRowChart.show();
            }


        } catch (Exception ex ) {
            Log.e("PrivoRaError", ex.toString());
            ex.printStackTrace();
        }

        // Reached even after an exception, because the catch swallows it, so later refreshes are
        // never blocked.
        refreshing = false;
    }

    /**
     * Clears the row records, which the adapter fills again as it creates holders. Layers of type
     * 0 to 3 are rebound to the latest known session id; other types keep their own session. The
     * adapter is then told to rebuild its rows.
     */
    public void loadAnalyze(FBAnalyze analyze) {
        currentAnalyze = analyze;
        analyzeRowLayerArrayList.clear();

        FBAnalyzeLayer currentLayer;
        for (int k = 0; k < currentAnalyze.layers.length(); k++) {
            try {
                currentLayer = (FBAnalyzeLayer) currentAnalyze.layers.get(k);
                if (currentLayer.layer_type != null && currentLayer.layer_type.intValue() <= 3 && fbs.getLatestKnownSession() != null) {
                    currentLayer.session_id = fbs.getLatestKnownSession().getSessionID();
                }
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }
        analyzeRowsCellAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the matched model date and this layer's comparison templogs, estimated x and
     * look-ahead, so that the debounced refresh recomputes them for the new offset.
     */
    @Override
    public void offsetChanged(FBAnalyzeLayer layer) {
        fbs.analyzeManager.matchedModelDate = null;
        layer.compareTemplogs = null;
        layer.estimatedX = null;
        layer.lookAheadMinutes = null;
        this.triggerRefreshUI();
    }

    /**
     * Refreshes at once, without the 100 ms debounce.
     */
    @Override
    public void targetChanged(FBAnalyzeLayer layer) {
        this.refreshUI();
    }

    /**
     * Refreshes only the layer rows. Each refresh runs in its own try, so one failing row does not
     * stop the rest.
     */
    @Override
    public void evaluationChanged() {
        if (analyzeRowLayerArrayList != null && analyzeRowLayerArrayList.size() > 0) {
            for (int i = 0; i < analyzeRowLayerArrayList.size(); i++){
                try {
                    analyzeRowLayerArrayList.get(i).refresh();
                } catch (Exception ex) {
                    Log.e("PrivoRaError", ex.toString());
                    ex.printStackTrace();
                }
            }

        }
    }

    @Override
    public void tempHighlightClicked(Number start_time, String device_UUID, Date target, Number offset_time) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void editAnalyzeClicked() {
    }

    private void viewAllAnalysisTable() {
    }

    /**
     * Implemented by the host to handle the list and edit menu actions.
     */
    public interface AnalyzeActivityListener {
        void showAllAnalyses();
        void editAnalyzeClicked(int analyze_id);
    }

    /**
     * The view type equals the position, so each position gets its own holder and RecyclerView
     * never reuses one row's holder for another. onBindViewHolder does nothing because each holder
     * is configured when it is created.
     */
    public class AnalyzeWidgetCellAdapter extends RecyclerView.Adapter<DashboardWidgetCell>
    {
        int combined_widgets_height = 0;
        public AnalyzeRowLayer.AnalyzeLayerDelegate  layerDelegate;
        public AnalyzeRowChart.AnalyzeChartDelegate chartDelegate;

        private LayoutInflater getLayoutInflator(){
            return LayoutInflater.from(PrivoRaUtility.getCurrentActivity());
        }

        public void onBindViewHolder(DashboardWidgetCell holder, int position)
        {
        }

        // view type equals position: 0 is the title, then one row per layer, then the chart
        public DashboardWidgetCell onCreateViewHolder(ViewGroup parent, int currentIndex)
        {
            LayoutInflater inflator = getLayoutInflator();

            // Position 0 is the 40 dp title row, which is recorded so that refreshUI can refresh
            // it and count its height.
            if (currentIndex == 0){
                View rowView = inflator.inflate(R.layout.analyze_row_title, parent ,false);
                rowView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        (int) PrivoRaUtility.convertDPtoPX(40)
                ));
                analyzeRowTitleViewHolder = new AnalyzeRowTitle(rowView, PrivoRaUtility.getCurrentActivity());
                analyzeRowTitleViewHolder.setTitle(currentAnalyze.getAnalyzeTitle());

                return analyzeRowTitleViewHolder;
            } else if (currentIndex > 0 && currentIndex <= currentAnalyze.layers.length()) {
                FBAnalyzeLayer layer = null;

                try {
                    layer = (FBAnalyzeLayer) currentAnalyze.layers.get(currentIndex-1);
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }

                // Layer types 0 to 3 get a 110 dp layer row and type 4 gets a 50 dp session
                // compare row. Any other type falls through to return null.
                if (layer.layer_type.intValue() == 0 || layer.layer_type.intValue() == 1 || layer.layer_type.intValue() == 2 || layer.layer_type.intValue() == 3) {
                    View rowView = inflator.inflate(R.layout.analyze_row_layer, parent ,false);
                    rowView.setLayoutParams(new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            (int) PrivoRaUtility.convertDPtoPX(110)
                    ));
                    AnalyzeRowLayer layerViewHolder = new AnalyzeRowLayer(rowView);
                    layerViewHolder.setAnalyze(currentAnalyze);
                    layerViewHolder.setAnalyzeLayer(layer);
                    layerViewHolder.delegate = layerDelegate;

                    // Inserts at the layer's index so the list keeps layer order. ArrayList.add
                    // requires every lower index to be filled already, which holds when holders
                    // are created in position order.
                    analyzeRowLayerArrayList.add(currentIndex-1, layerViewHolder);
                    return layerViewHolder;
                } else if (layer.layer_type.intValue() == 4) {
                    View rowView = inflator.inflate(R.layout.analyze_session_compare_row_layer, parent ,false);
                    rowView.setLayoutParams(new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            (int) PrivoRaUtility.convertDPtoPX(50)
                    ));
                    AnalyzeRowCompareSession layerViewHolder = new AnalyzeRowCompareSession(rowView);
                    layerViewHolder.setAnalyzeLayer(layer);
                    layerViewHolder.delegate = layerDelegate;
                    analyzeRowLayerArrayList.add(currentIndex-1, layerViewHolder);
                    return layerViewHolder;
                }

            } else {
                // The final position is the chart row, which matches its parent's height until
                // refreshUI sets its height.
                View rowView = inflator.inflate(R.layout.analyze_row_chart, parent ,false);
                rowView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.MATCH_PARENT
                ));
                analyzeRowChart = new AnalyzeRowChart(rowView, PrivoRaUtility.getCurrentActivity(), chartDelegate);

                analyzeRowChart.loadAnalyze(currentAnalyze);
                return analyzeRowChart;

            }

            return null;
        }

        public int getItemViewType(int position) {

            return position;
        }

        /**
         * Counts the layers plus a title row and a chart row. For example, 3 layers give positions
         * 0 (title), 1 to 3 (layers) and 4 (chart). With no analysis loaded, the exception returns
         * 0.
         */
        public int getItemCount()
        {
            int count = 0;
            try {
                count = currentAnalyze.layers.length();
            } catch (Exception ex) {
                return count;
            }
            count += 2;
            return count;
        }
    }
}
