/*
 * A row for a comparison layer that shows the compared session's title, the number of enabled
 * channels and the offset in minutes. Its plus and minus buttons change the offset by 5 and report
 * through the layer delegate's offsetChanged. The channels button opens a picker dialog that calls
 * back into this row. setAnalyzeLayer and delegate must be set before the buttons are used.
 */
package io.privora.android.analyzemanagement.views.analyzeRows;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;
import io.privora.android.analyzemanagement.FBAnalyzeUtility;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.analyzemanagement.views.forms.CompareSessionTableViewHolder;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.Session;

import org.json.JSONException;

public class AnalyzeRowCompareSession extends DashboardWidgetCell
            implements CompareSessionTableViewHolder.CompareSessionTableViewDelegate {

    public AnalyzeRowLayer.AnalyzeLayerDelegate delegate;

    /**
     * Taken from the current activity when the row is constructed.
     */
    PrivoRaService fbs = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());
    Button btnSession;
    Button btnChannels;
    TextView lblCompareOffset;
    Button btnStepOffsetMinus;
    Button btnStepOffsetPlus;
    FBAnalyzeLayer analyzeLayer;

    public FBAnalyzeLayer getAnalyzeLayer() {
        return analyzeLayer;
    }
    public void setAnalyzeLayer(FBAnalyzeLayer analyzeLayer) {
        this.analyzeLayer = analyzeLayer;
    }

    /**
     * Passed to the channel dialog so that picks come back to this row's callbacks.
     */
    public CompareSessionTableViewHolder.CompareSessionTableViewDelegate compareDelegate = this;

    public AnalyzeRowCompareSession(View v) {
        super(v);

        btnSession = (Button)v.findViewById(R.id.btnCompareSession);
        btnChannels = (Button)v.findViewById(R.id.btnCompareChannels);
        lblCompareOffset = (TextView)v.findViewById(R.id.lblCompareOffset);
        btnStepOffsetMinus = (Button)v.findViewById(R.id.btnOffsetMinus);
        btnStepOffsetPlus = (Button)v.findViewById(R.id.btnOffsetPlus);

        btnSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the layer's own session id and the layer itself to edit.
                FBAnalyzeUtility.showCompareChannelsDialog(analyzeLayer.session_id, analyzeLayer,compareDelegate);
            }
        });

        btnStepOffsetMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down by 5 with no lower bound; for example, 0 becomes -5. The delegate is
                // then told so it can react to the new offset.
                analyzeLayer.offset = analyzeLayer.offset.intValue()-5;
                delegate.offsetChanged(analyzeLayer);
            }
        });

        btnStepOffsetPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps up by 5; for example, 10 becomes 15.
                analyzeLayer.offset = analyzeLayer.offset.intValue()+5;
                delegate.offsetChanged(analyzeLayer);
            }
        });


    }

    @Override
    public int getType() {
        return super.getType();
    }

    @Override
    public void refresh() {

        // Labels are filled only when a layer with a session id is set; the session title is
        // looked up by that id in the user's sessions.
        if (analyzeLayer != null && analyzeLayer.session_id != null) {
            Session session = fbs.userSessions.getItem(analyzeLayer.session_id.intValue());
            btnSession.setText(session.getTitle());

            Integer visibleChannels = 0;
            // Counts channels whose "enabled" is 1; entries that fail to parse are logged and not
            // counted.
            for (int i = 0; i < analyzeLayer.compare_session_channels.length(); i++) {
                try {
                    if (analyzeLayer.compare_session_channels.getJSONObject(i).getInt("enabled") == 1) {
                        visibleChannels++;
                    }
                }
                catch (JSONException ex) {
                    Log.e("PrivoRaError", ex.toString());
                    ex.printStackTrace();
                }
            }
            String value;
            // 1 shows "1 channel", 3 shows "3 channels", and 0 shows "Select Channels...".
            if (visibleChannels > 0) {
                value = String.format("%d channel%s", visibleChannels,visibleChannels > 1 ? "s" : "");
            }
            else {
                value = "Select Channels...";
            }
            btnChannels.setText(value);
            lblCompareOffset.setText(String.format("%s min", analyzeLayer.offset.toString()));
        }

        // The base refresh runs even when no layer is set.
        super.refresh();
    }



    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public int getHeight() {
        return super.getHeight();
    }

    @Override
    public void compareSessionPicked(FBAnalyzeLayer analyzeLayer) {

    }

    /**
     * After channels are picked, the labels are refreshed first and then the delegate is told
     * through offsetChanged.
     */
    @Override
    public void compareSessionChannelsPicked() {
        refresh();
        delegate.offsetChanged(analyzeLayer);
    }

    @Override
    public void deleteCompareLayer(FBAnalyzeLayer analyzeLayer) {

    }
}
