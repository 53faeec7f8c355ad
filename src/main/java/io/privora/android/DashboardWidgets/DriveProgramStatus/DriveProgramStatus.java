/*
 * Shows a dashboard card for one drive program on the service's active drive device. The card
 * shows elapsed time, run state, title and step number, plus the control channel's current
 * temperature and the reading of the active step's target channel. The constructor binds the views
 * and a click listener, and refresh() then pulls every value from DriveProgramManager. refresh()
 * does nothing while no program id is set, so callers must call setProgramID and then refresh
 * again. setDashboardView hides the step status block, setNavigationEnabled lets a tap broadcast a
 * local "FBGoToProgramDetail" intent, and show() applies the height stored by setHeight.
 */
package io.privora.android.DashboardWidgets.DriveProgramStatus;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.DriveProgramManagement.models.DriveProgram;
import io.privora.android.DriveProgramManagement.models.DriveProgramStep;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;

public class DriveProgramStatus extends DashboardWidgetCell {

    private Context context;
    private int height;
    /**
     * Starts false, so taps on the card do nothing until setNavigationEnabled(true) is called.
     */
    private boolean navigationEnabled = false;

    TextView lblTime;
    TextView lblStatus;
    TextView lblControlLabel;
    TextView lblControlTemp;
    TextView lblTargetLabel;
    TextView lblTargetTemp;
    TextView lblProgramTitle;
    TextView lblProgramStep;

    private boolean dashboardView;

    ImageView imgWarning;

    ConstraintLayout stepStatusLayout;

    /**
     * Each refresh that gets past the program id check overwrites this with the active drive
     * device's id, so a value from setDeviceID lasts only until then.
     */
    private String device_id;
    private String program_id;

    private DriveProgramManager driveProgramManager;
    private PrivoRaService mService;

    public DriveProgramStatus(View view, Context context){
        super(view);
        this.context = context;
        this.mService = PrivoRaService.getInstance(context);
        this.driveProgramManager = DriveProgramManager.getInstance(this.mService);

        lblTime = itemView.findViewById(R.id.statusTime);
        lblStatus = itemView.findViewById(R.id.statusLabel);
        lblControlLabel = itemView.findViewById(R.id.lblControlChannelLabel);
        lblControlTemp = itemView.findViewById(R.id.lblControlTemp);
        lblTargetLabel = itemView.findViewById(R.id.lblTargetLabel);
        lblTargetTemp = itemView.findViewById(R.id.lblTargetTemp);
        stepStatusLayout = itemView.findViewById(R.id.statusCurrentStatusContainer);
        imgWarning = itemView.findViewById(R.id.imgStepWarning);

        lblProgramTitle = itemView.findViewById(R.id.statusName);
        lblProgramStep = itemView.findViewById(R.id.statusStepNumber);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // program_id is read at click time, so the broadcast carries whatever id was set
                // last, or null if none was set.
                if(navigationEnabled) {
                    Intent i = new Intent("FBGoToProgramDetail");
                    i.putExtra("program_id", program_id);
                    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(i);
                }
            }
        });
        // program_id is still null here, so this call returns at once and the labels keep their
        // layout defaults.
        this.refresh();
    }

    public boolean isDashboardView() {
        return dashboardView;
    }

    public void setDashboardView(boolean dashboardView) {
        this.dashboardView = dashboardView;
        if(dashboardView ) stepStatusLayout.setVisibility(View.GONE);
        else stepStatusLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public int getType() {
        return super.getType();
    }

    @Override
    public void refresh() {
        if(program_id == null) return;
        // The step number, elapsed time and state are all looked up by the active drive device's
        // id, not by an id passed to setDeviceID.
        FBDevice targetDevice = this.mService.getActiveDriveDevice();
        DriveProgram program = this.driveProgramManager.getDriveProgram(program_id);
        long stepNumber = this.driveProgramManager.getActiveStepNumber(targetDevice.getDeviceID(), program_id);
        device_id = targetDevice.getDeviceID();

        long totalSeconds = this.driveProgramManager.getTotalElapsedTime(device_id, program_id);
        int state = this.driveProgramManager.getProgramState(device_id, program_id);
        lblTime.setText(PrivoRaUtility.timeFormattedNumericHM(totalSeconds));

        // try to manage and get current status
        String statusStr = "";
        // State 1 shows "Running", 2 shows "Paused", and any other value leaves the status label
        // blank.
        if(state == 1) {
            statusStr = "Running";
        } else if(state == 2) {
            statusStr = "Paused";
        }
        lblStatus.setText(statusStr);
        lblProgramTitle.setText(program.getTitle());
        // The long step number fills %d, so stepNumber 3 shows "Step 3".
        lblProgramStep.setText(String.format("Step %d", stepNumber));

        // Any exception while reading the control channel only hides its temperature label, so the
        // target section below still runs.
        try
        {
            // Set control temp
            FBChannel controlChannel = targetDevice.getChannel(targetDevice.getDriveControlChannel());
            FBTemp currentControlTemp = controlChannel.getCurrentTemp();
            if(currentControlTemp != null) {
                // Temperature and degree string are joined with no space between them.
                lblControlTemp.setText(currentControlTemp.getTemperature() + currentControlTemp.getDegreeString());
                lblControlTemp.setVisibility(View.VISIBLE);
            } else {
                lblControlTemp.setVisibility(View.GONE);
            }

        } catch(Exception ex) {
            lblControlTemp.setVisibility(View.GONE);
        }

        try
        {

            // Set target temp
            long currentStepIndex = this.driveProgramManager.getActiveStepIndex(device_id, program_id);
            // The active step index is cast to int and used to index the step list; an index
            // outside the list throws and lands in the catch below, which hides the target views.
            DriveProgramStep targetStep = this.driveProgramManager.getSteps(program_id).get((int) currentStepIndex);

            // Reset the warning first so it only shows when the checks below find the target
            // channel has no reading.
            imgWarning.setVisibility(View.GONE);

            // When a step lacks a target channel or a target temp, the target labels are hidden.
            // When both are set, the label shows the channel's label and the value shows its
            // current reading, or "No Data" with the warning icon when there is none.
            if(targetStep.getTargetChannel() != null && targetStep.getTargetTemp() != null) {
                FBChannel targetChannel = targetDevice.getChannel(targetStep.getTargetChannel().intValue());
                FBTemp currentTemp = targetChannel.getCurrentTemp();
                lblTargetTemp.setVisibility(View.VISIBLE);
                lblTargetLabel.setVisibility(View.VISIBLE);
                lblTargetLabel.setText(targetChannel.getLabel());
                if(currentTemp != null) {
                    lblTargetTemp.setText(currentTemp.getTemperature() + currentTemp.getDegreeString());
                    imgWarning.setVisibility(View.GONE);
                } else {
                    lblTargetTemp.setText("No Data");
                    imgWarning.setVisibility(View.VISIBLE);
                }
            } else {
                lblTargetTemp.setVisibility(View.GONE);
                lblTargetLabel.setVisibility(View.GONE);
            }


        } catch (Exception ex) {
            // On any failure the whole target section, warning included, is hidden.
            lblTargetTemp.setVisibility(View.GONE);
            lblTargetLabel.setVisibility(View.GONE);
            imgWarning.setVisibility(View.GONE);

        }


    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void show() {
        itemView.setVisibility(View.VISIBLE);
        // Setting height through RecyclerView.LayoutParams needs the cast to succeed. If it
        // throws, the fallback writes the height into the params object without calling
        // setLayoutParams.
        try {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            ((RecyclerView.LayoutParams)params).height = height;
            itemView.setLayoutParams(params);
        } catch(Exception ex) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.height = height;
        }
    }

    @Override
    public int getHeight() {
        return super.getHeight();
    }

    /**
     * Stored for show() only; getHeight returns the superclass value, not this field.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public String getDeviceID() {
        return device_id;
    }

    public void setDeviceID(String device_id) {
        this.device_id = device_id;
    }

    public String getProgramID() {
        return program_id;
    }

    public void setProgramID(String program_id) {
        this.program_id = program_id;
    }

    public void setNavigationEnabled(boolean navigationEnabled) {
        this.navigationEnabled = navigationEnabled;
    }
}
