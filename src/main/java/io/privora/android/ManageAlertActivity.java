/*
 * Edits one alert of the channel held as the edited channel in PrivoRaService and saves the whole
 * channel. onCreate gets the channel from the service, picks the alert by the "alert_id" intent
 * extra, and has buildForm create temperature, notification and advanced sections from the alert's
 * values. The FormManager listener writes each change into mAlert, so the channel object is
 * updated in place, and sets the edited flag. saveChannel serializes the channel with
 * FBChannel.toJSON and sends it with the device ID when the flag is set. It runs on back, pause
 * and resume; back first copies blank temperatures and the minute rows into the alert.
 */
package io.privora.android;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBAlert;
import io.privora.android.models.FBChannel;

import java.util.Date;

public class ManageAlertActivity extends AppCompatActivity {

    private FormDescriptor descriptor;
    private FormManager formManager;
    private ListView mListView;
    private FBAlert mAlert;
    /**
     * Sections and time rows are kept in fields so the listener can toggle rows and onBackPressed
     * can look values up by tag.
     */
    private SectionDescriptor sectionDescriptorTempSettings;
    private SectionDescriptor sectionDescriptorNotifications;
    private SectionDescriptor sectionDescriptorAdvanced;
    private RowDescriptor startTimeDescriptor;
    private RowDescriptor stopTimeDescriptor;

    private boolean edited = false;



    PrivoRaService mService;
    FBChannel mChannel;

    /**
     * Sends the whole channel, with every alert, not only this alert; the flag is cleared first so
     * later lifecycle calls do not resend.
     */
    private void saveChannel() {
        if (edited) {
            edited = false;
            mService.apiUpdateChannel(mChannel.getDeviceID(), FBChannel.toJSON(mChannel).toString());
            Log.d("PrivoRaDebug", "Channel saving");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole setup is guarded, so any exception is logged and the activity stays open,
        // possibly without a built form.
        try {
            setContentView(R.layout.activity_manage_alert);
            Bundle extras = getIntent().getExtras();
            setTitle("Edit Alert");
            mListView = findViewById(R.id.manageAlertListView);
            mService = PrivoRaService.getInstance(this);
            mChannel = mService.getEditedChannel();
            // Both branches below read "alert_id" from the intent extras; the saved state only
            // decides which branch does it, and getInt yields 0 when the key is absent.
            Integer mAlertID = 0;
            boolean fromSaved = true;
            try {
                if (savedInstanceState != null) {
                    mAlertID = extras.getInt("alert_id");
                    fromSaved = false;
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", "restoredState ManageAlert : %s", e);
            }

            if (fromSaved) {
                mAlertID = extras.getInt("alert_id");
            }
            mAlert = mChannel.getAlertByID(mAlertID);
            buildForm();
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception caught onCreate manageAlertActivity: %s", e));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar Up button takes the back path, so the blank-value handling and save in
            // onBackPressed run for it too.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * False only when both start and stop are null; one set time counts as having times.
     */
    private Boolean hasAlertTimes() {
        return !(mAlert.getTimeStart() == null && mAlert.getTimeStop() == null);
    }

    private void buildForm() {
        descriptor = FormDescriptor.newInstance();
        sectionDescriptorTempSettings = SectionDescriptor.newInstance("section_temps", "TEMPERATURE SETTINGS");
        descriptor.addSection(sectionDescriptorTempSettings);

        // A missing temperature is shown as an empty string; the listener and onBackPressed map ""
        // back to null.
        RowDescriptor cRow = RowDescriptor.newInstance("max_temp","numberInline", "Max Temp", new Value<>(mAlert.getTempMax() == null ? "" : mAlert.getTempMax()));
        sectionDescriptorTempSettings.addRow(cRow);

        cRow = RowDescriptor.newInstance("min_temp","numberInline", "Min Temp", new Value<>(mAlert.getTempMin() == null ? "" : mAlert.getTempMin()));
        sectionDescriptorTempSettings.addRow(cRow);

        sectionDescriptorNotifications = SectionDescriptor.newInstance("section_notifications", "NOTIFICATION SETTINGS");
        descriptor.addSection(sectionDescriptorNotifications);

        cRow = RowDescriptor.newInstance("instructions", "detail", "Set Notification Tones, Email, and SMS numbers from the Account page", null);
        sectionDescriptorNotifications.addRow(cRow);

        cRow = RowDescriptor.newInstance("notify_app","booleanSwitch", "App Notifications", new Value<>(mAlert.getNotifyApp()));
        sectionDescriptorNotifications.addRow(cRow);

        cRow = RowDescriptor.newInstance("notify_email","booleanSwitch", "Email Notifications", new Value<>(mAlert.getNotifyEmail()));
        sectionDescriptorNotifications.addRow(cRow);

        cRow = RowDescriptor.newInstance("notify_sms","booleanSwitch", "SMS Notifications", new Value<>(mAlert.getNotifySMS()));
        sectionDescriptorNotifications.addRow(cRow);

        // The switch starts from hasAlertTimes, and the time rows start disabled when it is off.
        cRow = RowDescriptor.newInstance("notify_times","booleanSwitch", "Optional Start/Stop Time", new Value<>(hasAlertTimes()));
        sectionDescriptorNotifications.addRow(cRow);

        startTimeDescriptor = RowDescriptor.newInstance("start_time", "time", "Start Time", new Value<>(mAlert.getTimeStart()));
        stopTimeDescriptor = RowDescriptor.newInstance("stop_time", "time", "Stop Time", new Value<>(mAlert.getTimeStop()));

        startTimeDescriptor.setDisabled(!hasAlertTimes());
        stopTimeDescriptor.setDisabled(!hasAlertTimes());
        sectionDescriptorNotifications.addRow(startTimeDescriptor);
        sectionDescriptorNotifications.addRow(stopTimeDescriptor);

        sectionDescriptorAdvanced = SectionDescriptor.newInstance("section_advanced", "ADVANCED");
        descriptor.addSection(sectionDescriptorAdvanced);

        cRow = RowDescriptor.newInstance("minutes_buffer","integerInline", "Minutes Buffer", new Value<>(mAlert.getMinutesBuffer() == null ? "" : mAlert.getMinutesBuffer()));
        cRow.setRequired(true);
        sectionDescriptorAdvanced.addRow(cRow);

        cRow = RowDescriptor.newInstance("minutes_repeat","integerInline", "Minutes Repeat", new Value<>(mAlert.getMinutesRepeat() == null ? "" : mAlert.getMinutesRepeat()));
        cRow.setRequired(true);
        sectionDescriptorAdvanced.addRow(cRow);

        // This descriptor-level listener handles only min_temp and then marks the form edited.
        descriptor.setOnFormRowValueChangedListener(new OnFormRowValueChangedListener() {
            @Override
            public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {

                switch (rowDescriptor.getTag()) {
                    case "min_temp":
                        mAlert.setTempMin((newValue.getValue() == null || newValue.getValue().equals("")) ? null : ((Float) newValue.getValue()).doubleValue());
                        break;


                }
                edited = true;

            }
        });

        formManager = new FormManager();
        formManager.setup(descriptor, mListView, this);
        // Main listener: each tag writes the typed row value into the matching alert setter.
        formManager.setOnFormRowValueChangedListener(new OnFormRowValueChangedListener() {

            @Override
            public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
                switch (rowDescriptor.getTag()) {
                    case "max_temp":
                        // Empty or null clears the limit; otherwise the value is cast to Float and
                        // widened to double, so 4.5f is stored as 4.5.
                        mAlert.setTempMax((newValue.getValue() == null || newValue.getValue().equals("")) ? null : ((Float) newValue.getValue()).doubleValue());
                        break;
                    case "min_temp":
                        mAlert.setTempMin((newValue.getValue() == null || newValue.getValue().equals("")) ? null : ((Float) newValue.getValue()).doubleValue());
                        break;
                    case "minutes_buffer":
                        // Minute rows give Integer values, and empty or null clears the setting.
                        mAlert.setMinutesBuffer((newValue.getValue() == null || newValue.getValue().equals("")) ? null : ((Integer) newValue.getValue()));
                        break;
                    case "minutes_repeat":
                        mAlert.setMinutesRepeat((newValue.getValue() == null || newValue.getValue().equals("")) ? null : ((Integer) newValue.getValue()));
                        break;
                    case "notify_app":
                        mAlert.setNotifyApp(((Boolean) newValue.getValue()));
                        break;
                    case "notify_email":
                        mAlert.setNotifyEmail(((Boolean) newValue.getValue()));
                        break;
                    case "notify_sms":
                        mAlert.setNotifySMS(((Boolean) newValue.getValue()));
                        break;
                    // Enables or disables both time rows and redraws them; turning the switch off
                    // also clears both times, so hasAlertTimes is false on the next build.
                    case "notify_times":
                        Boolean bValue = (Boolean) newValue.getValue();
                        startTimeDescriptor.setDisabled(!bValue);
                        stopTimeDescriptor.setDisabled(!bValue);
                        formManager.updateRows();
                        if (!bValue) {
                            mAlert.setTimeStart(null);
                            mAlert.setTimeStop(null);
                        }
                        break;
                    case "start_time":
                        mAlert.setTimeStart((Date) newValue.getValue());
                        // Rows are redrawn after a time is picked so the shown value follows the
                        // alert.
                        formManager.updateRows();
                        break;
                    case "stop_time":
                        mAlert.setTimeStop((Date) newValue.getValue());
                        formManager.updateRows();
                        break;
                }
                // Every handled or ignored change marks the channel for saving.
                edited = true;
            }
        });
    }

    /**
     * Before saving, blank temperature rows become null and both minute rows are copied from the
     * row data as Integer; any error here is only logged and the save still runs. Example: min row
     * "" sets tempMin to null.
     */
    @Override
    public void onBackPressed() {
        try {
            RowDescriptor mMinRow = sectionDescriptorTempSettings.findRowDescriptor("min_temp");
            RowDescriptor mMaxRow = sectionDescriptorTempSettings.findRowDescriptor("max_temp");
            RowDescriptor mBufferRow = sectionDescriptorAdvanced.findRowDescriptor("minutes_buffer");
            RowDescriptor mRepeatRow = sectionDescriptorAdvanced.findRowDescriptor("minutes_repeat");
            if (mMinRow.getValue().getValue().equals("")) {
                mAlert.setTempMin(null);
            }
            if (mMaxRow.getValue().getValue().equals("")) {
                mAlert.setTempMax(null);
            }

            mAlert.setMinutesBuffer((Integer) mBufferRow.getValueData());
            mAlert.setMinutesRepeat((Integer) mRepeatRow.getValueData());
        } catch (Exception e) {
            Log.e("PrivoRaError", "Caught error in onBackPressed from Alert Manage : " + e.toString());
        }
        // Saves before the superclass finishes the activity; edited is then cleared, so the
        // onPause save sends nothing unless there are new edits.
        saveChannel();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Any edits still pending when the screen returns are sent.
        saveChannel();
        super.onResume();
    }

    @Override
    protected void onPause() {
        saveChannel();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // Stores the current alert's ID under "alert_id"; if that fails, for example because
            // no alert was loaded, the exception is logged.
            outState.putInt("alert_id", mAlert.getID());
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception saving alert_id : %s", e));
        }
    }
}
