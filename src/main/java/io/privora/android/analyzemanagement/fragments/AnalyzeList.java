/*
 * Shows the saved analyses in a vertical list and offers a button for starting a new one, which is
 * visible only while the service reports an active session. onCreateView binds the views and the
 * AnalyzeManager. onResume then starts a Handler loop that calls refresh, which toggles the
 * buttons, the card and its header, and rebinds the rows from the manager's collection. onPause
 * and onDetach clear the handler's queue to stop the loop. The hosting activity must implement
 * OnFragmentInteractionListener, or attaching fails.
 */
package io.privora.android.analyzemanagement.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.R;
import io.privora.android.analyzemanagement.controllers.AnalyzeManager;
import io.privora.android.analyzemanagement.controllers.LinearAnalysisFormTableViewController;
import io.privora.android.analyzemanagement.controllers.SessionCompareFormTableViewController;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.analyzemanagement.views.AnalyzeRow;
import io.privora.android.core.PrivoRaService;

import java.util.ArrayList;
import java.util.List;

public class AnalyzeList extends Fragment {
    /**
     * Set in onCreateView; refresh and getAnalyzeManager fetch the service instance again instead
     * of reading this field.
     */
    private PrivoRaService mService;
    /**
     * Source of the rows: the adapter counts analyze_collection and binds from getAnalysesArray,
     * and refresh uses the same collection to decide what is visible.
     */
    private AnalyzeManager analyzeManager;
    private RecyclerView analysisList;
    private Button btnNewAnalyze;
    private Button btnNoActiveSession;
    private TextView lblSavedAnalysesHeader;
    private CardView analysesCardview;


    private OnFragmentInteractionListener mListener;

    public static AnalyzeList newInstance() {
        AnalyzeList fragment = new AnalyzeList();
        return fragment;
    }

    public AnalyzeList() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment; without it the help item is never added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_analyze_list, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled, yet the method returns true for every item, so no
        // selection is reported as unhandled.
        switch(item.getItemId()) {
            case R.id.analyze_help_link:
                // Opens the help page in whichever activity handles ACTION_VIEW for the URI.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.product.example/app/analyze.html?utm_source=android"));
                startActivity(i);
                break;
        }
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both singletons are fetched here, before any view work, because refresh and the adapter
        // read analyzeManager; onResume, which starts refresh, runs only after onCreateView.
        mService = PrivoRaService.getInstance(getActivity());
        analyzeManager = AnalyzeManager.getInstance(getActivity());

        View v = inflater.inflate(R.layout.fragment_analyze_list, container, false);

        analysisList = (RecyclerView) v.findViewById(R.id.analyzeList);
        btnNewAnalyze = v.findViewById(R.id.button_new_analyze);
        btnNoActiveSession = v.findViewById(R.id.button_no_session);
        lblSavedAnalysesHeader = v.findViewById(R.id.lblSavedAnalysesHeader);

        analysesCardview = v.findViewById(R.id.analysesCardView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        analysisList.setLayoutManager(layoutManager);

        // The adapter holds no data of its own and reads analyzeManager on every count and bind,
        // so notifyDataSetChanged in refresh is enough to show changes.
        analysisList.setAdapter(new AnalyzeListAdapter());

        btnNewAnalyze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> analysisTypes = new ArrayList<String>();
                analysisTypes.add("Predictive");
                analysisTypes.add("Session Comparison");


                // The single-choice list is built with no selection (-1), and setSelectedIndex(0)
                // below then preselects the first entry, so pressing OK without touching the list
                // picks Predictive.
                MaterialDialog newAnalyzeDialog = new MaterialDialog.Builder(getContext())
                        .title("New Analysis Type")
                        .items(analysisTypes)
                        .itemsCallbackSingleChoice( -1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {
                                // Returning true accepts the tapped item as the selection that
                                // onPositive later reads through getSelectedIndex.
                                return true;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Index 0 (Predictive) opens the linear analysis form; any other
                                // index, here only 1 (Session Comparison), opens the session
                                // comparison form.
                                if(dialog.getSelectedIndex() == 0) {
                                    Intent intent = new Intent(getActivity(), LinearAnalysisFormTableViewController.class);
                                    Bundle bundle = new Bundle();
                                    // The form receives an analyze_id extra whose value is null:
                                    // the key is present in the bundle but holds no id.
                                    bundle.putString("analyze_id", null);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getActivity(), SessionCompareFormTableViewController.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("analyze_id", null);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        })
                        .positiveText("OK")
                        .negativeText("Cancel")
                        .build();
                newAnalyzeDialog.setSelectedIndex(0);
                newAnalyzeDialog.show();
            }
        });

        return v;
    }

    /**
     * Reads analyzeManager from a freshly fetched service instance rather than returning the
     * analyzeManager field set in onCreateView.
     */
    public AnalyzeManager getAnalyzeManager() {
        PrivoRaService mService = PrivoRaService.getInstance(getActivity());
        return mService.analyzeManager;
    }

    /**
     * Each row is an AnalyzeRow view holder inflated from analyze_row and bound to the analysis at
     * the same adapter position.
     */
    public class AnalyzeListAdapter extends RecyclerView.Adapter<AnalyzeRow> {
        @Override
        public long getItemId(int position) {
            return  super.getItemId(position);
        }

        @Override
        public AnalyzeRow onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.analyze_row, viewGroup, false);
            // Replaces the inflated layout params so that each row spans the list's width and is
            // only as tall as its content.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(layoutParams);
            setHasOptionsMenu(true);  // Show this fragment's action bar items
            return new AnalyzeRow(v);
        }

        @Override
        public void onBindViewHolder(final AnalyzeRow row, final int position) {
            // Gives the row both the analysis and its position: position 2 binds the third entry
            // of getAnalysesArray together with index 2.
            row.setAnalyze(analyzeManager.getAnalysesArray().get(position));
            row.setIndex(position);
        }

        @Override
        public int getItemCount() {
            // Counted from analyze_collection, the same collection that refresh checks for
            // emptiness.
            return analyzeManager.analyze_collection.length();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener, so mListener is
        // non-null between onAttach and onDetach.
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
        // refreshHandler is still null if onResume never ran, and this check skips the call then.
        // Passing null removes every pending callback and message.
        if(refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new Handler on the main thread on each resume; the previous one had its queue cleared
        // in onPause.
        refreshHandler = new Handler();

        final Runnable r = new Runnable()
        {
            public void run()
            {
                refresh();
                // Reschedules itself every 2000 ms. The loop continues until onPause or onDetach
                // removes the callbacks.
                refreshHandler.postDelayed(this, 2000);
            }
        };
        // Runs the first refresh on the next pass of the main loop instead of after a 2000 ms
        // wait.
        refreshHandler.post(r);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    private void refresh() {
        PrivoRaService service = PrivoRaService.getInstance(getActivity());

        // Exactly one of the two buttons is visible: the new-analysis button while a session is
        // active, the no-session button otherwise.
        if(!service.currentSessionActive()) {
            btnNewAnalyze.setVisibility(View.GONE);
            btnNoActiveSession.setVisibility(View.VISIBLE);
        } else {
            btnNewAnalyze.setVisibility(View.VISIBLE);
            btnNoActiveSession.setVisibility(View.GONE);
        }

        // With no saved analyses the card and its header are hidden; with one or more, both are
        // shown.
        if(analyzeManager.analyze_collection.length() > 0) {
            analysesCardview.setVisibility(View.VISIBLE);
            lblSavedAnalysesHeader.setVisibility(View.VISIBLE);
        } else {
            analysesCardview.setVisibility(View.GONE);
            lblSavedAnalysesHeader.setVisibility(View.GONE);
        }

        // Rebinds every row so that changes in the manager's collection appear without tracking
        // which entries changed.
        analysisList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Created in onResume and cleared in onPause and onDetach; it drives the periodic refresh.
     */
    private Handler refreshHandler;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Lets the host receive a chosen analysis; implementing this interface is what onAttach
         * checks.
         */
        void onAnalyzeSelected(FBAnalyze analyze);
    }

}
