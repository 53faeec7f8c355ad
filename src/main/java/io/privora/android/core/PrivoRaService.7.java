package io.privora.android.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.privora.android.models.DeviceCollection;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;
import io.privora.android.models.Session;
import io.privora.android.templogmanagement.FBTempLogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivoRaService implements PrivoRaAPI.apiRequests {

    private static Context mCtx;

    public DeviceCollection userDevices;
    private JSONObject wirelessDevicesInRange;
    public JSONObject userProfile;

    public FBTempLogManager fbTempLogManager;

    private int previousFragment;

    // used for charts/logs
    private HashMap<String, FBChartManager.TempCollection> mDeviceChartData;

    //Bluetooth
    private ArrayList<String> lowMTU;

    boolean pendingGapFill;

    boolean pendingShutdown;
    boolean apiReady;
    boolean applicationActive;

    private String pendingLoginEmail;
    private String pendingLoginPassword;

    private FBChannel editedChannel;

    /**
     * Turns server chart data into templogs off the UI thread. params[0] must be the chart
     * JSONArray and params[1] an Integer session id or null; the id chooses which UI update is
     * broadcast when the task finishes.
     */
    private final class loadChartDataTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            JSONArray chartArray = (JSONArray) params[0];
            Integer sessionID = (Integer) params[1];
            try {
                JSONObject tempData = PrivoRaUtility.transformChartDataToTempLogs(chartArray);

                // Devices are fed to the log manager in sorted key order, and each device's logs
                // in array order.
                ArrayList sortedDevices = PrivoRaUtility.sortJSONObjectByKeys(tempData);
                for (int i = 0; i < sortedDevices.size(); i++) {
                    String deviceID = sortedDevices.get(i).toString();
                    JSONArray deviceLogs = tempData.getJSONArray(deviceID);
                    for (int ii = 0; ii < deviceLogs.length(); ii++) {
                        JSONObject tempLog = (JSONObject) deviceLogs.get(ii);
                        fbTempLogManager.processTempLog(deviceID, tempLog, true);
                    }
                }
                Log.d("PrivoRaDebug", "Done loadChartData");

            } catch (Exception e) {
                Log.e("PrivoRaError", "Error in loadChartData : " + e.toString());
            }
            return sessionID;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null id means a historical load, not a session load. Receivers listen for the two
            // action names separately.
            if (result != null) {
                Intent intent = new Intent("UISessionChartUpdate");
                intent.putExtra("session_id", result);
                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
            } else {
                Intent intent = new Intent("UIHistoricalChartUpdate");
                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
            }
        }
    }

    /**
     * Asks for the session details and for the session chart as two separate API calls.
     */
    public void requestSessionDetail(Integer sessionID) {
        this.apiGetSessionDetail(sessionID);
        this.apiGetSessionChart(sessionID);
    }

    /**
     * Returns true only when the reading was passed to the templog store. It returns false for an
     * unparseable date, an instant reading, a reading with p=false, or any exception on the way.
     */
    public boolean handleTempLog(FBDevice device, String dateString, Double temperature, Integer degreeType, Integer channelNumber, String device_uuid, JSONObject tLog) {
        // tLog keys read here:
        // v - source, 2 marks an instant reading
        // p - whether the reading goes to the templog store
        // nfc - uid of the NFC tag the reading belongs to
        // date - time of the reading
        try {
            Date tStamp = PrivoRaUtility.dateFromString(dateString);
            Log.d("PrivoRaDebug", "receivedTemplog : " + device.getDeviceID() + " " + dateString + " " + temperature + " " + channelNumber + " " + device_uuid);
            if (tStamp != null) {
                // A channel seen for the first time is created locally with id -1 and a "Channel
                // N" label, then sent to the server. A missing "v" leaves the new channel's source
                // unset.
                FBChannel channel_RT = device.getChannel(channelNumber);
                // Pick some defaults if we haven't heard about any channels yet
                if ( channel_RT == null ) {
                    // New channel on our record
                    FBChannel newChan = new FBChannel();
                    newChan.setNumber(channelNumber);
                    newChan.setLabel(String.format("Channel %s", channelNumber));
                    newChan.setEnabled(true);
                    newChan.setDeviceID(device.getDeviceID());
                    newChan.setID(-1);
                    try {
                        newChan.setSource(tLog.getInt("v"));
                    } catch (JSONException e) {
                        Log.e("PrivoRaError", e.toString());
                    }

                    device.setChannel(newChan);
                    // Update server about this channel
                    this.apiUpdateChannel(device.getDeviceID(), FBChannel.toJSON(newChan).toString());
                }
                // Update the device degree type
                device.setDegreeType(degreeType);

                FBTemp tempUnit = new FBTemp(temperature, tStamp, degreeType);
                // Assign the temperature and per channel flags to our channel for realtime
                channel_RT = device.getChannel(channelNumber);
                if ( channel_RT != null ) {
                    channel_RT.setCurrentTemp(tempUnit);
                    try {
                        // A missing "v" means source 0, and a missing "p" means persist, so older
                        // payloads keep their old behaviour.
                        if ( tLog.has("v") ) channel_RT.setSource( tLog.getInt("v") );
                        else channel_RT.setSource(0);
                        if ( tLog.has("p") ) channel_RT.setRealtimePersist( tLog.getBoolean("p") );
                        else channel_RT.setRealtimePersist(true);
                    } catch (JSONException e) { }
                }
                boolean processTemplog = true;
                // An instant reading is stored on the latest session instead of the templog store
                if ( tLog.has("v") && tLog.getInt("v") == 2 ) {
                    processTemplog = false;
                    Session currSession = this.getLatestKnownSession();
                    tLog.put("device_uuid", device.getDeviceID());
                    tLog.put("created", tLog.getString("date"));
                    if ( tLog.has("nfc") ) {
                        tLog.put("nfcuid", tLog.getString("nfc"));

                        JSONArray nfcTags = getNFCTags();
                        // Every saved tag is checked, so if several share the uid, the last one's
                        // label wins.
                        for (int i = 0; i < nfcTags.length(); i++) {
                            JSONObject nfcTag = nfcTags.getJSONObject(i);
                            String nfc1 = nfcTag.getString("nfcuid");
                            String nfc2 = tLog.getString("nfcuid");
                            if ( nfc1.equals(nfc2) ) {
                                tLog.put("label", nfcTag.getString("label"));
                            }
                        }
                    }
                    // Count the readings before adding this one, so the table view flag is set
                    // only when a session gets its first instant reading.
                    int cc = currSession.getInstantReadings().length();
                    // Only readings dated after the session start are kept. Earlier ones, or ones
                    // at the exact start time, are dropped without notice.
                    if (PrivoRaUtility.secondsBetweenDates(currSession.getStartDate(), PrivoRaUtility.dateFromString((String) tLog.getString("created") )) > 0) {
                        currSession.addInstantReading(tLog);
                        if ( cc == 0 ) {
                            commitData("spark_table_view", "1");
                        }
                    }


                }
                // This runs after the instant-reading branch. Either v=2 or p=false is enough to
                // keep the reading out of the templog store.
                if ( tLog.has("p") && tLog.getBoolean("p") == false ) processTemplog = false;
                if ( processTemplog ) fbTempLogManager.processTempLog(device.getDeviceID(), tLog, true);

                try {
                    // A missing keep_alive value counts as off. Notification failures are caught
                    // here, so they don't change the return value.
                    if (readData("keep_alive") == null ? false : Boolean.parseBoolean(readData("keep_alive"))) {
                        String tempInfo = getCurrentTempsString();
                        PrivoRaUtility.updatePersistentNotification( (tempInfo.equals("") ? "Ready for temps" : tempInfo), "");
                    }
                } catch (Exception e) {
                    Log.e("PrivoRaError", "received templog exception: " + e.toString());
                }
                return processTemplog;
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", "received templog exception: " + e.toString());
        }
        return false;
    }

    /**
     * Merges one reporting device's beacon scan into wirelessDevicesInRange, keyed by serial
     * number. Entries stay in that map across calls and are updated in place.
     */
    public void processWirelessDevicesInRange(JSONObject devicesInRange, FBDevice fromDeviceID) {
        JSONArray deviceArray;
        Log.i("PrivoRaDebug", "Beacon: processWirelessDevicesInRange running");

        try {
            deviceArray = devicesInRange.getJSONArray("devices");
            for (int i = 0; i < deviceArray.length(); i++) {
                // Each advertised device has its own try, so one malformed entry doesn't stop the
                // rest of the scan.
                try {
                    JSONObject advertisingWirelessDevice = deviceArray.getJSONObject(i);
                    String serialNumber = advertisingWirelessDevice.getString("serial_number");
                    if (serialNumber != null) {
                        JSONObject pendingDevice = new JSONObject();
                        if (wirelessDevicesInRange.has(serialNumber)) {
                            pendingDevice = (JSONObject) wirelessDevicesInRange.getJSONObject(serialNumber);
                        } else {
                            // The empty object is stored before it is filled. The puts below
                            // change the entry already in the map.
                            wirelessDevicesInRange.put(serialNumber, pendingDevice);
                        }
                        pendingDevice.put("object", advertisingWirelessDevice);
                        pendingDevice.put("reporting_device", fromDeviceID.getDeviceID());

                        boolean is_claimed = false;
                        // check if its uuid is in our userDevices
                        if (advertisingWirelessDevice.has("uuid")) {
                            // An advertised uuid that isn't one of the user's devices causes an
                            // unpair request to the reporter and clears any earlier claimed mark.
                            FBDevice chn = userDevices.getItem(advertisingWirelessDevice.getString("uuid"));
                            if (chn != null) {
                                pendingDevice.put("claimed", true);
                                is_claimed = true;
                            } else {
                                sendSensorUnpairingRequest(fromDeviceID, advertisingWirelessDevice.getString("uuid"));
                                pendingDevice.remove("claimed");
                            }
                        }
                        // check if device is in our userDevices, then we have claimed it
                        FBDevice device_claimed = getPrivoRaBySerial(serialNumber);
                        if (device_claimed != null) {
                            pendingDevice.put("claimed", true);
                            is_claimed = true;
                        }
                        // The server is asked about claim status whenever the entry has no claimed
                        // mark. Each such pass also gives the entry a new random lowercase uuid.
                        if (!is_claimed) {
                            // We didnt catch this device advertising data to us by its serial
                            // So lets check our API for this device
                            if (!pendingDevice.has("claimed")) {
                                // claimed status will come back, but we only ask if its not already been asked
                                this.apiClaimedStatus(serialNumber);
                                Log.d("PrivoRaDebug", "Beacon: claimed status called " + serialNumber);
                                String chnUUID = UUID.randomUUID().toString().toLowerCase();
                                pendingDevice.put("uuid", chnUUID);
                            }
                        } else {
                            // claimed on this account, make sure its on this device too
                            FBDevice claimedFBDevice = getPrivoRaBySerial(serialNumber);
                            // If its not on A device on our device list -OR- it does not have a uuid already, then we add it as a new sensor on ourself (the reporter)
                            if ((userDevices.getItem(claimedFBDevice.getPairedToDeviceID()) == null) || (!advertisingWirelessDevice.has("uuid"))) {
                                claimedFBDevice.setPairedToDeviceID( fromDeviceID.getDeviceID() );
                                this.connectSensor(fromDeviceID, claimedFBDevice.getDeviceID(), claimedFBDevice.getBoardID());
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Elements that can't be read are skipped, so the list can be shorter than jArray.
     */
    private ArrayList arrayFromJSON(JSONArray jArray) {
        ArrayList aList = new ArrayList();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                aList.add(jArray.get(i));
            } catch (JSONException e) {
                Log.d("PrivoRaError", e.toString());
            }
        }
        return aList;
    }

    @Override
    protected void finalize() throws Throwable {
        unregisterReceivers();
        Log.d("PrivoRaDebug", "Finalize from PrivoRaService - Garbage Collector taking action");
        super.finalize();
    }

    public String getToken() {
        return readData("token");
    }

    public void triggerCommercialUserUI() {
        Log.d("PrivoRaDebug", "Changing to Commercial USER UI");
        Intent intent = new Intent("UICommercialUserActive");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    //Bluetooth
    public ArrayList<String> getSlowBluetoothModels () { return lowMTU; }

    /**
     * Replaces the whole list. Entries that throw are logged and skipped.
     */
    public void setSlowBluetoothModels (JSONArray modelNumbers) {
        lowMTU.clear();
        for ( int i=0; i<modelNumbers.length(); i++ ) {
            try {
                lowMTU.add( modelNumbers.getString(i) );
            } catch (Exception e) {
                Log.e("PrivoRaError", "Exception setting SlowBluetoothModels : "+e.toString());
            }
        }
    }


    public FBChannel getEditedChannel() {
        return editedChannel;
    }

    public void setEditedChannel(FBChannel editedChannel) {
        this.editedChannel = editedChannel;
    }

    public JSONObject getUserProfile() {
        try {
            // If stored userDetails is missing or won't parse, the last profile held in memory is
            // returned unchanged.
            userProfile = new JSONObject(readData("userDetails"));
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }
        return userProfile;
    }

    public String getPendingLoginPassword() {
        return pendingLoginPassword;
    }

    public void setPendingLoginPassword(String pendingLoginPassword) {
        this.pendingLoginPassword = pendingLoginPassword;
    }

    public String getPendingLoginEmail() {
        return pendingLoginEmail;
    }

    public void setPendingLoginEmail(String pendingLoginEmail) {
        this.pendingLoginEmail = pendingLoginEmail;
    }

    //BG Service
    public boolean isPendingShutdown() {
        return pendingShutdown;
    }

    public void setPendingShutdown(boolean pendingShutdown) {
        this.pendingShutdown = pendingShutdown;
    }

    public boolean isPendingGapFill() {
        return pendingGapFill;
    }

    public void setPendingGapFill(boolean pendingGapFill) {
        this.pendingGapFill = pendingGapFill;
    }

    public boolean isApiReady() {
        return apiReady;
    }

    public void setApiReady(boolean apiReady) {
        this.apiReady = apiReady;
    }

    public boolean isApplicationActive() {
        return applicationActive;
    }

    public void setApplicationActive(boolean applicationActive) {
        this.applicationActive = applicationActive;
    }


    public HashMap<String, FBChartManager.TempCollection> getmDeviceChartData() {
        return mDeviceChartData;
    }

    public void setmDeviceChartData(HashMap<String, FBChartManager.TempCollection> mDeviceChartData) {
        this.mDeviceChartData = mDeviceChartData;
    }

    public int getPreviousFragment() {
        return previousFragment;
    }

    public void setPreviousFragment(int previousFragment) {
        this.previousFragment = previousFragment;
    }

    /**
     * Returns false for an empty device list.
     */
    public boolean accountSupportsDrive() {
        boolean enable_drive_ui = false;
        for (FBDevice device : userDevices.getList()) {
            if (device.supportsDrive()) {
                enable_drive_ui = true;
            }
        }
        return enable_drive_ui;
    }


    /**
     * Order of choice: the stored device if its drive log is recent; otherwise the drive device
     * with the latest recent drive log; otherwise the first drive or Yoder device. Later devices
     * can replace that first pick only while no device seen so far has a recent drive log.
     */
    public FBDevice getDefaultDriveDevice() {
        FBDevice mainDevice = null;
        String storedDeviceID = readData("FBCurrentDriveDevice");
        try {
            Date lastEntry = null;
            boolean hasReadingsToday = false;

            for (FBDevice device : userDevices.getList()) {
                // Must equal the stored/current zone
                if ((storedDeviceID != null) && (device.getDeviceID().equals(storedDeviceID)) && (device.isDriveLogRecent())) return device;
                // This flag is set while iterating, so it only affects devices that come later in
                // the list.
                if (device.isDriveLogRecent()) hasReadingsToday = true;
                if ( (device.supportsDrive()) && (device.getDriveLog() != null) && (device.isDriveLogRecent()) ) {
                    Date lastEntry_NoChange = device.getDriveLogDate();
                    // Find the most recently accessed drive zone device available to us
                    if ((lastEntry == null) || (lastEntry_NoChange.after(lastEntry))) {
                        lastEntry = lastEntry_NoChange;
                        mainDevice = device;
                    }
                } else if ((device.supportsDrive() || device.isYoder()) ) {
                    // The first such device is taken as it is
                    if ( mainDevice == null ) {
                        mainDevice = device;
                        if ( device.getDeviceLogDate() != null ) {
                            lastEntry = device.getDeviceLogDate();
                        }
                        continue;
                    }
                    // Skip if a date is already held and this device's log is not recent, or if
                    // any recent drive reading was seen.
                    if ( ((lastEntry != null) && (!device.isDeviceLogRecent())) || (hasReadingsToday) ) continue;
                    // Find the most recently accessed device available to us
                    if ((lastEntry != null) && (!lastEntry.after(device.getDeviceLogDate()))) {
                        lastEntry = device.getDeviceLogDate();
                        mainDevice = device;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception getDefaultDriveDevice : %s", e));
        }
        return mainDevice;
    }

    /**
     * Returns the first device whose model contains "FBXIR" and that has recent temps or a recent
     * device log, checking them in getDeviceIDs order.
     */
    public FBDevice getActiveSpark() {
        FBDevice deviceZone;
        boolean foundSpark = false;
        for (String devSerial : userDevices.getDeviceIDs()) {
            deviceZone = (FBDevice) userDevices.getItem(devSerial);
            if ( (deviceZone.getModel() != null) && (deviceZone.getModel().contains("FBXIR")) ) {
                if ( (deviceZone.hasRecentTemps()) || (deviceZone.isDeviceLogRecent()) ) foundSpark = true;
            }
            if ( foundSpark ) return deviceZone;
        }

        // Fallback: the device named by the latest session's first instant reading. This is null
        // if that device isn't in userDevices.
        Session nowS = this.getLatestKnownSession();
        JSONArray irLog = nowS.getInstantReadings();
        if (irLog.length() > 0) {
            try {
                JSONObject mostRecent = irLog.getJSONObject(0);
                String device_uuid = mostRecent.getString("device_uuid");
                deviceZone = userDevices.getItem(device_uuid);
                return deviceZone;
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }
        return null;
    }

    public FBDevice getActiveDriveDevice() {
        FBDevice device = null;

        try {
            String deviceID = readData("FBCurrentDriveDevice");
            device = userDevices.getItem(deviceID);
            if ((device == null) || (!device.isDriveLogRecent()))  device = null;

            // If there is no default either, the NPE on getDeviceID is swallowed, nothing is
            // stored, and null is returned.
            if (device == null) {
                // fall back to the default drive device
                device = getDefaultDriveDevice();
                this.commitData("FBCurrentDriveDevice", device.getDeviceID());
            }
        } catch (Exception e) {}
        return device;
    }

    public void setActiveDriveDevice(String deviceID) {
        try {
            FBDevice device = userDevices.getItem(deviceID);
            // Only ids of devices in userDevices are stored. Unknown ids are ignored.
            if (device != null) this.commitData("FBCurrentDriveDevice", device.getDeviceID());
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception setActiveDriveDevice: " + e);
        }
    }

    // Get the collection of devices that support drive
    public ArrayList<FBDevice> getDriveEnabledDevices() {
        ArrayList<FBDevice> enabledDevices = new ArrayList<FBDevice>();
        try {
            for (FBDevice device : userDevices.getList()) {
                if (device.supportsDrive()) {
                    enabledDevices.add(device);
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception getDefaultDriveDevice : %s", e));
        }
        return enabledDevices;
    }

    /**
     * Builds "label: temperature + degree string" for each enabled channel that has a current
     * temp, joined with ", ". It returns an empty string when there is none or on any exception.
     */
    private String getCurrentTempsString() {
        String formatted = "";
        try {
            ArrayList tempChannels = new ArrayList<String>();
            for (FBDevice device : userDevices.getList()) {
                for (FBChannel channel : device.getSortedChannels().values()) {
                    FBTemp temp = channel.getCurrentTemp();
                    if (temp != null) {
                        if (channel.getEnabled()) {
                            String add = String.format("%s: %s%s", channel.getLabel(), temp.getTemperature(), temp.getDegreeString());
                            tempChannels.add(add);
                        }
                    }
                }
            }
            return TextUtils.join(", ", tempChannels);
        } catch (Exception e) {
        }
        return formatted;
    }

    private void startNoActivityCountdown() {

    }

    private void addReceiver(LocalBroadcastManager mgr) {

    }

    public void startForegroundService( ) {

    };

    public void resetBluetooth() {

    };

}
