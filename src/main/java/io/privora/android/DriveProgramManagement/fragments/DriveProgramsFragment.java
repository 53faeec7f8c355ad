/*
 * Shows the list of drive programs and lets the user create a new one from a dialog. A
 * RecyclerView adapter reads the rows straight from the shared DriveProgramManager singleton, so
 * the list has no copy of its own. While the fragment is resumed, a Handler redraws the whole list
 * every two seconds so that it picks up changes the manager makes. Creating a program builds it
 * from a small JSON template in the device's degree unit and registers it with the manager. It
 * then broadcasts a local intent that asks the host to open the new program's detail screen.
 */
package io.privora.android.DriveProgramManagement.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.DriveProgramManagement.models.DriveProgram;
import io.privora.android.DriveProgramManagement.models.DriveProgramStep;
import io.privora.android.DriveProgramManagement.views.DriveProgramRow;
import io.privora.android.R;
import io.privora.android.core.PrivoRaConstants;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, or attaching fails with a
 * RuntimeException.
 */
public class DriveProgramsFragment extends Fragment {

    /**
     * Holds the host activity cast to the listener interface. It is set in onAttach and set back
     * to null in onDetach, so it is only valid while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    private RecyclerView driveProgramsList;
    private Button btnCreateProgram;

    private PrivoRaService mService;
    private DriveProgramManager driveProgramManager;

    /**
     * A new Handler is made on each onResume and drains its queue on onPause and onDetach, so the
     * two-second refresh loop runs only while the fragment is visible.
     */
    private Handler refreshHandler;

    public DriveProgramsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so a new fragment carries no saved state and reads everything from the
     * manager singleton.
     */
    public static DriveProgramsFragment newInstance() {
        DriveProgramsFragment fragment = new DriveProgramsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Gets the service and manager singletons before inflating, because the adapter and the create
     * dialog both use driveProgramManager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mService = PrivoRaService.getInstance(getContext());

        driveProgramManager = DriveProgramManager.getInstance(mService);

        View view = inflater.inflate(R.layout.fragment_drive_programs, container, false);

        driveProgramsList = view.findViewById(R.id.driveProgramList);
        btnCreateProgram = view.findViewById(R.id.btnCreateProgram);

        ConstraintLayout learnMoreRow = view.findViewById(R.id.learnMoreRow);

        Button privacyButton = view.findViewById(R.id.privacy_policy_button);
        // Opens the same external web page as the learn-more row, with an ACTION_VIEW intent that
        // the system routes to a browser.
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.grillmaker.example/drive"));
                startActivity(intent);
            }
        });

        learnMoreRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.grillmaker.example/drive"));
                startActivity(intent);
            }
        });


        // A vertical linear layout gives one full-width program row per line.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        driveProgramsList.setLayoutManager(mLayoutManager);

        // The adapter keeps no data of its own; every count and bind asks the manager, so a
        // notifyDataSetChanged is enough to show new or removed programs.
        DriveProgramListAdapter driveProgramListAdapter = new DriveProgramListAdapter();
        driveProgramsList.setAdapter(driveProgramListAdapter);

        btnCreateProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The order of this list sets the dialog indexes that the switch below uses: 0 is
                // time, 1 is temp and 2 is custom.
                List<String> programs = new ArrayList<>();

                programs.add("Time Program");
                programs.add("Temp Program");
                programs.add("Custom Drive Program");

                // The dialog is built on the activity returned by
                // PrivoRaUtility.getCurrentActivity(), not on this fragment's context.
                MaterialDialog dialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Choose a program type")
                        .items(programs)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog
                                .ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                                // Returning true lets the radio choice change as the user taps, so
                                // getSelectedIndex later reads the last tapped item.
                                return true; // allow selection
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                try {

                                    // Because the first item is preselected below, this is
                                    // normally 0 to 2. Any other index matches no case, leaves
                                    // newDriveProgram null and creates nothing.
                                    int choice = dialog.getSelectedIndex();

                                    FBDevice defaultDriveDevice = mService.getDefaultDriveDevice();
                                    // With no default drive device the code falls back to 2, which
                                    // it treats as Fahrenheit. Any other degree type gets the
                                    // Fahrenheit defaults converted to Celsius.
                                    Integer degType = defaultDriveDevice != null ? defaultDriveDevice.getDegreeType() : 2;

                                    // The Celsius value can be fractional, but intValue in the
                                    // JSON templates below cuts it toward zero; for example, 107.8
                                    // would be stored as 107.
                                    Number setpointTemp = degType == 2 ?
                                            PrivoRaConstants.PRIVORA_DEFAULT_SETPOINT_TEMP_F :
                                            PrivoRaUtility.convertFtoC(PrivoRaConstants.PRIVORA_DEFAULT_SETPOINT_TEMP_F.doubleValue());

                                    Number targetTemp = degType == 2 ?
                                            PrivoRaConstants.PRIVORA_DEFAULT_TARGET_TEMP_F :
                                            PrivoRaUtility.convertFtoC(PrivoRaConstants.PRIVORA_DEFAULT_TARGET_TEMP_F.doubleValue());

                                    DriveProgram newDriveProgram = null;

                                    // Each case registers the program with the manager first, then
                                    // marks it active and, for the time and temp types, attaches
                                    // one starting step tagged with the program's id.
                                    switch (choice) {
                                        case 0:
                                            {
                                                // Create the default Time program
                                                newDriveProgram = DriveProgram.fromJSON(new JSONObject(String.format("{'title':'Time Program', 'degreetype': %d}", degType)));
                                                driveProgramManager.addDriveProgram(newDriveProgram);
                                                newDriveProgram.setActive(true);

                                                // The time program's single step holds the setpoint
                                                // for 3600 seconds, which is one hour. The JSON uses
                                                // single quotes, which the lenient org.json parser
                                                // accepts.
                                                DriveProgramStep newStep = DriveProgramStep.fromJSON(new JSONObject(String.format("{'setpoint':%d,'seconds':3600}", setpointTemp.intValue())));
                                                newStep.setProgramID(newDriveProgram.getId());
                                                newDriveProgram.getSteps().add(newStep);

                                                // Runs only after the step has been added, so the
                                                // manager sees the program with its steps in place.
                                                driveProgramManager.enforceHoldStep(newDriveProgram.getId(), true);

                                            }
                                            break;
                                        case 1:
                                            {
                                                // Create the default Temp program
                                                newDriveProgram = DriveProgram.fromJSON(new JSONObject(String.format("{'title':'Temp Program', 'degreetype': %d}", degType)));
                                                driveProgramManager.addDriveProgram(newDriveProgram);
                                                newDriveProgram.setActive(true);

                                                // A temp step has no duration. Instead it names a
                                                // target channel and a target temperature in the
                                                // same unit as the setpoint.
                                                DriveProgramStep newStep = DriveProgramStep.fromJSON(new JSONObject(String.format("{'setpoint':%d,'targetchannel':2,'targettemp':%d}", setpointTemp.intValue(), targetTemp.intValue())));
                                                newStep.setProgramID(newDriveProgram.getId());
                                                newDriveProgram.getSteps().add(newStep);

                                                driveProgramManager.enforceHoldStep(newDriveProgram.getId(), true);
                                            }
                                            break;
                                        // The custom program starts with no steps, and unlike the
                                        // other two it does not call enforceHoldStep.
                                        case 2:
                                            {
                                                // Create the custom program

                                                    newDriveProgram = DriveProgram.fromJSON(new JSONObject(String.format("{'title':'Custom Program', 'degreetype': %d}", degType)));
                                                    driveProgramManager.addDriveProgram(newDriveProgram);
                                                    newDriveProgram.setActive(true);


                                            }
                                            break;
                                    }

                                    // Only reached when a known type was chosen and every JSON
                                    // parse succeeded. An exception before this point skips both
                                    // the update and the navigation.
                                    if (newDriveProgram != null) {

                                        // Tells the manager the program changed, passing null for
                                        // the two further arguments.
                                        driveProgramManager.driveProgramUpdatedByID(newDriveProgram.getId(), null, null);

                                        // Asks the host, through a local broadcast, to open the
                                        // detail screen. The extra "program_id" carries the new
                                        // program's id.
                                        Intent intent = new Intent("FBGoToProgramDetail");
                                        intent.putExtra("program_id", newDriveProgram.getId());
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    }
                                } catch (Exception e) {
                                    // Any failure, such as a JSONException from fromJSON, is only
                                    // logged, and the dialog closes with no program opened.
                                    Log.e("PrivoRaError", "Exception choose a wifi network : " + e);
                                }
                            }
                        })
                        .positiveText("Ok")
                        .negativeText("Cancel")
                        .build();

                // Preselects the first item, overriding the -1 given to itemsCallbackSingleChoice,
                // so Ok with no tap creates a time program.
                dialog.setSelectedIndex(0);
                dialog.show();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time instead of later, so a host without the interface is found at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Clears any pending refresh in case the fragment is detached without a matching onPause
        // having already cleared it.
        if (refreshHandler != null)
            refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Lets the host react when a program with the given id is selected.
     */
    public interface OnFragmentInteractionListener {
        void onProgramSelected(String programID);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The no-argument Handler binds to the looper of the thread running onResume, which is the
        // main thread, so refresh can touch views.
        refreshHandler = new Handler();
        final Runnable refreshTask = new Runnable() {
            public void run() {
                refresh();
                // The task posts itself again after each run, so the list is redrawn at once and
                // then every 2000 ms until the queue is cleared.
                refreshHandler.postDelayed(this, 2000);
            }
        };

        refreshHandler.post(refreshTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume always runs before onPause, so the handler exists here. Removing every callback
        // stops the self-reposting loop.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    private void refresh() {
        // Rebinds every row from the manager's current array. The cost grows with the number of
        // programs, and it is paid every two seconds.
        driveProgramsList.getAdapter().notifyDataSetChanged();
    }

    // Drive Programs List adapter

    public class DriveProgramListAdapter extends RecyclerView.Adapter<DriveProgramRow> {

        /**
         * Uses the fragment's context, so it is only valid while the fragment is attached.
         */
        private LayoutInflater getLayoutInflator() {
            return LayoutInflater.from(getContext());
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public DriveProgramRow onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflated row is given LinearLayout params, full width with wrapping height,
            // which replace whatever params the inflater set.
            View v = getLayoutInflator().inflate(R.layout.drive_program_row, parent, false);
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            v.setLayoutParams(layoutParams);

            return new DriveProgramRow(v);
        }

        @Override
        public void onBindViewHolder(DriveProgramRow holder, int position) {
            // Reads the row's program from the manager by position, so positions stay in line with
            // getItemCount only while the array keeps the same size between the two calls.
            DriveProgram program = DriveProgramsFragment.this.driveProgramManager.getDriveProgramsArray().get(position);

            holder.setDriveProgram(program);
        }

        @Override
        public void onBindViewHolder(DriveProgramRow holder, int position, List<Object> payloads) {
            // Ignores payloads. The base adapter method forwards to the two-argument bind, so
            // every partial update becomes a full rebind.
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public int getItemCount() {
            // The row count always equals the manager's array size at the moment of the call.
            return driveProgramManager.getDriveProgramsArray().size();
        }
    }

    private BroadcastReceiver mDriveProgramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "FBDriveProgramUpdated":

                    break;
                case "UIDriveProgramsLoaded": {

                }
            }
        }
    };
}
