/*
 * Lets the user edit one step of a drive program, named by a program id and a step id that come
 * from saved instance state or the launching intent's extras. Each widget listener writes its
 * change straight into the step returned by getStep(), then calls refresh(), which re-reads the
 * step and redraws every widget from it. Changes raise the edited flag, and saveData() runs on
 * pause or back press to keep or delete the step, optionally append a hold step, and report a
 * dirty program to DriveProgramManager. The delete menu removes the step and clears the flag
 * first, so leaving the screen afterwards saves nothing.
 */
package io.privora.android.DriveProgramManagement.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.DriveProgramManagement.models.DriveProgram;
import io.privora.android.DriveProgramManagement.models.DriveProgramStep;
import io.privora.android.R;
import io.privora.android.core.PrivoRaConstants;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;

import mobi.upod.timedurationpicker.TimeDurationPicker;
import mobi.upod.timedurationpicker.TimeDurationPickerDialog;

/**
 * Both ids must be set before getStep() or refresh() can find anything, which is why onCreate
 * resolves them before its first refresh.
 */
public class StepEditActivity extends AppCompatActivity {

    TextView txtStepNumber;
    TextView txtProgramName;
    EditText txtSetpoint;
    EditText txtTargetTemp;
    EditText txtHoldTemp;
    Button btnTargetChannel;
    Button btnDuration;
    Switch switchTargetTemp;
    Switch switchDuration;
    Switch switchHold;
    ConstraintLayout holdLayout;

    /**
     * Key of the step being edited inside the program named by program_id; both are saved in
     * onSaveInstanceState and read back in onCreate.
     */
    String step_id;
    String program_id;
    DriveProgramManager driveProgramManager;
    PrivoRaService fbs;

    /**
     * Kept as a field and rebuilt each time the delete item is chosen; one listener serves both
     * dialog buttons and switches on which button was pressed.
     */
    private DialogInterface.OnClickListener dialogClickListener;
    /**
     * Raised by every text change, switch toggle and picker result; saveData() does nothing unless
     * it is true.
     */
    boolean edited;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // These keys match the ones onCreate reads back, so a recreated activity reopens the
            // same step instead of falling back to the intent extras.
            outState.putString("program_id", program_id);
            outState.putString("step_id", step_id);
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", String.format("Exception onSaveInstaceState DeviceActivity : %s", ex));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_edit);
        this.setTitle("Edit Step");

        fbs = PrivoRaService.getInstance(this);
        driveProgramManager = DriveProgramManager.getInstance(fbs);

        holdLayout = (ConstraintLayout) findViewById(R.id.holdLayout);

        txtStepNumber = (TextView) findViewById(R.id.txtStepNumber);
        txtProgramName = (TextView) findViewById(R.id.txtProgramName);
        txtSetpoint = (EditText) findViewById(R.id.txtSetpoint);
        txtTargetTemp = (EditText) findViewById(R.id.txtTargetTemp);
        btnDuration = (Button) findViewById(R.id.btnDuration);
        txtHoldTemp = (EditText) findViewById(R.id.txtHoldTemp);
        btnTargetChannel = (Button) findViewById(R.id.btnTargetChannel);
        switchTargetTemp = (Switch) findViewById(R.id.switchTargetTemp);
        switchDuration = (Switch) findViewById(R.id.switchDuration);
        switchHold = (Switch) findViewById(R.id.switchHold);

        // Listeners are attached before the ids are loaded; they only run on user or programmatic
        // changes, by which time onCreate has set program_id and step_id.
        txtSetpoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                String rawText = txtSetpoint.getText().toString();

                // An empty field clears the setpoint to null. Text that does not parse as a number,
                // such as a lone sign, is ignored, and the step keeps its previous setpoint.
                if (rawText.equals("") || rawText == null) {
                    getStep().setSetPoint(null);
                }
                else {
                    try {
                        getStep().setSetPoint(Double.parseDouble(txtSetpoint.getText().toString()));
                    } catch (Exception ex) {
                    }
                }
            }
        });

        // The hold temperature is not stored on the step as it is typed; saveData() reads it from
        // this field when it appends the hold step, so this watcher only marks the screen edited.
        txtHoldTemp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtTargetTemp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Double.valueOf throws on partial input such as a lone "-", and the catch leaves
                // the step's previous target temperature in place until the text parses.
                String rawText = txtTargetTemp.getText().toString();

                if (rawText.equals("") || rawText == null) {
                    getStep().setTargetTemp(null);
                }
                else {
                    try {
                        Double newTargetTemp = Double.valueOf(rawText);
                        getStep().setTargetTemp(newTargetTemp);
                    } catch (Exception ex) {
                    }
                }
            }
        });



        btnTargetChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FBDevice activeDriveDevice = fbs.getActiveDriveDevice();

                ArrayList<String> channelNames = new ArrayList<>();
                // With no active drive device, six generic names are offered; with one, the list
                // length and labels come from that device's channels.
                int numchannel = 6;

                if (activeDriveDevice != null)
                    numchannel = activeDriveDevice.getChannels().size();

                for (int i = 0; i < numchannel; i++) {
                    // Channels are numbered from 1 while list positions start at 0, so position i
                    // is labelled and stored as channel i + 1.
                    String channelName = String.format("Channel %d", i + 1);

                    if (activeDriveDevice != null)
                        channelName = activeDriveDevice.getChannelLabel(i + 1);

                    channelNames.add(channelName);
                }

                MaterialDialog dialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Select a Target Channel")
                        .items(channelNames)
                        .itemsCallbackSingleChoice(getStep().getTargetChannel().intValue() - 1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                                // Returning true lets the radio selection change; the value is
                                // only written to the step when Ok is pressed.
                                return true; // allow selection
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                                getStep().setTargetChannel(dialog.getSelectedIndex() + 1);
                                edited = true;
                                refresh();
                            }
                        })
                        .positiveText("Ok")
                        .build();

                // Sets the same preselection again on the built dialog, so the previous channel is
                // marked when it opens.
                dialog.setSelectedIndex(getStep().getTargetChannel().intValue() - 1);
                dialog.show();

            }
        });

        switchTargetTemp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (getStep() == null)
                    return;

                if (isChecked) {
                    btnTargetChannel.setVisibility(View.VISIBLE);
                    txtTargetTemp.setVisibility(View.VISIBLE);

                    // Turning the target on keeps an existing temperature and only fills in a
                    // default when there is none.
                    if (getStep().getTargetTemp() == null) {
                        Double defaultTemp = 195.0;
                        // The default is 195 in Fahrenheit, converted to Celsius for every degree
                        // type other than 2; the hold default below converts only when the type
                        // equals 1.
                        if (driveProgramManager.getDriveProgramDegreeType(program_id).intValue() != 2)
                            defaultTemp = PrivoRaUtility.convertFtoC(defaultTemp);
                        getStep().setTargetTemp(defaultTemp);
                    }
                } else {
                    btnTargetChannel.setVisibility(View.GONE);
                    txtTargetTemp.setVisibility(View.GONE);
                    // Turning the switch off clears the target temperature, so refresh() then
                    // keeps the switch off and hides both target widgets.
                    getStep().setTargetTemp(null);
                }

                edited = true;
                refresh();
            }
        });

        switchDuration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (getStep() == null)
                    return;

                if (isChecked) {
                    btnDuration.setVisibility(View.VISIBLE);

                    // A step with zero seconds gets a default of 3600 seconds, one hour; turning
                    // the switch off stores 0, which refresh() reads as no duration.
                    if (getStep().getSeconds() == 0)
                        getStep().setSeconds(3600l);

                    refresh();
                } else {
                    btnDuration.setVisibility(View.GONE);
                    getStep().setSeconds(0l);
                    refresh();
                }

                edited = true;
                refresh();
            }
        });

        switchHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtHoldTemp.setVisibility(View.VISIBLE);

                    // Only an empty hold field is prefilled, so a value the user typed before
                    // turning the switch off comes back when it is turned on again.
                    if (txtHoldTemp.getText().toString().equals("")) {
                        Double defaultTemp = PrivoRaConstants.PRIVORA_DEFAULT_HOLD_TEMP_F.doubleValue();

                        if (driveProgramManager.getDriveProgramDegreeType(program_id).intValue() == 1)
                            defaultTemp = PrivoRaUtility.convertFtoC(defaultTemp);

                        txtHoldTemp.setText(PrivoRaUtility.formatNumber(defaultTemp, "0"));
                    }

                    refresh();
                } else {
                    txtHoldTemp.setVisibility(View.GONE);
                }

                edited = true;
            }
        });

        btnDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getStep() == null)
                    return;

                // The picker works in milliseconds, so seconds are multiplied by 1000 going in and
                // divided by 1000 coming out: picking 90 minutes returns 5,400,000 ms and stores
                // 5400 seconds.
                TimeDurationPickerDialog timeDurationPickerDialog = new TimeDurationPickerDialog(PrivoRaUtility.getCurrentActivity(),
                        new TimeDurationPickerDialog.OnDurationSetListener() {
                            @Override
                            public void onDurationSet(TimeDurationPicker view, long duration) {
                                edited = true;
                                getStep().setSeconds(duration / 1000);
                                refresh();
                            }
                        }, getStep().getSeconds() * 1000, 1);
                timeDurationPickerDialog.show();
            }
        });

        // Saved state wins over the intent extras; the extras are read only when there was no
        // saved state or it could not be read.
        boolean bRestored = false;

        if (savedInstanceState != null) {
            try
            {
                step_id = savedInstanceState.getString("step_id");
                program_id = savedInstanceState.getString("program_id");
                bRestored = true;
            }
            catch (Exception ex) {
                Log.e("PrivoRaError", String.format("Could not restore ManageChannel : %s", ex));
            }
        }

        if (!bRestored) {
            Bundle bundle = getIntent().getExtras();

            try {
                // With no extras the bundle is null, the call throws, and the exception is logged,
                // leaving both ids null.
                step_id = bundle.getString("step_id");
                program_id = bundle.getString("program_id");
            }
            catch (Exception ex) {
                Log.e("PrivoRaError", String.format("Bundle exception stepeditactvity : %s", ex));
            }
        }

        boolean hasHoldStep = driveProgramManager.hasHoldStep(program_id);
        ArrayList<DriveProgramStep> steps = driveProgramManager.getSteps(program_id);

        // A step number equal to the step count marks the last step; if it is not itself a hold
        // step and the program has none yet, the hold option starts on with a default temperature.
        if (getStep() != null && !getStep().isHoldStep() && driveProgramManager.getStepNumber(program_id, step_id) == steps.size() && !hasHoldStep) {
            Double defaultTemp = PrivoRaConstants.PRIVORA_DEFAULT_HOLD_TEMP_F.doubleValue();

            if (driveProgramManager.getDriveProgramDegreeType(program_id).intValue() == 1)
                defaultTemp = PrivoRaUtility.convertFtoC(defaultTemp);

            txtHoldTemp.setText(PrivoRaUtility.formatNumber(defaultTemp, "0"));
            // setChecked fires the hold listener, which refreshes the widgets and marks the screen
            // edited, so opening the last step like this is later saved even without further
            // changes.
            switchHold.setChecked(true);
        }

        // refresh() below sets holdLayout visibility again from isLastStep, so its rule is the one
        // that stays in effect.
        if (hasHoldStep)
            holdLayout.setVisibility(View.GONE);
        else
            holdLayout.setVisibility(View.VISIBLE);

        refresh();
    }

    /**
     * Looks the step up again on each call from the program's edit copy, so every listener and
     * saveData() work through the same lookup; any failure is logged and gives null.
     */
    private DriveProgramStep getStep() {
       DriveProgramStep step = null;

        try {
            DriveProgram program = driveProgramManager.getDriveProgram(program_id).getEditCopy();
            step = program.getStep(step_id);
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", ex.toString());
            ex.printStackTrace();
        }
        return step;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds the menu holding the delete_step item handled in onOptionsItemSelected.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_step_edit, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemID = item.getItemId();

        switch(itemID){

            case R.id.delete_step:
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:

                                // edited is cleared after the delete so the saveData() run by
                                // onPause during finish() returns at once and cannot re-save or
                                // delete the step again.
                                driveProgramManager.deleteDriveProgramStep(program_id, step_id);
                                edited = false;
                                finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setMessage("Delete this Step?")
                        .setPositiveButton("OK", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies the step's current values into every widget; it returns early when the program is
     * missing, but assumes the step exists once the program is found.
     */
    private void refresh() {

        DriveProgram programOriginal = driveProgramManager.getDriveProgram(program_id);

        if (programOriginal == null)
            return;

        DriveProgram program = programOriginal.getEditCopy();

        DriveProgramStep step = program.getStep(step_id);

        txtProgramName.setText(program.getTitle());
        txtStepNumber.setText("Step " + driveProgramManager.getStepNumber(program_id, step_id));


        // A step still marked new shows "New Step" instead of its position; saveData() clears the
        // mark once the step is kept.
        if (step.isNew()) {
            txtStepNumber.setText("New Step");
        }

        // setText here fires the text watchers, which set edited and parse the shown value back
        // into the step, so a refresh alone marks the screen as edited.
        if (step.getSetPoint() != null)
            txtSetpoint.setText(PrivoRaUtility.formatNumber(step.getSetPoint(), "#0"));
        else
            txtSetpoint.setText("");

        if (step.getTargetTemp() != null) {

            // Checking the switch from code runs its listener only when the state changes, and
            // that listener calls refresh() again.
            switchTargetTemp.setChecked(true);
            btnTargetChannel.setVisibility(View.VISIBLE);

            String channelName = String.format("Channel %s", PrivoRaUtility.formatNumber(step.getTargetChannel(), "0"));

            FBDevice activeDriveDevice = fbs.getActiveDriveDevice();

            if (activeDriveDevice != null)
                channelName = activeDriveDevice.getChannelLabel(step.getTargetChannel() != null ? step.getTargetChannel().intValue() : 1);

            btnTargetChannel.setText(channelName);

            txtTargetTemp.setVisibility(View.VISIBLE);
            txtTargetTemp.setText(PrivoRaUtility.formatNumber(step.getTargetTemp(), "#0"));
        }
        else {
            switchTargetTemp.setChecked(false);
            btnTargetChannel.setVisibility(View.GONE);
            txtTargetTemp.setVisibility(View.GONE);
        }

        // Zero seconds means the step has no duration, matching what the duration switch stores
        // when turned off.
        if (step.getSeconds() > 0) {
            btnDuration.setVisibility(View.VISIBLE);
            switchDuration.setChecked(true);
            btnDuration.setText(PrivoRaUtility.timeFormatted(step.getSeconds()));
        }
        else {
            btnDuration.setVisibility(View.GONE);
            switchDuration.setChecked(false);
        }

        // configure hold widgets
        if (driveProgramManager.isLastStep(program_id, step_id) && driveProgramManager.hasHoldStep(program_id) == false) {
            holdLayout.setVisibility(View.VISIBLE);
            if (switchHold.isChecked())
                txtHoldTemp.setVisibility(View.VISIBLE);
            else
                txtHoldTemp.setVisibility(View.GONE);
        }
        else {
            holdLayout.setVisibility(View.GONE);
            txtHoldTemp.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps, deletes or extends the program from the step's current values; it is reached from
     * onPause and onBackPressed.
     */
    private void saveData() {

        if (!edited)
            return;

        // Cleared before the work, so back press followed by onPause saves only once, and a
        // failure inside the try is not retried on the next pause.
        edited = false;

        try {
            // Skip save, step not found
            if (getStep() == null)
                return;

            // Because the first test requires a setpoint, the rest of the condition is always true
            // when reached: a step with a setpoint is kept, and any step without one is deleted.
            if (getStep().getSetPoint() != null && (getStep().getSetPoint() != null || getStep().getTargetTemp() != null || getStep().getSeconds() != 0)) {
                // With the hold switch on, a non-empty hold field appends a new step to the
                // program, using the hold temperature as its setpoint. The switch is then turned
                // off, so a later save on this screen does not append a second hold step.
                if (switchHold.isChecked() && !txtHoldTemp.getText().toString().equals("")) {
                    DriveProgramStep holdStep = driveProgramManager.addNewStep(program_id);

                    // parseDouble throws on a hold value that is not a number; the outer catch
                    // logs it and no later steps of this save run.
                    holdStep.setSetPoint(Double.parseDouble(txtHoldTemp.getText().toString()));
                    // Turning the switch off stops a later save on this screen from appending a
                    // second hold step.
                    switchHold.setChecked(false);
                }
                driveProgramManager.enforceHoldStep(program_id, false);
                getStep().setNew(false);
            }
            else {
                driveProgramManager.deleteDriveProgramStep(program_id, step_id);
            }

            DriveProgram driveProgram = driveProgramManager.getDriveProgram(program_id);

            // The program is marked active and the manager notified only when these edits left it
            // dirty; a save that changed nothing sends no update.
            if (driveProgram.isDirty()) {
                driveProgram.setActive(true);
                driveProgramManager.driveProgramUpdatedByID(program_id, null, null);
            }
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", String.format("Exception in saveData StepEditActivity : %s", ex));
        }
    }

    @Override
    protected void onPause() {

        // Saving here covers leaving the screen by any route, including a system pause, not only
        // the back button.
        saveData();

        PrivoRaUtility.dismissKeyboard();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Saves before the default back handling finishes the activity; the onPause that follows
        // finds edited cleared and skips a second save.
        saveData();

        PrivoRaUtility.dismissKeyboard();

        super.onBackPressed();

    }
}
