/*
 * Shows the user's account profile as an editable form and sends edits back through
 * PrivoRaService. onCreate fetches the profile JSON from the service and builds a General section
 * and a Notifications section from it. The row-change listener writes each edit into that same
 * JSON object, either at the top level or under "userprofile", and sets the edited flag.
 * saveAccount runs from onPause and onResume; when the flag is set, it sends a JSON string of six
 * fields and clears the flag. The "UIAccountUpdate" local broadcast is registered only between
 * onResume and onPause; it closes the progress dialog if one is showing and then goes back.
 */
package io.privora.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAccountActivity extends AppCompatActivity {

    private ListView mListView;
    private FormManager formManager;
    /**
     * Set by every row change and cleared by saveAccount before sending, so each batch of edits is
     * submitted once.
     */
    private boolean edited = false;
    /**
     * Profile JSON from the service, changed in place by the form listener: first_name and
     * last_name sit at the top level, and the other edited fields sit in the nested "userprofile"
     * object.
     */
    private JSONObject accountProfile;
    private ProgressDialog mProgress;
    private PrivoRaService mService;


    /**
     * Copies the fields in order and stops at the first missing key, but still sends what was
     * copied: if "company" is absent the payload holds only the two names, and if "userprofile" is
     * absent it is "{}".
     */
    private void saveAccount(){
        if (edited){
            // Cleared before the request, so a later lifecycle call does not resend unless the
            // form is edited again.
            edited = false;
            JSONObject userUpdate = new JSONObject();
            JSONObject subprofile;
            try {
                subprofile = accountProfile.getJSONObject("userprofile");
                userUpdate.put("first_name", accountProfile.get("first_name"));
                userUpdate.put("last_name", accountProfile.get("last_name"));
                userUpdate.put("company", subprofile.get("company"));
                userUpdate.put("alert_sms", subprofile.get("alert_sms"));
                userUpdate.put("alert_emails", subprofile.get("alert_emails"));
                userUpdate.put("notification_tone", subprofile.get("notification_tone"));

            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
            mService.apiUpdateAccount(userUpdate.toString());
            PrivoRaUtility.makeToast("Updating Account");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_account);
        mService = PrivoRaService.getInstance(this);

        accountProfile = mService.getUserProfile();
        mListView = findViewById(R.id.listViewAccount);
        // Returning false leaves the touch unconsumed, so the list and its rows handle it as
        // usual.
        mListView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        setTitle("Manage Account");
        buildForm();
    }

    /**
     * Closes any visible progress dialog and leaves the screen once the account update is
     * announced.
     */
    private BroadcastReceiver mAPIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "UIAccountUpdate": {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.cancel();
                    }
                    onBackPressed();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        saveAccount();
        super.onResume();
        // Registered here and unregistered in onPause, so the update broadcast is handled only
        // while this activity is in the foreground.
        IntentFilter filter = new IntentFilter("UIAccountUpdate");
        LocalBroadcastManager.getInstance(this).registerReceiver(mAPIReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Sends pending edits when the user leaves the screen.
        saveAccount();
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAPIReceiver);
    }

    /**
     * Rows are added inside try blocks, so a missing key stops that section at the failing row
     * while keeping rows already added: without "last_name", General shows only First Name.
     */
    private void buildForm(){
        FormDescriptor formDescriptor = FormDescriptor.newInstance();
        SectionDescriptor sectionDescriptor1 = SectionDescriptor.newInstance("section_general", "General");
        formDescriptor.addSection(sectionDescriptor1);
        /*
        Create values
         */
        String company;

        try {
            JSONObject userprofile = accountProfile.getJSONObject("userprofile");
            company = userprofile.getString("company");


            RowDescriptor fName = RowDescriptor.newInstance("first_name", "textInline", "First Name", new Value(accountProfile.getString("first_name")));
            sectionDescriptor1.addRow(fName);

            RowDescriptor lName = RowDescriptor.newInstance("last_name", "textInline", "Last Name", new Value(accountProfile.getString("last_name")));
            sectionDescriptor1.addRow(lName);

            // org.json turns a JSON null into the text "null" in getString, so this check shows an
            // empty field instead of that word.
            RowDescriptor eCompany = RowDescriptor.newInstance("company", "textInline", "Company", new Value(company.equals("null") ? "" : company));
            sectionDescriptor1.addRow(eCompany);

            // Read-only text row with no value; the listener does not handle its tag.
            RowDescriptor eImage = RowDescriptor.newInstance("photo", "detail", "Currently your photo can only be updated via the web portal at privora.io");
            sectionDescriptor1.addRow(eImage);
        } catch (JSONException e) {
            // If there are no values, no biggie
        }

        SectionDescriptor notificationSection = SectionDescriptor.newInstance("notifications", "Notifications");
        formDescriptor.addSection(notificationSection);

        try {
            RowDescriptor notification_tone = RowDescriptor.newInstance("notification_tone", "selectorPickerDialog", "Notification Tone");
            notification_tone.setValue(new Value<>(mService.getUserNotificationTone(1)));
            // Options are the display values of the notificationTones() map; the listener maps the
            // chosen label back to its key.
            notification_tone.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(new ArrayList<>(PrivoRaUtility.notificationTones().values()));
                }
            });
            notificationSection.addRow(notification_tone);
            // Read-only text rows taken from "userprofile"; their tags are still handled by the
            // listener.
            RowDescriptor userSMS = RowDescriptor.newInstance("alert_sms", "textView", "SMS", new Value(accountProfile.getJSONObject("userprofile").getString("alert_sms")));
            notificationSection.addRow(userSMS);

            RowDescriptor userEmails = RowDescriptor.newInstance("alert_emails", "textView", "Email", new Value(accountProfile.getJSONObject("userprofile").getString("alert_emails")));
            notificationSection.addRow(userEmails);

            RowDescriptor instructions = RowDescriptor.newInstance("instructions", "detail", "Separate multiple phone numbers and email addresses with a comma.");
            notificationSection.addRow(instructions);
        } catch (JSONException e){
            // If there are no values, no biggie.
        }


        formManager = new FormManager();
        formManager.setup(formDescriptor, mListView, this);
        formManager.setOnFormRowValueChangedListener(new OnFormRowValueChangedListener() {

            @Override
            public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
                // The row tag picks where the new value is stored, matching the keys saveAccount
                // reads.
                switch (rowDescriptor.getTag()){
                    case "first_name":
                    case "last_name":
                        try {
                            accountProfile.put(rowDescriptor.getTag(), newValue.getValue());
                        } catch (JSONException e) {
                            // No biggie.
                        }
                        break;
                    case "company":
                    case "alert_sms":
                    case "alert_emails":
                        try {
                            accountProfile.getJSONObject("userprofile").put(rowDescriptor.getTag(), newValue.getValue());
                        } catch (JSONException e) {
                            // No biggie.
                        }
                        break;
                    case "notification_tone":
                        try {
                            // Stores the tone key in the profile, then plays a preview from the
                            // raw resource named key plus "_tone". "long" plays "long_sample_tone"
                            // instead, "none" plays nothing, and the player releases itself when
                            // playback ends.
                            String tone_name = PrivoRaUtility.getNotificationKey(newValue.getValue().toString());
                            accountProfile.getJSONObject("userprofile").put("notification_tone", tone_name);
                            // The swap happens after the key is stored, so the profile keeps
                            // "long".
                            if (tone_name.equals("long")){
                                tone_name = "long_sample";
                            }
                            if (!tone_name.equals("none")){
                                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), getBaseContext().getResources().getIdentifier(tone_name + "_tone", "raw", getBaseContext().getPackageName()));
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                mediaPlayer.start();
                            }
                        } catch (Exception e) {
                            Log.e("PrivoRaError", "Exception caught in onFormValueChanged notification tone : " + e.toString());
                        }

                        break;
                }
                // Set for every change, including tags the switch ignores.
                edited = true;
            }
        });
    }

    /**
     * Adds no items of its own and defers to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
