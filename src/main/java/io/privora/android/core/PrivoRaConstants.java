/*
 * Holds only static final fields and no methods: string tags and keys, UUID-form strings, integer
 * codes, timing and size values, and a few boxed numeric defaults. There is no instance state and
 * nothing here changes at run time, so readers refer to each field through the class name. Every
 * String and int field is set from a literal or a constant expression, which makes it a
 * compile-time constant that Java copies into each class that reads it. Changing such a value
 * therefore needs those reading classes recompiled as well. The Number fields are not constants
 * and are read at run time.
 */
package io.privora.android.core;

/**
 * Declares no constructor, so Java supplies a public no-argument one; an instance would carry no
 * state, since every field is static.
 */
public class PrivoRaConstants {
    /**
     * In this group the field names start with PRIVORA_ while their string values mostly start
     * with FB, so search the code by field name rather than by the literal text.
     */
    public static final String PRIVORA_GOTO_CHANNEL_DETAIL = "FBGoToChannelDetail";
    public static final String PRIVORA_GOTO_ALERT_DETAIL = "FBGoToAlertDetail";
    public static final String PRIVORA_GOTO_DEVICE_DETAIL = "FBGoToDeviceDetail";
    public static final String PRIVORA_GOTO_ANALYZE_ACTIVITY = "FBGoToAnalyzeActivity";
    public static final String PRIVORA_GOTO_ANALYZE_LIST = "FBGoToAnalyzeList";
    public static final String PRIVORA_GOTO_DRIVE_PROGRAM = "FBGoToProgramDetail";
    public static final String PRIVORA_CURRENT_DRIVE_DEVICE = "FBCurrentDriveDevice";
    /**
     * These three status strings are lowercase, and String.equals is case-sensitive, so an
     * incoming "WifiOnline" matches none of them unless the caller normalises case first.
     */
    public static final String PRIVORA_WIFI_STATUS_ONLINE = "wifionline";
    public static final String PRIVORA_WIFI_STATUS_OFFLINE = "wifioffline";
    public static final String PRIVORA_WIFI_STATUS_PENDING = "wifipending";
    public static final String PRIVORA_WIFI_SITE_SCAN_RECEIVED = "privora_wifi_site_scan_received";
    public static final String DEBUG_LOG = "PrivoRaDebug";
    public static final String DEBUG_LOG_ALERTS = "PrivoRaAlertsDebug";
    public static final String DEBUG_LOG_BLUETOOTH = "PrivoRaBleDebug";
    public static final String DEBUG_LOG_API = "PrivoRaAPIDebug";
    public static final String DEBUG_LOG_MQTT = "PrivoRaMQDebug";
    public static final String ERROR_LOG = "PrivoRaError";
    public static final String ERROR_LOG_ALERTS = "PrivoRaAlertsError";
    public static final String ERROR_LOG_BLUETOOTH = "PrivoRaBleError";
    public static final String ERROR_LOG_API = "PrivoRaAPIError";
    public static final String ERROR_LOG_MQTT = "PrivoRaMQError";
    public static final String BLE_LOG = "PrivoRaBLEComm";
    public static final String BLUETOOTH_MISSING = "PrivoRaBLEMissing";
    public static final String BLUETOOTH_DISABLED = "PrivoRaBLEDisabled";
    public static final String BLUETOOTH_PERMISSION_GRANTED = "PrivoRaBLEGranted";
    public static final String BLUETOOTH_DISABLE_REQUEST = "PrivoRaBLEAutoDisable";
    public static final String BLUETOOTH_SCAN_REQUEST = "PrivoRaBLEScanRequest";
    public static final String BLUETOOTH_DATA_RECEIVED = "PrivoRaBLEReceived";
    public static final String UI_BLE_PERMISSION_REQUEST = "BLERequest";
    public static final String UI_BLE_PERMISSION_REQUEST_REFUSED = "BLERefused";
    public static final String NOTIFICATION_PERMISSION_REQUEST_REFUSED = "NotificationRefused";
    public static final String UI_PRIVORA_MEDIA_WRITE_REFUSED = "FileWriteRefused";
    public static final String BLUETOOTH_SCAN_COMPLETE = "PrivoRaBLEScanComplete";
    public static final String PRIVORA_NOTIFICATION_PERSISTENT = "privora_notification_persist";
    public static final String PRIVORA_NOTIFICATION_ALERT_LEVELS_GROUP = "privora_alert_levels_group";
    public static final String PRIVORA_NOTIFICATION_ALERT_LEVELS_GROUP_DEFAULT = "default_privora_channel";
    public static final String PRIVORA_NOTIFICATION_ALERT_LEVELS_GROUP_SHORT = "short_privora_channel";
    public static final String PRIVORA_NOTIFICATION_ALERT_LEVELS_GROUP_LONG = "long_privora_channel";
    public static final String PRIVORA_NOTIFICATION_ALERT_LEVELS_GROUP_SILENT = "silent_privora_channel";
    public static final String PRIVORA_NOTIFICATION_TEMP_ALERT = "privora_temp_notificaitons";
    public static final String PRIVORA_NOTIFICATION_REFRESH_TOKEN = "FBNotificationRefreshToken";
    public static final String PRIVORA_LOAD_CHART_DATA_THREAD = "FBLoadChartDataThread";
    public static final String FB_OVERRIDE_KEY = "OVERRIDE_KEY_PLACEHOLDER";
    public static final String BLUETOOTH_DEVICE_CONNECTION_LOST = "PrivoRaBLEConnectionLost";
    public static final String BLUETOOTH_DEVICE_DISCONNECTED = "PrivoRaBLEDisconnected";
    public static final String BLUETOOTH_ERROR = "PrivoRaBLEError";
    public static final String BLUETOOTH_EVENT = "PrivoRaBluetoothEvent";
    public static final String BLUETOOTH_SCAN_START = "PrivoRaBLEScanStart";

    public static final int PRIVORA_API_DEFAULT_TIMEOUT = 10;
    public static final String PRIVORA_DASHBOARD_VIEW = "FBDashboardMode";
    public static final String PRIVORA_REALTIME_VIEW = "FBRealtimeView";
    public static final String PRIVORA_REALTIME_VIEW_TITLE = "Chart";
    public static final String PRIVORA_MATRIX_VIEW = "FBMatrixView";
    public static final String PRIVORA_MATRIX_VIEW_TITLE = "Detail";

    public static final String DASHBOARD_DETAIL = "PrivoRaDashBoardDetail";
    public static final String DASHBOARD_REALTIME = "PrivoRaDashBoardRealtime";
    public static final String DASHBOARD_WIDGETS = "PrivoRaDashboardWidgets";

    /**
     * Written in the standard 8-4-4-4-12 hexadecimal UUID layout, so java.util.UUID.fromString
     * accepts it; editing a single digit yields a different, still valid, identifier with no error
     * raised.
     */
    public static final String BROADCAST_CHAR = "1b34d364-2156-4483-9389-e0eb6ccf8681";

    /**
     * Two distinct int codes; a value outside 1 and 2 matches neither, so any check against them
     * needs its own fallback branch.
     */
    public static final int PRIVORA_DATA_METHOD_MQTT = 1;
    public static final int PRIVORA_DATA_METHOD_BLUETOOTH = 2;
    public static final int PRIVORA_DASHBOARD_WIDGET_ROW_HEIGHT = 50;

    //Api Specific Constants
    public static final String API_URL = "https://backend.example";
    public static final String API_AUTHENTICATE = "PrivoRaAuthenticate";
    public static final String API_GET_USER_PROFILE = "PrivoRaGetUserProfile";
    public static final String API_GET_DEVICES = "PrivoRaGetDevices";
    public static final String API_GET_DEVICE_DETAIL = "PrivoRaGetDeviceDetail";
    public static final String API_GET_SESSIONS = "PrivoRaGetSessions";
    public static final String API_GET_DEVICE_DRIVE_DATA = "PrivoRaGetDeviceDriveData";
    public static final String API_GET_LATEST_SESSION = "FBAPIGetLatestSession";
    public static final String API_GET_SESSION_DETAIL = "FBAPIGetSessionDetail";
    public static final String API_GET_USER_ANALYSES = "PrivoRaGetUserAnalyses";
    public static final String API_UPDATE_USER_ANALYSES = "PrivoRaUpdateUserAnalyses";
    public static final String API_UPDATE_PROBE_CONFIGURATION = "PrivoRaUpdateProbeConfig";
    public static final String API_DEVICE_ACTIVATE = "PrivoRaDeviceActivate";
    public static final String API_DEVICE_DEACTIVATE = "PrivoRaDeviceDeactivate";
    public static final String API_EVENT = "PrivoRaAPIEvent";
    public static final String API_DATA_RECEIVED = "APIReceived";
    public static final String API_CLAIMED_STATUS = "PrivoRaClaimedStatus";
    public static final String API_GET_FLAGGED = "PrivoRaGetFlaggedModels";
    public static final String API_CLEAR_FLAGS = "PrivoRaApiClearFlags";
    public static final String API_AUTHENTICATED_FAIL = "PrivoRaAuthenticatedFail";
    public static final String API_REQUEST = "APIRequest";
    public static final String API_READY = "APIReady";


    public static final String API_LOGIN = "PrivoRaLogin";
    public static final String API_GET_REALTIME = "PrivoRaGetRealtime";
    public static final String API_UPDATE_CHANNEL = "FBAPIUpdateChannel";
    public static final String API_UPDATE_NOTIFICATION_TOKEN = "FBNotificationTokenUpdate";
    public static final String API_SEND_ACCOUNT_MQ = "FBAPISendAccountMQ";
    public static final String API_SEND_DEVICE_MQ = "FBAPISendDeviceMQ";
    public static final String API_DEVICE_UPDATE = "FBAPIDeviceUpdate";
    public static final String API_DELETE_SESSION = "FBAPIDeleteSession";
    public static final String API_UPDATE_SESSION = "FBAPIUpdateSession";
    public static final String API_DELETE_INSTANT_READING = "FBAPIDeleteInstantReading";
    public static final String API_GET_HISTORICAL_CHART = "FBAPIGetHistoricalSessionChart";
    public static final String API_GET_SESSION_SHARE = "FBAPIGetSessionShare";
    public static final String API_GET_SESSION_CHART = "FBAPIGetSessionChart";
    public static final String API_DISCONNECT_SERVICE = "FBAPIDisconnect";
    public static final String API_GET_DEVICE_RECOVERY = "PrivoRaGetDeviceRecovery";
    public static final String API_SESSION_NOTE_UPDATED = "FBAPIUpdatedSessionNote";
    public static final String API_UPDATE_SESSION_NOTE = "FBAPIUpdateSessionNote";

    public static final String API_GET_DRIVE_PROGRAMS = "FBAPIGetDrivePrograms";
    public static final String API_DRIVE_PROGRAM_UPDATE = "FBDriveProgramUpdate";
    public static final String API_DRIVE_PROGRAM_DELETE = "FBDriveProgramDelete";

    public static final String API_NFC_TAG_UPDATE = "FBAPINFCTagUpdate";
    public static final String API_PASSWORD_RESET = "FBAPIPasswordReset";
    public static final String API_CREATE_ACCOUNT = "FBAPIAccountRegister";
    public static final String API_UPDATE_ACCOUNT = "FBAPIUpdateAccount";
    public static final String API_RESET = "FBAPIReset";

    public static final String APPLICATION_REBOOT = "FBAppRestart";

    public static final String MQTT_BROKER = "ssl://backend.example:8883";
    public static final String MQTT_EVENT = "PrivoRaMQEvent";
    public static final String MQTT_CONNECTED = "MQConnected";
    public static final String MQTT_RECEIVED = "MQReceived";
    public static final String MQTT_REQUEST = "MQRequest";
    public static final String MQTT_PUBLISH = "MQPublish";
    public static final String MQTT_SUBSCRIBE = "MQSubscribe";
    public static final String MQTT_UNSUBSCRIBE = "MQUnsubscribe";
    public static final String MQTT_DISCONNECT = "MQDisconnect";
    public static final String MQTT_CONNECT = "MQReconnect";
    public static final String MQTT_STATUS_REQUEST = "MQStatusRequest";
    public static final String MQTT_STATUS = "MQStatus";
    public static final String UI_READY_FOR_INTERACTION = "UIReadyForInteraction";
    public static final String UI_WIFI_SCAN_COMPLETE = "UIFBWifiResults";

    public static final String UI_FIREBOARDS_READY = "UIFireBoardsReady";
    public static final String UI_DRIVE_PROGRAMS_LOADED = "UIDriveProgramsLoaded";
    public static final String UI_AUTHENTICATION_SUCCESS = "UIAuthenticationSuccess";
    public static final String UI_LOGIN_SUCCESS = "UILoginSuccess";
    public static final String UI_DEVICES_REFRESHED = "UIDevicesRefreshed";
    public static final String UI_HISTORICAL_CHART_UPDATE = "UIHistoricalChartUpdate";
    public static final String UI_AUTHENTICATION_FAIL = "UIAuthenticationError";
    public static final String UI_LOGIN_FAIL = "UILoginFailed";
    public static final String UI_TEMPERATURE_UPDATE = "UITemperatureUpdate";
    public static final String UI_DRIVE_LOG_UPDATE = "UIDeviceDriveLogUpdate";
    public static final String UI_WIFI_STATUS_UPDATE = "UIWifiStatusUpdate";
    public static final String UI_CHANNEL_UPDATE = "UIChannelUpdate";
    public static final String UI_REALTIME_UPDATE = "UIRealtimeUpdate";
    public static final String UI_DEVICE_UPDATE = "UIDeviceUpdate";
    public static final String UI_PROBE_CONFIGURATION_UPDATE = "UIProbeConfigUpdate";
    public static final String UI_DEVICE_LOG_UPDATE = "UIDeviceLogUpdate";
    public static final String UI_USER_PROFILE_UPDATE = "UIUserProfileUpdate";
    public static final String UI_SESSION_DETAIL_UPDATE = "UISessionDetailUpdate";
    public static final String UI_SESSION_CHART_UPDATE = "UISessionChartUpdate";
    public static final String UI_SESSION_SHARE_UPDATE = "UISessionShareUpdate";
    public static final String UI_SESSIONS_SORTED = "UISessionsSorted";
    public static final String UI_SESSIONS_LOADED = "UISessionsLoaded";
    public static final String UI_SESSION_CREATED = "UISessionCreated";
    public static final String UI_SESSION_NOTE_UPDATED = "UISessionNoteUpdated";
    public static final String UI_SESSION_SAVED = "UISessionUpdateComplete";
    public static final String UI_NO_FIREBOARDS = "UINoFireBoards";
    public static final String UI_PASSWORD_RESET = "UIPasswordReset";
    public static final String UI_ACCOUNT_CREATED = "UIAccountCreated";
    public static final String UI_ACCOUNT_UPDATE = "UIAccountUpdate";
    public static final String UI_ACCOUNT_CREATED_FAIL = "UIAccountCreatedFailed";
    public static final String UI_COMMERCIAL_USER_ACTIVE = "UICommercialUserActive";
    public static final String PRIVORA_DRIVE_LAYER_STATE_CHANGED = "UIDriveLayerStateChanges";
    public static final String PRIVORA_DRIVE_LAYER_ON = "UIDriveLayerOn";
    public static final String PRIVORA_DRIVE_LAYER_ON_FILTERED = "UIDriveLayerOnFiltered";
    public static final String PRIVORA_DRIVE_LAYER_OFF = "UIDriveLayerOff";
    public static final String PRIVORA_DRIVE_ACTIVATED = "PrivoRaDriveActivated";

    public static final String SHOW_ACTIVE_CHANNELS = "PrivoRaShowActiveChannels";
    public static final String SHOW_ALL_CHANNELS = "PrivoRaShowAllChannels";

    public static final String PRIVORA_FOREGROUND_START = "privora_foreground_start";
    public static final String PRIVORA_FOREGROUND_STOP = "privora_foreground_stop";
    public static final String PRIVORA_FOREGROUND_UPDATE = "privora_foreground_update";

    /**
     * Short case-sensitive keys of one or two letters; "c" and "d" are single characters, so a
     * typo produces a different key rather than a compile error.
     */
    public static final String PRIVORA_DRIVELOG_DATE = "c";
    public static final String PRIVORA_DRIVELOG_MODETYPE = "mt";
    public static final String PRIVORA_DRIVELOG_SETPOINT = "sp";
    public static final String PRIVORA_DRIVELOG_DRIVEPER = "d";
    public static final String PRIVORA_DRIVELOG_TIEDCHANNEL = "tc";
    /**
     * Kept as a dotted String, not a number, so ordering it against another version needs a
     * part-by-part numeric comparison; plain String.compareTo would place "10.0.0" before "7.0.0"
     * because '1' sorts before '7'.
     */
    public static final String PRIVORA_MINIMUM_DRIVE_FBJ = "7.0.0";

    public static final String PRIVORA_DRIVE_PROGRAM_SEND_CHANGES = "FBDriveProgramSendChanges";
    public static final String PRIVORA_DRIVE_PROGRAM_UPDATED = "FBDriveProgramUpdated";
    public static final String PRIVORA_DRIVE_PROGRAM_DELETE_STEP = "FBDriveProgramDeleteStep";
    public static final String PRIVORA_DRIVE_PROGRAM_SOURCE_BLUETOOTH = "DriveProgramBluetooth";
    public static final String PRIVORA_DRIVE_PROGRAM_SOURCE_MQTT = "DriveProgramMQTT";

    public static final String PRIVORA_DRIVE_LAYER_STATE = "UIDriveLayerState";
    public static final String PRIVORA_WIDGET_CHANGED = "FBWidgetChange";

    /**
     * Three distinct codes, 1 to 3; they reuse the same small integers as the data-method and
     * virtual-channel codes, so a bare int does not reveal which group it belongs to.
     */
    public final static int PRIVORA_DRIVE_TYPE_FAN = 1;
    public final static int PRIVORA_DRIVE_TYPE_PELLET = 2;
    public final static int PRIVORA_DRIVE_TYPE_YFB = 3;

    /**
     * Values 1 and 2 overlap PRIVORA_DRIVE_TYPE_FAN and PRIVORA_DRIVE_TYPE_PELLET numerically, so
     * code must know from context which group it is comparing against.
     */
    public final static int PRIVORA_VIRTUAL_CHANNEL_PELLET_DRIVE_PIT = 1;
    public final static int PRIVORA_VIRTUAL_CHANNEL_INSTANT_READ_HOLD = 2;

    /**
     * Declared as Number, so each literal is autoboxed: 5, 175 and 170 become Integer objects, and
     * the decimal literals below become Double. Readers need intValue() or doubleValue() to do
     * arithmetic, and comparing two Number fields with == compares references, not values.
     */
    public static final Number PRIVORA_TEMPLOG_INPUT_RESOLUTION = 5;
    public static final Number PRIVORA_CHART_MAX_POINTS = 175;
    public static final Number PRIVORA_TEMPLOG_MINIMUM_OUTPUT_RESOLUTION = 170;
    /**
     * These three fields hold Doubles; for example, intValue() on the hold default returns 180 and
     * doubleValue() on the setpoint default returns 225.0. The _F suffix is the only unit marker
     * present.
     */
    public static final Number PRIVORA_DEFAULT_HOLD_TEMP_F = 180.0;
    public static final Number PRIVORA_DEFAULT_SETPOINT_TEMP_F = 225.0;
    public static final Number PRIVORA_DEFAULT_TARGET_TEMP_F = 195.0;

    /**
     * Passed to String.split, a lone "|" is read as a regular expression that matches the empty
     * string, so the text is split between every character. It must be escaped as "\\|" or wrapped
     * with Pattern.quote for a literal split, while indexOf and contains treat it literally.
     */
    public static final String PRIVORA_BLE_DELIMITER = "|";


    /**
     * Evaluated at compile time: the slow interval is 60 * 60 = 3600 and the other is 60 * 60 * 2
     * = 7200, exactly twice as long, both well inside int range.
     */
    public static final int GAP_FILL_TIME_INTERVAL_SLOW = 60 * 60;
    public static final int GAP_FILL_TIME_INTERVAL = 60 * 60 * 2;
    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Each value below uses the same UUID layout. Several share every group except the last, so
     * they are told apart only by their final digits.
     */
    public static final String REQUEST_CHAR = "c2f780ec-45e1-452b-a879-327e3140d1e8";
    public static final String WIFI_STATUS_CHAR = "c2f780ec-45e1-452b-a879-327e3140d1f7";
    public static final String DEVICE_ID_CHAR = "c2f780ec-45e1-452b-a879-327e3140d1e9";
    public static final String TEMPLOG_CHAR = "c2f780ec-45e1-452b-a879-327e3140d1f1";
    public static final String DEVICE_LOG_CHAR = "c2f780ec-45e1-452b-a879-327e3140d1f0";
    public static final String DRIVELOG_CHAR = "c14f46c2-90d3-4c7c-9619-aa02aa3ddafa";
    public static final String SENSORLOG_CHAR = "c2f780ec-45e1-452b-a879-327e3140d1f2";
    /**
     * SENSORLOG_CHAR, SENSOR_LIST_CHAR and WIRELESS_DEVICES_IN_RANGE_CHAR differ only in the
     * second hex digit of their first group (c2, c4, c3), so a one-character slip when editing
     * silently swaps one identifier for another.
     */
    public static final String SENSOR_LIST_CHAR = "c4f780ec-45e1-452b-a879-327e3140d1f2";
    public static final String WIRELESS_DEVICES_IN_RANGE_CHAR = "c3f780ec-45e1-452b-a879-327e3140d1f2";
    public static final String GAP_FILL_CHAR = "e2680195-eb8d-4f2b-970a-cffc0b937ea6";
    public static final String SERVICE_UUID = "d6131640-d7de-11e4-b9d6-1681e6b88ec1";
    public static final String PRIVORA_BEACON_SKU = "FBRFS";
    public static final String PRIVORA_SPARK_SKU = "FBXIR";
    public static final String PRIVORA_WIRELESS_PROBE_SKU = "FBXWP";
    /**
     * An int count of seconds according to its name; unlike the intervals below it carries no
     * multiplier.
     */
    public static final int REALTIME_EXPIRATION_SECONDS = 30;
    public static final int BLE_CONNECT_DELAY = 90;
    /**
     * 10 * 60000 evaluates to 600000 at compile time, far below Integer.MAX_VALUE, so the product
     * cannot overflow. Raising the factor past about 3579 would overflow int, because the
     * multiplication happens in int before any widening.
     */
    public static final int BACKGROUND_BLE_SCAN_INTERVAL = 10 * 60000;
    public static final String GAP_FILL_SENT = "GapFillSent";
    public static final String SERVICE_RESTART_BLUETOOTH_QUEUE = "MQConnected";
    public static final String PRIVORA_AES_KEY = "AES_KEY_PLACEHOLDER";

    public static final int BLE_DELAY_SLOW = 75;
    public static final int BLE_DELAY = 110;
    public static final int BLE_MAX_CONNECTIONS = 20;
    public static final int PRIVORA_MTU_MULTIPLIER = 20;
    /**
     * 70000 against a safety restart interval of 5 * 60000 = 300000: if both are read in the same
     * unit, about four timer periods (280000) pass before one restart interval ends.
     */
    public static final int GAP_FILL_TIMER_INTERVAL = 70000;
    public static final int GAP_FILL_SAFETY_RESTART_INTERVAL = 5 * 60000;

    /**
     * The four ready codes take consecutive values 0 to 3, so they are distinct and each is a
     * valid index into an array of length four.
     */
    public static final int READY_SESSIONS = 0;
    public static final int READY_DEVICES = 1;
    public static final int READY_PROFILE = 2;
    public static final int READY_BLE = 3;

    /**
     * Each state string is uppercase and equal to the last part of its field name; String.equals
     * is case-sensitive, so "running" does not match PELLET_STATE_RUNNING.
     */
    public static final String PELLET_STATE_RUNNING = "RUNNING";
    public static final String PELLET_STATE_IDLE = "IDLE";
    public static final String PELLET_STATE_COOLDOWN = "COOLDOWN";
    public static final String PELLET_STATE_STARTING = "STARTING";
    public static final String PELLET_STATE_DISCONNECTED = "DISCONNECTED";
    public static final String PELLET_STATE_INITIALIZING = "INITIALIZING";
    public static final String PELLET_STATE_IGNITING = "IGNITING";
    public static final String PELLET_STATE_MANUAL = "MANUAL";
    public static final String PELLET_STATE_POWER_OFF = "POWER_OFF";
    public static final String PELLET_STATE_UNKNOWN = "UNKNOWN";
}
