package io.privora.android.DashboardWidgets;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the dashboard widgets and analysis rows. Each holder sits at a fixed position of its
 * RecyclerView and is shown, hidden and refreshed directly by its controller.
 */
public class DashboardWidgetCell extends RecyclerView.ViewHolder {

    /**
     * The layout height the view had before hide zeroed it, restored by show.
     */
    private Integer shownHeight = null;

    public DashboardWidgetCell(View itemView) {
        super(itemView);
    }

    /**
     * 0 for a plain cell; subclasses give their own kind.
     */
    public int getType() {
        return 0;
    }

    /**
     * Subclasses redraw their views here; the base cell has nothing of its own to update.
     */
    public void refresh() {
    }

    public void show() {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (params != null && shownHeight != null) {
            params.height = shownHeight;
            itemView.setLayoutParams(params);
        }
        shownHeight = null;
        itemView.setVisibility(View.VISIBLE);
    }

    /**
     * A RecyclerView still lays out GONE children at their height, so the layout height is set to
     * 0 as well.
     */
    public void hide() {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (params != null) {
            if (shownHeight == null) {
                shownHeight = params.height;
            }
            params.height = 0;
            itemView.setLayoutParams(params);
        }
        itemView.setVisibility(View.GONE);
    }

    /**
     * The fixed layout height when there is one, else the laid-out height; 0 when hidden.
     */
    public int getHeight() {
        if (itemView.getVisibility() == View.GONE) {
            return 0;
        }
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (params != null && params.height >= 0) {
            return params.height;
        }
        return itemView.getHeight();
    }
}
