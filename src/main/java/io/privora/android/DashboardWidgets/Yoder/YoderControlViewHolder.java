/*
 * Drives a dashboard card that extends the drive control view holder and shows a pit temperature,
 * a model string and two probe temperatures with their labels. The constructor looks up the views
 * and casts the context to OnYoderControlInteraction. It then wires the clicks: the pit reading
 * reports channel 1, and each probe's label or temperature reports channel 2 or 3. refresh() runs
 * the parent refresh, then fills every text view from the current drive device, falling back to
 * "-" or an empty string when a value cannot be read.
 */
package io.privora.android.DashboardWidgets.Yoder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import io.privora.android.DashboardWidgets.Drive.DriveControlViewHolder;
import io.privora.android.R;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;

public class YoderControlViewHolder extends DriveControlViewHolder {
    TextView lblPitTemp;
    TextView lblYoderModel;
    TextView lblChannel1Temp;
    TextView lblChannel1Label;
    TextView lblChannel2Temp;
    TextView lblChannel2Label;
    TextView lblDegreeSymbol;
    ImageButton btnDriveSettings;

    private Context context;

    OnYoderControlInteraction mListener;

    /**
     * Callback the hosting context implements to learn which channel of the drive device the user
     * tapped.
     */
    public interface OnYoderControlInteraction {
        void channelClicked(FBChannel channel);
    }

    public YoderControlViewHolder(View itemView, final Context context) {
        super(itemView, context);
        // The cast throws ClassCastException unless the context implements
        // OnYoderControlInteraction, so only such a context can build this holder.
        this.mListener = (OnYoderControlInteraction) context;

        lblPitTemp = (TextView) itemView.findViewById(R.id.lblPitTemp);
        lblYoderModel = (TextView) itemView.findViewById(R.id.txtYoderModel);
        lblChannel1Temp = (TextView) itemView.findViewById(R.id.lblChannel1);
        lblChannel1Label = (TextView) itemView.findViewById(R.id.lblChannel1Label);
        lblChannel2Temp = (TextView) itemView.findViewById(R.id.lblChannel2);
        lblChannel2Label = (TextView) itemView.findViewById(R.id.lblChannel2Label);

        lblDegreeSymbol = (TextView) itemView.findViewById(R.id.lblDegreeSymbol);

        lblPitTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device and channel are looked up at click time, so a tap reports the device
                // current at that moment rather than the one present at construction.
                FBChannel fbChannel = YoderControlViewHolder.this.getDriveDevice().getChannel(1);
                YoderControlViewHolder.this.mListener.channelClicked(fbChannel);
            }
        });

        lblChannel1Label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FBChannel fbChannel = YoderControlViewHolder.this.getDriveDevice().getChannel(2);
                YoderControlViewHolder.this.mListener.channelClicked(fbChannel);
            }
        });

        lblChannel1Temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The temperature forwards to the label's listener, so tapping either one reports
                // channel 2; the same pairing below reports channel 3.
                lblChannel1Label.callOnClick();
            }
        });

        lblChannel2Label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FBChannel fbChannel = YoderControlViewHolder.this.getDriveDevice().getChannel(3);
                YoderControlViewHolder.this.mListener.channelClicked(fbChannel);
            }
        });

        lblChannel2Temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblChannel2Label.callOnClick();
            }
        });

        this.context = context;
    }

    @Override
    public void refresh() {
        // The parent refresh runs first; the rest of the method reads getDriveDevice() and
        // getControlChannel() from the parent.
        super.refresh();
        // A null device or probe channel shows "-" and an empty label for the affected probes.
        try {
            FBDevice device = getDriveDevice();
            try {
                // The model label is cleared when the device log has no "yfbModel".
                lblYoderModel.setText(device.getDeviceLog().getString("yfbModel"));
            } catch (Exception ex) {
                lblYoderModel.setText("");
            }
            try {
                // A failure here is only logged, so the degree symbol keeps whatever text it
                // showed before.
                lblDegreeSymbol.setText(device.getDegreeTypeString());
            } catch (Exception ex) {
                Log.e("PrivoRaError", "Degree Symbol exception : "+ex);
            }


            // The pit reading comes from the parent's control channel, while a tap on the pit
            // label reports channel 1.
            FBChannel pitChannel = getControlChannel();
            String temp = null;
            try {
                // Any exception, including a null pitChannel or a missing current temperature,
                // leaves temp null, so the pit label shows "-".
                temp = PrivoRaUtility.formatTemp(pitChannel.getCurrentTemp().getTemperatureValue(), "0");
            } catch (Exception ex) { Log.d("ERR","ERR"); }
            if (temp == null) Log.d("ERR","ERR");
            lblPitTemp.setText((temp == null ? "-" : temp));

            // Guarding on device avoids an exception that would reach the outer catch and skip
            // every remaining label update.
            FBChannel probe1Channel = device == null ? null : device.getChannel(2);
            String probe1Temp = null;
            try {
                probe1Temp = PrivoRaUtility.formatTemp(probe1Channel.getCurrentTemp().getTemperatureValue(), "0");
            } catch (Exception e) { }
            lblChannel1Temp.setText((probe1Temp == null ? "-" : probe1Temp));
            // This runs after the temperature text is set. A null probe1Channel shows "-" and an
            // empty label.
            lblChannel1Label.setText(probe1Channel == null ? "" : probe1Channel.getLabel());

            FBChannel probe2Channel = device == null ? null : device.getChannel(3);
            String probe2Temp = null;
            try {
                probe2Temp = PrivoRaUtility.formatTemp(probe2Channel.getCurrentTemp().getTemperatureValue(), "0");
            } catch (Exception e) { }
            lblChannel2Temp.setText((probe2Temp == null ? "-" : probe2Temp));
            lblChannel2Label.setText(probe2Channel == null ? "" : probe2Channel.getLabel());


        } catch (Exception ex) { }
    }


    @Override
    public int getHeight() {
        // Returns the measured height of the root view, which Android reports as 0 until the view
        // has been laid out.
        return itemView.getHeight();
    }
}
