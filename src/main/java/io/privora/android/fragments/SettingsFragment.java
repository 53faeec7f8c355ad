/*
 * Runs a settings screen that sends button and row taps to the host activity, lists the service's
 * NFC tags and the user's devices, and keeps them current by polling. onAttach requires the host
 * to implement OnFragmentInteractionListener, and onCreateView binds every view and gets the
 * PrivoRaService instance. onResume starts a main-looper loop that calls triggerRefreshUI every
 * 2000 ms, and onPause stops it. triggerRefreshUI waits 300 ms before refreshUI re-reads tags,
 * keep_alive, device count and location state. refreshUI stores the tag array in nfc_tags, which
 * NFCTagAdapter reads for its count and rows, while DevicesCellAdapter reads the service's device
 * list on every call.
 */
package io.privora.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;

import io.privora.android.DashboardWidgets.Device.DeviceViewHolder;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBAlert;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Set in onCreateView; the menu handler, onResume, refreshUI and both adapters all dereference
     * it, so they depend on onCreateView having reached the getInstance call.
     */
    private PrivoRaService mService;
    private NFCTagAdapter nfcTagAdapter;
    private DevicesCellAdapter devicesCellAdapter;
    private Switch persistentToggle;
    private Button manageAccountButton;
    private Button privacyPolicyButton;
    private Button tosButton;
    private Button kbButton;
    private RecyclerView devicesRecyclerView;
    private RecyclerView nfcTagsRecyclerView;
    private ConstraintLayout nfcRow;
    private TextView noFireBoardsMessage;
    private TextView devicesWarning;
    private Button addPrivoRaButton;
    /**
     * Created in onResume and nulled in onPause, so it is non-null only while the fragment is
     * resumed; refreshRunnable reposts itself through this field.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * Snapshot of the service's tags, replaced on each refreshUI; it starts empty, so
     * NFCTagAdapter reports zero rows until the first refresh.
     */
    JSONArray nfc_tags = new JSONArray();

    public SettingsFragment() {}

    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, and the refresh and exit actions never appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only a sent scan request returns true; the permission branch and unknown ids fall
        // through to return false, so the event is not reported as consumed.
        switch (item.getItemId()) {
            case R.id.action_refresh_devices:
                // With permission, a local broadcast carries a scan request to receivers
                // registered in this process through LocalBroadcastManager; without it, the stored
                // "ble_permission" entry is reset to null before the permission prompt is shown
                // again.
                if(mService.hasBLEPermission()) {
                    PrivoRaUtility.makeToast("Scanning for FireBoards...");
                    Intent intent = new Intent("PrivoRaBluetoothEvent");
                    intent.putExtra("type", "PrivoRaBLEScanRequest");
                    LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
                    return true;
                } else {
                    mService.commitData("ble_permission", null);
                    mService.askBlePermission(true);
                }
                break;
            case R.id.action_exit_app:
                // The foreground service is stopped before the activity finishes, and
                // System.exit(0) then ends the whole process rather than just this screen.
                PrivoRaUtility.stopForegroundService();
                getActivity().finish();
                System.exit(0);
                break;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings2, container, false);
        // Any exception during binding, such as a missing view, is only logged; the view is still
        // returned, and fields after the failing step stay null.
        try {
            mService = PrivoRaService.getInstance(this.getContext());

            nfcRow = (ConstraintLayout) view.findViewById(R.id.nfcTagsRow);
            nfcTagsRecyclerView = (RecyclerView)view.findViewById(R.id.listViewNFCTags);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            nfcTagsRecyclerView.setLayoutManager(layoutManager);
            // Built before any refresh, so its first layout shows zero rows because nfc_tags is
            // still empty.
            nfcTagAdapter = new NFCTagAdapter();
            nfcTagsRecyclerView.setAdapter(nfcTagAdapter);
            nfcTagsRecyclerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });


            devicesRecyclerView = (RecyclerView)view.findViewById(R.id.devicesRecyclerView);
            LinearLayoutManager subLayoutManager = new LinearLayoutManager(getContext());
            subLayoutManager.setOrientation(RecyclerView.VERTICAL);
            devicesRecyclerView.setLayoutManager(subLayoutManager);
            devicesCellAdapter = new DevicesCellAdapter();
            devicesRecyclerView.setAdapter(devicesCellAdapter);
            devicesRecyclerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            devicesWarning = (TextView) view.findViewById(R.id.lblBLEWarning);

            //ADD PRIVORA BUTTON
            addPrivoRaButton = (Button) view.findViewById(R.id.add_privora_button);
            // mListener is set in onAttach, which runs before onCreateView, so it is non-null
            // while these taps can happen.
            addPrivoRaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        mListener.onAddPrivoRaClick();
                }
            });

            //MANAGE ACCOUNT BUTTON
            manageAccountButton = (Button) view.findViewById(R.id.manage_account_button);
            // Each setting here has both a button and its whole row routed to the same callback,
            // so either target opens the same screen.
            manageAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        mListener.onAccountViewClick();
                }
            });
            ConstraintLayout manageAccountRow = (ConstraintLayout) view.findViewById(R.id.manageAccountRow);
            manageAccountRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAccountViewClick();
                }
            });

            //PRIVACY POLICY BUTTON
            privacyPolicyButton = (Button) view.findViewById(R.id.privacy_policy_button);
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onPrivacyPolicyClick();
                }
            });
            ConstraintLayout privacyPolicyRow = (ConstraintLayout) view.findViewById(R.id.privacyPolicyRow);
            privacyPolicyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onPrivacyPolicyClick();
                }
            });


            kbButton = (Button) view.findViewById(R.id.kb_button);
            kbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onKBClick();
                }
            });
            ConstraintLayout knowledgeBaseRow = (ConstraintLayout) view.findViewById(R.id.knowledgeBaseRow);
            knowledgeBaseRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onKBClick();
                }
            });

            ConstraintLayout shopRow = (ConstraintLayout) view.findViewById(R.id.shopRow);
            shopRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onShopClick();
                }
            });

            tosButton = (Button) view.findViewById(R.id.tos_button);
            tosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onTosClicked();
                }
            });
            ConstraintLayout tosrow = (ConstraintLayout) view.findViewById(R.id.tosRow);
            tosrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onTosClicked();
                }
            });

            persistentToggle = (Switch) view.findViewById(R.id.togglePersistent);
            // Persists the choice as the string "true" or "false" and starts or stops the
            // foreground service to match. refreshUI calls setChecked on every cycle, and this
            // listener fires only on a real change: if the stored value is "true" while the switch
            // is off, setChecked(true) triggers it, re-commits "true" and starts the service.
            persistentToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Boolean data = isChecked;
                    mService.commitData("keep_alive", data.toString());
                    if (isChecked) {
                        PrivoRaUtility.startForegroundService();
                    } else {
                        PrivoRaUtility.stopForegroundService();
                    }
                }
            });

            noFireBoardsMessage = (TextView) view.findViewById(R.id.lblNoFireBoardsMessage);

        } catch (Exception ex) {
            // Logged under a fixed tag with the exception's text; the partially bound view is
            // still returned below.
            Log.e("PrivoRaError", String.format("Exception caught onCreate DriveSettingsActivity: %s", ex));
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing every queued callback halts the self-reposting loop before the handler
        // reference is dropped.
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any handler left from an earlier resume so only one refresh loop runs at a time.
        if(refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
        // The first tick runs after 1 ms, then each run schedules the next 2000 ms later, until
        // onPause removes it.
        refreshHandler = new Handler(Looper.getMainLooper());
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                triggerRefreshUI();
                refreshHandler.postDelayed(this, 2000);
            }
        };
        refreshHandler.postDelayed(refreshRunnable, 1);
        // These requests run alongside the loop; whatever they update in the service appears on
        // the next refresh tick.
        mService.apiGetDevices(false);
        mService.apiGetUserDetails(false);
        mService.scanDevices(true);
    }

    private Handler widgetTriggerRefreshHandler;
    /**
     * Debounces refreshes: each call cancels a still-pending one and schedules a new one 300 ms
     * ahead. Calls at 0 ms and 100 ms give a single refreshUI at 400 ms; the log line marks each
     * replaced pending refresh. new Handler() binds to the calling thread's looper, which is the
     * main looper when called from the refresh loop.
     */
    public void triggerRefreshUI() {
        if(widgetTriggerRefreshHandler != null) {
            widgetTriggerRefreshHandler.removeCallbacksAndMessages(null);
            Log.e("PrivoRaDebug", "TriggerRefresh!");
        }
        widgetTriggerRefreshHandler = new Handler();
        widgetTriggerRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared before refreshUI runs, so the next trigger schedules fresh without
                // logging a replacement.
                widgetTriggerRefreshHandler = null;
                refreshUI();
            }
        }, 300);
    }

    private void refreshUI() {
        try {
            // Failures while notifying are ignored so the rest of the refresh still runs.
            devicesCellAdapter.notifyDataSetChanged();
        } catch(Exception ex) {
        }

        // The row is hidden when the service returns zero tags and shown for one or more; the
        // adapter then rebinds from this new snapshot.
        nfc_tags = mService.getNFCTags();
        if(nfc_tags.length() == 0) {
            nfcRow.setVisibility(View.GONE);
        } else {
            nfcRow.setVisibility(View.VISIBLE);
        }
        try {
            nfcTagAdapter.notifyDataSetChanged();
            } catch(Exception ex) {
        }


        boolean keep_alive = false;
        // A missing entry counts as off; otherwise parseBoolean gives true only for "true" in any
        // letter case, so any other stored text also counts as off.
        if(mService.readData("keep_alive") == null) {
            keep_alive = false;
        } else {
            keep_alive = Boolean.parseBoolean(mService.readData("keep_alive"));
        }
        persistentToggle.setChecked(keep_alive);

        // The empty-list message shows only when the service's device list has zero entries.
        if(mService.userDevices.getList().size() == 0) {
            noFireBoardsMessage.setVisibility(View.VISIBLE);
        } else {
            noFireBoardsMessage.setVisibility(View.GONE);
        }

        // The warning label is shown whenever location is reported as disabled and hidden
        // otherwise.
        if(PrivoRaUtility.isLocationEnabled(getActivity()) == true) {
            devicesWarning.setVisibility(View.GONE);
        } else {
            devicesWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Because getItemViewType returns the position, each row has its own view type, so
     * RecyclerView never reuses one position's holder for another.
     */
    public class NFCTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater getLayoutInflator() { return LayoutInflater.from(SettingsFragment.this.getContext()); }
        private JSONArray getNFCTags() {
            return mService.getNFCTags();
        }
        public long getItemId(int position) {
            return super.getItemId(position);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.getLayoutInflator().inflate(R.layout.widget_nfc_tag, parent, false);
            // Full width, height from content, so each tag row stretches across the list.
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // The view type equals the position (see getItemViewType)
            refreshNFCTag(view, viewType);
            return new RecyclerView.ViewHolder(view) {
                @NonNull
                @Override
                public String toString() {
                    return super.toString();
                }
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View v = holder.itemView;
            // Rebinding goes through the same routine as creation, so a reused holder picks up the
            // tag now at that position.
            refreshNFCTag(v, position);
        }

        /**
         * A missing "label" is logged and the row still gets its click handler; a missing
         * "nfcuid", or a position past the end of nfc_tags, throws JSONException, which is logged
         * and leaves the row without a click handler.
         */
        public void refreshNFCTag(View view, int position) {
            try {
                // Reads the shared field set by refreshUI, so rows match the current item count.
                JSONObject jsonObject = nfc_tags.getJSONObject(position);
                ConstraintLayout NFCConstraintLayout = (ConstraintLayout) view.findViewById(R.id.nfcConstraintLayout);
                Button titleButton = (Button) view.findViewById(R.id.nfc_title_button);
                ImageView disclosureIndicator = (ImageView) view.findViewById(R.id.nfcDisclosureIndicator);


                try {
                    titleButton.setText(jsonObject.getString("label"));
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }

                // Captured as final so the click handler reports the uid of the tag this row was
                // bound to.
                final String nfc_uid = jsonObject.getString("nfcuid");
                NFCConstraintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mListener is nulled in onDetach, so a tap arriving after detach is
                        // ignored.
                        if(mListener != null) {
                            mListener.onNFCTagClicked(nfc_uid);
                        }
                    }
                });
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from the last nfc_tags read by refreshUI, not from
            // a fresh service read. A change in the service's tag list shows here only after the
            // next refresh.
            return (nfc_tags != null) ? nfc_tags.length() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Rows come from sortByTitle on each bind, while the count comes from getList(); the two must
     * hold the same devices for a position to map to a valid entry.
     */
    public class DevicesCellAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        private LayoutInflater getLayoutInflator() { return LayoutInflater.from(SettingsFragment.this.getContext()); }
        private ArrayList<FBDevice> getDevices() {
            ArrayList<FBDevice> devices = mService.userDevices.sortByTitle();
            return devices;
        }
        public long getItemId(int position) {
            return super.getItemId(position);
        }
        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflator = getLayoutInflator();
            View view = inflator.inflate(R.layout.devices_row, parent, false);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            // The list is sorted again for every bound row, so rows follow title order at the
            // moment of binding.
            holder.setDevice(getDevices().get(position));
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position, @NonNull List<Object> payloads) {
            // Delegates to the base class, which ends in the two-argument bind, so payloads get no
            // partial update.
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public int getItemCount() {
            // Read from the service on each call, so a change in the device list shows once
            // refreshUI notifies the adapter.
            return mService.userDevices.getList().size();
        }
    }


    /**
     * Host activity callbacks, held only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private FormManager formManager;
    private FormDescriptor descriptor;
    private SectionDescriptor sectionDescriptorAdvanced;
    private SectionDescriptor sectionDescriptorSpeaker;
    private SectionDescriptor sectionDescriptorPersistenNotification;
    private RowDescriptor startTimeDescriptor;
    private RowDescriptor stopTimeDescriptor;
    private String deviceID;
    private boolean edited = false;
    private ListView mListView;
    private FBAlert mAlert;
    /**
     * Created at construction on the constructing thread's looper.
     */
    private Handler mUpdateHandler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface throws, so every tap can reach
        // a callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to its former activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onShopClick();
        void onKBClick();
        void onAccountViewClick();
        void onTosClicked();
        void onPrivacyPolicyClick();
        void onAddPrivoRaClick();
        /**
         * Receives the "nfcuid" string of the tapped tag row.
         */
        void onNFCTagClicked(String nfcUid);
    }
}
