/*
 * Binds a list of FBMedia items to RecyclerView cells, each showing the item's bitmap in a
 * PhotoView. Size, crop and zoom settings are read when a cell is created, so they need to be set
 * before cells are built. displayLimit caps how many cells are shown, and with a limit of one the
 * first cell shows how many items are hidden. Each bound cell registers as its media's listener so
 * a finished download swaps in the image, and clicks and long presses are passed to the touch
 * listener by adapter position.
 */
package io.privora.android.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;

import io.privora.android.R;

import java.util.ArrayList;

public class FBMediaRecyclerViewAdapter extends RecyclerView.Adapter<FBMediaRecyclerViewAdapter.ViewHolder> {

    private ArrayList<FBMedia> media;
    private LayoutInflater mInflater;
    private Context context;
    private FBMediaTouchListener mediaTouchListener;
    private boolean canZoom;
    private boolean crop;
    private Integer displayLimit;
    private boolean rearranging;
    private Integer height;
    private Integer width;

    public void setCanZoom(boolean canZoom) {
        this.canZoom = canZoom;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

    }

    // data is passed into the constructor
    public FBMediaRecyclerViewAdapter(Context context, ArrayList<FBMedia> media) {
        this.mInflater = LayoutInflater.from(context);
        this.media = media;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.widget_media_item, parent, false);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A null height or width keeps the size from the inflated layout. A set value replaces it,
        // in pixels, for every cell created afterwards.
        if (height != null) {
            params.height = height;
        }

        if (width != null) {
            params.width = width;
        }

        view.setLayoutParams(params);

        return new ViewHolder(view);
    }

    // binds the data to the view
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setMedia(getItem(position));
    }

    public void setMedia(ArrayList<FBMedia> media) {
        // Swaps the backing list without notifying the RecyclerView.
        this.media = media;
    }

    public void setDisplayLimit(Integer displayLimit) {
        this.displayLimit = displayLimit;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (displayLimit == null) {
            return media.size();
        } else {
            // The count is the smaller of the list size and the limit, so 5 items with a limit of
            // 2 show 2 cells.
            return media.size() > displayLimit ? displayLimit : media.size();
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, FBMedia.FBMediaCallbackListener {
        PhotoView imageView;
        TextView lblMediaCount;
        FBMedia fbMedia;
        ConstraintLayout constraintLayout;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = (PhotoView) itemView.findViewById(R.id.imageView);

            // crop and canZoom are read only here, so changing them later affects only cells
            // created afterwards.
            if (crop) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            lblMediaCount = (TextView) itemView.findViewById(R.id.lbl_media_count);
            lblMediaCount.setVisibility(View.GONE);
            constraintLayout = (ConstraintLayout) itemView.findViewById(R.id.media_constraint_layout);

            imageView.setZoomable(canZoom);
            itemView.setOnClickListener(this);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mediaTouchListener != null) {
                        mediaTouchListener.onItemLongPress(getAdapterPosition());
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire for it.
                    return true;
                }
            });
        }

        public void setMedia(FBMedia media) {
            fbMedia = media;
            // An FBMedia holds one listener, so it reports to whichever holder bound it last.
            media.setListener(this);

            imageView.setImageBitmap(media.getLoadedImage());

            // The primary-color highlight for a session cover appears only when zoom is off.
            if (fbMedia.isSession_cover() && !canZoom) {
                constraintLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                constraintLayout.setBackgroundColor(context.getResources().getColor(R.color.transparentColor));
            }

            // with a single visible item, show how many more are hidden
            if (displayLimit != null && displayLimit == 1 && getAdapterPosition() == 0 && FBMediaRecyclerViewAdapter.this.media.size() > 1) {
                // With a limit of 1 and 4 items, the single cell is labelled "+3 more". The else
                // branch hides the label again when a cell is reused for other content.
                lblMediaCount.setText(String.format("+%d more", FBMediaRecyclerViewAdapter.this.media.size() - 1));
                lblMediaCount.setVisibility(View.VISIBLE);
            } else {
                lblMediaCount.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (mediaTouchListener != null) {
                mediaTouchListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void mediaLoaded() {
            // Re-reads through getLoadedImage, so a null download result goes through the same
            // cache, blob and placeholder steps.
            imageView.setImageBitmap(fbMedia.getLoadedImage());
        }
    }

    private FBMedia getItem(int id) {
        return media.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(FBMediaTouchListener mediaTouchListener) {
        this.mediaTouchListener = mediaTouchListener;
    }

    public interface FBMediaTouchListener {
        void onItemClick(int position);
        void onItemLongPress(int position);
    }

}
