/*
 * Edits one channel of one device, its label and its list of alerts, through a qmbform form shown
 * in a ListView. The device and channel ids come from saved state or the intent, loadDevice
 * resolves them against the service's device list, and buildForm turns the channel into a general
 * section and a multivalue alerts section. Row add, remove and change callbacks update the channel
 * and set edited, and saveChannel sends the channel as JSON through the service only while edited
 * is set. Tapping an alert row opens ManageAlertActivity2 for that alert, and a local
 * "UIChannelUpdate" broadcast received while resumed rebuilds the form.
 */
package io.privora.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBAlert;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ManageChannel extends AppCompatActivity implements OnFormRowValueChangedListener, OnFormRowClickListener {

    private PrivoRaService mService;
    private ProgressDialog mProgress;

    /**
     * Resolved by loadDevice from the service on create and again on each resume.
     */
    private FBDevice mDevice;
    private FBChannel mChannel;

    /**
     * Kept so onFormRowClick can append a row to the alerts section.
     */
    private SectionDescriptor alertsDescriptor;
    private FormManager formManager;

    private ListView mListView;
    /**
     * Set only by this file's form callbacks and cleared by saveChannel; while false, saveChannel
     * sends nothing.
     */
    private boolean edited = false;

    /**
     * Taken from saved state when present, otherwise from the intent extras.
     */
    private String deviceID = null;
    private Integer channelID = 0;

    private void saveChannel() {

        // Alert edits made in ManageAlertActivity2 do not set this flag, so they go out only
        // together with a change made on this screen.
        if (edited == false) return;
        edited = false;

        //Automatically set label for channel if left blank
        if (mChannel.getLabel().equals("")) {
            // For example, channel number 3 with a blank label is saved as "Channel 3".
            mChannel.setLabel("Channel " + mChannel.getNumber().toString());
        }
        try {
            JSONObject channelJson = FBChannel.toJSON(mChannel);
            // JSONObject.put replaces any existing channel_id, so the payload carries -1 while
            // mChannel keeps its own id.
            channelJson.put("channel_id", -1);

            mService.apiUpdateChannel(mDevice.getDeviceID(), channelJson.toString());

            Log.d("PrivoRaDebug", "Channel saving");

            // Stored back on the device only after the update call returns; an exception from
            // toJSON or the call skips this.
            mDevice.setChannel(mChannel);
        }
        catch (Exception ex)
        {
            Log.e("PrivoRaError", "Error in saveChannel : "+ ex.toString() );
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_channel);
        setTitle("Manage Channel");

        mService = PrivoRaService.getInstance(this);

        boolean restored = false;

        //Check if activity is restored from previous state. Restore device and channel ID if thats the case
        //Otherwise take them from the intent
        if (savedInstanceState != null)
        {
           try
           {
               deviceID = savedInstanceState.getString("deviceID");
               // getInt returns 0 if the key is absent.
               channelID = savedInstanceState.getInt("channelID");
               restored = true;
           }
           catch (Exception ex)
           {
               Log.e("PrivoRaError", String.format("Could not restore ManageChannel : %s", ex) );
           }
        }

        if (restored == false)
        {
            Bundle parameters = getIntent().getExtras();
            deviceID = parameters.getString("deviceID");
            channelID = parameters.getInt("channelID");
        }

        // Loaded before the list and form so that buildForm has mChannel.
        loadDevice();

        this.mListView = findViewById(R.id.listViewChannel);
        this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // True while the list is being touch-scrolled or flung.
            private boolean userScrolling = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                userScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                // A finger drag clears focus from the focused row as soon as it starts.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)
                {
                    View current = getCurrentFocus();
                    if (current != null) current.clearFocus();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Scroll callbacks during a user scroll or fling clear focus from the focused view.
                View current = getCurrentFocus();
                if (current != null && userScrolling) {
                    current.clearFocus();
                }
            }
        });

        // Returning false leaves every touch to the list's own scrolling and row handling.
        this.mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        buildForm();
    }

    private void hideSoftInput() {
        // Hides the keyboard using the list's window token; flag 0 sets no extra hide condition.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                mListView.getWindowToken(),
                0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so form rebuilds happen
        // only while this screen is in front.
        IntentFilter filter2 = new IntentFilter("UIChannelUpdate");
        LocalBroadcastManager.getInstance(this).registerReceiver((mAPIReceiver), filter2);

        // Re-resolving picks up the service's current device and channel objects before any
        // pending edits are sent.
        loadDevice();
        saveChannel();
    }

    private void loadDevice()
    {
        mDevice = mService.userDevices.getItem(deviceID);
        try {
            // Looks the channel up by id; if none is found, mChannel keeps its previous value,
            // which is null on the first load.
            FBChannel mChn = mDevice.getChannelByID(channelID);
            if (mChn != null) {
                mChannel = mChn;
                // Registers the channel with the service as the one being edited and tags it with
                // its device id.
                mService.setEditedChannel(mChannel);
                mChannel.setDeviceID(mDevice.getDeviceID());
            }
        }
        catch (Exception ex)
        {
            Log.e("PrivoRaError", String.format("Exception ManageChannel onCreate : %s", ex) );
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAPIReceiver);
        saveChannel();
    }

    private void buildForm()
    {
        try
        {
            FormDescriptor formDescriptor = FormDescriptor.newInstance();
            // The activity's own onValueChanged does nothing; label changes are handled by the
            // listener given to formManager below.
            formDescriptor.setOnFormRowValueChangedListener(this);

            {
                SectionDescriptor section = SectionDescriptor.newInstance("section_general", "GENERAL");
                // The tag "label" is the key the value listener switches on.
                section.addRow(RowDescriptor.newInstance("label", "textInline", "Label", new Value(mChannel.getLabel())));
                formDescriptor.addSection(section);
            }
            {
                this.alertsDescriptor = SectionDescriptor.newInstance("alerts", "ALERTS");
                // A multivalue section lets the user add and remove rows, which reach onRowAdded
                // and onRowRemoved below.
                this.alertsDescriptor.setMultivalueSection(true);
                formDescriptor.addSection(this.alertsDescriptor);

                for (FBAlert mAlert : mChannel.getAlerts()) {
                    // Each row tag is "alert_" plus the alert id, such as "alert_12", which
                    // onFormRowClick and onRowRemoved match against.
                    RowDescriptor mRow = RowDescriptor.newInstance("alert_" + mAlert.getID().toString(), "detailInline", mAlert.toString(mDevice.getDegreeTypeString()), new Value("Click to Edit"));
                    alertsDescriptor.addRow(mRow);
                }
                // The trailing "new_alert" row is the add entry; onRowAdded relies on it being the
                // last row before the new one.
                RowDescriptor newAlertRow = RowDescriptor.newInstance("new_alert", "detailInline", "", new Value("Add New Alert"));
                alertsDescriptor.addRow(newAlertRow);
            }

            formManager = new FormManager();
            formManager.setup(formDescriptor, this.mListView, this);
            formManager.setOnFormRowClickListener(this);

            formManager.setOnFormRowChangeListener(new OnFormRowChangeListener()
            {
                @Override
                public void onRowAdded(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor)
                {
                    hideSoftInput();

                    if (sectionDescriptor.getTag() == "alerts")
                    {
                        List<RowDescriptor> rows = sectionDescriptor.getRows();
                        // The row before last becomes a real alert: a new empty alert is added to
                        // the channel and its id goes into that row's tag, while the added row
                        // becomes the next "new_alert" entry. With three rows, index 1 is
                        // converted and index 2 is the new add row. edited is not set here.
                        int last = sectionDescriptor.getRowCount() - 2;
                        RowDescriptor heatRow = rows.get(last);
                        heatRow.setTag("alert_" + mChannel.addEmptyAlert().getID());
                        heatRow.setValue(new Value("Setup Alert"));
                        heatRow.setTitle("");
                        rowDescriptor.setTag("new_alert");
                        rowDescriptor.setValue(new Value("Add New Alert"));
                    }
                }

                @Override
                public void onRowRemoved(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
                    hideSoftInput();

                    if (sectionDescriptor.getTag() == "alerts") {
                        // Keeps every alert whose tag differs from the removed row, so all alerts
                        // with that id are dropped.
                        ArrayList<FBAlert> mAlerts = mChannel.getAlerts();
                        ArrayList<FBAlert> keptAlerts = new ArrayList<FBAlert>();

                        for (FBAlert mAlert : mAlerts) {
                            if (!(rowDescriptor.getTag().equals("alert_" + mAlert.getID().toString()))) {
                                keptAlerts.add(mAlert);
                            }
                        }
                        mChannel.setAlerts(keptAlerts);
                        edited = true;
                    }
                }

                @Override
                public void onRowChanged(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor) {
                    hideSoftInput();
                    edited = true;
                }
            });

            formManager.setOnFormRowValueChangedListener(new OnFormRowValueChangedListener() {
                @Override
                public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {

                    // Only "label" and "enabled" update the channel; any other tag still sets
                    // edited.
                    switch (rowDescriptor.getTag()) {
                        case "label":
                            mChannel.setLabel((String) newValue.getValue());
                            break;

                        case "enabled":
                           mChannel.setEnabled((Boolean) newValue.getValue());
                            break;
                    }
                    edited = true;
                }
            });
        }
        catch (Exception ex)
        {
            Log.e("PrivoRaError", String.format("Exception buildForm : %s",ex));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {

    }

    @Override
    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
        try {
            // Tapping the add row appends another "new_alert" row; onRowAdded, when the form
            // reports the addition, turns the row before it into an alert row.
            if (formItemDescriptor.getTag().equals("new_alert")) {
                RowDescriptor newAlertRow = RowDescriptor.newInstance("new_alert", "detailInline", "", new Value("Add New Alert"));
                alertsDescriptor.addRow(newAlertRow);
            }
            else if (formItemDescriptor.getTag().contains("alert_")) {
                // For example, tag "alert_12" gives alert id 12; a non-numeric remainder throws
                // and is logged.
                Integer alertID = Integer.parseInt(formItemDescriptor.getTag().replace("alert_", ""));

                Intent mIntent = new Intent(this, ManageAlertActivity2.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("device_id", mDevice.getDeviceID());
                // The alert screen finds the channel by this number and the alert by its id.
                mBundle.putInt("channel_number", mChannel.getNumber());
                mBundle.putInt("alert_id", alertID);
                mIntent.putExtras(mBundle);
                startActivity(mIntent);

            }
        }
        catch (Exception ex)
        {
            Log.e("PrivoRaError", "Exception onFormRowClick ManageChannel : %s", ex );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putString("deviceID", mDevice.getDeviceID());
            // The channel id, not its number, is saved to match what loadDevice looks up.
            outState.putInt("channelID", mChannel.getID());
        } catch (Exception ex) {
            Log.e("PrivoRaError", String.format("Exception onSaveInstance ManageChannel %s", ex));
        }
    }

    /**
     * Rebuilds the whole form from mChannel on each "UIChannelUpdate", replacing formManager and
     * alertsDescriptor.
     */
    private BroadcastReceiver mAPIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "UIChannelUpdate":
                    buildForm();
                    break;
            }
        }
    };
}
