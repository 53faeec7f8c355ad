/*
 * RecyclerView row holder for one comparison layer in the analyze screen, wiring three buttons to
 * a shared layer and delegate. The compare button opens a session picker with this holder as its
 * listener; when a session is picked, its id is stored both here and on the layer before the
 * delegate is told. The channels and delete buttons hand the current layer to a utility dialog and
 * the delegate. The owner must call setAnalyzeLayer and assign compareSessionDelegate before any
 * button is pressed.
 */
package io.privora.android.analyzemanagement.views.forms;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.R;
import io.privora.android.analyzemanagement.FBAnalyzeUtility;
import io.privora.android.analyzemanagement.fragments.SessionPickerDialogFragment;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.fragments.SessionsFragment;
import io.privora.android.models.Session;

public class CompareSessionTableViewHolder extends RecyclerView.ViewHolder implements SessionsFragment.OnFragmentInteractionListener {

    public Button btnCompareSession;
    public Button btnChannels;
    public ImageButton btnDelete;
    /**
     * Called from click handlers and the pick callback with no null check, so it must be assigned
     * when the row is bound.
     */
    public CompareSessionTableViewDelegate compareSessionDelegate;
    SessionPickerDialogFragment sessionPickerDialogFragment;
    /**
     * Stays null until a session is picked or setSession_id is called.
     */
    Integer session_id;
    FragmentManager fm;
    FBAnalyzeLayer analyzeLayer;

    public CompareSessionTableViewHolder(View itemView, final FragmentManager fm) {
        super(itemView);
        // Inside the anonymous listeners, this refers to the listener, so the holder is captured
        // here to register it with the picker.
        final CompareSessionTableViewHolder holder = this;
        this.fm = fm;

        btnCompareSession = itemView.findViewById(R.id.btnCompareSession);
        btnCompareSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is made on each click; the field keeps the latest one so
                // onFragmentInteraction dismisses the dialog actually shown.
                sessionPickerDialogFragment = new SessionPickerDialogFragment();
                sessionPickerDialogFragment.setmListener(holder);
                sessionPickerDialogFragment.show(fm, "session-picker-tag");
            }
        });

        btnChannels = itemView.findViewById(R.id.btnChannels);

        btnChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes session_id as it stands, which may still be null if nothing has been
                // picked.
                FBAnalyzeUtility.showCompareChannelsDialog(session_id, analyzeLayer, compareSessionDelegate);
            }
        });

        btnDelete = itemView.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compareSessionDelegate.deleteCompareLayer(analyzeLayer);
            }
        });
    }

    @Override
    public void onAddSessionClick() {

    }

    @Override
    public void onFragmentInteraction(Session session) {
        this.session_id = session.getSessionID();
        // The layer is updated before the delegate call below, so compareSessionPicked receives
        // the new session id.
        this.analyzeLayer.session_id = session_id;
        sessionPickerDialogFragment.dismiss();
        this.compareSessionDelegate.compareSessionPicked(analyzeLayer);

        this.refresh();
    }

    public void refresh() {
        PrivoRaService boardService = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());
    }

    public Integer getSession_id() {
        return session_id;
    }

    public void setSession_id(Integer session_id) {
        this.session_id = session_id;
    }

    public FBAnalyzeLayer getAnalyzeLayer() {
        return analyzeLayer;
    }

    public void setAnalyzeLayer(FBAnalyzeLayer analyzeLayer) {
        this.analyzeLayer = analyzeLayer;
    }

    public interface CompareSessionTableViewDelegate {
        void compareSessionPicked(FBAnalyzeLayer analyzeLayer);

        void compareSessionChannelsPicked();

        void deleteCompareLayer(FBAnalyzeLayer analyzeLayer);
    }
}
