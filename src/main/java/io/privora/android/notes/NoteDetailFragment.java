/*
 * Shows one note of a session: its time, its text and its attached media. Each time, the note is
 * looked up fresh from the PrivoRaService session store, using the session id and note uuid passed
 * in the fragment arguments. onCreate reads those identifiers, and onCreateView binds the views,
 * installs a zoomable media adapter and calls refresh. refresh fills the labels and the photo
 * count, and it can be called again later to redraw from the store's current contents. The host
 * context must implement OnNoteDetailInteractionListener, or attaching fails.
 */
package io.privora.android.notes;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBMediaRecyclerViewAdapter;
import io.privora.android.models.FBNote;
import io.privora.android.models.Session;

public class NoteDetailFragment extends Fragment {
    private TextView lblNoteTime;
    private TextView lblNoteText;
    private TextView lblMediaCount;
    private ImageView imgMediaDown;
    private TextView lblAddPhotos;

    /**
     * These identifiers are read from the arguments in onCreate, and every lookup in getNote
     * relies on them.
     */
    private String note_uuid;
    private Integer session_id;
    private RecyclerView recyclerView;
    private FBMediaRecyclerViewAdapter fbMediaRecyclerViewAdapter;

    private OnNoteDetailInteractionListener mListener;

    public NoteDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before the fragment is created; if the session_id key is
        // missing, getInt yields 0 rather than failing.
        session_id = getArguments().getInt("session_id");
        note_uuid = getArguments().getString("note_uuid");
    }

    /**
     * Resolves the note through the singleton's session list on every call, so edits saved
     * elsewhere show up here. Any failure along the way, such as an unknown session id, is logged
     * and the method returns null.
     */
    private FBNote getNote(){
        FBNote note = null;
        try {
            Session session = PrivoRaService.getInstance(getContext()).userSessions.getItem(session_id);
            note = session.getNote(note_uuid);
        } catch (Exception e){
            Log.e("PrivoRaError", e.toString());
        }
        return note;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_note_detail, container, false);
        lblNoteTime = (TextView)view.findViewById(R.id.lbl_note_time);
        lblNoteText = (TextView)view.findViewById(R.id.lbl_note_text);
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        lblMediaCount = (TextView)view.findViewById(R.id.lbl_media_count);
        imgMediaDown = (ImageView)view.findViewById(R.id.img_media_down);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        FBNote note = getNote();
        if (note != null) {
            fbMediaRecyclerViewAdapter = new FBMediaRecyclerViewAdapter(getContext(), note.getMedia());
            fbMediaRecyclerViewAdapter.setCanZoom(true);
            recyclerView.setAdapter(fbMediaRecyclerViewAdapter);
            // Posted so it runs after layout, when the RecyclerView has a real width. At inflate
            // time getWidth returns 0, so the media adapter would be sized with zero.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setAdapter(fbMediaRecyclerViewAdapter);
                    fbMediaRecyclerViewAdapter.setWidth(recyclerView.getWidth());
                    fbMediaRecyclerViewAdapter.notifyDataSetChanged();
                }
            });
        }

        // Called here rather than in onCreate because refresh writes to the views bound just
        // above.
        refresh();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checked at attach time so that a host without the callback fails immediately.
        if (context instanceof OnNoteDetailInteractionListener) {
            mListener = (OnNoteDetailInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNoteDetailInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity once detached.
        mListener = null;
    }

    /**
     * Does nothing if the note cannot be found; otherwise it rebuilds the labels from the stored
     * note.
     */
    public void refresh(){
        FBNote note = getNote();
        if (note != null) {
            lblNoteTime.setText(PrivoRaUtility.formatDate(note.getNote_time(), "h:mm a"));
            lblNoteText.setText(note.getNote_text());
            // Covers the case where the note was missing when the view was created but exists now.
            if (fbMediaRecyclerViewAdapter == null) {
                fbMediaRecyclerViewAdapter = new FBMediaRecyclerViewAdapter(getContext(), note.getMedia());
                fbMediaRecyclerViewAdapter.setCanZoom(true);
                recyclerView.setAdapter(fbMediaRecyclerViewAdapter);
            }
            fbMediaRecyclerViewAdapter.notifyDataSetChanged();

            // Zero media hides both the count and the arrow icon; one item shows "1 photo" and
            // three items show "3 photos".
            int photoCount = note.getMedia().size();
            if (photoCount != 0){
                lblMediaCount.setVisibility(View.VISIBLE);
                imgMediaDown.setVisibility(View.VISIBLE);
                if (photoCount == 1)
                    lblMediaCount.setText("1 photo");
                else lblMediaCount.setText(String.format("%d photos", photoCount));
            } else {
                lblMediaCount.setVisibility(View.GONE);
                imgMediaDown.setVisibility(View.GONE);
            }
        }
    }

    public interface OnNoteDetailInteractionListener {
        void onEditClick(Integer session_id, String note_uuid);
    }
}
