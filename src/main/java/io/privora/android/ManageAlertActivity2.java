/*
 * Shows and edits one FBAlert: its max and min thresholds, app/email/SMS notify flags, an optional
 * start and stop time, and buffer and repeat minutes. onCreate reads the device id, channel number
 * and alert id from the intent, attaches listeners, then refresh fills the views from the alert.
 * Picked start and stop times are written onto the alert as soon as they are chosen. The text
 * fields and switches are copied back only by saveChannel, which runs from onResume, onPause and
 * onBackPressed.
 */
package io.privora.android;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBAlert;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Edits one alert of one channel. The alert is looked up again on every access through the device
 * list held by PrivoRaService, by device id, channel number and alert id, so every change is
 * written straight onto that shared FBAlert object. This class never sends anything to the server
 * itself.
 */
public class ManageAlertActivity2 extends AppCompatActivity
{
    /**
     * Threshold fields; saveChannel parses them as doubles into the alert's max and min
     * temperature, and an empty field becomes null.
     */
    private EditText txtMaxAlert, txtMinAlert;
    /**
     * Hold the picked times as "h:mm a" text; a tap opens a TimePickerDialog whose result is
     * written onto the alert.
     */
    private EditText txtStartTime, txtStopTime;
    /**
     * Minute counts parsed as ints by saveChannel; an empty field means 0 for the buffer and 30
     * for the repeat.
     */
    private EditText txtBuffer, txtRepeat;
    private Switch toggleAppNotifications, toggleEmailNotifications, toggleSMSNotifications;

    /**
     * When checked, the start and stop rows are shown; unchecking clears both times on the alert
     * at once.
     */
    private Switch toggleCustomTime;
    private ConstraintLayout startTimeLayout;
    private ConstraintLayout stopTimeLayout;

    /**
     * Together with channel_number and device_id, locates the alert in the service's device list;
     * getAlert resolves them again on every call.
     */
    private int alert_id;
    private int channel_number;
    private String device_id;

    PrivoRaService mService;

    /**
     * Set by any control listener once wired is true, and cleared by saveChannel.
     */
    private boolean edited = false;
    /**
     * Stays false until wireControls has attached every listener; callbacks only set edited while
     * it is true.
     */
    private boolean wired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_alert2);

        txtMaxAlert = findViewById(R.id.txtMaxTemp);
        txtMinAlert = findViewById(R.id.txtMinTemp);

        txtStartTime = findViewById(R.id.txtStartTime);
        txtStopTime = findViewById(R.id.txtStopTime);

        txtBuffer = findViewById(R.id.txtBuffer);
        txtRepeat = findViewById(R.id.txtRepeat);

        toggleAppNotifications = findViewById(R.id.toggleAppNotifications);
        toggleEmailNotifications = findViewById(R.id.toggleEmailNotifications);
        toggleSMSNotifications = findViewById(R.id.toggleSMSNotifications);

        startTimeLayout = findViewById(R.id.startTimeNotificationsLayout);
        stopTimeLayout = findViewById(R.id.stopTimeNotificationsLayout);

        toggleCustomTime = findViewById(R.id.toggleCustomTime);

        mService = PrivoRaService.getInstance(this);

        // The three values come from the launching intent's extras.
        Bundle parameters = getIntent().getExtras();

        device_id = parameters.getString("device_id");

        // Bundle.getInt returns 0 for a missing key, so a missing channel number or alert id
        // leaves 0 rather than reaching the catch.
        try {
            channel_number = parameters.getInt("channel_number");
        } catch (Exception ex) { }

        try {
            alert_id = parameters.getInt("alert_id");
        } catch (Exception ex) { }

        // wireControls runs first, so the setText and setChecked calls in refresh reach the
        // listeners with wired already true and set edited.
        wireControls();

        refresh();

        // Focus goes to the max field with the cursor after its text, so typing appends to the
        // current value.
        txtMaxAlert.requestFocus();
        txtMaxAlert.setSelection(txtMaxAlert.getText().length());
    }

    private void wireControls()
    {

        // One watcher is shared by all six text fields; only onTextChanged acts, marking an edit.
        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
                if (wired) edited = true;
            }
        };

        txtMaxAlert.addTextChangedListener(tw);
        txtMinAlert.addTextChangedListener(tw);
        txtBuffer.addTextChangedListener(tw);
        txtRepeat.addTextChangedListener(tw);
        txtStartTime.addTextChangedListener(tw);
        txtStopTime.addTextChangedListener(tw);

        // Checking only reveals the time rows and leaves any stored times as they were; unchecking
        // wipes both times on the shared alert immediately, not at save time.
        toggleCustomTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (wired) edited = true;
                FBAlert mAlert = getAlert();

                // Without an alert the rows keep their current visibility.
                if (mAlert == null) return;

                if (isChecked)
                {
                    startTimeLayout.setVisibility(View.VISIBLE);
                    stopTimeLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    mAlert.setTimeStart(null);
                    mAlert.setTimeStop(null);
                    startTimeLayout.setVisibility(View.GONE);
                    stopTimeLayout.setVisibility(View.GONE);
                }
            }
        });

        toggleAppNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (wired) edited = true;
            }
        });

        toggleEmailNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (wired) edited = true;
            }
        });

        toggleSMSNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (wired) edited = true;
            }
        });

        txtStartTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (wired) edited = true;

                final FBAlert mAlert = getAlert();

                // The picker opens at the alert's stored start time, or at the current time of day
                // when none is set.
                final Calendar c = new GregorianCalendar();
                if ( mAlert.getTimeStart() != null)
                   c.setTime(mAlert.getTimeStart());


                int hour  = c.get(Calendar.HOUR_OF_DAY);
                int minutes = c.get(Calendar.MINUTE);

                TimePickerDialog mDialog = new TimePickerDialog(ManageAlertActivity2.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int min)
                    {
                        // The picked hour and minute are set on today's date; seconds and
                        // milliseconds keep the current clock values, so picking 7:30 PM at
                        // 10:15:42 gives today at 19:30:42.
                        Calendar startTime = Calendar.getInstance();
                        startTime.set(startTime.get(Calendar.YEAR),startTime.get(Calendar.MONTH),startTime.get(Calendar.DATE),hour,min);
                        txtStartTime.setText(PrivoRaUtility.formatDate( startTime.getTime(),"h:mm a"));
                        // Stored on the alert right away, independent of saveChannel.
                        mAlert.setTimeStart(startTime.getTime());
                    }
                },hour,minutes,false);
                mDialog.setTitle("Set Start Time");
                mDialog.show();
            }
        });

        // Same flow as the start-time handler, applied to the stop time.
        txtStopTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               if (wired) edited = true;

               final FBAlert mAlert = getAlert();

               final Calendar c = new GregorianCalendar();
               if ( mAlert.getTimeStop() != null)
                  c.setTime(mAlert.getTimeStop());


               int hour  = c.get(Calendar.HOUR_OF_DAY);
               int minutes = c.get(Calendar.MINUTE);

               TimePickerDialog mDialog = new TimePickerDialog(ManageAlertActivity2.this, new TimePickerDialog.OnTimeSetListener() {
                   @Override
                   public void onTimeSet(TimePicker timePicker, int hour, int min)
                   {
                       Calendar stopTime = Calendar.getInstance();
                       stopTime.set(stopTime.get(Calendar.YEAR),stopTime.get(Calendar.MONTH),stopTime.get(Calendar.DATE),hour,min);
                       txtStopTime.setText(PrivoRaUtility.formatDate( stopTime.getTime(),"h:mm a"));
                       mAlert.setTimeStop(stopTime.getTime());
                   }
               },hour,minutes,false);
                mDialog.setTitle("Set Stop Time");
                mDialog.show();
            }
        });

        // Only from here on do listener callbacks set edited.
        wired = true;
    }

    private void saveChannel()
    {
        // edited is reset first, whether or not any field parses.
        edited = false;

        FBAlert mAlert = getAlert();

        // Each field has its own try block, so a value that fails to parse, such as "abc" in the
        // max field, leaves that alert property unchanged while the later fields are still copied.
        try
        {
            // Empty text clears the threshold to null rather than 0.
            if (txtMaxAlert.getText() != null && !txtMaxAlert.getText().toString().equals(""))
                mAlert.setTempMax(Double.parseDouble(txtMaxAlert.getText().toString()) );
            else mAlert.setTempMax(null);
        }
        catch (Exception ex)
        {

        }

        try
        {
            if (txtMinAlert.getText() != null && !txtMinAlert.getText().toString().equals(""))
                mAlert.setTempMin(Double.parseDouble(txtMinAlert.getText().toString()) );
            else mAlert.setTempMin(null);
        }
        catch (Exception ex)
        {

        }

        try
        {
            mAlert.setNotifyApp(toggleAppNotifications.isChecked());
            mAlert.setNotifyEmail(toggleEmailNotifications.isChecked());
            mAlert.setNotifySMS(toggleSMSNotifications.isChecked());
        }
        catch (Exception ex)
        {

        }

        // An empty buffer becomes 0 minutes; "15" becomes 15.
        try
        {
            if (txtBuffer.getText() != null && !txtBuffer.getText().toString().equals(""))
            {
                mAlert.setMinutesBuffer(Integer.parseInt(txtBuffer.getText().toString()));
            }
            else mAlert.setMinutesBuffer(0);
        }
        catch (Exception ex)
        {

        }

        // An empty repeat falls back to 30 minutes.
        try
        {
            if (txtRepeat.getText() != null && !txtRepeat.getText().toString().equals(""))
            {
                mAlert.setMinutesRepeat(Integer.parseInt(txtRepeat.getText().toString()));
            }
            else mAlert.setMinutesRepeat(30);
        }
        catch (Exception ex)
        {

        }

        Log.d("PrivoRaDebug","Channel saving");
    }

    /**
     * Resolves the device by id on every call, then its channel by the channel number from the
     * intent.
     */
    private FBChannel getChannel()
    {
        FBDevice mDevice =  mService.userDevices.getItem(device_id);
        return mDevice.getChannel(channel_number);
    }

    /**
     * Returns null if any step of the lookup throws, for example when the device id is not in the
     * service's list.
     */
    private FBAlert getAlert()
    {
        FBAlert mAlert = null;

        try
        {
            mAlert = getChannel().getAlertByID(alert_id);
        }
        catch (Exception ex)
        {

        }

        return mAlert;
    }

    /**
     * Copies the alert's values into the views, and does nothing if the alert cannot be found.
     */
    private void refresh()
    {
        FBAlert mAlert = getAlert();

        if (mAlert == null) return;

        try
        {
            // Doubles are shown with Double.toString, so a max of 40 shows as "40.0".
            if (mAlert != null && mAlert.getTempMax() != null)
                txtMaxAlert.setText(mAlert.getTempMax().toString());
            else
                txtMaxAlert.setText("");

            if (mAlert != null && mAlert.getTempMin() != null)
                txtMinAlert.setText(mAlert.getTempMin().toString());
            else
                txtMinAlert.setText("");

            toggleAppNotifications.setChecked(mAlert.getNotifyApp());
            toggleSMSNotifications.setChecked(mAlert.getNotifySMS());
            toggleEmailNotifications.setChecked(mAlert.getNotifyEmail());

            // The switch is on when either time is set, so an alert with only a start time still
            // shows both rows.
            if (mAlert != null && (mAlert.getTimeStart() != null || mAlert.getTimeStop() != null) )
            {
                toggleCustomTime.setChecked(true);
                startTimeLayout.setVisibility(View.VISIBLE);
                stopTimeLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                toggleCustomTime.setChecked(false);
                startTimeLayout.setVisibility(View.GONE);
                stopTimeLayout.setVisibility(View.GONE);
            }

            if (mAlert != null && mAlert.getTimeStart() != null)
                txtStartTime.setText(PrivoRaUtility.formatDate(mAlert.getTimeStart(), "h:mm a"));
            else
                txtStartTime.setText("");

            if (mAlert != null && mAlert.getTimeStop() != null)
                txtStopTime.setText(PrivoRaUtility.formatDate(mAlert.getTimeStop(), "h:mm a"));
            else
                txtStopTime.setText("");

            if (mAlert != null)
            {
                // A null buffer leaves its field empty. If the repeat value is null, the exception
                // leaves that field unfilled, but everything above stays filled.
                txtBuffer.setText(mAlert.getMinutesBuffer() != null ? mAlert.getMinutesBuffer().toString() : "");
                txtRepeat.setText(mAlert.getMinutesRepeat().toString());
            }
        }
        catch (Exception ex)
        {
            Log.e("PrivoRaError", String.format("Exception refresh() ManageAlertActivity2 : %s", ex));
        }
    }

    @Override
    protected void onResume()
    {
        // Copies the current view values onto the alert before resuming; on first start this
        // writes back the values refresh just loaded.
        saveChannel();
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Writing the fields back on pause keeps the changes on the shared alert when the user
        // leaves without pressing back.
        saveChannel();

        PrivoRaUtility.dismissKeyboard();

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only the alert id is stored; onCreate reads the ids from the intent, not from
        // savedInstanceState.
        FBAlert mAlert = getAlert();

        super.onSaveInstanceState(savedInstanceState);
        try
        {
            savedInstanceState.putInt("alert_id", mAlert.getID() );
        }
        catch (Exception ex)
        {
            Log.e("PrivoRaError", String.format("Exception saving alert_id : %s", ex));
        }
    }

    @Override
    public void onBackPressed()
    {
        // Saves before the default back handling finishes the activity.
        saveChannel();
        super.onBackPressed();
    }
}
