/*
 * Lists the notes of one session in a RecyclerView and passes note clicks and the add-note button
 * to the host activity. The session is looked up by its argument id in PrivoRaService's
 * userSessions each time it is needed. Nothing is cached, so refresh() re-reads the notes, gives
 * them to the adapter and redraws the rows. The host must implement
 * OnNotesFragmentInteractionListener, and the fragment itself receives row clicks from the
 * adapter.
 */
package io.privora.android.session;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.Session;
import io.privora.android.notes.SessionNotesRecyclerViewAdapter;

public class SessionNotesFragment extends Fragment implements SessionNotesRecyclerViewAdapter.NoteClickListener {
    private OnNotesFragmentInteractionListener mListener;

    private Integer session_id;

    private SessionNotesRecyclerViewAdapter sessionNotesRecyclerViewAdapter;
    private RecyclerView recyclerView;

    private Button addNote;

    public interface OnNotesFragmentInteractionListener {
        void onNoteRowClick(String note_uid);
        void onAddNoteClicked(Integer session_id);
    }

    public SessionNotesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments session_id stays null, so getSession() returns null and the add-note
        // callback receives null.
        if (getArguments() != null) {
            session_id = getArguments().getInt("session_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_session_notes, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.note_rows_recycler_view);
        addNote = (Button) view.findViewById(R.id.add_note);

        // Building the adapter dereferences getSession(), which is null when there is no session
        // id. The exception is logged, and the list is then shown without an adapter instead of
        // crashing the screen.
        try {
            //note rows
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            sessionNotesRecyclerViewAdapter = new SessionNotesRecyclerViewAdapter(getContext(), getSession().getNotes());

            // set the adapter
            recyclerView.setAdapter(sessionNotesRecyclerViewAdapter);

            // Row clicks come back to onNoteRowClick below, which passes them on to the host.
            sessionNotesRecyclerViewAdapter.setClickListener(this);
        }
        catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }

        addNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is set in onAttach, which runs before any click can happen.
                mListener.onAddNoteClicked(session_id);
            }
        });

        return view;
    }

    /**
     * Looks the session up by id in the shared PrivoRaService. Returns null when no session_id
     * argument was given.
     */
    private Session getSession() {
        if (session_id != null) {
            PrivoRaService firboardService = PrivoRaService.getInstance(getContext());
            // userSessions is shared service state, so the result always reflects the session's
            // current notes.
            return firboardService.userSessions.getItem(session_id);
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNotesFragmentInteractionListener) {
            mListener = (OnNotesFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onNoteRowClick(String note_uid) {
        getSession().getNote(note_uid);
        // Only the note uid leaves this fragment; the host decides what to do with it.
        mListener.onNoteRowClick(note_uid);
    }

    public void refresh() {
        // recyclerView is null until onCreateView, so refresh() before the view exists does
        // nothing.
        if (recyclerView != null) {

            Session session = getSession();
            if (session != null) {
                if (sessionNotesRecyclerViewAdapter != null) {
                    // The adapter gets the new list first, so notifyDataSetChanged below redraws
                    // from current data.
                    sessionNotesRecyclerViewAdapter.setNotes(session.getNotes());
                }
            }
            // This runs even when the session was not found, and then it only redraws the list the
            // adapter already has.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
