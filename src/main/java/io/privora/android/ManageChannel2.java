/*
 * Lets the user rename one channel of a device and add, open or delete its alerts. It edits the
 * channel object held in the shared service's device list directly. The device id and channel
 * number come from saved state on recreation or from the launching intent otherwise, and every
 * later lookup goes through getChannel, so views read whatever channel the service holds at that
 * moment. The label is written back on pause and resume, and it is uploaded through the service
 * only when leaving by back or the home button. The nested adapter looks the channel up again on
 * each bind, and each row's buttons open the alert editor or remove the alert after a
 * confirmation.
 */
package io.privora.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBAlert;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ManageChannel2 extends AppCompatActivity {

    /**
     * Shared service; its userDevices list owns the device and channel objects this screen edits
     * in place.
     */
    private PrivoRaService mService;
    /**
     * Together with channel_number, this identifies the channel; both are set once in onCreate and
     * written out in onSaveInstanceState.
     */
    private String device_id;
    private int channel_number;
    private RecyclerView alertsList;
    private EditText txtLabel;
    private Button btnAccount;
    private Button btnAddAlert;
    private Button btnAddAlertText;
    /**
     * Set when the label changes or an alert is added, and cleared at the start of each save.
     */
    private boolean edited = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_channel2);
        txtLabel = (EditText) findViewById(R.id.txtChannelName);
        alertsList = (RecyclerView) findViewById(R.id.alertsView);
        btnAccount = (Button) findViewById(R.id.btnAccount);
        btnAddAlert = (Button) findViewById(R.id.btnAddAlert);
        btnAddAlertText = (Button) findViewById(R.id.btnAddAlertText);
        mService = PrivoRaService.getInstance(this);

        this.setTitle("Manage Channel");
        // Stays true unless the saved bundle supplied the ids, in which case the intent extras are
        // not read.
        Boolean was_empty = true;


        try {
            // On recreation the ids come from the bundle written by onSaveInstanceState; an
            // exception here is only logged, and was_empty stays true so the intent is read
            // instead.
            if (savedInstanceState != null) {
                device_id = savedInstanceState.getString("device_id");
                channel_number = savedInstanceState.getInt("channel_number");
                was_empty = false;
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Could not restore ManageChannel : %s", e) );
        }

        if (was_empty) {
            // On a first launch the launching intent must carry both the device_id and the
            // channel_number extras.
            Bundle extras = getIntent().getExtras();
            device_id = extras.getString("device_id");
            channel_number = extras.getInt("channel_number");
        }

        // Controls are wired before refresh because refresh notifies the adapter that wireControls
        // creates.
        wireControls();
        refresh();
    }

    private void wireControls() {

        final LinearLayoutManager layoutManagerAlerts = new LinearLayoutManager(this);
        layoutManagerAlerts.setOrientation(LinearLayoutManager.VERTICAL);
        alertsList.setLayoutManager(layoutManagerAlerts);
        // The adapter receives the channel as it is at this moment and replaces it with a fresh
        // lookup whenever a row is bound.
        alertsList.setAdapter(new AlertsCellAdapter(getChannel()));
        alertsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        txtLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text change marks the screen edited, including the setText call made by
                // refresh.
                edited = true;
            }

            @Override
            public void afterTextChanged(Editable s) { }

        });

        btnAddAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edited = true;
                // The empty alert is added straight to the channel object in the service's device
                // list; refresh then redraws the list so it shows.
                getChannel().addEmptyAlert();
                refresh();
            }
        });

        btnAddAlertText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to the add-alert button so both buttons behave the same way.
                btnAddAlert.callOnClick();
            }
        });

        btnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManageChannel2.this, AccountActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Looks the channel up on every call instead of caching it, so the result follows the
     * service's current device list; it is null when the device is no longer in that list.
     */
    private FBChannel getChannel() {
        FBDevice device = mService.userDevices.getItem(device_id);
        return device != null ? device.getChannel(channel_number) : null;
    }

    /**
     * Builds the alert editor's extras from the channel's identity plus the alert's id, using the
     * current foreground activity as the intent's context.
     */
    private void editAlert(String device_id, int channel, int alert_id) {
        final Intent intent = new Intent(PrivoRaUtility.getCurrentActivity(), ManageAlertActivity2.class);
        Bundle bundle = new Bundle();
        bundle.putString("device_id", device_id);
        bundle.putInt("channel_number", channel);
        bundle.putInt("alert_id", alert_id);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Copies the channel's label into the text field and redraws the alert list; if the channel is
     * missing, the exception is only logged and the screen is left unchanged.
     */
    private void refresh() {
        try {
            FBChannel channel = getChannel();
            txtLabel.setText(channel.getLabel());
            alertsList.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception in ManageChannel2 refresh: %s", e) );
        }
    }

    private void saveChannel(Boolean upload) {
        // Cleared first so that any keystroke after this save marks the screen edited again.
        edited = false;
        FBChannel channel = getChannel();

        try {
            // An empty field falls back to a label built from the channel number, so channel 3
            // becomes "Channel 3". Any exception in this step, including a null channel, skips the
            // label silently.
            if (txtLabel.getText() != null && !txtLabel.getText().toString().isEmpty())
                channel.setLabel(txtLabel.getText().toString());
            else
                channel.setLabel("Channel " + channel.getNumber().toString()); //TODO: need localization
        } catch (Exception e) {
        }

        FBDevice device = mService.userDevices.getItem(device_id);
        // Without the device there is nothing to upload to or store back on.
        if (device == null)
            return;
        if (upload) {
            try {
                // The upload payload is the channel's JSON with channel_id overwritten to -1, sent
                // under the device's id; an error is logged and the local store below still
                // happens.
                JSONObject jsonResult = FBChannel.toJSON(channel);
                jsonResult.put("channel_id", -1);
                String updateData = jsonResult.toString();
                String id = device.getDeviceID();

                mService.apiUpdateChannel(id, updateData);
                Log.d("PrivoRaDebug", "Channel saving");
            } catch (Exception e) {
                Log.e("PrivoRaError", "Error in saveChannel : " + e.toString());
            }
        }
        // The channel is stored back on the device whether or not it was uploaded.
        device.setChannel(channel);
        refresh();
    }


    @Override
    protected void onResume() {
        // Resume and pause both save locally only, with upload false; the server copy is updated
        // only through onBackPressed.
        saveChannel(false);
        refresh();
        super.onResume();
    }

    @Override
    protected void onPause() {

        saveChannel(false);
        PrivoRaUtility.dismissKeyboard();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The ids are written from the fields, so they are saved even when the channel is null.
        FBChannel channel = getChannel();
        super.onSaveInstanceState(outState);

        try {
            outState.putInt("channel_number", channel_number);
            outState.putString("device_id", device_id);
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception saving instancestate managechannel2 : %s", e) );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow goes through onBackPressed so it also saves and uploads; every
        // item is reported as handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The save and upload run before the activity closes, while the text field still holds the
        // label.
        saveChannel(true);
        super.onBackPressed();
    }

    /**
     * Adapter over the channel's alerts, with one row per alert; each row has a details button and
     * a delete button.
     */
    public class AlertsCellAdapter extends RecyclerView.Adapter<AlertsCellAdapter.AlertViewHolder> {
        /**
         * Starts as the channel passed in and is replaced on each bind and each details click, so
         * getItemCount counts the most recently looked-up channel.
         */
        FBChannel mChannel;

        /**
         * Rows are inflated with the current foreground activity as context rather than the parent
         * view's context.
         */
        private LayoutInflater getLayoutInflator() {
            LayoutInflater inflator;
            Context context = PrivoRaUtility.getCurrentActivity();
            inflator = LayoutInflater.from(context);
            return inflator;
        }

        public AlertsCellAdapter(FBChannel channel) {
            mChannel = channel;
        }
        private ArrayList<FBAlert> getAlerts() {
            return mChannel.getAlerts();
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public AlertViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = getLayoutInflator().inflate(R.layout.alert_row, viewGroup, false);
            // Each row is given full width and content height as linear layout params.
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertViewHolder vh = new AlertViewHolder(v);
            return vh;
        }

        public class AlertViewHolder extends RecyclerView.ViewHolder {

            public AlertViewHolder(View v) {
                super(v);
            }

        }

        /**
         * All binding happens in this payload overload. The super call at its end forwards to the
         * two-argument overload, which does nothing.
         */
        @Override
        public void onBindViewHolder(AlertViewHolder viewholder, final int position, List<Object> payload) {


            mChannel = getChannel();
            // An empty alert list skips binding entirely.
            if (mChannel.getAlerts().size() == 0)
                return;

            final FBAlert alert = mChannel.getAlerts().get(position);


            // The device's degree type string is passed to the alert's toString to build the
            // button text.
            FBDevice device = mService.userDevices.getItem(device_id);
            Button btnAlertDetails = (Button) viewholder.itemView.findViewById(R.id.btnAlertDetails);
            btnAlertDetails.setText(alert.toString(device.getDegreeTypeString()));
            btnAlertDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click fetches the channel and the alert again by the captured position,
                    // so it opens whatever alert sits at that position at click time; a bad index
                    // is caught and logged.
                    mChannel = getChannel();
                    if (mChannel.getAlerts().size() == 0)
                        return;
                    try {
                        final FBAlert alert = mChannel.getAlerts().get(position);
                        editAlert(device_id, channel_number, alert.getID());
                    } catch (Exception ex) {
                        Log.e("PrivoRaError", ex.toString());
                        ex.printStackTrace();
                    }

                }
            });

            Button btnDeleteAlert = (Button) viewholder.itemView.findViewById(R.id.btnDeleteAlert);
            btnDeleteAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialDialog materialDialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                            .title("Delete alert")
                            .content("Are you sure?")
                            .positiveText("Ok")
                            .negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Removes the alert by the id captured at bind time, then
                                    // refresh updates the label and the list.
                                    mChannel.removeAlert(alert.getID());
                                    refresh();
                                }
                            }).build();

                    materialDialog.show();
                }
            });


            super.onBindViewHolder(viewholder, position, payload);
        }

        @Override
        public void onBindViewHolder(AlertViewHolder viewholder, int i) {

        }

        @Override
        public int getItemCount() {
            // Returns 0 when the channel is null or reading its alerts throws, so the list shows
            // as empty rather than failing.
            try {
                if (mChannel != null)
                    return mChannel.getAlerts().size();
            } catch (Exception ex) {
                Log.e("PrivoRaError", ex.toString());
            }
            return 0;
        }
    }
}
