/*
 * Shows the probe channels of one device in a RecyclerView through ProbeListAdapter and opens
 * ProbeConfigurationEditActivity for the channel the user taps. The deviceID comes from saved
 * state or, on first creation, from intent extras. The adapter is built once from the device's
 * probe options list and is told to redraw on resume and on each local "UIProbeConfigUpdate"
 * broadcast.
 */
package io.privora.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.adapters.ProbeListAdapter;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBProbeOptions;

import java.util.ArrayList;

public class ProbeList
        extends AppCompatActivity
        implements ProbeListAdapter.ProbeViewHolder.ProbeClickedListener{

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private PrivoRaService mService;
    private String mDeviceID;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probe_list);

        mService = PrivoRaService.getInstance(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.probe_list_recycler_view);

        try {
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            layoutManager.onSaveInstanceState();
        } catch (Exception e) {
        }

        // Tells RecyclerView that changes to its items do not change its own size, so they do not
        // trigger a full layout pass.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        boolean didRestore = false;
        // Saved state takes precedence; the intent extras are read only on first creation or if
        // reading the bundle throws.
        if (savedInstanceState != null) {
            try {
                mDeviceID = savedInstanceState.getString("deviceID");
                didRestore = true;
            } catch (Exception e) {
            }
        }

        if (!didRestore) {
            Bundle extras = this.getIntent().getExtras();
            mDeviceID = extras.getString("deviceID");
        }

        // The adapter gets the list returned by getDeviceProbeOptions only once; later
        // notifyDataSetChanged calls redraw from that list and never fetch a new one.
        mAdapter = new ProbeListAdapter(getDeviceProbeOptions(), mDeviceID);
        mRecyclerView.setAdapter(mAdapter);
        IntentFilter filter = new IntentFilter("UIProbeConfigUpdate");
        // Unregistered in onDestroy, so channel labels refresh after edits made by the edit screen
        // while this list is in the back stack.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "UIProbeConfigUpdate":
                    mAdapter.notifyDataSetChanged();
            }
        }
    };

    private ArrayList<FBProbeOptions> getDeviceProbeOptions() {
        FBDevice dev = mService.userDevices.getItem(mDeviceID);
        return dev.getProbeOptions();
    }

    protected void onSaveInstanceState(Bundle icicle) {
        icicle.putString("deviceID", mDeviceID);
        super.onSaveInstanceState(icicle);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
        // Redraws on every return, e.g. after the edit screen closes, in case a broadcast was
        // missed.
        this.mAdapter.notifyDataSetChanged();
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Passes the same "deviceID" and "channelNumber" keys that ProbeConfigurationEditActivity
     * reads from its extras, with the channel taken from the tapped options.
     */
    public void OnProbeClicked(FBProbeOptions options) {
        Intent probeEdit = new Intent(this, ProbeConfigurationEditActivity.class);
        Bundle b = new Bundle();
        b.putString("deviceID", mDeviceID);
        b.putInt("channelNumber", options.getChannelNumber().intValue());
        probeEdit.putExtras(b);
        startActivity(probeEdit);
    }

}
