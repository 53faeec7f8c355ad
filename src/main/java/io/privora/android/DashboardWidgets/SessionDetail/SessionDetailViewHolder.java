/*
 * Binds one dashboard cell to a session chosen by ID and sends taps on it to a listener. The owner
 * sets the ID with setSessionID and the listener with setListener, then calls refresh, which looks
 * the session up in the shared service's userSessions and fills the title and duration labels.
 * Lifting a finger anywhere on the row reports sessionDetailClicked. The menu button opens a popup
 * whose choices come back to onMenuItemClick on this same object and go to the listener with the
 * stored ID. show makes the row visible and applies the height last given to setHeight.
 */
package io.privora.android.DashboardWidgets.SessionDetail;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.Session;

public class SessionDetailViewHolder extends DashboardWidgetCell implements PopupMenu.OnMenuItemClickListener
{
    private SessionDetailViewHolderListener mListener;

    private Context context;

    private TextView lblSessionTitle;
    private TextView lblSessionDuration;
    private ImageButton btnSessionDetail;
    /**
     * Both tap paths read this when the event happens, so a later setSessionID changes which
     * session they report; it stays null until set.
     */
    private Integer session_id;
    private PrivoRaService mService;
    /**
     * Height applied by show; it is zero until setHeight is called.
     */
    private int height;

    public interface SessionDetailViewHolderListener {
        void sessionDetailClicked(final Integer session_id);
        void editSessionClicked(final Integer session_id);
        void addNoteClicked(final Integer session_id);
        void takePhotoClicked(final Integer session_id);
    }

    public SessionDetailViewHolder(View itemView, Context context) {
        super(itemView);

        this.context = context;

        mService = PrivoRaService.getInstance(context);

        lblSessionTitle = itemView.findViewById(R.id.session_detail_title);
        lblSessionDuration = itemView.findViewById(R.id.session_detail_duration);
        btnSessionDetail = itemView.findViewById(R.id.session_detail_menu);
        // Captured so the anonymous click listener can register this holder, not itself, as the
        // popup's item listener.
        final SessionDetailViewHolder holder = this;
        btnSessionDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built, anchored to the menu button and inflated on every click.
                PopupMenu popup = new PopupMenu(context, btnSessionDetail);
                popup.setOnMenuItemClickListener(holder);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.session_detail_widget_menu, popup.getMenu());
                popup.show();
            }
        });

        itemView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent evt)
            {
                switch (evt.getAction())
                {
                    case MotionEvent.ACTION_UP:
                        if (mListener != null)
                        {
                            mListener.sessionDetailClicked(session_id);
                        }
                        break;
                }
                // Returning true consumes every touch event, including down and move, so the row
                // reacts only through this handler and the listener fires only on ACTION_UP.
                return true;
            }
        });
    }

    public void setListener(SessionDetailViewHolderListener listener)
    {
        this.mListener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        if (mListener !=  null)
        {
            // Item IDs other than the three menu entries make no call, and true is still returned
            // to mark the click handled.
            switch (menuItem.getItemId())
            {
                case R.id.mnuEditSession:
                    mListener.editSessionClicked(session_id);
                    break;
                case R.id.mnuAddNote:
                    mListener.addNoteClicked(session_id);
                    break;
                case R.id.mnuTakePhoto:
                    mListener.takePhotoClicked(session_id);
                    break;
            }
        }

        return true;
    }

    public void setSessionID(Integer session_id)
    {
        this.session_id = session_id;
    }

    public void refresh()
    {
        super.refresh();

        // With no ID both labels are blanked, which clears text a recycled row might still show
        // from an earlier session.
        if (this.session_id != null)
        {
            Session session = this.mService.userSessions.getItem(this.session_id);
            this.lblSessionTitle.setText(session.getTitle());
            this.lblSessionDuration.setText(session.getDuration());
        }
        else
        {
            this.lblSessionTitle.setText("");
            this.lblSessionDuration.setText("");
        }
    }

    public int getHeight() {
        return super.getHeight();
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void show()
    {
        itemView.setVisibility(View.VISIBLE);
        try
        {
            // The cast works only when the row's params are RecyclerView params; otherwise the
            // catch sets the height directly on the existing params object without calling
            // setLayoutParams.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.height = this.height;
            itemView.setLayoutParams(params);
        }
        catch( Exception e )
        {
            itemView.getLayoutParams().height = this.height;
        }
    }
}
