/*
 * Draws a pellet-grill control card on the dashboard and turns taps on its labels into device
 * commands. It extends the drive control holder and reuses its device, channel, set-point and fan
 * accessors, but clears the parent's fan-speed and mode labels so the pellet labels here fill
 * those roles. refresh reads the device's drive log ("mt" for mode, "pelState" for pellet state)
 * to fill in and enable the labels. The mode picker sends Manual to the auger-speed dialog and
 * Auto to a tap on the set-point label. Off leads to a confirmation that sends a shutdown request
 * over BLE and MQTT.
 */
package io.privora.android.DashboardWidgets.PelletControl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.DashboardWidgets.Drive.DriveControlViewHolder;
import io.privora.android.R;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PelletControlViewHolder extends DriveControlViewHolder {
    private Context context;
    /**
     * Receives pit-temperature taps and is assigned once in the constructor.
     */
    OnPelletControlInteraction mListener;

    private TextView lblPelletDriveMode;
    private TextView lblPelletPitTemp;
    private TextView lblSetPoint;
    private TextView lblAugerSpeed;
    private TextView lblCurrentTemp;
    private TextView lblDriveControlChannel;
    private TextView lblDriveDevice;
    private ImageView btnDriveLogo;
    private TextView lblInactiveControl;


    /**
     * Implemented by the hosting context, which is handed the drive's control channel when the pit
     * temperature label is tapped.
     */
    public interface OnPelletControlInteraction {
        void channelClicked(FBChannel clickedChannel);
    }

    /**
     * Sends the shutdown request over BLE only while the device is connected that way, then
     * publishes the same payload over MQTT on the device's "device" topic. Any exception is logged
     * and swallowed, and the card is refreshed whether or not sending succeeded.
     */
    @Override
    public void setDriveOff(){
        try {
            JSONObject driveJSON = new JSONObject();
            driveJSON.put("request_type", "shutdown");
            if(getDriveDevice().isBleConnected()){
                mService.sendDatatoPrivoRa(getDriveDevice(), driveJSON.toString());
            }

            mService.publishDeviceMQTT(getDriveDevice().getDeviceID(), "device", driveJSON.toString());

        } catch (Exception e) {

            Log.e("PrivoRaError", "Exception setDriveOff : " + e.toString());
        }
        this.refresh();
    }


    public PelletControlViewHolder(View itemView, Context context) {
        super(itemView, context);
        // Passes null to the parent's fan-speed and mode label setters, so this holder's own
        // lblAugerSpeed and lblPelletDriveMode are the views that show those values.
        super.setLblFanSpeed(null);
        super.setLblDriveMode(null);
        // The context must implement OnPelletControlInteraction, otherwise this cast throws
        // ClassCastException while the card is being built.
        this.mListener = (OnPelletControlInteraction) context;

        lblPelletPitTemp = (TextView) itemView.findViewById(R.id.lblPelletPitTemp);
        lblSetPoint = (TextView) itemView.findViewById(R.id.lblDriveSetPoint);
        lblAugerSpeed = (TextView) itemView.findViewById(R.id.lblAugerPer);
        lblDriveDevice = (TextView) itemView.findViewById(R.id.lblDriveDevice);
        lblPelletDriveMode = (TextView) itemView.findViewById(R.id.lblDriveMode);

        btnDriveLogo = (ImageView) itemView.findViewById(R.id.btnDriveLogo);



        // Tapping the pit temperature forwards the drive's control channel to the host; no device
        // command is sent.
        lblPelletPitTemp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                FBDevice currDevice = getDriveDevice();
                FBChannel thisChannel = getControlChannel();
                mListener.channelClicked(thisChannel);
            }
        });

        //this is manual fan speed, not setpoint

        lblAugerSpeed.setOnClickListener(new View.OnClickListener() {
            // Opens a numeric dialog for a manual fan/auger speed. It does nothing while the drive
            // mode is 0 (off).
            public void onClick(View v) {
                FBDevice currDevice = getDriveDevice();
                int driveMode = getDriveMode();
                String driveState = getPelletMode();
                //don't do anything in off state
                if( driveMode == 0){
                    return;
                }

                String text = PrivoRaUtility.formatNumber(getFanPer(), "##");
                // A zero speed leaves the field empty rather than prefilled with "0", so the hint
                // text shows.
                if(getFanPer() == 0.0){
                    text = "";
                }

                new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Set Speed Manually")
                        .content("Enter a speed between 0 and 100%. Manual mode disables the set point. Return to Automatic mode by entering a set point.")
                        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .input(
                                "Enter a speed percentage"
                                ,text
                                , new MaterialDialog.InputCallback() {
                                    @Override public void onInput(MaterialDialog dialog, CharSequence input) {
                                        try {
                                            Number fanSpeed = 0;
                                            if (input.toString().equals("")) {
                                                fanSpeed = 0;
                                            } else {
                                                // Parses with the US locale, so "." is the decimal
                                                // separator whatever the device locale.
                                                // NumberFormat.parse returns a Long for "42" and a
                                                // Double for "42.5", and stops at the first
                                                // character it can't read, so "55abc" gives 55.
                                                // Input with no leading number throws
                                                // ParseException, which is logged, and no speed is
                                                // sent. An empty entry sends 0.
                                                fanSpeed = NumberFormat.getInstance(Locale.US).parse(input.toString());
                                            }
                                            setFanSpeed(fanSpeed);

                                        }catch(Exception e){
                                            Log.e("PrivoRaError", String.format("Exception click setpoint : %s", e));
                                        }
                                    }
                                }).negativeText("Cancel").build().show();
            }
        });


        //change the pellet mode
        lblPelletDriveMode.setOnClickListener(new View.OnClickListener() {
            // Offers only the modes the drive can switch to. Mode 1 gives ["Auto", "Off"], mode 2
            // gives ["Manual", "Off"], and mode 0 gives all three. While off, the picker does not
            // open at all if the pellet state is COOLDOWN or IGNITING.
            public void onClick(View v) {
                int driveMode = getDriveMode();
                final ArrayList modes = new ArrayList();
                String driveState = getPelletMode();
                if( driveMode == 0){
                    if("COOLDOWN".equals(driveState) || "IGNITING".equals(driveState) ){
                        return;
                    }
                }

                if(driveMode != 2){
                    modes.add("Auto");
                }
                if(driveMode != 1){
                    modes.add("Manual");
                }
                modes.add("Off");

                new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Select a Mode")
                        .items(modes)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                return true; // allow selection
                            }
                        }

                        )
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // The index points into the same modes list the dialog
                                            // shows, so it maps back to the label; a negative
                                            // index means OK was pressed without a choice.
                                            int selectedIndex = dialog.getSelectedIndex();
                                            //nothing selected
                                            if (selectedIndex < 0) {
                                                return;
                                            }
                                            String selectedMode = (String) modes.get(selectedIndex);

                                            //toggle the pelletDrive off
                                            if (selectedMode == "Off") {
                                                // Off is confirmed first. Only the OK button calls
                                                // setDriveOff, and Cancel just lets the dialog
                                                // close.
                                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        switch (which){
                                                            case DialogInterface.BUTTON_POSITIVE:
                                                                //turn off pellet grill
                                                                setDriveOff();
                                                            case DialogInterface.BUTTON_NEGATIVE:
                                                                //close dialog (it'll close automatically)
                                                                break;
                                                        }
                                                    }
                                                };

                                                AlertDialog.Builder builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                                                builder.setMessage("Setting the mode to Off will begin the cool-down process.").setPositiveButton("OK", dialogClickListener)
                                                        .setNegativeButton("Cancel", dialogClickListener).show();
                                            }


                                            //Manual
                                            if (selectedMode == "Manual") {
                                                // Manual and Auto are not sent directly. A simulated
                                                // tap on the auger-speed label opens the manual
                                                // speed dialog, and a tap on the set-point label
                                                // matches the dialog text saying automatic mode
                                                // returns when a set point is entered. The mode is
                                                // read again first, so nothing happens if the device
                                                // already reports that mode.
                                                if(getDriveMode() != 1){
                                                    lblAugerSpeed.performClick();
                                                }
                                            }

                                            //Auto
                                            if(selectedMode == "Auto"){
                                                if(getDriveMode() != 2){
                                                    lblSetPoint.performClick();
                                                }
                                            }
                                        }
                                    }
                        )
                        .positiveText("Ok")
                        .negativeText("Cancel").build().show();
            }
        });
    }

    /**
     * Redraws the card from the drive device and returns early, with a log entry, when there is
     * none. The toggle icon and the labels sit in separate try blocks, so an icon failure does not
     * stop the label updates. An exception inside the label block is logged and leaves the labels
     * after it unchanged.
     */
    @Override
    public void refresh() {


        FBChannel driveControlChannel = getControlChannel();
        FBDevice dd = getDriveDevice();
        if(dd == null){
            Log.e("PrivoRaError", "No drive device available");
            return;
        }

        try {

            // The toggle shows on or on-filtered according to the service's drive layer state, but
            // only in the realtime dashboard view; every other view shows it off.
            String sView = mService.readData("FBDashboardMode");
            if (sView.equals("FBRealtimeView")) {

                if (mService.getDriveLayerState().equals("UIDriveLayerOn")) {

                    //checked regular
                    this.btnDriveLogo.setImageResource(R.drawable.drive_toggle_on);
                } else if (mService.getDriveLayerState().equals("UIDriveLayerOnFiltered")) {
                    btnDriveLogo.setImageResource(R.drawable.drive_toggle_on_filtered);
                    //checked filtered
                } else {
                    //unchecked
                    btnDriveLogo.setImageResource(R.drawable.drive_toggle_off);
                }
            } else {
                btnDriveLogo.setImageResource(R.drawable.drive_toggle_off);
            }
        }catch(Exception e){
            Log.e("PrivoRaError", "Exception setting drive toggle button : " + e);
        }
        try {

            int driveMode = getDriveMode();


            if(dd.getWifiStatus().equals("wifioffline") && !dd.isBleConnected() && getDriveMode() == 0){
                driveMode = 0;
            }

            //drive device
            if(this.lblDriveDevice != null)
                this.lblDriveDevice.setText(dd.getTitle());

            //current temperature
            if (lblPelletPitTemp != null) {
                try {
                    // Any failure reading the channel or its temperature, such as a null control
                    // channel, falls to the catch and shows "--".
                    FBTemp fbTemp = driveControlChannel.getCurrentTemp();
                    String currentTemp = String.format("%s%s",fbTemp.getTemperature(), fbTemp.getDegreeString());
                    if(currentTemp != null) {
                        lblPelletPitTemp.setText(currentTemp);

                    }else{
                        lblPelletPitTemp.setText("--");
                    }


                }catch(Exception ex){
                    Log.e("PrivoRaError", String.format("refreshUI Exception : %s", ex));
                    lblPelletPitTemp.setText("--");
                }

            }

            //get drive mode & auger speed
            String pelletState = null;
            // The pellet state comes from the drive log's "pelState", except in mode 1, where it
            // is the literal "Manual". With no drive log it stays null. A missing "pelState" key
            // makes getString throw JSONException, which is logged and also leaves null.
            try {

                if (dd.getDriveLog() != null) {
                    // driveLog.mt = 0:off, 1:man, 2:auto
                    if(driveMode != 1){
                        pelletState = dd.getDriveLog().getString("pelState");
                    }else{
                        //manual mode
                        pelletState = "Manual";
                    }
                }

            } catch (JSONException e1) {

                Log.e("PrivoRaError", e1.toString() );
            }

            this.lblPelletDriveMode.setText(PrivoRaUtility.getPelletStateText(pelletState));



            //this is just drive mode:
            if( driveMode == 0 || "COOLDOWN".equals(pelletState)){
                this.lblPelletDriveMode.setEnabled(false);
                this.lblSetPoint.setEnabled(false);
            }else{
                this.lblPelletDriveMode.setEnabled(true);
                this.lblSetPoint.setEnabled(true);

            }

            //SetPoint
            if(getSetPoint() != 0 && driveMode != 0 && !"COOLDOWN".equals(pelletState)) {
                if (this.lblSetPoint != null) {
                    this.lblSetPoint.setText(getSetPointString());
                }
            }else{
                if (this.lblSetPoint != null) {
                    this.lblSetPoint.setText("--");
                }
            }



            //fan speed
            if(dd.getDriveLog() != null) {
                if (this.lblAugerSpeed != null)
                    this.lblAugerSpeed.setText(this.getFanPerString());
                try {
                    if(getDriveDevice().isLidDetectActive()) {
                        this.lblAugerSpeed.setText("LID");
                    }
                }catch(Exception e){
                    Log.e("PrivoRaError", e.toString() );
                }
            }else{
                if (this.lblAugerSpeed != null)
                    this.lblAugerSpeed.setText("--");

            }

        }catch(Exception ex){
            Log.e("PrivoRaError", ex.toString() );
        }

    }


    /**
     * Reads "mt" from the drive log (0 off, 1 manual, 2 auto). Any failure, including a missing
     * device, log or key, returns 0, so callers treat the drive as off.
     */
    @Override
    public int getDriveMode(){
        int driveMode = 0;
        try {
            driveMode = this.getDriveDevice().getDriveLog().getInt("mt");

        }catch(Exception e){
            Log.e("PrivoRaError", "Exception in getDriveMode");
        }
        return driveMode;
    }

    /**
     * Derives the state the same way refresh does: "Manual" in mode 1, otherwise the log's
     * "pelState", or null when there is no drive log or no such key. Only JSONException is caught
     * here.
     */
    public String getPelletMode(){
        String pelletState = null;
        FBDevice dd = this.getDriveDevice();
        int driveMode = this.getDriveMode();

        try {

            if (dd.getDriveLog() != null) {
                // driveLog.mt = 0:off, 1:man, 2:auto
                if(driveMode != 1){
                    pelletState = dd.getDriveLog().getString("pelState");
                }else{
                    //manual mode
                    pelletState = "Manual";
                }
            }

        } catch (JSONException e1) {

            Log.e("PrivoRaError", e1.toString() );
        }

        return pelletState;
    }



}
