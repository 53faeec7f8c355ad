/*
 * Shows a flowing grid of live temperature cells drawn from every channel of every one of the
 * user's devices, and sizes its dashboard row to fit. refresh rebuilds all cells, but only while
 * the row is visible. Channels from devices where isYoder() is true, source-1 channels and devices
 * whose model contains "FBXIR" are left out; disabled channels and channels without a reading get
 * a hidden cell. A tap maps the cell's index in the container back to its channel and passes it to
 * the host. When the number of visible cells changes, a local "FBWidgetChange" broadcast is sent.
 */
package io.privora.android.DashboardWidgets.Realtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;

import java.util.ArrayList;
import java.util.HashMap;

import org.apmem.tools.layouts.FlowLayout;

public class RealtimeTempsViewHolder extends DashboardWidgetCell {

    private int visibleCount = 0;
    private int max_height = 400;
    private Context context;
    private FlowLayout realtimeContainer;
    private PrivoRaService mService;
    private TextView txtWaitingMessage;
    private ArrayList<FBChannel> mChannels;
    OnDashboardWidgetCellInteraction mListener;
    private HashMap<String, String> overrideRealtimeIDs;


    // Broadcast Receivers
    private BroadcastReceiver mReceiver;

    /**
     * Needs the item's layout params to be RecyclerView.LayoutParams; any other type makes the
     * cast throw.
     */
    public void setHeight(int h) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        lp.height = h;
        itemView.setLayoutParams(lp);
    }

    @Override
    public void show() {
        itemView.setVisibility(View.VISIBLE);
        this.setHeight(this.getHeight());
    }


    @Override
    public void refresh() {
        // Skips rebuilding while the row is hidden.
        if(itemView.getVisibility() != View.VISIBLE){
            return;
        }

        this.loadDeviceChannels();

    }

    @Override
    public int getType(){
        return 1;
    }

    @Override
    public int getHeight() {
        // Snaps the row to 1–4 steps of 50dp based on the container's measured height, or 0 when
        // no cell is visible, and applies the result to the row as well. For example, if 50dp is
        // 150px, a 320px container is over 300 but not over 450, giving 450px; anything over 450
        // is capped at 600.
        int height = 0;
        if (visibleCount == 0) {
            height = 0;
        } else {
            int currHeight = realtimeContainer.getHeight();
            int height_50 = (int) PrivoRaUtility.convertDPtoPX(50);
            if(currHeight > height_50 *3) {
                height = height_50 * 4;
            }else if(currHeight > height_50 *2){
                height = height_50 *3;
            }else if(currHeight > height_50){
                height = height_50 *2;
            }
            else{
                height = height_50;
            }

        }
        setHeight(height);
        return height;
    }

    boolean refreshing;
    private void loadDeviceChannels(){

        // Clears the views and the channel list before inflating, so each pass starts empty.
        realtimeContainer.removeAllViewsInLayout();

        mChannels = new ArrayList<FBChannel>();


        if(this.context == null){
            refreshing = false;
            return;
        }
        boolean hasTemps = false;
        boolean hasHiddenTemp = false;

        // This local count is compared with the field at the end, so the broadcast goes out only
        // when the number of visible cells changes.
        int visibleCount = 0;
        for( FBDevice fd : this.mService.userDevices.getList()){
            boolean deviceYoder = fd.isYoder();

            for (FBChannel fc : fd.getSortedChannels().values()) {
                View cellView = LayoutInflater.from(this.context).inflate(R.layout.realtime_cell, null, false);
                TextView lblChannelRealtime = (TextView) cellView.findViewById(R.id.realtimeLabel);
                TextView lblChannelTemp = (TextView) cellView.findViewById(R.id.realtimeTemp);
                lblChannelRealtime.setText(fc.getLabel());
                FBTemp channelTemp = fc.getCurrentTemp();
                if(channelTemp != null && fc.getEnabled()){

                    //hide cells of Yoder devices, source 1 channels and FBXIR models
                    if(deviceYoder == false && fc.getSource() != 1 && !fd.getModel().contains("FBXIR")) {
                        String strTemp = channelTemp.formatTemperatureWithDegree();
                        hasTemps = true;
                        lblChannelTemp.setText(strTemp);



                        visibleCount++;
                    }else{
                        hasHiddenTemp = true;
                        // Skipped channels get no view and no mChannels entry, so child indexes
                        // and list positions stay in step.
                        continue;
                    }


                }else{
                    // A disabled channel or one with no reading still gets a child view, hidden
                    // with GONE, so it must still be added to mChannels below.
                    cellView.setVisibility(View.GONE);
                }


                // keep mChannels aligned with the container's child indexes
                mChannels.add(fc);
                realtimeContainer.addView(cellView);
                cellView.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

                cellView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The child index equals the channel's position in mChannels because each
                        // view and its channel are appended together.
                        Integer index = ((ViewGroup)v.getParent()).indexOfChild(v);
                        FBChannel clickedChannel = RealtimeTempsViewHolder.this.mChannels.get(index);
                        mListener.channelClicked(clickedChannel);
                    }
                });
            }

        }
        // The waiting message shows only when no channel had both a reading and the enabled flag,
        // whether shown or filtered out.
        if(hasTemps == false && hasHiddenTemp == false) {
            txtWaitingMessage.setVisibility(View.VISIBLE);
        }else{
            txtWaitingMessage.setVisibility(View.GONE);
        }

        if(visibleCount != this.visibleCount) {
            Log.d("PrivoRaDebug", "Notify the widget controller");
            Intent intent = new Intent("FBWidgetChange");
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
        this.visibleCount = visibleCount;
        refreshing = false;
        realtimeContainer.invalidate();
    }

    public interface OnDashboardWidgetCellInteraction {
        void channelClicked(FBChannel clickedChannel);
    }

    public RealtimeTempsViewHolder(View itemView, Context context) {

        // refresh runs at the end of construction, so the container, the message view and the
        // service must be assigned before it. The context must implement
        // OnDashboardWidgetCellInteraction, or the cast throws.
        super(itemView);
        this.context = context;
        this.realtimeContainer = (FlowLayout) itemView.findViewById(R.id.realtimeWidgetContainer3);
        this.txtWaitingMessage = (TextView) itemView.findViewById(R.id.textWaitingMessage);

        this.mService = PrivoRaService.getInstance(PrivoRaUtility.getApplication().getApplicationContext());
        this.mListener = (OnDashboardWidgetCellInteraction) context;
        this.overrideRealtimeIDs = new HashMap<String,String>();
        this.refresh();
    }

}
