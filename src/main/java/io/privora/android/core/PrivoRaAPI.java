/*
 * Runs as a bound Android service that listens for local "APIRequest" broadcasts and sends each
 * one, by its apiRequest extra, to a method that makes an asynchronous OkHttp call against
 * API_BASE. Results go back as "PrivoRaAPIEvent" broadcasts of type APIReceived. A client must
 * bind first: onBind builds the client and the tracking map through initialize, and only then
 * registers the request receiver. Many read methods first claim a five-second in-progress guard in
 * onGoingRequests. They then either replay PrivoRaCache data when the network is down, or fetch
 * and commit the fresh body. Write methods go straight to the network and only broadcast the
 * server's reply, and the static auth token feeds the headers of every request.
 */
package io.privora.android.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.PrivoRaApplication;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that turns "APIRequest" local broadcasts into HTTP calls against API_BASE and
 * reports each outcome as a "PrivoRaAPIEvent" broadcast. Successful reads are committed to the
 * cache, so the same result can be replayed when the network is unavailable.
 */
public class PrivoRaAPI extends Service {

    /**
     * The JVM system property privora.api_base, when set, replaces the built-in default host.
     * Every endpoint below is this prefix followed by a path that begins with a slash, so the
     * value should carry the scheme and no trailing slash.
     */
    static final String API_BASE = System.getProperty("privora.api_base", "https://thermo-cloud.example");
    /**
     * Media type for every request body built in apiCall, including the empty body that DELETE
     * requests carry.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Static, so it is shared by every instance. getHeaders reads it each time a request is built,
     * so a change affects only calls made afterward. login clears it, verifyAuthentication sets it
     * and clears it again on a non-2xx reply, and FBAPIReset sets it to null.
     */
    public static String mAuthToken;

    /**
     * Built in initialize and set to null by FBAPIDisconnect. apiCall uses it for every request,
     * so calls are valid only between a bind and a disconnect.
     */
    OkHttpClient client;
    /**
     * Counted in seconds. It is applied only as the read timeout, so OkHttp's connect and write
     * timeouts stay at their defaults.
     */
    private int timeout_override = 10; //override value for okhttp default timeout
    /**
     * Fetched as a singleton in initialize. Read methods commit successful bodies here and replay
     * them by key when offline, so each key passed to commitData must match the one later passed
     * to readData.
     */
    private PrivoRaCache mCache;  //caching layer for API
    /**
     * Values are java.util.Date objects stored directly in the JSONObject, and inProgress casts
     * them back. Entries usually stay in place after a call ends and expire through inProgress
     * after five seconds. Only clearFlag, the reset extras and rejected login or registration
     * replies remove them early.
     */
    private JSONObject onGoingRequests; //requests currently in flight, keyed by name, with their start time
    private JSONObject requestTime;

    /**
     * Returned to every binder client by onBind. It gives callers in the same process the service
     * object itself, so they can call the request methods directly instead of broadcasting.
     */
    private final IBinder mPrivoRaAPIServiceLocalBinder = new PrivoRaAPI.PrivoRaAPIServiceLocalBinder();
    private boolean started = false; //internal control on whether the API is in service or not
    private static PrivoRaAPI mInstance = null;

    /**
     * Only logs and then delegates. Context.stopService stops the service named by the intent,
     * which need not be this one.
     */
    @Override
    public boolean stopService(Intent name) {
        Log.d("PrivoRaAPIDebug", "PrivoRa API Service stopping");
        return super.stopService(name);
    }

    /**
     * Local binder pattern: it works only for clients in the same process. Such a client casts the
     * IBinder from onBind to this class and calls getService to reach the running PrivoRaAPI.
     */
    public class PrivoRaAPIServiceLocalBinder extends Binder {
        public PrivoRaAPI getService() {
            return PrivoRaAPI.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // initialize runs each time onBind is called. It rebuilds the client and empties
        // onGoingRequests, so guards left from earlier calls are forgotten.
        this.initialize();
        mInstance = this;
        // LocalBroadcastManager.getInstance resolves to the application-wide manager whatever
        // context is passed. This registration and the unregister calls in onDestroy and
        // FBAPIDisconnect therefore act on the same manager. Registering after initialize means no
        // request is dispatched before the client and map exist.
        LocalBroadcastManager.getInstance(((PrivoRaApplication) this.getApplicationContext()).getCurrentActivity()).registerReceiver(
                mRequestReceiver, new IntentFilter("APIRequest"));
        Log.d("PrivoRaBleDebug","PrivoRa API Service bound: " + this.toString());
        return mPrivoRaAPIServiceLocalBinder;
    }

    //sets up the HTTP client and request tracking, then announces that the API is ready
    private void initialize() {
        started = true;
        this.client = new OkHttpClient().newBuilder()
                        .readTimeout(timeout_override, TimeUnit.SECONDS)
                        .build();
        // A fresh map on each initialize drops every guard timestamp recorded before.
        this.onGoingRequests = new JSONObject();
        this.requestTime = new JSONObject();
        // LocalBroadcastManager.sendBroadcast queues delivery on the main thread, so listeners
        // react to APIReady only after onBind returns. By then mCache is assigned below and
        // mRequestReceiver is registered, even though this broadcast is sent first.
        Intent intent = new Intent("PrivoRaAPIEvent");
        intent.putExtra("type","APIReady");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        this.mCache = PrivoRaCache.getInstance();
    }

    /**
     * Serves the PrivoRaApiClearFlags request, freeing a name before its five-second window
     * ends. Removing a name that is not present does nothing.
     */
    private void clearFlag(String flag) {
        try {
            this.onGoingRequests.remove(flag);
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }
    }

    /**
     * Claims the guard for requestName. If a claim younger than five seconds exists, it returns
     * false and changes nothing; otherwise it stamps the current time and returns true. Callers
     * return at once on false, so a duplicate request inside the window produces no broadcast at
     * all. For example, getDevices at 0s proceeds, a repeat at 3s is dropped, and a repeat at 6s
     * proceeds.
     */
    private boolean setInProgress(String requestName) {
        if (inProgress(requestName)) {
            Log.d("PrivoRaDebug", String.format("%s already in progress", requestName));
            return false;
        }

        try {
            // Overwrites any older entry under the same name; inProgress has normally removed an
            // expired one already.
            this.onGoingRequests.put(requestName, new Date());
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception settings onGoingRequest value in %s : %s", requestName, e.toString()));
        }

        return true;
    }

    //a request started less than five seconds ago counts as in progress; older entries are dropped
    private boolean inProgress(String requestName) {
        try {
            // JSONObject.get throws JSONException for a name that is absent, and the outer catch
            // turns that into false, so a name that was never claimed counts as free.
            Date inProgress = (Date) this.onGoingRequests.get(requestName);
            // Both times are cut to whole seconds before subtracting, so the gap can be off by
            // almost a second. A claim at 12.9s checked at 17.1s gives 17 - 12 = 5, which is not
            // below 5, so the entry is dropped. A clock moved backwards gives a negative gap,
            // which Math.abs treats like a forward one.
            double timeBetween = (System.currentTimeMillis() / 1000L) - (inProgress.getTime() / 1000L);

            if (inProgress != null && Math.abs(timeBetween) < 5) {
                return true;
            } else {
                try {
                    // Expired entries are removed here, so the next setInProgress claims the name
                    // afresh.
                    this.onGoingRequests.remove(requestName);
                } catch (Exception e) {
                    Log.e("PrivoRaError", String.format("Attempted to empty an ongoing request that didn't exist : %s", e.toString()));
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    public PrivoRaAPI() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onBind registered. If FBAPIDisconnect already removed it,
        // LocalBroadcastManager.unregisterReceiver finds no entry and returns without effect.
        LocalBroadcastManager.getInstance((PrivoRaApplication) this.getApplicationContext()).unregisterReceiver(mRequestReceiver);
        started = false;
        Log.d("PrivoRaAPIDebug", "API Service destroyed: " + this.toString());
    }

    /**
     * Runs on the main thread for every APIRequest broadcast. The apiRequest extra selects the
     * method, and each case reads its own extras by name, so a sender must match both the case
     * string and the extra names exactly. Request names that match no case are ignored.
     */
    private BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("PrivoRaAPIDebug", "Received request: " + intent.getStringExtra("apiRequest"));

            switch (intent.getStringExtra("apiRequest")) {
                case "PrivoRaClaimedStatus":
                    getPrivoRaClaimedStatus(intent.getStringExtra("deviceID"));
                    break;
                case "PrivoRaDeviceActivate":
                    activatePrivoRa(intent.getStringExtra("deviceID"), intent.getStringExtra("newDevice"));
                    break;
                case "PrivoRaDeviceDeactivate":
                    deactivatePrivoRa(intent.getStringExtra("deviceID"));
                    break;
                case "FBDriveProgramDelete":
                    deleteDriveProgram(intent.getStringExtra("deleteData"));
                    break;
                case "FBDriveProgramUpdate":
                    updateDriveProgram(intent.getStringExtra("program"));
                    break;
                case "FBAPIGetSessionShare":
                    // getIntExtra supplies 0 when sessionID is missing. Only getSessionDetail and
                    // getSessionChart skip a session, and only for -1, so 0 is requested as a real
                    // ID.
                    getSessionShare(intent.getIntExtra("sessionID", 0));
                    break;
                case "FBAPIGetSessionDetail":
                    getSessionDetail(intent.getIntExtra("sessionID", 0));
                    break;
                case "FBAPIGetSessionChart":
                    getSessionChart(intent.getIntExtra("sessionID", 0));
                    break;
                case "FBAPIGetHistoricalSessionChart":
                    getHistoricalChart(intent.getStringExtra("device_channels"), intent.getStringExtra("time_range"));
                    break;
                case "FBAPIDeleteSession":
                    deleteSession(intent.getIntExtra("sessionID", 0));
                    break;
                case "FBAPIUpdateSessionNote":
                    String data = intent.getStringExtra("noteData");
                    Integer sessionID = intent.getIntExtra("sessionID", 0);
                    updateSessionNote(sessionID, data);
                    break;
                case "FBAPIGetDrivePrograms":
                    getDrivePrograms();
                    break;
                case "FBNotificationTokenUpdate":
                    updateNotificationToken(intent.getStringExtra("tokenData"));
                    break;
                case "FBAPIUpdateAccount":
                    updateAccount(intent.getStringExtra("accountData"));
                    break;
                case "FBAPIUpdateChannel":
                    updateChannel(intent.getStringExtra("deviceID"), intent.getStringExtra("channelData"));
                    break;
                case "FBAPIUpdateSession":
                    updateSession(intent.getIntExtra("sessionID", 0), intent.getStringExtra("sessionData"));
                    break;
                case "FBAPIAccountRegister":
                    createAccount(intent.getStringExtra("accountData"));
                    break;
                case "FBAPIDeviceUpdate":
                    updateDevice(intent.getStringExtra("deviceID"), intent.getStringExtra("deviceData"));
                    break;
                case "PrivoRaUpdateUserAnalyses":
                    updateUserAnalyses(intent.getStringExtra("analysesData"));
                    break;
                case "PrivoRaUpdateProbeConfig":
                    updateProbeConfig(intent.getStringExtra("deviceID"), intent.getStringExtra("probeConfig"));
                    break;
                case "PrivoRaGetUserAnalyses":
                    getUserAnalyses();
                    break;
                case "PrivoRaGetSessions":
                    getSessions();
                    break;
                case "PrivoRaGetFlaggedModels":
                    getFlaggedModels();
                    break;
                case "PrivoRaGetDeviceDriveData":
                    getDeviceDriveData(intent.getStringExtra("deviceID"), intent.getStringExtra("startDate"), intent.getStringExtra("stopDate"));
                    break;
                case "PrivoRaApiClearFlags":
                    // The flag must be the exact guard key, including any suffix, such as
                    // getSessionDetail42 or PrivoRaGetDeviceDriveData-<deviceID>, not the call
                    // name that results carry.
                    clearFlag(intent.getStringExtra("flag"));
                    break;
                case "FBAPIGetLatestSession":
                    getLatestSession();
                    break;
                case "FBAPISendDeviceMQ":
                    sendDeviceMQ(intent.getStringExtra("deviceID"), intent.getStringExtra("message"));
                    break;
                case "FBAPISendAccountMQ":
                    sendAccountMQ(intent.getStringExtra("message"));
                    break;
                case "PrivoRaGetRealtime":
                    getRealtimeData();
                    break;
                case "PrivoRaGetDeviceDetail":
                    Log.d("PrivoRaAPIDebug", "Calling getDeviceDetail from " + this.toString());
                    getDeviceDetail(intent.getStringExtra("deviceID"));
                    break;
                case "PrivoRaGetDeviceRecovery":
                    Log.d("PrivoRaAPIDebug", "Calling getDeviceRecovery from " + this.toString());
                    getDeviceRecovery(intent.getStringExtra("deviceID"));
                    break;
                case "PrivoRaLogin":
                    login(intent.getStringExtra("username"), intent.getStringExtra("password"));
                    break;
                case "FBAPIPasswordReset":
                    resetPassword(intent.getStringExtra("submitData"));
                    break;
                case "FBAPINFCTagUpdate":
                    String nfcData = intent.getStringExtra("nfcData");
                    updateNFCTag(nfcData);
                    break;
                case "FBAPIDeleteInstantReading":
                    try {
                        // instantReadingData arrives as JSON text and is parsed here. If parsing
                        // fails, the error is logged and no request is made.
                        deleteInstantReading(
                            intent.getIntExtra("sessionID", 0),
                            new JSONObject(intent.getStringExtra("instantReadingData"))
                        );
                    } catch (JSONException e) {
                        Log.e("PrivoRaError", e.toString());
                        e.printStackTrace();
                    }

                    break;
                case "PrivoRaAuthenticate":
                    verifyAuthentication(intent.getStringExtra("token"));
                    break;
                case "PrivoRaGetUserProfile":
                    try {
                        // reset=true removes the existing guard, so a refresh goes out even inside
                        // the five-second window; without it, a repeat within the window is
                        // dropped by setInProgress.
                        if (intent.getBooleanExtra("reset", false)) {
                            String apiPath = "PrivoRaGetUserProfile";
                            try {
                                onGoingRequests.remove(apiPath);
                                Log.d("PrivoRaAPIDebug", String.format("Resetting userProfile inProgress API"));
                            } catch (Exception e) {
                                Log.e("PrivoRaError", String.format("Attempted to reset an ongoing getDevices request that didn't exist : %s", e.toString()));
                            }
                        }
                    } catch (Exception e) {
                        Log.d("PrivoRaDebug", "Exception in receiving get devices API intent - move along");
                    }

                    getUserProfile();
                    break;
                case "PrivoRaGetDevices":
                    try {
                        // Same reset handling as the profile case, applied to the
                        // PrivoRaGetDevices guard.
                        if (intent.getBooleanExtra("reset", false)) {
                            String apiPath = "PrivoRaGetDevices";
                            try {
                                onGoingRequests.remove(apiPath);
                                Log.d("PrivoRaAPIDebug", String.format("Resetting getDevices inProgress API"));
                            } catch (Exception e) {
                                Log.e("PrivoRaError", String.format("Attempted to reset an ongoing getDevices request that didn't exist : %s", e.toString()));
                            }
                        }
                    } catch (Exception e) {
                        Log.d("PrivoRaDebug", "Exception in receiving get devices API intent - move along");
                    }

                    getDevices();
                    break;
                case "FBAPIReset":
                    // Only clears the static token. The receiver stays registered, and later
                    // requests go out without an Authorization header.
                    setmAuthToken(null);
                    break;
                case "FBAPIDisconnect":
                    // Tears down in this order: stop receiving requests, drop the client, then ask
                    // the system to stop the service. Because client is now null, direct calls
                    // through an existing binder need a new bind and initialize before apiCall can
                    // run again.
                    LocalBroadcastManager.getInstance(((PrivoRaApplication) getApplicationContext()).getCurrentActivity()).unregisterReceiver(
                            mRequestReceiver);
                    client = null;
                    stopSelf();
                    started = false;
                    break;
            }
        }
    };

    /**
     * Static, so any component can set or clear the token without holding the service instance.
     * The change applies to the next request that is built.
     */
    public static void setmAuthToken(String t) {
        mAuthToken = t;
    }

    /**
     * Every result reaches listeners as a PrivoRaAPIEvent of type APIReceived, with the call
     * name, data and error. LocalBroadcastManager delivers on the main thread even though the
     * callbacks run on OkHttp's dispatcher threads.
     */
    private void apiDataReceived(String apiPath, String response, String error) {
        // Events are delivered only inside this app's process. data and error are normally null on
        // the side that does not apply: a failed login sends null data and the failure text as
        // error. An offline authenticate with no token is the exception and sends both.
        Intent intent = new Intent("PrivoRaAPIEvent");
        intent.putExtra("type","APIReceived");
        intent.putExtra("call", apiPath);
        intent.putExtra("data", response);
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds a new header set for each request. It holds "Authorization: Token <t>" while a token
     * is set and is otherwise empty, as for login after login clears the token.
     */
    public Headers getHeaders() {
        Headers.Builder headerBuilder = new Headers.Builder();
        if(mAuthToken != null) {
            headerBuilder.add("Authorization", String.format("Token %s", mAuthToken));
        }
        return headerBuilder.build();
    }

    /**
     * Queues the request on OkHttp's dispatcher and returns at once; the callback later runs on a
     * background thread. Method names are case-sensitive. POST and PUT attach jsonData only when
     * it is non-null, and with no body the builder keeps its default GET, as it does for any
     * unknown method. DELETE always carries an empty JSON body. headers replaces the builder's
     * header set wholesale.
     */
    public void apiCall (String apiPath, String jsonData, Headers headers, String method, Callback callback) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(apiPath)
                .headers(headers);
        switch (method) {
            case "POST":
                if (jsonData != null) {
                    requestBuilder.post(RequestBody.create(JSON, jsonData));
                }
                break;
            case "PUT":
                if (jsonData != null) {
                    requestBuilder.put(RequestBody.create(JSON, jsonData));
                }
                break;
            case "DELETE":
                requestBuilder.method("DELETE", RequestBody.create(JSON, ""));
                break;
            case "GET":
                break;
            default:
                break;
        }
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(callback);
    }
    
    public void login(final String username, final String password) {

        // The guard name is userLogin, while results are reported as PrivoRaLogin. Clearing the
        // flag through PrivoRaApiClearFlags needs the guard name.
        String apiPath = "userLogin";
        if (!this.setInProgress(apiPath)) {
            return;
        }

        JSONObject auth = new JSONObject();

        try {
            // trim removes surrounding whitespace from both fields. A null username or password
            // throws here, before any request is sent.
            auth.put("username", username.trim());
            auth.put("password", password.trim());
        } catch (JSONException ignored) {}

        // Clearing the token first means the login request carries no Authorization header, and
        // any old session token is dropped even if this login fails. The response body is
        // broadcast unchanged; this method stores no token from it.
        setmAuthToken(null);
        apiCall(API_BASE + "/api/rest-auth/login/", auth.toString(), getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure leaves the userLogin guard set, so another login is dropped
                // until five seconds pass or the flag is cleared.
                Log.e("PrivoRaAPIError", "onFailure Login:" + e.toString());
                apiDataReceived("PrivoRaLogin", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaLogin", result, null);
                } else {
                    response.body().close();
                    // Removing the guard on a rejected login lets the user retry at once instead
                    // of waiting out the five-second window.
                    onGoingRequests.remove("userLogin");
                    apiDataReceived("PrivoRaLogin", null, response.toString());
                }
            }
        });
    }

    /**
     * Stores the token before anything else, so the headers carry it and it stays set while
     * offline. There is no in-progress guard, so every PrivoRaAuthenticate request leads to a call
     * or a replay.
     */
    public void verifyAuthentication(final String token) {
        setmAuthToken(token);
        // Offline, the user payload cached by the last successful check is replayed. The error "No
        // token" is added only when token is null, and in that case listeners receive the cached
        // data and the error together.
        if (!PrivoRaUtility.networkAvailable()) {
            String error = null;
            if (token == null) {
                error = "No token";
            }
            String cached = mCache.readData("PrivoRaAuthenticate");
            apiDataReceived("PrivoRaAuthenticate", cached, error);
            return;
        }
        apiCall(API_BASE + "/api/rest-auth/user/", null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", "verifyAuthentication Error : " + e.toString());
                apiDataReceived("PrivoRaAuthenticate", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaAuthenticate", result, null);
                    // Only 2xx bodies reach the cache, so an offline replay returns the last user
                    // payload this method accepted.
                    mCache.commitData("PrivoRaAuthenticate", result);
                } else {
                    response.body().close();
                    // A non-2xx reply logs the user out locally, and listeners get only the status
                    // code as text, for example "401", with no data.
                    setmAuthToken(null); // force logout
                    Log.e("PrivoRaAPIError", String.format("%s received from verifyAuthentication", response.code()));
                    apiDataReceived("PrivoRaAuthenticate", null, String.format("%s", response.code()));
                }
            }
        });
    }

    /**
     * No guard: each request is sent or replayed. Offline, whatever readData returns for the key
     * is broadcast with a null error, so listeners must handle missing cache data themselves.
     */
    public void getFlaggedModels() {
        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData("PrivoRaGetFlaggedModels");
            apiDataReceived("PrivoRaGetFlaggedModels", cached, null);
            return;
        }
        apiCall(API_BASE + "/api/v1/global/flagged.json", null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", "onFailure getFlaggedModels:" + e.toString());
                apiDataReceived("PrivoRaGetFlaggedModels", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaGetFlaggedModels", result, null);
                    mCache.commitData("PrivoRaGetFlaggedModels", result);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaGetFlaggedModels", null, response.toString());
                }
            }
        });
    }

    public void getRealtimeData() {
        String apiPath = "PrivoRaGetRealtime";

        // The guard is claimed before the offline check, so an offline replay also blocks a second
        // request for five seconds. Most guarded read methods below follow the same order.
        if (!this.setInProgress(apiPath)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(apiPath);
            apiDataReceived(apiPath, cached, null);
            return;
        }

        apiCall(API_BASE + "/api/v1/realtime.json", null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", "onFailure getRealtimeData:" + e.toString());
                apiDataReceived("PrivoRaGetRealtime", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    // The body read is wrapped in try/catch here. On an IOException the error is
                    // logged and no broadcast is sent, so listeners wait for a later request once
                    // the guard expires.
                    try {
                        String result = response.body().string();
                        response.body().close();
                        apiDataReceived("PrivoRaGetRealtime", result, null);
                        mCache.commitData("PrivoRaGetRealtime", result);
                    } catch (IOException e) {
                        Log.e("PrivoRaError", e.toString());
                    }
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaGetRealtime", null, response.toString());
                }
            }
        });
    }

    /**
     * Same guard, offline and cache flow as getRealtimeData. PrivoRaGetSessions serves as the
     * guard, the cache key and the call name alike, so offline replays and live results look the
     * same to listeners.
     */
    public void getSessions() {
        String apiPath = "PrivoRaGetSessions";

        if (!this.setInProgress(apiPath)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(apiPath);
            apiDataReceived(apiPath, cached, null);
            return;
        }

        apiCall(API_BASE + "/api/v1/sessions.json", null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", "onFailure getSessions:" + e.toString());
                apiDataReceived("PrivoRaGetSessions", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaGetSessions", result, null);
                    mCache.commitData("PrivoRaGetSessions", result);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaGetSessions", null, response.toString());
                }
            }
        });
    }

    /**
     * The guard can be cleared early by sending PrivoRaGetDevices with reset=true. Otherwise the
     * flow matches getSessions, with PrivoRaGetDevices as the guard, cache key and call name.
     */
    public void getDevices() {
        String apiPath = "PrivoRaGetDevices";

        if (!this.setInProgress(apiPath)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(apiPath);
            apiDataReceived(apiPath, cached, null);
            return;
        }

        apiCall(API_BASE + "/api/v1/devices.json", null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", "onFailure getDevices:" + e.toString());
                apiDataReceived("PrivoRaGetDevices", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaGetDevices", result, null);
                    mCache.commitData("PrivoRaGetDevices", result);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaGetDevices", null, response.toString());
                }
            }
        });
    }

    /**
     * Reads the same URL that updateUserAnalyses posts to. PrivoRaGetUserAnalyses serves as the
     * guard, the cache key and the call name.
     */
    public void getUserAnalyses() {
        String apiPath = "PrivoRaGetUserAnalyses";

        if (!this.setInProgress(apiPath)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(apiPath);
            apiDataReceived(apiPath, cached, null);
            return;
        }

        apiCall(API_BASE + "/api/v1/account/analyses.json", null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", "onFailure getUserAnalyses:" + e.toString());
                apiDataReceived("PrivoRaGetUserAnalyses", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaGetUserAnalyses", result, null);
                    mCache.commitData("PrivoRaGetUserAnalyses", result);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaGetUserAnalyses", null, response.toString());
                }
            }
        });
    }

    /**
     * Fire-and-forget post of a raw message string; no PrivoRaAPIEvent is sent. The outcome is
     * only logged: isSuccess logs the status, and onFailure logs transport errors. The full
     * message text is written to the debug log first.
     */
    public void sendAccountMQ(final String message) {
        Log.d("PrivoRaAPIDebug", message);
        String apiPath = String.format("%s/api/v1/account/mq.json", API_BASE);
        apiCall(apiPath, message, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The boolean is discarded; the call is kept for the status line it writes to the
                // log.
                isSuccess(response.code());
                response.body().close();
            }
        });
    }

    /**
     * Same fire-and-forget flow as sendAccountMQ, but sent to one device's queue endpoint.
     * deviceID is placed into the path as given.
     */
    public void sendDeviceMQ(String deviceID, final String message) {
        Log.d("PrivoRaAPIDebug", message);
        String apiPath = String.format("%s/api/v1/devices/%s/mq.json", API_BASE, deviceID);
        apiCall(apiPath, message, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isSuccess(response.code());
                response.body().close();
            }
        });
    }

    /**
     * Logs the full payload, then POSTs it. Transport failures are only logged, so
     * PrivoRaUpdateUserAnalyses listeners hear nothing in that case, while a reply with any status
     * is broadcast.
     */
    public void updateUserAnalyses(final String analysesData) {
        Log.d("PrivoRaAPIDebug", analysesData);
        String apiPath = String.format("%s/api/v1/account/analyses.json", API_BASE);
        apiCall(apiPath, analysesData, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaUpdateUserAnalyses", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaUpdateUserAnalyses", null, response.toString());
                }
            }
        });
    }

    /**
     * Sending PrivoRaGetUserProfile with reset=true clears this guard first; otherwise a repeat
     * within five seconds is dropped. The guard, the cache key and the call name are all
     * PrivoRaGetUserProfile.
     */
    public void getUserProfile() {
        String apiPath = "PrivoRaGetUserProfile";

        if (!this.setInProgress(apiPath)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(apiPath);
            apiDataReceived(apiPath, cached, null);
            return;
        }

        apiCall(API_BASE + "/api/v1/account.json", null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", "onFailure getUserProfile:" + e.toString());
                apiDataReceived("PrivoRaGetUserProfile", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaGetUserProfile", result, null);
                    mCache.commitData("PrivoRaGetUserProfile", result);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaGetUserProfile", null, response.toString());
                }
            }
        });
    }

    public void getDeviceDriveData(final String deviceID, String start, String stop){
        final String data = "PrivoRaGetDeviceDriveData";
        // Guard and cache key are per device, for example PrivoRaGetDeviceDriveData-ABC123, so
        // drive data for two devices can load at the same time. Live results use the plain call
        // name PrivoRaGetDeviceDriveData with device_id in the payload. Offline replays use the
        // suffixed key as the call name.
        String apiPath = String.format("%s-%s", data, deviceID);

        if (!this.setInProgress(apiPath)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(apiPath);
            apiDataReceived(apiPath, cached, null);
            return;
        }

        // start and stop are inserted into the query string as given, so the caller supplies them
        // already in the form the server expects.
        apiCall(String.format("%s/api/v1/devices/%s/drive.json?start=%s&stop=%s", API_BASE, deviceID, start, stop), null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures are only logged, so listeners get nothing and the per-device
                // guard lapses after five seconds.
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    // The body stays a string inside drive_data, so a listener parses twice: once
                    // for the wrapper, giving {"device_id":"ABC123","drive_data":"<text>"}, and
                    // again for drive_data. The cache keeps this wrapped form, matching what live
                    // listeners receive.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("device_id", deviceID);
                        json.put("drive_data", result);
                    } catch (Exception ignored) {}
                    apiDataReceived("PrivoRaGetDeviceDriveData", json.toString(), null);
                    mCache.commitData(apiPath, json.toString());
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaGetDeviceDriveData", null, response.toString());
                }
            }
        });
    }

    /**
     * FBAPIGetDrivePrograms is the guard, the cache key and the call name, and it is also the
     * string the request receiver dispatches on.
     */
    public void getDrivePrograms() {
        String data = "FBAPIGetDrivePrograms";

        if (!this.setInProgress(data)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(data);
            apiDataReceived(data, cached, null);
            return;
        }

        apiCall(API_BASE + "/api/v1/drive-programs.json", null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", "onFailure getDrivePrograms:" + e.toString());
                apiDataReceived("FBAPIGetDrivePrograms", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIGetDrivePrograms", result, null);
                    mCache.commitData("FBAPIGetDrivePrograms", result);
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIGetDrivePrograms", null, response.toString());
                }
            }
        });
    }

    /**
     * Creates or edits a program by POSTing its JSON to the manage endpoint. deleteDriveProgram
     * uses the same endpoint with PUT, so the method and payload, not the URL, decide the action.
     * Transport failures are only logged.
     */
    public void updateDriveProgram(final String program) {
        String apiPath = String.format("%s/api/v1/drive-programs/manage", API_BASE);
        apiCall(apiPath, program, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBDriveProgramUpdate", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBDriveProgramUpdate", null, response.toString());
                }
            }
        });
    }

    /**
     * Deletion goes to the same manage endpoint as updates but uses PUT, with deleteData carrying
     * whatever the server needs to identify the program. If deleteData is null, apiCall leaves the
     * request as a GET.
     */
    public void deleteDriveProgram(final String deleteData) {
        String apiPath = String.format("%s/api/v1/drive-programs/manage", API_BASE);
        apiCall(apiPath, deleteData, getHeaders(), "PUT", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBDriveProgramDelete", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBDriveProgramDelete", null, response.toString());
                }
            }
        });
    }

    public void getPrivoRaClaimedStatus(final String deviceID){
        String apiPath = "/api/v1/devices/" + deviceID + "/claimed.json";
        // apiCall receives POST with a null body, so the request goes out as a GET. The reply is
        // broadcast unchanged as PrivoRaClaimedStatus.
        apiCall(API_BASE + apiPath, null, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
                apiDataReceived("PrivoRaClaimedStatus", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaClaimedStatus", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaClaimedStatus", null, response.toString());
                }
            }
        });
    }

    public void activatePrivoRa(final String deviceID, String newDevice){
        String apiPath = "/api/v1/devices/" + deviceID + "/activate.json";
        // Posts the newDevice JSON to the device's activate endpoint; a null newDevice leaves the
        // request as a GET in apiCall. Transport errors and replies are both broadcast as
        // PrivoRaDeviceActivate.
        apiCall(API_BASE + apiPath, newDevice, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
                apiDataReceived("PrivoRaDeviceActivate", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaDeviceActivate", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaDeviceActivate", null, response.toString());
                }
            }
        });
    }

    public void deactivatePrivoRa(final String deviceID){
        String apiPath = "/api/v1/devices/" + deviceID + "/deactivate.json";
        // An empty JSON object is sent as the body because apiCall keeps PUT only when jsonData is
        // non-null; passing null would turn this into a GET.
        apiCall(API_BASE + apiPath, new JSONObject().toString(), getHeaders(), "PUT", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
                apiDataReceived("PrivoRaDeviceDeactivate", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaDeviceDeactivate", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaDeviceDeactivate", null, response.toString());
                }
            }
        });
    }

    public void updateProbeConfig(final String deviceID, final String probeConfig) {
        String apiPath = "/api/v1/devices/" + deviceID + "/probe-config.json";
        // Replies of any status are only logged through isSuccess and are not broadcast. Transport
        // failures are broadcast with the call name PrivoRaDeviceActivate, so they reach
        // activation listeners.
        apiCall(API_BASE + apiPath, probeConfig, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
                apiDataReceived("PrivoRaDeviceActivate", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isSuccess(response.code());
                response.body().close();
            }
        });
    }

    public void getSessionDetail(final Integer sessionID) {
        // -1 means no session and returns without a request. 0, the receiver's default for a
        // missing extra, is requested as session 0.
        if (sessionID == -1) {
            return;
        }

        // Guard and cache are keyed per session, for example getSessionDetail42. Offline replays
        // use that key as the call name, while live results arrive as FBAPIGetSessionDetail.
        String data = "getSessionDetail" + sessionID;
        if (!this.setInProgress(data)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(data);
            apiDataReceived(data, cached, null);
            return;
        }

        apiCall(String.format("%s/api/v1/sessions/%d.json?chart=1&drive=1", API_BASE, sessionID), null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only logged: no broadcast is sent, and the per-session guard lapses after five
                // seconds.
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIGetSessionDetail", result, null);
                    mCache.commitData(data, result);
                    try {
                        // A successful detail also yields a chart event built from its id and
                        // chart_data fields, so chart listeners update without a separate
                        // getSessionChart call. If the body is not JSON or either field is
                        // missing, only the detail event is sent. Here data holds the parsed
                        // chart_data value, whereas getSessionChart sends the chart as raw text.
                        JSONObject jSession = new JSONObject(result);
                        JSONObject json = new JSONObject();
                        json.put("session_id", jSession.get("id"));
                        json.put("data", jSession.get("chart_data"));
                        apiDataReceived("FBAPIGetSessionChart", json.toString(), null);
                    } catch (Exception ignored) {
                    }

                } else {
                    response.body().close();
                    apiDataReceived("FBAPIGetSessionDetail", null, response.toString());
                }
            }
        });
    }

    /**
     * Reports through the same FBAPIGetSessionDetail and FBAPIGetSessionChart events as
     * getSessionDetail, so listeners handle the latest session like any other. Only the guard and
     * cache key differ: getLatestSession is used for both, and offline replays arrive under that
     * name.
     */
    public void getLatestSession() {
        final String data = "getLatestSession";

        if (!this.setInProgress(data)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(data);
            apiDataReceived(data, cached, null);
            return;
        }

        apiCall(String.format("%s/api/v1/sessions/latest.json?chart=true", API_BASE), null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIGetSessionDetail", result, null);
                    mCache.commitData(data, result);
                    try {
                        JSONObject jSession = new JSONObject(result);
                        JSONObject json = new JSONObject();
                        json.put("session_id", jSession.get("id"));
                        json.put("data", jSession.get("chart_data"));
                        apiDataReceived("FBAPIGetSessionChart", json.toString(), null);
                    } catch (Exception ignored) {
                    }

                } else {
                    response.body().close();
                    apiDataReceived("FBAPIGetSessionDetail", null, response.toString());
                }
            }
        });
    }

    public void getSessionShare(final Integer sessionID) {
        // No guard, cache or offline check. On success, a session_id field is added to the
        // server's JSON, for example {...,"session_id":42}, so listeners know which session the
        // share data belongs to. A body that is not JSON is logged and nothing is broadcast.
        apiCall(String.format("%s/api/v1/sessions/%d/share.json", API_BASE, sessionID), null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();

                    try {
                        JSONObject jSession = new JSONObject(result);
                        jSession.put("session_id", sessionID);

                        apiDataReceived("FBAPIGetSessionShare", jSession.toString(), null);
                    } catch (Exception e) {
                        Log.e("PrivoRaError", String.format("Exception adding Session ID to share key response %s", e.toString()));
                    }
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIGetSessionShare", null, response.toString());
                }
            }
        });
    }

    public void getSessionChart(final Integer sessionID) {
        // Same -1 rule and per-session guard as getSessionDetail, keyed getSessionChart42 for
        // session 42.
        if (sessionID == -1) {
            return;
        }

        String data = "getSessionChart" + sessionID;
        if (!this.setInProgress(data)) {
            return;
        }

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(data);
            apiDataReceived(data, cached, null);
            return;
        }

        apiCall(String.format("%s/api/v1/sessions/%d/chart.json?drive=1", API_BASE, sessionID), null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    // The chart body is wrapped as text: {"session_id":42,"data":"<response
                    // text>"}. The cache keeps the same wrapped form, so offline replays have the
                    // same shape.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("session_id", sessionID);
                        json.put("data", result);
                    } catch (Exception ignored) {
                    }
                    apiDataReceived("FBAPIGetSessionChart", json.toString(), null);
                    mCache.commitData(data, json.toString());
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIGetSessionChart", null, response.toString());
                }
            }
        });
    }

    public void getHistoricalChart(final String device_channels_string, String range) {
        // No guard. The cache key joins the call name and the channel string, so each channel set
        // has its own offline copy. range is not part of the key, so an offline replay returns the
        // last range fetched for those channels. Both values go into the query string as given.
        String cachePath = String.format("%s-%s", "FBAPIGetHistoricalSessionChart", device_channels_string);
        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(cachePath);
            apiDataReceived(cachePath, cached, null);
            return;
        }

        apiCall(String.format("%s/api/v1/chart.json?channels=%s&range=%s", API_BASE, device_channels_string, range), null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();

                    // A 2xx reply with an empty body is reported as an error carrying the response
                    // description. Nothing is cached, so the previous copy stays available
                    // offline.
                    if(result.equals("")) {
                        apiDataReceived("FBAPIGetHistoricalSessionChart", null, response.toString());
                        return;
                    }

                    // Wraps the raw text the same way getSessionChart does, but identifies it by
                    // device_channels instead of session_id.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("device_channels", device_channels_string);
                        json.put("data", result);
                    } catch (Exception ignored) {
                    }
                    apiDataReceived("FBAPIGetHistoricalSessionChart", json.toString(), null);
                    mCache.commitData(cachePath, json.toString());
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIGetHistoricalSessionChart", null, response.toString());
                }
            }
        });
    }

    public void updateSession(final Integer sessionID, final String sessionData) {
        // POSTs sessionData to the session's own URL. A transport failure is only logged, while a
        // reply with any status is broadcast as FBAPIUpdateSession.
        apiCall(String.format("%s/api/v1/sessions/%d.json", API_BASE, sessionID), sessionData, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIUpdateSession", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIUpdateSession", null, response.toString());
                }
            }
        });
    }

    public void deleteSession(final Integer sessionID) {
        // The URL is built by string concatenation, so the Integer appears as its decimal text,
        // for example /sessions/42.json. apiCall gives DELETE an empty JSON body, and both
        // outcomes are broadcast as FBAPIDeleteSession.
        apiCall(API_BASE + "/api/v1/sessions/" + sessionID + ".json", null, getHeaders(), "DELETE", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
                apiDataReceived("FBAPIDeleteSession", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIDeleteSession", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIDeleteSession", null, response.toString());
                }
            }
        });
    }

    public void deleteInstantReading(final Integer sessionID, final JSONObject instantReading) {
        // templog_date is removed from the caller's object before serialization, so the object
        // passed in is changed. The receiver builds a new object for each request, so that change
        // stays local to the call.
        if (instantReading.has("templog_date")) {
            instantReading.remove("templog_date");
        }

        // Deletion is a PUT of the reading to the session's instant-readings endpoint. Transport
        // failures are broadcast as FBAPIDeleteSession and successes as UISessionChartUpdate, so
        // the chart can refresh. Non-2xx replies are not broadcast.
        apiCall(API_BASE + "/api/v1/sessions/" + sessionID + "/instant-readings.json", instantReading.toString(), getHeaders(), "PUT", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
                apiDataReceived("FBAPIDeleteSession", null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("UISessionChartUpdate", result, null);
                }
            }
        });

    }

    public void updateSessionNote(final Integer sessionID, final String noteData){
        // Replies are broadcast as FBAPIUpdatedSessionNote, which differs from the request name
        // FBAPIUpdateSessionNote; listeners must match the former.
        apiCall(String.format("%s/api/v1/sessions/%d/notes.json", API_BASE, sessionID), noteData, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIUpdatedSessionNote", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIUpdatedSessionNote", null, response.toString());
                }
            }
        });
    }

    public void updateChannel(final String deviceID, final String channelData) {
        // Logs the full channelData, then POSTs it to the device's channel endpoint. Replies come
        // back as FBAPIUpdateChannel, and transport failures are only logged.
        Log.d("PrivoRaAPIDebug", channelData);
        String apiPath = String.format("%s/api/v1/devices/%s/channel.json", API_BASE, deviceID);
        apiCall(apiPath, channelData, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIUpdateChannel", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIUpdateChannel", null, response.toString());
                }
            }
        });
    }

    public void updateAccount(final String accountData){
        Log.d("PrivoRaAPIDebug", accountData);
        String apiPath = String.format("%s/api/v1/account.json", API_BASE);
        // Account edits use PUT, to the same URL getUserProfile reads. This reply does not refresh
        // the cached profile; the next successful getUserProfile does.
        apiCall(apiPath, accountData, getHeaders(), "PUT", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIUpdateAccount", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIUpdateAccount", null, response.toString());
                }
            }
        });
    }

    public void updateNFCTag(final String nfcData){
        Log.d("PrivoRaAPIDebug", nfcData);
        String apiPath = String.format("%s/api/v1/account/nfc.json", API_BASE);
        // Posts tag data to the account-level NFC endpoint. Replies are broadcast as
        // FBAPINFCTagUpdate, and transport failures are only logged.
        apiCall(apiPath, nfcData, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPINFCTagUpdate", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBAPINFCTagUpdate", null, response.toString());
                }
            }
        });
    }

    public void updateNotificationToken(final String tokenData){
        // Reports nothing back: a 2xx body is read and thrown away, and other replies and
        // transport failures leave only log lines. The token payload itself is not logged.
        Log.d("PrivoRaAPIDebug", "updateNotificationToken");
        String apiPath = String.format("%s/api/v1/account/notification_token.json", API_BASE);
        apiCall(apiPath, tokenData, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    response.body().string();
                    response.body().close();
                }
            }
        });
    }

    public void resetPassword(String data){
        String apiPath = "resetPassword";
        // Guarded as resetPassword for five seconds, which drops repeated submissions. There is no
        // offline path, so without a network the call ends in onFailure and is only logged.
        if (!this.setInProgress(apiPath)) {
            return;
        }

        String apiFullPath = String.format("%s/api/rest-auth/password/reset/", API_BASE);
        apiCall(apiFullPath, data, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();

                    apiDataReceived("FBAPIPasswordReset", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIPasswordReset", null, response.toString());
                }
            }
        });
    }

    public void updateDevice(final String deviceID, String deviceData){
        String apiPath = String.format("%s/api/v1/devices/%s.json", API_BASE, deviceID);
        // POSTs deviceData to the device's own URL, the same one getDeviceDetail reads. This reply
        // does not update the device's cached detail.
        apiCall(apiPath, deviceData, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIDeviceUpdate", result, null);
                } else {
                    response.body().close();
                    apiDataReceived("FBAPIDeviceUpdate", null, response.toString());
                }
            }
        });
    }

    public void getDeviceDetail(final String deviceID){
        final String data = "PrivoRaGetDeviceDetail";
        // No guard. The cache key is per device, for example PrivoRaGetDeviceDetail-ABC123, and
        // offline replays use that key as the call name. Live results arrive as plain
        // PrivoRaGetDeviceDetail with no device ID added.
        String fullPath = String.format("%s-%s", data, deviceID);

        if (!PrivoRaUtility.networkAvailable()) {
            String cached = mCache.readData(fullPath);
            apiDataReceived(fullPath, cached, null);
            return;
        }

        apiCall(String.format("%s/api/v1/devices/%s.json", API_BASE, deviceID), null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("PrivoRaGetDeviceDetail", result, null);
                    mCache.commitData(fullPath, result);
                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaGetDeviceDetail", null, response.toString());
                }
            }
        });
    }

    public void getDeviceRecovery(final String deviceID){
        String recoveryPath = String.format("%s/api/v1/devices/%s/recovery.json", API_BASE, deviceID);
        // Not guarded, not cached and not available offline. A deviceID field is added to the
        // reply so listeners can match it to the device. A body that is not JSON is logged and not
        // broadcast.
        apiCall(recoveryPath, null, getHeaders(), "GET", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();

                    try {
                        JSONObject jSession = new JSONObject(result);
                        jSession.put("deviceID", deviceID);

                        apiDataReceived("PrivoRaGetDeviceRecovery", jSession.toString(), null);

                    } catch (Exception e) {
                        Log.e("PrivoRaError", String.format("Error in API getDeviceRecovery : %s", e.toString()));
                    }

                } else {
                    response.body().close();
                    apiDataReceived("PrivoRaGetDeviceRecovery", null, response.toString());
                }
            }
        });
    }

    public void createAccount(final String accountData){
        String apiPath = "createAccount";
        // Guarded as createAccount. A rejected registration removes the guard so the form can be
        // sent again at once, while a transport failure leaves the guard to expire.
        if (!this.setInProgress(apiPath)) {
            return;
        }

        Log.d("PrivoRaAPIDebug", apiPath);

        // The registration request carries an Authorization header only if a token happens to be
        // set at the time.
        apiCall(String.format("%s/api/rest-auth/registration/", API_BASE), accountData, getHeaders(), "POST", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("PrivoRaAPIError", call.toString() + ": " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (isSuccess(response.code())) {
                    String result = response.body().string();
                    response.body().close();
                    apiDataReceived("FBAPIAccountRegister", result, null);
                } else {
                    response.body().close();
                    onGoingRequests.remove("createAccount");
                    apiDataReceived("FBAPIAccountRegister", null, response.toString());
                }
            }
        });
    }

    /**
     * Only 200, 201 and 202 count as success; every other code, including 204, takes the error
     * branch in the callers. Each check writes the status to the debug log, which is why the MQ
     * methods call it without using the result.
     */
    public boolean isSuccess(int statusCode) {
        Log.d("PrivoRaDebug", "isSuccess: " + statusCode);
        Integer[] responseCodes = {200,201, 202};
        for (int i = 0; i < responseCodes.length; i++) {
            // Integer.equals with an int argument autoboxes it, so the comparison is by value.
            if(responseCodes[i].equals(statusCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists request operations that a client of this service can expose; nothing in this class
     * implements it. The method names differ from the receiver's case strings, for example
     * apiGetUserDetails against PrivoRaGetUserProfile, so an implementation has to map each one.
     */
    public interface apiRequests {
        void apiGetSessions();
        void apiGetDeviceRecovery(String serialNumber);
        void apiGetDeviceDetail(String serialNumber);
        void apiGetDevices(boolean reset);
        void apiGetUserDetails(boolean reset);
        void apiLogin(String username, String password);
        void apiCreateAccount(String accountData);
        void apiDeviceActivate(String serialNumber, String deviceData);
        void apiDeviceDeactivate(String serialNumber);
        void apiGetHistoricalChart(String channels, String range);
        void apiGetLatestSession();
        void apiGetSessionShare(Integer session);
        void apiGetSessionChart(Integer session);
        void apiGetSessionDetail(Integer session);
        void apiUpdateSession(Integer session, String dataPut);
        void updateSessionNote(Integer session, String note);
        void apiDeleteInstantReading(Integer session, String instantReadingTs);
        void apiDeleteSession(Integer session);
        void apiGetDeviceDriveData(String serialNumber, String startDate, String endDate);
        void apiStart();
        void apiAuthenticate(String token);
        void apiClearToken();
        void apiGetFlaggedModels();
        void apiStop();
        void apiGetDrivePrograms();
        void apiUpdateDriveProgram(String programData);
        void apiDeleteDriveProgram(String programData);
        void apiUpdateUserAnalyses(String analysesData);
        void apiResetPassword(String passwordData);
        void apiUpdateAccount(String accountData);
        void apiUpdateNFCTag(String nfcTagData);
        void apiGetRealtimeData();
        void apiGetUserAnalyses();
        void apiUpdateChannel(String serialNumber, String deviceData);
        void apiUpdateProbeConfig(String serialNumber, String deviceData);
        void apiUpdateDevice(String serialNumber, String deviceData);
        void apiClearFlags(String flag);
        void apiUpdateNotificationToken(String authToken, Boolean delete);
        void sendDeviceMQ(String deviceID, String msg);
        void sendAccountMQ(String msg);
        void apiClaimedStatus(String serialNumber);
    }
}
