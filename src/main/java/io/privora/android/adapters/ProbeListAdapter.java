/*
 * Shows a device's probe channel options in a RecyclerView and forwards row taps to the hosting
 * ProbeList screen. The constructor filters the given list by the device's model, which it reads
 * from the service's user devices. Each view holder fills its labels from one FBProbeOptions and
 * reports clicks through ProbeClickedListener.
 */
package io.privora.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.ProbeList;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBProbeOptions;

import java.util.ArrayList;

public class ProbeListAdapter extends RecyclerView.Adapter<ProbeListAdapter.ProbeViewHolder> {
    private ArrayList<FBProbeOptions> mProbes;
    private String deviceID;
    private View.OnClickListener listener;

    /**
     * Filtering depends on the model. FBRFS keeps only the element at index 1, so the list must
     * hold at least two entries. FBXIR and FBXWP get an empty list, and any other model keeps the
     * list unchanged. The device ID must match an entry in userDevices, since its model is read
     * directly.
     */
    public ProbeListAdapter(ArrayList<FBProbeOptions> mProbes, String deviceID) {
        ArrayList<FBProbeOptions> filteredProbes = new ArrayList<>();

        FBDevice device = PrivoRaService.getInstance(null).userDevices.getItem(deviceID);
        if (device.getModel().equals("FBRFS")) {
            filteredProbes.add(mProbes.get(1));
            mProbes = filteredProbes;
        } else if (device.getModel().equals("FBXIR") || device.getModel().equals("FBXWP")) {
            mProbes = filteredProbes;
        }
        this.mProbes = mProbes;
        this.deviceID = deviceID;
    }

    @Override
    public ProbeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final ProbeViewHolder pvh = new ProbeViewHolder(inflater.inflate(R.layout.probe_list_row, parent, false));
        return pvh;
    }

    @Override
    public void onBindViewHolder(ProbeViewHolder holder, int position) {
        FBDevice device = PrivoRaService.getInstance(holder.context).userDevices.getItem(this.deviceID);
        boolean isRFS = device.getModel().equals("FBRFS");
        holder.bindProbeOptions(mProbes.get(position), deviceID);
    }

    @Override
    public int getItemCount() {
        // The count comes from the filtered list, so FBXIR and FBXWP devices show no rows.
        return mProbes.size();
    }


    public static class ProbeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final String PHOTO_KEY = "PHOTO";
        private final Context context;
        private TextView lblExtensions;
        private TextView lblProbeName;
        private TextView lblProbeType;
        private TextView lblOffset;
        private FBProbeOptions mProbeOptions;
        private PrivoRaService mService;
        private ProbeClickedListener listener;
        private String mDeviceID;

        /**
         * The row's context must be a ProbeList, which is cast and used as the click listener. Any
         * other context makes the cast throw ClassCastException.
         */
        public ProbeViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            mService = PrivoRaService.getInstance(this.context);
            lblProbeName = itemView.findViewById(R.id.txtProbeListChannelName);
            lblProbeType = itemView.findViewById(R.id.lblProbeType);
            lblExtensions = itemView.findViewById(R.id.lblExtensions);
            lblOffset = itemView.findViewById(R.id.lblOffset);
            ProbeList probeList = (ProbeList) context;
            itemView.setOnClickListener(this);
            listener = probeList;
        }

        @Override
        public void onClick(View view) {
            // Reports the options most recently bound to this holder, because recycled holders are
            // rebound by bindProbeOptions.
            listener.OnProbeClicked(mProbeOptions);
        }

        public void bindProbeOptions(FBProbeOptions probeOptions, String deviceID) {
            mProbeOptions = probeOptions;
            mDeviceID = deviceID;
            FBDevice device = mService.userDevices.getItem(mDeviceID);

            // The channel label is "Channel " followed by the number's toString, so channel 2
            // shows as "Channel 2".
            lblProbeName.setText(String.format("Channel %s", mProbeOptions.getChannelNumber().toString()));
            lblProbeType.setText(mProbeOptions.getProbeTypeAsString());
            lblExtensions.setText(probeOptions.getExtensionsAsString());
            lblOffset.setText(probeOptions.getOffsetAsString());
        }

        public interface ProbeClickedListener {
            void OnProbeClicked(FBProbeOptions probeOptions);
        }
    }
}
