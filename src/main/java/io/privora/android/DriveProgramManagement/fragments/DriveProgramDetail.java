/*
 * Shows one drive program for viewing and editing: its title, details and an ordered list of steps
 * that can be reordered by long-press drag. It also lets the user pick the device that drives the
 * program, start or stop the program on that device, add a step, or delete the program. Text and
 * list edits go into the copy returned by getDriveProgram and are pushed through
 * DriveProgramManager.driveProgramUpdatedByID. While the screen is resumed, a two-second timer
 * calls refresh to redraw fields, the status bar and the start/stop label. The refreshing flag
 * keeps those redraws from counting as user edits, and saveData pushes changes when the screen
 * pauses or closes.
 */
package io.privora.android.DriveProgramManagement.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.DashboardWidgets.DriveProgramStatus.DriveProgramStatus;
import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.DriveProgramManagement.models.DriveProgram;
import io.privora.android.DriveProgramManagement.models.DriveProgramStep;
import io.privora.android.DriveProgramManagement.views.StepDetailRow;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

// Used to display details of the Program
public class DriveProgramDetail extends AppCompatActivity implements StepDetailRow.OnDriveProgramStepRowInteraction {
    /**
     * Shared service, fetched in onCreate; it supplies the user's device list and the active drive
     * device.
     */
    PrivoRaService fbs;
    DriveProgramManager driveProgramManager;
    /**
     * Identifies the program shown here; it comes from the saved state or the launching intent,
     * and it is the key for every manager call.
     */
    String

            program_id;

    TextView txtTitle;
    TextView txtDetails;
    Button btnAddStep;
    Button btnProgramAction;
    /**
     * Set by the text watchers when the user changes title or details; saveData pushes changes
     * only while it is true.
     */
    boolean edited = false;
    /**
     * True while refresh runs, so setText calls made by refresh do not set edited.
     */
    boolean refreshing = false;
    /**
     * Last device resolved by getActiveDevice; it keeps its previous value when no device can be
     * resolved.
     */
    FBDevice activeDevice;
    Button btnDriveDevice;
    DriveProgramStatus driveProgramStatus;
    TextView lblStatus;
    TextView lblStatusTime;
    /**
     * Created in onResume and cleared in onPause; it drives the two-second refresh loop.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;

    private DialogInterface.OnClickListener dialogClickListener;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the delete entry handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_drive_program, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mnuDeleteDriveProgram) {
            // On OK, the edit copy is marked inactive, the manager deletes the program by ID and
            // the screen closes; Cancel does nothing.
            dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Delete the program
                            DriveProgram p = getDriveProgram();
                            p.setActive(false);
                            driveProgramManager.deleteDriveProgram(program_id);
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Delete this Drive Program?").setPositiveButton("OK", dialogClickListener)
                    .setNegativeButton("Cancel", dialogClickListener).show();

            // Returning true marks the menu item as handled, so the base class does not process it
            // as well.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Save any state and user preferences
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save program ID
        try {
            // Restored under the same key in onCreate, so a recreated screen shows the same
            // program.
            outState.putString("program_id", program_id);
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception onSaveInstaceState DeviceActivity : %s", e));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fbs = PrivoRaService.getInstance(this);
        driveProgramManager = DriveProgramManager.getInstance(fbs);


        setTitle("Drive Program");

        setContentView(R.layout.activity_drive_program_detail);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtDetails = (TextView) findViewById(R.id.txtDetails);
        btnAddStep = (Button) findViewById(R.id.btnAddStep);
        btnDriveDevice = (Button) findViewById(R.id.btnDriveDevice);
        btnProgramAction = (Button) findViewById(R.id.btnProgramAction);

        // The status bar starts unconfigured; refresh later sets its device, program and height.
        driveProgramStatus = new DriveProgramStatus(findViewById(R.id.statusBar), PrivoRaUtility.getCurrentActivity());

        txtTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each change copies the full title into the edit copy, but only changes made
                // outside refresh count as user edits.
                try {
                    DriveProgram p = getDriveProgram();
                    p.setTitle(txtTitle.getText().toString());
                    if (!refreshing) {
                        edited = true;
                    }
                } catch (Exception e) {
                    Log.e("PrivoRaError", "Exception program title text change : " + e);
                }

            }
        });
        txtDetails.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Works like the title watcher, for the details text.
                try {
                    DriveProgram p = getDriveProgram();
                    p.setDetails(txtDetails.getText().toString());
                    if (!refreshing) {
                        edited = true;
                    }
                } catch (Exception e) {
                    Log.e("PrivoRaError", "Exception afterTextChanged txtDetails : " + e);
                }

            }
        });

        btnAddStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The manager creates the step for this program; it is flagged new and opened
                    // straight away in the step editor.
                    DriveProgramStep s = driveProgramManager.addNewStep(program_id);
                    s.setNew(true);
                    onEditDriveProgramStep(s);
                }

                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnDriveDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set this programs device to drive
                final ArrayList<String> devices = new ArrayList<>();
                // Stays 0 when no listed device matches, so the first device is preselected.
                int selected = 0;

                FBDevice activeDriveDevice = fbs.getDefaultDriveDevice();


                // Titles are added in the same order as userDevices, so a dialog index maps
                // directly back to a device in that list.
                for (FBDevice d : fbs.userDevices.getList()) {
                    devices.add(d.getTitle());
                    // Devices are matched by ID, not by reference.
                    if (activeDriveDevice.getDeviceID().equals(d.getDeviceID())) { selected = fbs.userDevices.getList().indexOf(d);}
                }
                MaterialDialog mkdialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Select a Device")
                        .items(devices)
                        .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                // Returning true lets the radio choice change; the choice is only
                                // applied when the user presses Ok.
                                return true;
                            }
                        }).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                try {
                                    // Reads the dialog's selected index and sets the matching
                                    // device as the active drive device, then redraws the screen.
                                    FBDevice normalDevice = fbs.userDevices.getList().get(dialog.getSelectedIndex());
                                    fbs.setActiveDriveDevice(normalDevice.getDeviceID());

                                } catch (Exception e) {
                                    Log.e("PrivoRaError", "Exception onClick DriveProgramDetail : " + e);
                                }
                                refresh();
                            }
                        })

                        .positiveText("Ok")
                        .build();
                mkdialog.setSelectedIndex(selected);
                mkdialog.show();

            }

        });

        btnProgramAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The button toggles: the manager's running state for this program on the
                    // resolved device decides between start and stop.
                    if (!driveProgramManager.isProgramRunning(getActiveDevice().getDeviceID(), program_id)) {
                        Log.d("PrivoRaDebug", "start button clicked");
                        // The running flag is set on the manager's own program object, not on the
                        // edit copy.
                        driveProgramManager.getDriveProgram(program_id).setRunning(true);
                        DriveProgram p = getDriveProgram();
                        // Mark the first step active
                        try{
                            // Throws on an empty step list; the exception is caught and logged
                            // here, so the start command is still sent.
                            p.getSteps().get(0).setActive(true);
                        } catch (Exception e){
                            Log.e("PrivoRaError", String.format("Exception getting first step in array : %s", e));
                        }

                        // Push the start command to the device
                        final FBDevice d = getActiveDevice();

                        JSONObject data = new JSONObject();
                        // Toggle the status
                        try {
                            // Only the operation object, with the command and the device ID,
                            // reaches the manager, for example {"command":"start"} for the chosen
                            // device.
                            data.put("program_id", program_id);
                            JSONObject operation = new JSONObject();
                            operation.put("command", "start");
                            data.put("operation", operation.toString());
                            data.put("device_id", d.getDeviceID());

                            driveProgramManager.driveProgramUpdatedByID(program_id, operation, d.getDeviceID());

                        } catch (Exception e) {
                        }
                        // Only the start branch redraws at once; after a stop, the button label
                        // changes on the next timed refresh.
                        refresh();
                    } else {
                        Log.d("PrivoRaDebug", "stop button clicked");
                        driveProgramManager.getDriveProgram(program_id).setRunning(false);
                        final FBDevice d = getActiveDevice();

                        JSONObject data = new JSONObject();
                        // Toggle the status
                        try {
                            data.put("program_id", program_id);
                            JSONObject operation = new JSONObject();
                            operation.put("command", "stop");
                            data.put("operation", operation.toString());
                            data.put("device_id", d.getDeviceID());

                            driveProgramManager.driveProgramUpdatedByID(program_id, operation, d.getDeviceID());

                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    Log.e("PrivoRaError", String.format("Exception btnProgramAction click : %s", e));
                }

            }
        });

        boolean restored = false;

        // A saved state takes priority over the intent extras, so the program ID survives
        // recreation of the activity.
        if (savedInstanceState != null) {
            try {
                // Recover the program id
                program_id = savedInstanceState.getString("program_id");
                restored = true;
            } catch (Exception e) {
                Log.e("PrivoRaError", String.format("Could not restore ManageChannel : %s", e));
            }

        }
        if (!restored) {
            Bundle extras = getIntent().getExtras();
            try {
                // Throws if the intent has no extras; the exception is logged and program_id stays
                // null, after which getDriveProgram returns null and refresh returns early.
                program_id = extras.getString("program_id");
            } catch (Exception e) {
                Log.e("PrivoRaError", String.format("Bundle exception DriveProgramDetail : %s", e));
            }

        }

        // Create the step list
        stepList = (RecyclerView) findViewById(R.id.stepsRecyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        stepList.setLayoutManager(llm);
        StepListAdapter stepAdapter = new StepListAdapter();
        stepList.setAdapter(stepAdapter);

        // Attaches long-press drag reordering to the step list; the callback forwards moves to the
        // adapter.
        SimpleItemTouchHelperCallback itemTouchHelperCallback = new SimpleItemTouchHelperCallback(stepAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        touchHelper.attachToRecyclerView(stepList);

        // First draw, so the fields show the program before the timer starts in onResume.
        refresh();

    }

    /**
     * Pushes the program to the manager when the user has edited title or details. Clearing edited
     * first means a second call, such as onBackPressed followed by onPause, does nothing unless
     * the first push failed.
     */
    private void saveData() {
        if (edited) {
            edited = false;
            // Nothing is pushed unless the manager still has the program and reports it dirty.
            if (driveProgramManager.getDriveProgram(program_id) != null && driveProgramManager.getDriveProgram(program_id).isDirty()) {
                // Save data and then push back up to the master copy

                getDriveProgram().setActive(true);
                try {
                    driveProgramManager.driveProgramUpdatedByID(program_id, null, null);
                } catch (Exception e) {
                    // A failed push sets the flag again, so the next pause or back press retries.
                    edited = true;
                    Log.e("PrivoRaError", "Exception saveData DriveProgramDetail : " + e);
                }


            }
            // Runs after any edit, whether or not a push happened, so the fields show the stored
            // values again.
            refresh();
        }
    }

    /**
     * Redraws the screen from the current edit copy and the resolved device. It returns early when
     * there is no program or when a redraw is already in progress.
     */
    private void refresh() {
        DriveProgram p = getDriveProgram();
        if (p == null) return;
        if (refreshing) return;
        refreshing = true;
        FBDevice activeDevice = getActiveDevice();

        // Fields that have focus are skipped, so a timed refresh never overwrites text the user is
        // typing.
        if (!txtTitle.isInEditMode() && !txtTitle.hasFocus())
            txtTitle.setText(p.getTitle());
        if (!txtDetails.isInEditMode() && !txtDetails.hasFocus())
            txtDetails.setText(p.getDetails());
        stepList.getAdapter().notifyDataSetChanged();
        if (activeDevice != null) {
            btnDriveDevice.setText(activeDevice.getTitle());
            if (driveProgramManager.isProgramRunning(activeDevice.getDeviceID(), program_id)) {
                // Uses the field, which holds the same reference as the local variable because
                // getActiveDevice returns the field.
                driveProgramStatus.setDeviceID(this.activeDevice.getDeviceID());
                driveProgramStatus.setProgramID(program_id);
                // Running: the status bar gets a fixed 80dp height and shows live status;
                // otherwise it collapses to 0 height and is hidden.
                driveProgramStatus.setHeight((int) PrivoRaUtility.convertDPtoPX(80.0F));
                driveProgramStatus.setDashboardView(false);
                driveProgramStatus.show();
            } else {
                driveProgramStatus.setHeight(0);
                driveProgramStatus.hide();
            }
            driveProgramStatus.refresh();

        }

        boolean status = false;
        try {
            // With no resolved device this throws; the exception is caught and status stays false,
            // so the button offers Start Program.
            status = driveProgramManager.isProgramRunning(activeDevice.getDeviceID(), program_id);
        } catch (Exception e) {

        }
        // Copies the manager's running state into the edit copy, so the start/stop check stays in
        // sync with the device.
        p.setRunning(status);
        if (status) {
            this.btnProgramAction.setText("Stop Program");
        } else {
            this.btnProgramAction.setText("Start Program");
        }

        // Cleared at the end; later text changes count as user edits again.
        refreshing = false;
    }

    /**
     * Returns the manager's program for program_id as an edit copy. Returns null when the program
     * is missing or the lookup throws, and logs the exception.
     */
    private DriveProgram getDriveProgram() {
        DriveProgram p = null;
        try {
            p = driveProgramManager.getDriveProgram(program_id);
            // Callers write edits to the object returned here, not to the manager's own copy.
            p = p.getEditCopy();
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception getDriveProgram: " + e);
        }
        return p;
    }

    // Return the current active device being used in the Drive Program screen
    private FBDevice getActiveDevice() {
        // Get the active Device
        FBDevice raw = fbs.getActiveDriveDevice();
        // Without a chosen drive device, falls back to the device the manager reports as running
        // this program.
        if (raw == null) {
            // Use the first Run program Device
            String device_id = driveProgramManager.getProgramActiveDeviceID(program_id);
            if (device_id != null) {
                activeDevice = fbs.userDevices.getItem(device_id);
            }
        } else {
            activeDevice = raw;
        }
        // Can still be null when neither lookup finds a device and none was resolved earlier.
        return activeDevice;
    }

    @Override
    public void onPause() {
        super.onPause();
        PrivoRaUtility.dismissKeyboard();
        // Removes every pending callback, which stops the loop that the runnable keeps
        // rescheduling.
        refreshHandler.removeCallbacksAndMessages(null);
        // Unsaved title or detail edits are pushed whenever the screen leaves the foreground.
        saveData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new handler and runnable are made on each resume; each run reposts itself, giving a
        // refresh about every 2000 ms until onPause.
        refreshHandler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refresh();
                refreshHandler.postDelayed(refreshRunnable, 2000);
            }
        };
        refreshHandler.postDelayed(refreshRunnable, 2000);
        // Redraws once right away instead of waiting for the first tick.
        refresh();
    }

    @Override
    public void onBackPressed() {
        // The base call finishes the activity first; onPause also calls saveData, and the reset
        // edited flag stops a second push.
        super.onBackPressed();
        saveData();
        PrivoRaUtility.dismissKeyboard();
    }

    /**
     * Lets the touch callback forward drag and dismiss events without knowing the adapter's type.
     */
    public interface ItemTouchHelperAdapter {

        void onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    @Override
    public void onEditDriveProgramStep(DriveProgramStep items) {
        // The step editor finds the step from these two extras.
        Intent e = new Intent(this, StepEditActivity.class);
        Bundle extras = new Bundle();
        extras.putString("program_id", items.getProgramID());
        extras.putString("step_id", items.getId());
        e.putExtras(extras);
        this.startActivity(e);
    }

    public class StepListAdapter extends RecyclerView.Adapter<StepDetailRow> implements ItemTouchHelperAdapter {
        private LayoutInflater getLayoutInflator() {
            return LayoutInflater.from(PrivoRaUtility.getCurrentActivity());
        }

        /**
         * Moves one step from fromPosition to toPosition with a chain of adjacent swaps. Example:
         * from 1 to 3 swaps (1,2) then (2,3); the step ends at 3 and the steps that were at 2 and
         * 3 move up to 1 and 2. Each swap acts on the steps list of the copy returned by
         * getDriveProgram.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Tell the view what was swapped
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(getDriveProgram().getSteps(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(getDriveProgram().getSteps(), i, i - 1);
                }
            }
            // A single move notice animates the row without rebinding the whole list.
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemDismiss(int position) {
            // Removes the step from the list of the copy returned by getDriveProgram and notifies
            // the list of that one removal.
            getDriveProgram().getSteps().remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public StepDetailRow onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflator().inflate(R.layout.step_detail_row, parent, false);

            // Sets the row's layout params so it spans the list width and is as tall as its
            // content.
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            StepDetailRow holder = new StepDetailRow(v, PrivoRaUtility.getCurrentActivity());
            return holder;
        }

        @Override
        public void onBindViewHolder(StepDetailRow holder, int position) {
            DriveProgram d = getDriveProgram();
            ArrayList<DriveProgramStep> ss = d.getSteps();

            // Each row gets the step at its position and, when one is known, the resolved device
            // ID, then redraws itself.
            holder.setStep(ss.get(position));

            FBDevice fbDevice = getActiveDevice();
            if (fbDevice != null)
                holder.setDevice_id(fbDevice.getDeviceID());

            holder.refresh();

        }

        @Override
        public void onBindViewHolder(StepDetailRow holder, int position, List<Object> payloads) {
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public int getItemCount() {
            // Any failure, including a null program, reports zero rows instead of throwing.
            try {
                DriveProgram d = getDriveProgram();
                ArrayList<DriveProgramStep> ss = d.getSteps();
                return ss.size();
            } catch (Exception e) {
                return 0;
            }
        }

        public StepListAdapter() {


        }
    }

    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final ItemTouchHelperAdapter mAdapter;

        public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Long press starts a drag; swiping by gesture is off because isItemViewSwipeEnabled
            // returns false.
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows can only be dragged vertically; swipe directions are declared but not started
            // by gesture.
            final int dragFlags = ItemTouchHelper.DOWN | ItemTouchHelper.UP;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // The order is changed first; then the manager applies its hold-step rule and pushes
            // the reordered program, so each drag step is saved as it happens.
            mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            // Enforce the hold step for this program
            driveProgramManager.enforceHoldStep(program_id, false);
            // Propagate the updated program
            driveProgramManager.driveProgramUpdatedByID(program_id, null,null);
            // Returning true tells ItemTouchHelper that the move was applied.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Removes the swiped step, then pushes the program so the removal reaches the manager.
            mAdapter.onItemDismiss(viewHolder.getAdapterPosition());

            // Propagate the updated program
            driveProgramManager.driveProgramUpdatedByID(program_id, null,null);
        }
    }

    /**
     * Assigned in onCreate and used by refresh to reload the rows.
     */
    private RecyclerView stepList;
}
