/*
 * Shows the current and lip temperatures of the service's active Spark device in a compact
 * dashboard row, with a button that shows or hides a readings table. refresh fetches the active
 * device from the shared service and caches channel 1 as the instant channel and channel 2 as the
 * lip channel. It then fills or hides each label pair depending on whether that channel has a
 * current temperature. A tap on either label of a pair sends the cached channel to the hosting
 * context through channelClicked, so these handlers do nothing until refresh has run. The table
 * button asks sparkDetailListener to flip visibility based on the mode the service reports.
 */
package io.privora.android.DashboardWidgets.SparkDetail;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.DashboardWidgets.Realtime.RealtimeTempsViewHolder;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;
import io.privora.android.models.Session;

public class SparkDetailViewHolder extends DashboardWidgetCell
{
    /**
     * The constructor takes this by casting the Context, so the context passed in must implement
     * OnDashboardWidgetCellInteraction or construction throws ClassCastException.
     */
    private RealtimeTempsViewHolder.OnDashboardWidgetCellInteraction dashboardWidgetCellInteraction;

    private Context context;

    private TextView lblSparkCurrentTemp;
    private TextView lblSparkCurrentTempLabel;
    private TextView lblLipTemp;
    private TextView lblLipTempLabel;
    private ImageButton btnTableToggle;
    /**
     * Set by refresh; it is null before refresh runs or while no active device exists, and then
     * taps on the matching labels do nothing.
     */
    private FBChannel instantChannel;
    private FBChannel lipChannel;
    private PrivoRaService mService;
    private int height;

    public SparkDetailViewHolder(View itemView, Context context) {
        super(itemView);

        this.context = context;

        mService = PrivoRaService.getInstance(context);
        this.dashboardWidgetCellInteraction = (RealtimeTempsViewHolder.OnDashboardWidgetCellInteraction)context;

        lblSparkCurrentTemp = itemView.findViewById(R.id.lblSparkCurrentTemp);
        lblSparkCurrentTempLabel = itemView.findViewById(R.id.lblSparkCurrentTempLabel);
        lblLipTemp = itemView.findViewById(R.id.lblSparkLIPTemp);
        lblLipTempLabel = itemView.findViewById(R.id.lblSparkLIPLabel);
        btnTableToggle = itemView.findViewById(R.id.btnTableToggle);

        // The value and its caption label forward the same instant channel, so a tap on either
        // reaches channelClicked.
        lblSparkCurrentTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dashboardWidgetCellInteraction !=  null && instantChannel != null)
                {
                    dashboardWidgetCellInteraction.channelClicked(instantChannel);
                }
            }
        });

        lblSparkCurrentTempLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dashboardWidgetCellInteraction !=  null && instantChannel != null)
                {
                    dashboardWidgetCellInteraction.channelClicked(instantChannel);
                }
            }
        });

        lblLipTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dashboardWidgetCellInteraction !=  null && lipChannel != null)
                {
                    dashboardWidgetCellInteraction.channelClicked(lipChannel);
                }
            }
        });

        lblLipTempLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dashboardWidgetCellInteraction !=  null && lipChannel != null)
                {
                    dashboardWidgetCellInteraction.channelClicked(lipChannel);
                }
            }
        });

        btnTableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the owner has not assigned the public listener field, the button does
                // nothing.
                if (sparkDetailListener == null)
                {
                    return;
                }

                // A non-zero mode means the table is currently shown
                Integer sparkTableMode = mService.getSparkTableWidgetMode();
                // A null mode is treated like zero, so a press with no stored mode asks for the
                // table to be shown.
                if (sparkTableMode != null && sparkTableMode != 0)
                {
                    sparkDetailListener.toggleSparkTable(false);
                }
                else
                {
                    sparkDetailListener.toggleSparkTable(true);
                }
            }
        });
    }

    public interface SparkDetailListener {
        void toggleSparkTable(boolean visible);
    }

    /**
     * Public field assigned by the owner; it is read on each toggle press, so it can be set after
     * construction.
     */
    public SparkDetailListener sparkDetailListener;

    public int getType() {
        return super.getType();
    }

    public void refresh()
    {
        super.refresh();

        FBDevice sparkDevice = mService.getActiveSpark();

        if (sparkDevice != null)
        {
            // Channel 1 feeds the current-temperature pair and channel 2 the lip pair; each pair
            // is hidden, not blanked, when its channel has no current temperature.
            instantChannel = sparkDevice.getChannel(1);
            FBTemp temp = instantChannel.getCurrentTemp();
            if (temp != null) {
                lblSparkCurrentTemp.setText(temp.formatTemperatureWithDegree());
                lblSparkCurrentTempLabel.setText(instantChannel.getLabel());
                lblSparkCurrentTemp.setVisibility(View.VISIBLE);
                lblSparkCurrentTempLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                lblSparkCurrentTemp.setVisibility(View.GONE);
                lblSparkCurrentTempLabel.setVisibility(View.GONE);
            }

            lipChannel = sparkDevice.getChannel(2);
            FBTemp lipTemperature = lipChannel.getCurrentTemp();
            if (lipTemperature != null)
            {
                lblLipTemp.setText(lipTemperature.formatTemperatureWithDegree());
                lblLipTempLabel.setText(lipChannel.getLabel());
                lblLipTemp.setVisibility(View.VISIBLE);
                lblLipTempLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                lblLipTemp.setVisibility(View.GONE);
                lblLipTempLabel.setVisibility(View.GONE);
            }
        }
        else
        {
            // Clearing the cached channels stops label taps from reporting channels of a device
            // that is gone; the current-temperature pair is blanked while the lip pair is hidden.
            instantChannel = null;
            lipChannel = null;
            lblSparkCurrentTemp.setText("");
            lblSparkCurrentTempLabel.setText("");
            lblLipTemp.setVisibility(View.GONE);
            lblLipTempLabel.setVisibility(View.GONE);
        }

        Session latestSession = mService.getLatestKnownSession();
        // The table button appears only when the latest known session has at least one instant
        // reading; a readings array of length 0 hides it.
        if (latestSession == null || latestSession.getInstantReadings().length() == 0)
        {
            this.btnTableToggle.setVisibility(View.GONE);
        }
        else
        {
            this.btnTableToggle.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        super.hide();
    }

    public void show()
    {
        itemView.setVisibility(View.VISIBLE);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // The height here is fixed at 50 dp converted to pixels rather than taken from the owner.
        params.height = (int) PrivoRaUtility.convertDPtoPX(50);
        itemView.setLayoutParams(params);
    }

    public int getHeight() {
        return super.getHeight();
    }
}
