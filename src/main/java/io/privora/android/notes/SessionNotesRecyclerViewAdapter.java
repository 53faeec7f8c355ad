/*
 * Lists a session's notes as rows showing the time, the text and a single cropped, non-zoomable
 * media preview. Each bind creates a fresh FBMediaRecyclerViewAdapter for the row's nested grid. A
 * runnable posted from the ViewHolder constructor reinstalls that adapter once the grid has been
 * laid out and has a width. A tap on the row or on its preview resolves the note from the current
 * adapter position and passes its uuid to the registered NoteClickListener, if one is set.
 */
package io.privora.android.notes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.PrivoRaApplication;
import io.privora.android.R;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBMediaRecyclerViewAdapter;
import io.privora.android.models.FBNote;

import java.util.ArrayList;

public class SessionNotesRecyclerViewAdapter extends RecyclerView.Adapter<SessionNotesRecyclerViewAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private SessionNotesRecyclerViewAdapter.NoteClickListener mClickListener;
    private ArrayList<FBNote> notes;

    public SessionNotesRecyclerViewAdapter(Context context, ArrayList<FBNote> notes) {
        this.mInflater = LayoutInflater.from(context);
        this.notes = notes;
    }

    @Override
    public SessionNotesRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.widget_note_row, parent, false);
        SessionNotesRecyclerViewAdapter.ViewHolder vh = new SessionNotesRecyclerViewAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setNote(getItem(position));
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Only swaps the list; callers must notify the adapter themselves for the rows to change.
     */
    public void setNotes(ArrayList<FBNote> notes){
        this.notes = notes;
    }

    /**
     * notes must be non-null, because its size is read directly.
     */
    @Override
    public int getItemCount() { return notes.size();  }

    // allows clicks events to be caught
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView lblNoteTime;
        TextView lblNoteText;
        RecyclerView gridView;
        FBMediaRecyclerViewAdapter fbMediaRecyclerViewAdapter;
        FBNote note;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(ViewHolder.this);
            lblNoteTime = (TextView)itemView.findViewById(R.id.lbl_note_time);
            lblNoteText = (TextView)itemView.findViewById(R.id.lbl_note_text);
            gridView = (RecyclerView)itemView.findViewById(R.id.media_grid);
            gridView.setLayoutManager(new GridLayoutManager(PrivoRaApplication.getContext(), 1));

            // Runs after the grid's first layout, when it has a width, and uses that width as the
            // preview height. It relies on setNote having already assigned
            // fbMediaRecyclerViewAdapter.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setAdapter(fbMediaRecyclerViewAdapter);
                    fbMediaRecyclerViewAdapter.setHeight(gridView.getWidth());
                    fbMediaRecyclerViewAdapter.notifyDataSetChanged();
                }
            });
        }

        public void setNote(FBNote note){
            this.note = note;

            lblNoteTime.setText(PrivoRaUtility.formatDate(note.getNote_time(), "h:mm a"));
            lblNoteText.setText(this.note.getNote_text());
            // A new media adapter is created on every bind, so a recycled row never keeps the
            // previous note's media.
            fbMediaRecyclerViewAdapter = new FBMediaRecyclerViewAdapter(PrivoRaApplication.getContext(), this.note.getMedia());
            // Limits the preview to at most one media item, cropped to fit.
            fbMediaRecyclerViewAdapter.setDisplayLimit(1);
            fbMediaRecyclerViewAdapter.setCanZoom(false);
            fbMediaRecyclerViewAdapter.setCrop(true);

            fbMediaRecyclerViewAdapter.setClickListener(new FBMediaRecyclerViewAdapter.FBMediaTouchListener() {
                @Override
                public void onItemClick(int position) {
                    // Tapping the preview is handled like tapping the row, so both report the same
                    // note.
                    if (mClickListener != null) {
                        int adapterPosition = ViewHolder.this.getAdapterPosition();
                        // The position is NO_POSITION while the row is being removed or is not yet
                        // laid out; the tap is ignored in that case.
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        FBNote note = SessionNotesRecyclerViewAdapter.this.notes.get(adapterPosition);
                        mClickListener.onNoteRowClick(note.getNote_uuid());
                    }
                }

                @Override
                public void onItemLongPress(int position) {
                }
            });
            // A recycled row already has a width, so the height can be set now; a new row gets its
            // height from the posted runnable instead.
            if (gridView.getWidth() > 0) {
                fbMediaRecyclerViewAdapter.setHeight(gridView.getWidth());
            }
            gridView.setAdapter(fbMediaRecyclerViewAdapter);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // The note is read from the list at the current position rather than from the
                // bound field, so it follows the list as it stands at tap time.
                FBNote note = SessionNotesRecyclerViewAdapter.this.notes.get(adapterPosition);
                mClickListener.onNoteRowClick(note.getNote_uuid());
            }
        }
    }

    private FBNote getItem(int position){
        return notes.get(position);
    }

    // allows clicks events to be caught
    public void setClickListener(SessionNotesRecyclerViewAdapter.NoteClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    // implemented by callers to respond to note row clicks
    public interface NoteClickListener {
        void onNoteRowClick(String note_uuid);
    }
}
