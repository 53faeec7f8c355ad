package io.privora.android.core;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.privora.android.PrivoRaApplication;
import io.privora.android.models.DeviceCollection;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBDevice;
import io.privora.android.models.SessionCollection;
import io.privora.android.templogmanagement.FBTempLogManager;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

/**
 * Each api* method only broadcasts a request intent in-process through LocalBroadcastManager and
 * does not wait for a reply. The class also holds the signed-in user's devices, sessions and
 * profile.
 */
public class PrivoRaService implements PrivoRaAPI.apiRequests {
    public DeviceCollection userDevices;
    boolean notificationTokenPosted;
    private HashMap<String, FBChartManager.TempCollection> mDeviceChartData;
    public FBTempLogManager fbTempLogManager;
    public SessionCollection userSessions;
    public JSONObject userProfile;
    private Boolean[] isReady;
    /**
     * These helpers are static, so they are shared by every instance of this class.
     */
    private static PrivoRaBluetooth fbBLE;
    private static PrivoRaMQTT fbMQTT;
    private static PrivoRaGapFill fbGapFill;
    private static Context mCtx;
    /**
     * Reset to 0 whenever a new scan starts.
     */
    private int numberOfFireBoardsIdentified;
    private Boolean authenticated;
    /**
     * Token update held back until the API is ready and authenticated.
     */
    private Intent queuedNotificationTokenUpdateIntent;
    private boolean askingPermission;
    private static WifiManager mWifiManager;

    @Override
    public void apiDeviceActivate(String deviceID, String newDevice) {
        Intent i = apiIntent("PrivoRaDeviceActivate");
        i.putExtra("deviceID", deviceID);
        i.putExtra("newDevice", newDevice);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateNFCTag(String nfcData) {
        Intent i = apiIntent("FBAPINFCTagUpdate");
        i.putExtra("nfcData", nfcData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void apiDeviceDeactivate(String deviceID) {
        Intent i = apiIntent("PrivoRaDeviceDeactivate");
        i.putExtra("deviceID", deviceID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateProbeConfig(String deviceID, String probeConfig) {
        Intent i = apiIntent("PrivoRaUpdateProbeConfig");
        i.putExtra("deviceID", deviceID);
        JSONObject j = new JSONObject();
        // probeConfig is stored as a string value, giving {"options":"<probeConfig>"}. If building
        // the JSON fails, nothing is broadcast.
        try {
            j.put("options", probeConfig);
            i.putExtra("probeConfig", j.toString());
            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void apiGetSessionDetail(Integer sessionID) {
        Intent i = apiIntent("FBAPIGetSessionDetail");
        i.putExtra("sessionID", sessionID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetLatestSession() {
        Intent i = apiIntent("FBAPIGetLatestSession");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetSessionShare(Integer sessionID) {
        Intent i = apiIntent("FBAPIGetSessionShare");
        i.putExtra("sessionID", sessionID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetSessionChart(Integer sessionID) {
        Intent i = apiIntent("FBAPIGetSessionChart");
        i.putExtra("sessionID", sessionID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void sendAccountMQ(String packet) {
        Intent i = apiIntent("FBAPISendAccountMQ");
        i.putExtra("message", packet);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void sendDeviceMQ(String deviceID, String message) {
        Intent i = apiIntent("FBAPISendDeviceMQ");
        i.putExtra("deviceID", deviceID);
        i.putExtra("message", message);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetDeviceDriveData(String deviceID, String deviceStartTime, String deviceStopTime) {
        Intent i = apiIntent("PrivoRaGetDeviceDriveData");
        i.putExtra("deviceID", deviceID);
        i.putExtra("startDate", deviceStartTime);
        i.putExtra("stopDate", deviceStopTime);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetHistoricalChart(String device_channels, String time_range) {
        Intent i = apiIntent("FBAPIGetHistoricalSessionChart");
        i.putExtra("device_channels", device_channels);
        i.putExtra("time_range", time_range);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }



    @Override
    public void apiClearToken() {
        Intent i = apiIntent("FBAPIReset");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiStart() {
        // When the API service is already running, "APIReady" is broadcast directly so listeners
        // proceed as if it had just started.
        if (!PrivoRaUtility.isMyServiceRunning(PrivoRaAPI.class)) {
            ((PrivoRaApplication) getApplicationContext()).startAPIService();
        } else {
            Intent intent = new Intent("PrivoRaAPIEvent");
            intent.putExtra("type", "APIReady");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void apiStop() {
        Intent i = apiIntent("FBAPIDisconnect");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateDriveProgram(String program) {
        Intent i = apiIntent("FBDriveProgramUpdate");
        i.putExtra("program", program);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiDeleteDriveProgram(String programData) {
        Intent i = apiIntent("FBDriveProgramDelete");
        i.putExtra("deleteData", programData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void apiUpdateSession(Integer sessionID, String sessionData) {
        Intent i = apiIntent("FBAPIUpdateSession");
        i.putExtra("sessionID", sessionID);
        i.putExtra("sessionData", sessionData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void apiDeleteSession(Integer sessionID) {
        Intent i = apiIntent("FBAPIDeleteSession");
        i.putExtra("sessionID", sessionID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
        // The local session is removed right after the request is broadcast, without waiting for
        // the API's result.
        userSessions.removeItem(sessionID);
    }

    @Override
    public void apiDeleteInstantReading(Integer deviceID, String instantReadingTs) {
        Intent i = apiIntent("FBAPIDeleteInstantReading");
        i.putExtra("sessionID", deviceID);
        i.putExtra("instantReadingData", instantReadingTs);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void updateSessionNote(Integer sessionID, String note) {
        Intent i = apiIntent("FBAPIUpdateSessionNote");
        i.putExtra("sessionID", sessionID);
        i.putExtra("noteData", note);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateChannel(String deviceID, String channelData) {
        Intent i = apiIntent("FBAPIUpdateChannel");
        Log.d("channelData", channelData);
        i.putExtra("deviceID", deviceID);
        i.putExtra("channelData", channelData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
        // The updated channels are also pushed straight to the device, in addition to the API
        // request.
        sendChannelstoPrivoRa(userDevices.getItem(deviceID), false);
    }

    @Override
    public void apiUpdateAccount(String accountData) {
        Intent i = apiIntent("FBAPIUpdateAccount");
        i.putExtra("accountData", accountData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    @Override
    public void apiUpdateNotificationToken(String token, Boolean delete) {
        Intent i1 = apiIntent("FBNotificationTokenUpdate");
        String versionName = null;
        try {

            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception apiUpdateNotificationToken : %s", e));
            try {
                // The fallback is an empty version so app_version is still sent when the package
                // lookup fails.
                versionName = "";
            } catch (Exception ignored) {
            }


        }
        try {
            JSONObject j1 = new JSONObject();
            j1.put("token", token);
            // A delete always goes through. It clears the stored token and sends only the token
            // and the delete flag, with no device details.
            if (delete) {
                j1.put("delete", "true");
                commitData("notificationToken", null);
            } else {
                String existingToken = readData("notificationToken");
                //Only send the token when it changed or has not been posted yet.
                if (existingToken == null || !existingToken.equals(token) || !notificationTokenPosted) {
                    commitData("notificationToken", token);
                } else {
                    return;
                }
                String osData = "Android " + Build.VERSION.RELEASE;
                // SECURITY_PATCH exists only from API 23, so older devices send just "Android
                // <release>".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    osData = osData + "|" + Build.VERSION.SECURITY_PATCH;
                }
                j1.put("operating_system", osData);
                j1.put("description", Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL);
                j1.put("app_version", versionName);
            }
            i1.putExtra("tokenData", j1.toString());
            // This is set even when the intent is only queued. A later call with the same token
            // then returns early and does not post it again.
            notificationTokenPosted = true;
            if (isApiReady() && authenticated)
                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i1);
            else queuedNotificationTokenUpdateIntent = i1;
        } catch (Exception y) {
            Log.e("PrivoRaError", "Exception updating notification token : " + y.toString());
        }
    }

    @Override
    public void apiResetPassword(String postData) {
        Intent i = apiIntent("FBAPIPasswordReset");
        i.putExtra("submitData", postData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateDevice(String deviceID, String deviceData) {
        Intent i = apiIntent("FBAPIDeviceUpdate");
        i.putExtra("deviceID", deviceID);
        i.putExtra("deviceData", deviceData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetDeviceDetail(String deviceID) {
        Intent i = apiIntent("PrivoRaGetDeviceDetail");
        i.putExtra("deviceID", deviceID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetUserDetails(boolean CheckExpired) {
        Intent i = apiIntent("PrivoRaGetUserProfile");
        // The "reset" extra is present only when CheckExpired is true.
        if (CheckExpired) i.putExtra("reset", true);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetUserAnalyses() {
        Intent i = apiIntent("PrivoRaGetUserAnalyses");
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiUpdateUserAnalyses(String postData) {
        Intent i = apiIntent("PrivoRaUpdateUserAnalyses");
        i.putExtra("analysesData", postData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiGetDeviceRecovery(String deviceID) {
        Intent i = apiIntent("PrivoRaGetDeviceRecovery");
        i.putExtra("deviceID", deviceID);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }

    @Override
    public void apiCreateAccount(String postData) {
        Intent i = apiIntent("FBAPIAccountRegister");
        i.putExtra("accountData", postData);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(i);
    }


    public void sendDatatoPrivoRa(FBDevice device, @SuppressWarnings("SameParameterValue") String data) {
        try {
            // Data is written to this fixed characteristic UUID at the device's BLE address.
            // Errors are logged and not rethrown.
            fbBLE.sendData(data, "c2f780ec-45e1-452b-a879-327e3140d1e8", device.getBleAddress());
        } catch (Exception e) {
            Log.e("PrivoRaBleError", "Caught in sendDatatoPrivoRa : " + e.toString());
        }
    }


    public void requestWifiSiteScan(String deviceID) {
        try {
            JSONObject j1 = new JSONObject();
            j1.put("request_type", "wifisitescan");
            FBDevice mFBDevice = userDevices.getItem(deviceID);
            sendDatatoPrivoRa(mFBDevice, j1.toString());
        } catch (Exception e) {
            // Failures are only logged; the caller gets no result.
            Log.e("PrivoRaBleError", "Exception requestWifiSiteScan");
        }
    }

    public void requestBLEPermission() {
        Intent i = new Intent("BLERequest");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }


    public boolean hasBLEPermission() {
        try {
            boolean hasLocation;
            boolean hasScan;
            boolean canConnect;

            // API 23–30 need only fine location. API 31 and up also need BLUETOOTH_SCAN and
            // BLUETOOTH_CONNECT. API 22 and below grant at install, so the method falls through to
            // true.
            if (Build.VERSION.SDK_INT > 22 && Build.VERSION.SDK_INT < 31) {
                return ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else if (Build.VERSION.SDK_INT >= 31) {
                hasLocation = ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                hasScan = ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
                canConnect = ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                return canConnect && hasScan && hasLocation;
            }
            return true;
        } catch (Exception e) {
            Log.e("PrivoRaError", "Checking permissions for BLE : " + e.toString());
            return false;
        }
    }

    public boolean hasNotificationPermission() {
        try {
            return NotificationManagerCompat.from(PrivoRaUtility.getCurrentActivity()).areNotificationsEnabled();
        } catch (Exception e) {
            Log.e("PrivoRaError", "Checking permissions for Notifications : " + e.toString());
            return false;
        }

    }


    public boolean hasFilePermission() {
        try {
            // Up to API 22 storage permission is granted at install, so no runtime check is made.
            return Build.VERSION.SDK_INT <= 22 || ContextCompat.checkSelfPermission(PrivoRaUtility.getCurrentActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e("PrivoRaError", "Checking permissions for External Storage Writing : " + e.toString());
            return false;
        }
    }

    public void stopFireBoards() {
        fbBLE.stopFireBoards(true);
        // The gap-fill state is reset after the devices are stopped.
        fbGapFill.resetGapFill();
    }

    public void removeGapFillTimer(String deviceId) {
        fbGapFill.removeTimer(deviceId);
    }

    public void askBlePermission(boolean bleOff) {
        if (!bleOff) {
            askBlePermission();
        } else {
            PrivoRaUtility.askBLEPermission();
        }
    }

    public void askBlePermission() {
        // askingPermission is shared with the notification prompt. Only one prompt of either kind
        // can start within each 5000 ms window.
        if (!hasBLEPermission() && !askingPermission) {
            askingPermission = true;
            PrivoRaUtility.askBLEPermission();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    askingPermission = false;
                }
            }, 5000);

        }
    }

    public void askNotificationPermission() {
        if (!hasNotificationPermission() && !askingPermission) {
            askingPermission = true;
            PrivoRaUtility.askNotificationPermission();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    askingPermission = false;
                }
            }, 5000);
        } else if (!hasNotificationPermission()) {
            String notifications = readData("notification_permission");
            if (notifications != null) {
                if (notifications.equals("denied")) return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    askNotificationPermission();
                }
            }, 15000);
        }
    }

    public void scanDevices(boolean silentToasts) {
        // authenticated is a Boolean that may still be null. Null counts as not authenticated and
        // no scan happens.
        if (getAuthenticated() != null && getAuthenticated()) {
            // A scan already running is left alone, and the identified count is reset only when a
            // new scan starts.
            if (!fbBLE.ismScanning()) {
                if (!hasBLEPermission()) {
                    askBlePermission();
                    return;
                }
                Log.d("PrivoRaDebug", "scanDevices");

                this.numberOfFireBoardsIdentified = 0;
                Log.d("PrivoRaDebug", "Starting the bluetooth scan for FireBoards");
                fbBLE.setSilentToasts(silentToasts);
                fbBLE.startScan();
            }
        } else {
            Log.d("PrivoRaDebug", "Not scanning since we are not authenticated");
        }
    }

    public void scanWifi() {
        mWifiManager.startScan();
    }

    public boolean privoraOnWifi(String deviceID) {
        try {
            FBDevice deviceData = userDevices.getItem(deviceID);
            // Sensors never report Wi-Fi. Any exception here, including a null status, yields
            // false.
            if (deviceData.isSensor()) return false;
            return (deviceData.getWifiStatus()).equals("wifionline");
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception privoraOnWifi: " + e);
            return false;
        }
    }

    public Boolean getAuthenticated() {
        return authenticated;
    }

    private void setAuthenticated(Boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void loadAccount() {
        apiGetDevices(false);
        apiGetSessions();
        apiGetUserDetails(false);
        apiGetDrivePrograms();
        apiGetUserAnalyses();
        // The commercial UI is triggered only for commercial users, after all account requests are
        // sent.
        if (isCommercialUser()) triggerCommercialUserUI();
    }

    public void start() {
        Log.d("PrivoRaDebug", "Starting PrivoRaService, is the API ready? " + isApiReady());

        // If the API is not ready, this starts it and calls start() again after 2000 ms on a new
        // Timer thread. It repeats until the API is ready. The keep-alive and reset steps below
        // run on every attempt.
        if (isApiReady()) {
            Log.d("PrivoRaDebug", "Token present: " + (readData("token") != null));
            apiAuthenticate(readData("token"));
        } else {
            apiStart();
            //Restart soon
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    start();
                }
            };
            timer.schedule(task, 2000);
        }
        String keepAlive = readData("keep_alive");
        boolean mAlive = false;
        if (keepAlive != null) {
            // Only a stored "true" (any case) enables keep-alive. A missing value or any other
            // text stops the foreground service.
            mAlive = Boolean.parseBoolean(keepAlive);

        }
        if (mAlive) {
            PrivoRaUtility.startForegroundService();
        } else {
            PrivoRaUtility.stopForegroundService();
        }
        commitData("slow_device", null);
        // 60 * 60 * 2 = 7200, set again on every start.
        fbGapFill.gap_fill_time_interval = 60 * 60 * 2;
    }


    public void logout() {
        userSessions = new SessionCollection();
        userDevices = new DeviceCollection();
        userProfile = new JSONObject();

        mDeviceChartData = null;
        fbTempLogManager.clearData();
        // The notification token is read and its delete request built before wipeData() runs.
        String token = readData("notificationToken");
        if (token != null && !token.isEmpty())
            apiUpdateNotificationToken(token, true);
        wipeData();
        // Three readiness flags, all reset to false.
        isReady = new Boolean[3];

        isReady[0] = false;
        isReady[1] = false;
        isReady[2] = false;

        fbBLE.stopFireBoards(true);
        fbGapFill.unregisterListeners();
        fbMQTT.unsubscribeAll();

        // A Handler created without a Looper binds to the calling thread's Looper, so logout()
        // must run on a thread that has one, such as the main thread.
        Handler handler = new Handler();
        // Authentication and the stored token are cleared only after 1000 ms. Until then
        // authenticated is still true, so the token-delete request above is broadcast at once
        // instead of being queued.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commitData("token", null);
                setAuthenticated(false);
                apiClearToken();
            }
        }, 1000);
        // All WebView cookies are removed; the completion result is ignored.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
            }
        });
        PrivoRaUtility.stopForegroundService();
    }
}
