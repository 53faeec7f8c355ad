/*
 * Starts gap fills for devices that report going offline, using local broadcasts. A "wifioffline"
 * status queues a timer per device and per paired sensor that asks the API for device details. The
 * next "UIDeviceUpdate" for an ID that still has a timer builds a request covering at most 7200
 * seconds, sends it through the service and clears the timer. A "GapFillSent" whose device is
 * still offline queues the detail request again after 70 seconds. A keep-alive polls every
 * device's wifi status, first after 10 seconds and then every 5 minutes. mTimers is the shared
 * state: an entry means a gap fill is awaited for that ID, and it also blocks duplicate timers.
 */
package io.privora.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.models.FBDevice;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivoRaGapFill {

    /**
     * We create a ASAP Handler to start requesting devices that have been reported to have
     * gone offline
     */
    private HashMap<String, Runnable> mTimers;
    /**
     * Posting on the main looper runs every gap-fill runnable on the same thread as the receiver
     * callbacks, so mTimers is only touched from one thread.
     */
    private Handler mHandler = new Handler(PrivoRaUtility.getApplication().getMainLooper());
    /**
     * Keys and values are both the device ID; an entry is added on an offline report and dropped
     * on any other status.
     */
    private HashMap<String, String> mOfflineDevices;
    /**
     * Static, so each new instance overwrites it, and getInstance compares callers against
     * whichever service was stored last.
     */
    private static PrivoRaService mService;

    /**
     * 7200 seconds is 2 hours.
     */
    public int gap_fill_time_interval = 7200; // Each gap fill will span 2 hours
    private Handler mKeepAliveHandler;
    private Runnable mKeepAlive;

    /**
     * Drops any pending keep-alive and posts mKeepAlive again after interval ms.
     */
    public void restartKeepAlive(int interval, boolean isRecursive) {
        // Cancels everything on the old handler before replacing it, so only one keep-alive chain
        // is pending at any time.
        if (mKeepAliveHandler != null) {
            mKeepAliveHandler.removeCallbacksAndMessages(null);
            mKeepAliveHandler = null;
        }

        mKeepAliveHandler = new Handler(PrivoRaUtility.getApplication().getMainLooper());
        Log.d("PrivoRaDebug", "Scheduling another GapFill safety timer");
        mKeepAliveHandler.postDelayed(mKeepAlive, interval);
    }

    public PrivoRaGapFill(PrivoRaService service) {
        mTimers = new HashMap<>();
        mOfflineDevices = new HashMap<>();
        mService = service;

        // Remove ALL listeners from this receiver
        try {
            // Unregistering first keeps this receiver from being registered twice; if it was never
            // registered, the exception is only logged.
            LocalBroadcastManager.getInstance(PrivoRaUtility.getApplication()).unregisterReceiver(mReceiver);
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", "Trying to unregister gapfill receiver");
        }

        IntentFilter filter = new IntentFilter("UIWifiStatusUpdate");
        filter.addAction("UIDeviceUpdate");
        filter.addAction("GapFillSent");
        filter.addAction("UISessionCreated");
        LocalBroadcastManager.getInstance(PrivoRaUtility.getApplication()).registerReceiver(mReceiver, filter);

        // Schedule a sanity check for Gap fill!
        mKeepAlive = new Runnable() {
            @Override
            public void run() {
                // Asks for the status of every known device; any that answers "wifioffline" comes
                // back through UIWifiStatusUpdate and starts a gap fill.
                for (String deviceID : mService.userDevices.getKeys()) {
                    mService.requestWifiStatus(deviceID);
                }

                // Re-posts itself every 300000 ms (5 minutes), which keeps the poll running until
                // the handler's callbacks are removed.
                restartKeepAlive(300000, true);
            }
        };
        // Must come after mKeepAlive is assigned, because postDelayed posts the field's current
        // value; the first poll runs 10 seconds after construction.
        restartKeepAlive(10000, false);
    }

    /**
     * Drops the ID's entry so setGapFillTimer will accept it again, and cancels the runnable if it
     * has not run yet; any exception is only logged.
     */
    public void removeTimer(String deviceID) {
        try {
            Runnable r = mTimers.remove(deviceID);
            mHandler.removeCallbacks(r);
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", "Attempting to remove gapfill timer : " + ex.toString());
        }
    }

    private void scheduleGapFill(String deviceID, int delay) {
        // A null result means a timer for this ID already exists, so nothing more is posted.
        Runnable r = setGapFillTimer(PrivoRaUtility.getApplication(), deviceID);

        if (r == null)
            return;

        mHandler.postDelayed(r, delay);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case "GapFillSent" : {

                    // Reached after a gap-fill request has gone out; the timer is reset so a new
                    // one can be made below.
                    String deviceID = intent.getStringExtra("deviceID");

                    // Always reset this timer
                    removeTimer(deviceID);

                    boolean isOnline = false;

                    /**
                     * Check if the device is online as of this exact moment.
                     */

                    // Verify the device actually exists
                    try {
                        // A device missing from userDevices, or an exception here, leaves isOnline
                        // false, so the retry below still happens.
                        FBDevice device = mService.userDevices.getItem(deviceID);

                        if (device != null) {
                            isOnline = mService.privoraOnWifi(deviceID);
                        }
                    }
                    catch (Exception ex) {
                        Log.e("PrivoRaError", "Error determining if gap fill device is still offline : " + ex.toString());
                    }

                    if (!isOnline) {
                        // The gap fill seems to have taken so long to fill we are still offline. Let's try again.
                        scheduleGapFill(deviceID, 70000);
                    }
                }
                break;
                case "UIWifiStatusUpdate" : {
                    Log.d("PrivoRaDebug", "GapFill controller received a wifistatus update");

                    // TODO: We should include an API callback which will answer the question with 100% certainty.
                    String deviceID = intent.getStringExtra("device_id");
                    String wifi_status = intent.getStringExtra("status");

                    // Only the exact status "wifioffline" with a known ID starts a gap fill; every
                    // other status falls to the reset branch.
                    if (deviceID != null && wifi_status.equals("wifioffline")) {
                        mOfflineDevices.put(deviceID, deviceID);

                        // Always reset this timer
                        removeTimer(deviceID);

                        // Try to schedule a gap fill for this device
                        Runnable r = setGapFillTimer(mService.getContext(), deviceID);

                        // The 2-second delay applies only when this call created the timer; an
                        // existing one was already removed just above, so a timer is normally made
                        // here.
                        if (r != null)
                            mHandler.postDelayed(r, 2000);


                        FBDevice device  = mService.userDevices.getItem(deviceID);

                        // Each paired sensor gets its own timer, keyed by the "uuid" of its JSON
                        // entry, so sensors are filled next to their device.
                        if (device != null && device.getPairedSensors() != null && device.getPairedSensors().length() > 0) {
                            for (int i = 0; i < device.getPairedSensors().length(); i++) {
                                String sensorID = null;

                                try {
                                    sensorID = device.getPairedSensors().getJSONObject(i).getString("uuid");
                                } catch (JSONException e) {
                                    Log.e("PrivoRaError", e.toString()); e.printStackTrace();
                                }

                                // Always reset this timer
                                removeTimer(sensorID);

                                Runnable s = setGapFillTimer(mService.getContext(), sensorID);

                                if (s != null)
                                    mHandler.postDelayed(s, 2000);

                                Log.d("PrivoRaDebug", "GapFill started for sensor " + sensorID);

                            }
                        }
                    }
                    else {
                        // Treats the report as a false alarm: clears the service's pending flag,
                        // cancels any queued detail request and forgets the device.
                        mService.pendingGapFill = false;

                        // It could have been a false alarm, reset this timer
                        // Remove this timer and remove from offline devices
                        Runnable r = mTimers.get(deviceID);

                        if (r != null)
                            mHandler.removeCallbacks(r);

                        removeTimer(deviceID);

                        mTimers.remove(deviceID);

                        if (mOfflineDevices.containsKey(deviceID))
                            mOfflineDevices.remove(deviceID);
                    }
                }
                break;
                case "UIDeviceUpdate" : {
                    // We now have a device update!
                    try {
                        // A missing "data" extra ends the case with no request.
                        String jsonData = intent.getStringExtra("data");

                        if (jsonData == null)
                            break;

                        JSONObject jsonDevice = new JSONObject(jsonData);
                        // A uuid not found in userDevices leaves device null, and the next call
                        // throws into the outer catch, which only logs.
                        FBDevice device = mService.userDevices.getItem(jsonDevice.getString("uuid"));


                        FBDevice targetDevice = device;

                        // A sensor's request is sent through its paired device when that device is
                        // still listed; otherwise it goes to the sensor itself.
                        if (device.isSensor()) {
                            Log.d("PrivoRaDebug", "GapFill for Sensor " + device.toString());
                            FBDevice dev = mService.userDevices.getItem(device.getPairedToDeviceID());

                            // Verify that the paired Device is still in the list
                            if (dev == null)
                                targetDevice = device;
                            else
                                targetDevice = dev;
                        }

                        Log.d("PrivoRaDebug", "GapFill Device is " + device);

                        // Defaults to the creation time and is replaced by "last_templog" only
                        // when that field holds a String.
                        DateTime last_available = new DateTime(jsonDevice.get("created"));

                        try {
                            // last_templog may be missing; fall back to the creation date.
                            if (jsonDevice.get("last_templog") instanceof String)
                                last_available = new DateTime(jsonDevice.get("last_templog"));
                            else
                                last_available = new DateTime(jsonDevice.get("created"));
                        } catch (Exception ex) {
                            Log.e("PrivoRaError", "Exception in UI_DEVICE_UPDATE : " + ex);
                        }

                        String deviceID = null;
                        try {
                            deviceID = jsonDevice.getString("uuid");

                            // No timer means no gap fill was asked for this ID, so the update is
                            // ignored.
                            if (!mTimers.containsKey(deviceID)) {
                                Log.d("PrivoRaDebug", "UI_DEVICE_UPDATE received by GapFill, but no timer existed");
                                break;
                            }
                        } catch (JSONException e) {
                            break;
                        }

                        // Setup our request for data within a 7200 second window
                        DateTime end = new DateTime();
                        DateTime start = null;

                        // Example: a last log 5 hours ago gives 18000 > 7200, so start is now
                        // minus 7200 seconds; a log 30 minutes ago gives 1800, so start is that
                        // log time.
                        if (Seconds.secondsBetween(last_available, end).getSeconds() > 7200)
                            start = end.minusSeconds(7200);
                        else
                            start = last_available;

                        String formatted_start = PrivoRaUtility.formatDateUTC(start.toDate(), "yyyy-MM-dd HH:mm:ss Z");
                        String formatted_end = PrivoRaUtility.formatDateUTC(end.toDate(), "yyyy-MM-dd HH:mm:ss Z");

                        // Prepare the JSON request body
                        JSONObject jsonRequest = new JSONObject();
                        jsonRequest.put("request_type", "getautofillrx");
                        jsonRequest.put("startdate", formatted_start);
                        jsonRequest.put("enddate", formatted_end);
                        jsonRequest.put("source", "bluetooth");

                        // For a sensor the request type is overwritten and the sensor's uuid is
                        // added, since the request goes to its paired device.
                        if (device.isSensor()) {
                            jsonRequest.put("request_type", "getrfautofillrx");
                            jsonRequest.put("uuid", device.getDeviceID());
                        }

                        Log.d("PrivoRaDebug", "GFSTATS: Gap Fill request prepared, sending to PrivoRa : " + deviceID);
                        Log.d("PrivoRaDebug", "GFSTATS: Request : " + jsonRequest.toString());

                        mService.sendDatatoPrivoRa(targetDevice, jsonRequest.toString());
                        // Clears the timer of the device the update was about, which is the
                        // sensor, not the device the request went to.
                        removeTimer(device.getDeviceID());

                    } catch (Exception ex) {
                        Log.e("PrivoRaError", "Gap Fill Received a Device Update: " + ex.toString());
                     }
                }
                break;
            }
        }
    };

    /**
     * Returns null when the ID already has an entry, which stops duplicate timers. The runnable
     * does not remove its own entry, so the entry stays after it runs; that is what lets the later
     * UIDeviceUpdate find it.
     */
    private Runnable setGapFillTimer(Context ctx, final String _deviceID) {
        if (!mTimers.containsKey(_deviceID)) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mService.apiGetDeviceDetail(_deviceID);
                    Log.d("PrivoRaDebug", "GapFill requesting Device Details from API for device " + _deviceID);
                }
            };
            mTimers.put(_deviceID, r);
            return r;
        }

        return null;
    }

    public void unregisterListeners() {
        try {
            LocalBroadcastManager.getInstance(PrivoRaUtility.getApplication()).unregisterReceiver(mReceiver);
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", "unregisterListeners gapfill :" + ex.toString());
        }
    }

    // This object can be reinstantiated by just calling the getInstance method once again
    private static PrivoRaGapFill mInstance = null;
    /**
     * Recreates the instance when a different service is passed: the old receiver and keep-alive
     * are stopped first, and the new constructor then stores the new service.
     */
    public synchronized static PrivoRaGapFill getInstance(PrivoRaService service) {
        if (mInstance == null)
            mInstance = new PrivoRaGapFill(service);
        else if (!mService.equals(service)) {
            mInstance.unregisterListeners();
            if (mInstance.mKeepAliveHandler != null)
                mInstance.mKeepAliveHandler.removeCallbacksAndMessages(null);
            mInstance = null;
            mInstance = new PrivoRaGapFill(service);
        }

        return mInstance;
    }

    /**
     * Forgets every timer entry so setGapFillTimer accepts every ID again; runnables already
     * posted on mHandler are not touched.
     */
    public void resetGapFill() {
        mTimers.clear();
    }
}
