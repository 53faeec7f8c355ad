package io.privora.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.analyzemanagement.controllers.AnalyzeManager;
import io.privora.android.models.DeviceCollection;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.SessionCollection;
import io.privora.android.templogmanagement.FBTempLogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * These collaborators are static, so every instance reads and replaces the same MQTT, gap-fill,
 * Wi-Fi and Bluetooth objects.
 */
public class PrivoRaService implements PrivoRaAPI.apiRequests{
    private static final int REQUEST_BLE = 225;
    private static PrivoRaService mInstance;
    /**
     * A static Context stays reachable for as long as the class is loaded, so whatever Context is
     * stored here is kept alive until it is replaced.
     */
    private static Context mCtx;
    private static PrivoRaMQTT fbMQTT;
    private static PrivoRaGapFill fbGapFill;
    private static WifiManager mWifiManager;
    private static PrivoRaBluetooth fbBLE;
    /**
     * Elements of a Boolean array start as null, not false, so each slot must be assigned before
     * it is unboxed in a condition, or a NullPointerException is thrown.
     */
    private Boolean[] isReady;
    boolean pendingGapFill;
    boolean pendingShutdown;
    boolean apiReady;
    boolean applicationActive;
    boolean bleDisabledWarning;
    JSONObject arrLocalAlertIDs;
    int localAlertCount;
    boolean notificationTokenPosted;
    private int previousFragment;
    private String pendingLoginEmail;
    private String pendingLoginPassword;
    /**
     * A boxed Boolean starts as null, so unboxing it before it is first assigned throws a
     * NullPointerException.
     */
    private Boolean authenticated;
    private ArrayList<String> lowMTU;
    private HashMap<String, String> queuedReconnect;

    public SessionCollection userSessions;
    public DeviceCollection userDevices;
    public DeviceCollection nearbyDevices;
    private HashMap<String, FBChartManager.TempCollection> mDeviceChartData;
    public ArrayList<String> nearbySSID;
    public JSONObject userProfile;

    //Device Parameters
    private JSONObject wirelessDevicesInRange;
    public JSONObject queuedActivationSensors;
    public JSONObject queuedResetSensors;
    public JSONObject queuedResetSensorsUUID;

    //List of receivers
    private BroadcastReceiver mDriveProgramReceiver;
    private BroadcastReceiver mMQTTReceiver;
    private BroadcastReceiver mAPIReceiver;
    private BroadcastReceiver mBluetoothReceiver;


    private String current_notification_token;
    private Intent queuedNotificationTokenUpdateIntent;//Stored pending notification token update

    private DriveProgramManager driveProgramManager;

    private int numberOfFireBoardsIdentified;
    private int numberOfPotentialFireBoards;
    private boolean askingPermission;

    private Handler mPersistentUpdateHandler;
    /**
     * A HandlerThread must be started before a Handler can use its Looper, and it keeps running
     * until it is quit.
     */
    private HandlerThread mPersistentUpdateHandlerThread;
    private Runnable mPersistentUpdateRunnable;
    private Date lastStatusLog;

    //Handler for MQTT checks
    private Handler mMQTTStatusCheckHandler;
    private Runnable mMQTTStatusCheckRunnable;

    //Event tracking
    private boolean driveActive;

    //Handlers for creating the session groups
    private Handler mSessionsHandler;
    private HandlerThread mSessionsHandlerThread;

    //Handler for processing chart data
    private Handler mProcessChartDataHandler;
    private HandlerThread mProcessChartDataHandlerThread;

    //No activity timer
    private Handler mNoActivityHandler;
    private HandlerThread mNoActivityHandlerThread;

    //Caching object for local data of the service
    private PrivoRaCache fbCache;

    //Log file object
    public FBTempLogManager fbTempLogManager;

    //Channel editing
    private FBChannel editedChannel;

    //Analyze Manager
    public AnalyzeManager analyzeManager;

    //Wifi Scan
    private final BroadcastReceiver mWifiScanReceiver;

    //Background scan
    private HandlerThread mBackgroundScanHandlerThread;
    private Handler mBackgroundScanHandler;
    private Runnable mBackgroundScanRunnable;

}
