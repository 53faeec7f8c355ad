/*
 * A RecyclerView holder that wraps one form cell view, adding no state.
 */
package io.privora.android.forms;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FormCellViewHolder extends RecyclerView.ViewHolder {

	public FormCellViewHolder(View cellView) {
		super(cellView);
	}

}
