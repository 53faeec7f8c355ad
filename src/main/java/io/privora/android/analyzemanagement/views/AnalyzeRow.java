/*
 * A list row that shows an analysis title and, when tapped, makes that analysis the service's
 * active one. It then gives its lower-type layers the latest known session id and sends a local
 * "FBGoToAnalyzeActivity" broadcast. setAnalyze must be called before any tap, because onClick
 * reads the stored analysis.
 */
package io.privora.android.analyzemanagement.views;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.R;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

import org.json.JSONException;

public class AnalyzeRow extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Starts at -1 and changes only through setIndex; nothing in this class reads it.
     */
    private int index = -1;
    public int getIndex() {
        return index;
    }
    public void setIndex(int value) {
        index = value;
    }

    private FBAnalyze analyze;
    public void setAnalyze(FBAnalyze analyze) {
        this.analyze = analyze;
        // The title view is looked up again on every bind rather than cached in a field.
        TextView txt = (TextView)itemView.findViewById(R.id.txt_analyze_title);
        txt.setText(analyze.getAnalyzeTitle());
    }

    public AnalyzeRow(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        PrivoRaService service = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
        service.analyzeManager.activeAnalyze = analyze;

        for (int i = 0; i < analyze.layers.length(); i++) {   //fix session id
            try {
                FBAnalyzeLayer layer = (FBAnalyzeLayer)analyze.layers.get(i);
                // Only layers with a non-null type of 3 or below are rebound, and only while the
                // service knows a session. For example, a type 2 layer gets the latest session id
                // and a type 4 layer keeps its own.
                if (layer.layer_type != null && layer.layer_type.intValue() <= 3 && service.getLatestKnownSession() != null) {
                    layer.session_id = service.getLatestKnownSession().getSessionID();
                }
            } catch (JSONException e) {
                // A layer that fails to load is logged, and the loop goes on to the next one.
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }

        Intent intent = new Intent("FBGoToAnalyzeActivity");
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
        PrivoRaUtility.dismissKeyboard();
    }
}
