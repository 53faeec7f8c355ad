/*
 * Renders one step of a drive program as a list row and turns taps and slider drags into control
 * operations for the program manager. The constructor wires every listener once. setStep, and
 * optionally setDevice_id, supply the data, and refresh redraws the row from the manager's current
 * running, paused and position state. Each control handler builds an operation object holding a
 * command and the step ID, and passes it to driveProgramUpdatedByID with the resolved device ID.
 * The isSliding flag is shared between the slider listener and refresh, so refresh leaves the
 * slider alone while the user drags it.
 */
package io.privora.android.DriveProgramManagement.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.DriveProgramManagement.models.DriveProgramStep;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

import org.json.JSONObject;

public class StepDetailRow extends RecyclerView.ViewHolder {

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public interface OnDriveProgramStepRowInteraction {
        void onEditDriveProgramStep(DriveProgramStep step);
    }

    /**
     * Bound step, set through setStep. It must be set before refresh or any click handler runs,
     * since all of them dereference it.
     */
    DriveProgramStep step;
    PrivoRaService fbs;
    DriveProgramManager driveProgramManager;
    TextView lblStepNumber;
    TextView lblStepDetails;
    ImageView imgDone;
    ImageButton btnPauseResume;
    SeekBar sliderTime;
    TextView lblTimeRemaining;
    ImageButton btnEditStep;
    OnDriveProgramStepRowInteraction mListener;
    /**
     * True while the user's finger is on the time slider. While it is set, refresh does not update
     * the slider or the time label.
     */
    boolean isSliding;
    int stepNumber;
    /**
     * Device chosen through setDevice_id. When it is null, getActiveDeviceID falls back to the
     * device the manager reports for the program.
     */
    String device_id;

    public StepDetailRow(View itemView, Context context) {
        super(itemView);
        this.fbs = PrivoRaService.getInstance(itemView.getContext());
        driveProgramManager = DriveProgramManager.getInstance(fbs);
        isSliding = false;

        // The hosting context must implement OnDriveProgramStepRowInteraction, otherwise this cast
        // throws ClassCastException when the row is created.
        mListener = (OnDriveProgramStepRowInteraction) context;

        lblStepNumber = itemView.findViewById(R.id.lblStepNumber);
        btnPauseResume = itemView.findViewById(R.id.btnPauseResume);
        sliderTime = itemView.findViewById(R.id.sliderTime);
        lblTimeRemaining = itemView.findViewById(R.id.lblStepTimeElapsed);
        btnEditStep = itemView.findViewById(R.id.btnEditStep);
        imgDone = itemView.findViewById(R.id.imgDone);
        lblStepDetails = itemView.findViewById(R.id.txtStepDetails);

        btnEditStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onEditDriveProgramStep(step);
            }
        });

        btnPauseResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The command sent is the opposite of the current state: a paused program gets
                // resume and a running one gets pause.
                boolean isProgramPaused = driveProgramManager.isProgramPaused(getActiveDeviceID(), step.getProgramID());


                String deviceID = getActiveDeviceID();
                JSONObject payload = new JSONObject();
                try {
                    payload.put("program_id", step.getProgramID());
                    JSONObject operation = new JSONObject();
                    operation.put("command", isProgramPaused ? "resume" : "pause");
                    operation.put("step", step.getId());
                    payload.put("operation", operation.toString());
                    payload.put("device_id", deviceID);
                    driveProgramManager.driveProgramUpdatedByID(step.getProgramID(), operation, deviceID);
                } catch (Exception ex) {

                }
            }
        });

        sliderTime = itemView.findViewById(R.id.sliderTime);
        // Temporary maximum until refresh sets the range to the step's length in seconds.
        sliderTime.setMax(1);
        sliderTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSliding = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSliding = false;
                // The label is updated at once from the drop position, before refresh sees the
                // manager's new position.
                String time = PrivoRaUtility.timeFormattedNumeric(seekBar.getProgress());
                String secs = PrivoRaUtility.timeFormattedNumeric(step.getSeconds());
                lblTimeRemaining.setText(String.format("%s / %s", time, secs));

                JSONObject payload = new JSONObject();
                JSONObject operation = new JSONObject();
                try {
                    // Move jumps within the step to the dropped position. For example, a 90-second
                    // step released at progress 30 sends time 30.
                    operation.put("command", "move");
                    operation.put("step", step.getId());
                    operation.put("time", seekBar.getProgress());
                    payload.put("program_id", step.getProgramID());
                    payload.put("device_id", getActiveDeviceID());
                    payload.put("operation", operation.toString());
                    driveProgramManager.driveProgramUpdatedByID(step.getProgramID(), operation, getActiveDeviceID());
                } catch (Exception ex) {

                }
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isProgramRunning = driveProgramManager.isProgramRunning(getActiveDeviceID(), step.getProgramID());
                boolean isThisStepRunning = driveProgramManager.isStepActive(getActiveDeviceID(), step.getProgramID(), step.getId());

                // Tapping the active step, or any step when the program is not running, opens the
                // editor. Tapping a different step of a running program jumps playback to that
                // step.
                if ((isProgramRunning && isThisStepRunning) || !isProgramRunning) {
                    mListener.onEditDriveProgramStep(step);
                } else if (isProgramRunning) {
                    JSONObject payload = new JSONObject();
                    JSONObject operation = new JSONObject();
                    try {
                        operation.put("command", "move");
                        operation.put("step", step.getId());
                        // Time 0 starts the tapped step from its beginning.
                        operation.put("time", 0);
                        payload.put("program_id", step.getProgramID());
                        payload.put("device_id", getActiveDeviceID());
                        payload.put("operation", operation.toString());

                        driveProgramManager.driveProgramUpdatedByID(step.getProgramID(), operation, getActiveDeviceID());
                    } catch (Exception ex) {

                    }
                }
            }
        });

    }

    public void setStep(DriveProgramStep step) {
        this.step = step;
    }

    /**
     * Resolution order is the explicit device_id, then the program's active device from the
     * manager, then an empty string. Callers therefore never receive null.
     */
    private String getActiveDeviceID() {
        String deviceID = this.device_id;
        if (deviceID == null) {
            deviceID = driveProgramManager.getProgramActiveDeviceID(step.getProgramID());
            if (deviceID == null) {
                deviceID = "";
            }
        }

        return deviceID;
    }
    public void refresh() {

        // The step number comes from the manager's ordering, not from the adapter position, and is
        // reused below to decide whether the done mark is shown.
        stepNumber = driveProgramManager.getStepNumber(step.getProgramID(), step.getId());

        lblStepNumber.setText(String.format("%d", stepNumber));
        lblStepDetails.setText(step.stepDescription());

        boolean isProgramRunning = driveProgramManager.isProgramRunning(getActiveDeviceID(), step.getProgramID());
        boolean isThisStepRunning = driveProgramManager.isStepActive(getActiveDeviceID(), step.getProgramID(), step.getId());
        boolean isProgramPaused = driveProgramManager.isProgramPaused(getActiveDeviceID(), step.getProgramID());

        // The three blocks below cover each combination of running and active exactly once. Each
        // block sets the visibility of the controls it uses, because recycled rows keep whatever
        // state they last showed.
        if (isProgramRunning && isThisStepRunning) {
            lblStepNumber.setVisibility(View.GONE);
            // A paused program shows the play icon to offer resuming, and a running one shows the
            // pause icon.
            if (isProgramPaused) {
                btnPauseResume.setImageResource(R.drawable.play_circle_outline_black);
            } else {
                btnPauseResume.setImageResource(R.drawable.pause_circle_outline_black);
            }
            // Steps with a duration of zero seconds get no slider and no time label.
            if (step.getSeconds() > 0) {
                if (!isSliding) {
                    sliderTime.setVisibility(View.VISIBLE);
                    lblTimeRemaining.setVisibility(View.VISIBLE);

                    long position = driveProgramManager.getStepPosition(getActiveDeviceID(), step.getProgramID());
                    String time = PrivoRaUtility.timeFormattedNumeric(position);
                    String secs = PrivoRaUtility.timeFormattedNumeric(step.getSeconds());
                    lblTimeRemaining.setText(String.format("%s / %s", time, secs));
                    // The slider range equals the step length and the position is cast to int. For
                    // example, position 45 in a 120-second step puts the thumb at 45 of 120.
                    sliderTime.setMax((int) step.getSeconds());
                    sliderTime.setProgress((int)position);
                }
            } else {
                sliderTime.setVisibility(View.GONE);
                lblTimeRemaining.setVisibility(View.GONE);
            }
            btnPauseResume.setVisibility(View.VISIBLE);
            imgDone.setVisibility(View.GONE);
        }

        if (isProgramRunning && !isThisStepRunning) {
            btnPauseResume.setVisibility(View.GONE);
            sliderTime.setVisibility(View.GONE);
            lblTimeRemaining.setVisibility(View.GONE);
            lblStepNumber.setVisibility(View.VISIBLE);

            // Example: with the program on step 3, the rows numbered 1 and 2 show the done image,
            // and rows 3 onward keep their number.
            long currentSeq = driveProgramManager.getActiveStepNumber(getActiveDeviceID(), step.getProgramID());

            // Steps before the active one are shown as done
            if ( stepNumber < currentSeq) {
                imgDone.setVisibility(View.VISIBLE);
                lblStepNumber.setVisibility(View.GONE);
            } else {
                imgDone.setVisibility(View.GONE);
                lblStepNumber.setVisibility(View.VISIBLE);
            }
        }

        // When the program is idle, every row shows only its number and description.
        if (!isProgramRunning) {
            btnPauseResume.setVisibility(View.GONE);
            sliderTime.setVisibility(View.GONE);
            lblTimeRemaining.setVisibility(View.GONE);
            lblStepNumber.setVisibility(View.VISIBLE);
            imgDone.setVisibility(View.GONE);
        }
    }

    /**
     * Overrides the device used for every manager query in this row. Passing null returns to the
     * program's active device.
     */
    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
