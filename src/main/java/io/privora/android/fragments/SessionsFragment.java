/*
 * Lists the user's sessions held by the service, filtered live by a search box, and lets the host
 * open a session or start a new one. onResume asks the service to fetch sessions; the
 * UISessionsLoaded and UISessionsSorted broadcasts then refill the adapter from the service's
 * sorted list, and the receiver is registered from view creation until the view is destroyed.
 * While the search box has text, broadcasts leave the rows alone and the adapter's filter decides
 * what is shown. Row clicks and the add item reach the host through OnFragmentInteractionListener,
 * which here is optional.
 */
package io.privora.android.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Sessions.
 * <p/>
 * Activities containing this fragment may implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class SessionsFragment extends Fragment {
    private PrivoRaService mService;

    private OnFragmentInteractionListener mListener;
    /**
     * Backs the ListView; filled either from the service's full sorted list or from filter
     * results.
     */
    private ArrayAdapter<Session> listAdapter;
    private ListView sessionList;
    private android.app.AlertDialog.Builder builder;
    private DialogInterface.OnClickListener dialogClickListener;
    private SearchView txtSearch;

    Handler mSessionsHandler = null;
    HandlerThread mSessionsHandlerThread = null;

    boolean loaded = false;

    public SessionsFragment() {
    }

    @Override
    public void onResume(){
        Log.d("PrivoRaAPIDebug","Calling getSessions from onResume of the Sessions Fragment");
        // Re-run getSessions even if already loaded.
        mService.apiGetSessions();
        super.onResume();
    }

    public static SessionsFragment newInstance() {
        SessionsFragment fragment = new SessionsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {

        menuInflater.inflate(R.menu.menu_sessions, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.sessions_info:
                String aboutSessions = "About PrivoRa Sessions";
                // The Ok button only dismisses the dialog; its listener does nothing.
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(aboutSessions);
                builder.setMessage(R.string.about_sessions).setPositiveButton("Ok", dialogClickListener)
                        .show();
                return true;
            case R.id.action_add_session:
                // The listener is optional; without one the item does nothing but is still
                // reported as handled.
                if (mListener != null) {
                    mListener.onAddSessionClick();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sessions, container, false);
        // Set during view creation, which runs before onResume, where the service is first used to
        // fetch sessions.
        mService = PrivoRaService.getInstance(getContext());
        // Set the adapter
        // Get ListViewItem and add adapter here
        sessionList = (ListView) view.findViewById(R.id.sessionsList);
        listAdapter = new SessionListAdapter(getActivity(),R.layout.session_row, new ArrayList<Session>());
        sessionList.setAdapter(listAdapter);
        sessionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Open up session detail for the session selected from the list
                if (mListener != null) {
                    // Items come from the adapter, so during a search a click opens the filtered
                    // session shown in that row.
                    Session s = (Session)parent.getItemAtPosition(position);
                    mListener.onFragmentInteraction(s);
                }
            }
        });

        // Register to receive local broadcasts from LocalBroadcastManager of Session changed
        IntentFilter intentFilter = new IntentFilter("UISessionsLoaded");
        intentFilter.addAction("UISessionsSorted");
        // Registered with the view and unregistered in onDestroyView, so the receiver stays live
        // whenever the view exists, not only while resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,intentFilter);

        txtSearch = (SearchView)view.findViewById(R.id.sessionSearch);

        txtSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change runs the adapter's filter, including when the text is cleared.
                listAdapter.getFilter().filter(s);
                return true;
            }
        });

        // Fills the list from whatever the service already holds; onResume then requests a fresh
        // load.
        refreshUI();

        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    /**
     * Replaces the rows with the service's sorted sessions, but only while the search box is
     * empty, so an active search keeps its filtered rows. A null list from the service leaves the
     * current rows in place.
     */
    private void refreshUI() {
        boolean hasQuery = !txtSearch.getQuery().toString().equals("");

        if (!hasQuery) {

            ArrayList<Session> sessions = mService.userSessions.getSortedList();

            if (sessions != null) {
                listAdapter.clear();
                listAdapter.addAll(sessions);
            }
        }

    }

    /**
     * Both actions reload the rows the same way through refreshUI.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case "UISessionsLoaded":
                    refreshUI();
                    break;
                case "UISessionsSorted":
                    refreshUI();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener is accepted; mListener then stays null and row clicks and
        // the add item are ignored.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Lets a caller set or replace the listener outside onAttach; onDetach still clears it.
     */
    public void setmListener(OnFragmentInteractionListener m) {
        this.mListener = m;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Session s);
        void onAddSessionClick();
    }


    /**
     * Inner class so the filter can read the service's session list directly.
     */
    public class SessionListAdapter extends ArrayAdapter<Session> implements Filterable  {

        public SessionListAdapter(Context context, int resource) {
            super(context, resource);
        }

        public SessionListAdapter(Context context, int resource, List<Session> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses a recycled row when one is passed in; otherwise inflates session_row without
            // a parent.
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.session_row, null);
            }

            Session s = getItem(position);
            if (s != null) {
                TextView sessionName = (TextView)v.findViewById(R.id.lblSessionName);
                TextView sessionDate = (TextView)v.findViewById(R.id.lblSessionDate);

                if (sessionName != null) {
                    sessionName.setText(s.getTitle());
                }

                if (sessionDate != null) {
                    // The second label shows the session's duration text.
                    sessionDate.setText(s.getDuration());
                }

            }
                return v;
        }


        /**
         * Returns a new Filter on each call; Filter runs performFiltering on a worker thread and
         * publishResults on the main thread.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults filterResults = new FilterResults();
                    String filter = constraint.toString();
                    // Filters the service's full sorted list, not the adapter's current rows, so
                    // both narrowing and widening the query start from the same source.
                    ArrayList<Session> sessions = PrivoRaUtility.getFilteredSessions(
                    mService.userSessions.getSortedList(),filter, false);

                    if (sessions != null) {
                        filterResults.count = sessions.size();
                        filterResults.values = sessions;
                        return filterResults;
                    }

                    // A null list from the utility yields null results, which publishResults
                    // treats as a reset to the full sorted list.
                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    ArrayList<Session> sessions = new ArrayList<>();
                    if (results == null) {
                        // reset the (potential) filter, and restore the static list.
                        sessions = mService.userSessions.getSortedList();
                    } else {
                        // Now we have a "filtered" set!
                        sessions = (ArrayList<Session>)results.values;
                    }

                    notifyDataSetChanged();
                    // clear and add notify observers themselves, since ArrayAdapter's
                    // notify-on-change setting is on by default.
                    clear();

                    // Example: a query matching 3 of 10 sessions clears the rows and adds those 3
                    // back in sorted order.
                    for (int i =0; i < sessions.size();i++) {
                        add(sessions.get(i));
                        notifyDataSetInvalidated();
                    }
                }
            };

            return filter;
        }
    }
}
