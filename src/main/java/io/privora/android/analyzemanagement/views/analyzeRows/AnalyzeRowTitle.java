/*
 * Shows a single heading line in the analyze list. setTitle writes straight to the label, and
 * every other method only passes through to the DashboardWidgetCell base.
 */
package io.privora.android.analyzemanagement.views.analyzeRows;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;

public class AnalyzeRowTitle extends DashboardWidgetCell {
    TextView txtTitle;
    public AnalyzeRowTitle(View view, Context context) {
        super(view);
        txtTitle = (TextView)view.findViewById(R.id.lbl_analyze_title);

    }
    /**
     * The text is set once here and refresh never rewrites it, so it stays until setTitle is
     * called again.
     */
    public void setTitle(String title) {
        this.txtTitle.setText(title);
    }

    @Override
    public int getType() {
        return super.getType();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public int getHeight() {
        return super.getHeight();
    }
}
