/*
 * Shows the user's known boards as a list and keeps that list current. onCreateView builds the
 * list from mService.userDevices. The list is rebuilt on a five-second timer started in onResume,
 * and also when local broadcasts report device changes. Rebuilds can start on the timer thread, so
 * refreshUI always posts the adapter work to the main thread. Taps on a row and the add menu item
 * go to the host activity through OnFragmentInteractionListener. The refresh menu item sends a
 * scan request as a local broadcast. Once location permissions are granted, the fragment starts a
 * scan through the service.
 */
package io.privora.android.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.R;
import io.privora.android.core.PrivoRaReceiver;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DevicesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DevicesFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Shared service from onCreateView; its userDevices feeds every rebuild, and scanDevices runs
     * after permissions are granted.
     */
    private PrivoRaService mService;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it listens only
     * while the fragment is in the foreground.
     */
    private PrivoRaReceiver mFBReceiver;

    private OnFragmentInteractionListener mListener;

    /**
     * Read only by mReceiver, which dismisses it on UIFireBoardsReady if it is showing.
     */
    private ProgressDialog mProgress;

    private ListView deviceList;
    private ArrayAdapter<FBDevice> listAdapter;
    private TextView emptyText;

    /**
     * One timer per view: onDestroyView cancels it and onCreateView makes a new one, since a
     * cancelled Timer accepts no more tasks.
     */
    private Timer deviceListRefreshTimer;
    /**
     * Recreated on every onResume because a TimerTask that has been cancelled cannot be scheduled
     * again.
     */
    private TimerTask deviceListRefreshTimerTask;

    public DevicesFragment() { }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DevicesFragment.
     */
    public static DevicesFragment newInstance(String param1, String param2) {
        DevicesFragment fragment = new DevicesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        mFBReceiver = new PrivoRaReceiver(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_devices, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh_devices:
                // request a BLE scan
                PrivoRaUtility.makeToast("Scanning for FireBoards...");
                // The fragment does not scan here; it only sends a local broadcast with action
                // "PrivoRaBluetoothEvent" and type "PrivoRaBLEScanRequest", which a receiver
                // registered for that action acts on.
                Intent broadCastIntent = new Intent("PrivoRaBluetoothEvent");
                broadCastIntent.putExtra("type", "PrivoRaBLEScanRequest");
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this.getContext());
                bm.sendBroadcast(broadCastIntent);
                return true;

            case R.id.action_add_device:
                // mListener is the host activity, set in onAttach.
                this.mListener.onAddPrivoRaClick();
                return true;
            default:
                break;
        }

        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        mService = PrivoRaService.getInstance(this.getContext());
        deviceList = (ListView) view.findViewById(R.id.devicesList);
        emptyText = (TextView) view.findViewById(R.id.emptyText);
        // Hidden until refreshUI decides whether there are any devices.
        emptyText.setVisibility(View.GONE);

        // The adapter starts empty; refreshUI fills it from the service.
        ArrayList<FBDevice> rowItems = new ArrayList<FBDevice>();
        listAdapter = new DeviceListAdapter(getActivity(), R.layout.devices_row, rowItems);
        deviceList.setAdapter(listAdapter);
        deviceList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mListener is cleared in onDetach, so a late click is ignored.
                if (null != mListener){
                    FBDevice selectedDevice = (FBDevice) parent.getItemAtPosition(position);
                    mListener.onDeviceSelected(selectedDevice);
                }
            }
        });

        // Only the timer is created here; its task is scheduled in onResume.
        deviceListRefreshTimer = new Timer();

        // Fills the list at once, before the first timer tick.
        refreshUI();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // UIWifiStatusUpdate is in the filter but has no case in mReceiver, so it causes no
        // refresh.
        IntentFilter filter = new IntentFilter("UIDevicesRefreshed");
        filter.addAction("UIWifiStatusUpdate");
        filter.addAction("UIFireBoardsReady");
        filter.addAction("UIDeviceLogUpdate");

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        bm.registerReceiver(mReceiver, filter);

        mFBReceiver.register();

        // refresh the device list every 5 seconds
        deviceListRefreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                refreshUI();
            }
        };

        // First run after 1 ms, then every 5000 ms on the timer's own thread, which is why
        // refreshUI posts its work to the main looper.
        deviceListRefreshTimer.scheduleAtFixedRate(deviceListRefreshTimerTask, 1, 5*1000);

    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
        bm.unregisterReceiver(mReceiver);
        mFBReceiver.unregister();
        // Cancel stops this task, and purge drops cancelled tasks from the timer queue. The timer
        // thread stays alive for the next onResume.
        deviceListRefreshTimerTask.cancel();
        deviceListRefreshTimer.purge();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the timer thread; the next onCreateView creates a new timer.
        deviceListRefreshTimer.cancel();
    }

    private void refreshUI(){
        // The timer thread may call this, and views and the adapter must only be touched on the
        // main thread, so the work is posted to the current activity's main looper.
        Handler mHandler = new Handler(PrivoRaUtility.getCurrentActivity().getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each refresh rebuilds the whole list, in the order that sortByTitle returns.
                listAdapter.clear();

                // Stays true only if the loop adds nothing, so an empty device list shows
                // emptyText and hides nothing else.
                boolean noDevices = true;

                ArrayList<FBDevice> userDevices = mService.userDevices.sortByTitle();

                for (FBDevice device: userDevices ) {
                    listAdapter.add(device);
                    noDevices = false;
                }

                emptyText.setVisibility((noDevices) ? View.VISIBLE : View.GONE);
            }
        });
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();

            switch (type) {
                // Both actions fall through to the same refresh.
                case "UIDevicesRefreshed":
                case "UIDeviceLogUpdate":
                    refreshUI();
                    break;
                case "UIFireBoardsReady":

                    // Dismisses the progress dialog only if one exists and is showing, then
                    // refreshes as the other cases do.
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }

                    refreshUI();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails here with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that clicks after detach are ignored by the null check in onItemClick.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onDeviceSelected(FBDevice device);
        void onAddPrivoRaClick();
    }

    /**
     * Binds each FBDevice to a devices_row view with title, board id, Bluetooth, wifi and battery
     * state.
     */
    public class DeviceListAdapter extends ArrayAdapter<FBDevice> {

        public DeviceListAdapter(Context context, int resource, List<FBDevice> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // assign the view we are converting to a local variable
            View v = convertView;
            // first check to see if the view is null. if so, we have to inflate it.
            // to inflate it basically means to render, or show, the view.
            if (v == null) {
                LayoutInflater l = LayoutInflater.from(getContext());
                v = l.inflate(R.layout.devices_row, null);
            }
        /*
         * Recall that the variable position is sent in as an argument to this method.
         * The variable simply refers to the position of the current object in the list. (The ArrayAdapter
         * iterates through the list we sent it)
         *
         * Therefore, i refers to the current Item object.
         */
            FBDevice i = getItem(position);

            // A null item returns the view unchanged, possibly still showing an earlier device.
            if (i != null) {

                TextView titleTextView = (TextView) v.findViewById(R.id.device_row_title);
                TextView boardIdTextView = (TextView) v.findViewById(R.id.device_row_board_id);
                TextView wifiTextView = (TextView) v.findViewById(R.id.device_row_wifi_status);
                TextView batteryPercentageTextView = (TextView) v.findViewById(R.id.device_row_battery_per);
                ImageView bluetoothImage = (ImageView) v.findViewById(R.id.device_row_bluetooth_icon);
                ImageView wifiImage = (ImageView) v.findViewById(R.id.device_row_wifi_icon);
                ImageView batteryImage = (ImageView) v.findViewById(R.id.device_row_battery_icon);


                // Any exception while binding is logged and the row is left as far as it got.
                try{
                    titleTextView.setText(i.getTitle());
                    boardIdTextView.setText(i.getBoardID());


                    if ( i.isBleConnected() ) {
                        bluetoothImage.setImageResource(R.drawable.bluetooth_connected);
                    } else {
                        bluetoothImage.setImageResource(R.drawable.bluetooth_disabled);
                    }

                    // Only the exact status "wifionline" shows the strength text. Otherwise the
                    // text is INVISIBLE, so it keeps its space, unlike the battery text, which
                    // uses GONE.
                    if ( i.getWifiStatus() != null && i.getWifiStatus().equals("wifionline")) {
                        wifiImage.setImageResource(R.drawable.wifi_connected);
                        wifiTextView.setText(i.getWifiStrength());
                        wifiTextView.setVisibility(View.VISIBLE);
                    } else {
                        wifiImage.setImageResource(R.drawable.wifi_disabled);
                        wifiTextView.setVisibility(View.INVISIBLE);

                    }

                    // A null value means the battery level is unknown.
                    Number vBattPer = i.getvBattPer();

                    // See if we know what the battery percentage of this device is
                    if (vBattPer == null) {
                        // Debug log only; the fallback icon follows.
                        Log.d("PrivoRaDebug", "vBattPer is null in devicesfragment");

                        // We dont, set it to the battery disabled icon, and set visibility to gone
                        batteryImage.setImageResource(R.drawable.battery_disabled);
                        batteryPercentageTextView.setVisibility(View.GONE);
                    } else {
                        // Set the battery percentage label
                        try {
                            // Pattern "#" with HALF_UP prints a whole number with no decimals.
                            DecimalFormat df = new DecimalFormat("#");
                            df.setRoundingMode(RoundingMode.HALF_UP);
                            // intValue drops any fraction, and the next line uses integer
                            // division, so ceil never changes the result: 57.8 gives 57, then 57 /
                            // 10 = 5, then 5.0 * 10 = 50.0.
                            int batteryValue = vBattPer.intValue();

                            // Round down to a multiple of 10 and clamp to 0..100
                            Number batteryPer = Math.ceil(batteryValue / 10) * 10;
                            // Clamps the tens value to 0..100. For example, 104 gives 100, and -15
                            // gives -15 / 10 = -1, then -10, then 0.
                            if (batteryPer.doubleValue() > 100) batteryPer = 100;
                            if (batteryPer.doubleValue() < 0 ) batteryPer = 0;

                            // Builds a drawable name such as "battery_50" from the tens value and
                            // resolves it through getResId against R.drawable.
                            int resId = PrivoRaUtility.getResId(String.format("battery_%s", df.format(batteryPer.intValue())), R.drawable.class);

                            batteryImage.setImageResource(resId);
                            batteryImage.setVisibility(View.VISIBLE);
                            batteryPercentageTextView.setVisibility(View.VISIBLE);

                            // Set the Battery Percentage display
                            batteryPercentageTextView.setText(String.format("%s%%", PrivoRaUtility.formatNumber(vBattPer, "0")));

                        } catch(Exception e){
                            // If the icon lookup or the formatting throws, the percentage is
                            // hidden and the disabled icon is shown.
                            batteryPercentageTextView.setVisibility(View.GONE);
                            batteryImage.setImageResource(R.drawable.battery_disabled);

                        }
                    }

                } catch(Exception e){
                    // Logs the error and still returns the view.
                    Log.e("PrivoRaError", String.format("Exception rendering deviceRow : %s", e));
                }
            }
            return v;
        }
    }

    /**
     * locationApproved stays true unless some result is PERMISSION_DENIED, whatever the
     * requestCode. An empty grantResults array therefore also counts as approved and starts the
     * scan.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean locationApproved = true;

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                locationApproved = false;
            }
        }

        if (locationApproved) {
            // Calls scanDevices with false.
            mService.scanDevices(false);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
