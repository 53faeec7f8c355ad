// Stand-in for NexusDialog written for this project: a titled group of form fields.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormModel;

import java.util.ArrayList;
import java.util.List;

public class FormSectionController {
    private final Context context;
    private final String title;
    private final List<FormElementController> elements = new ArrayList<>();

    public FormSectionController(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public void addElement(FormElementController element) {
        elements.add(element);
    }

    public List<FormElementController> getElements() {
        return elements;
    }

    /** The title above the fields, each bound to the model. */
    public View createView(FormModel model) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad / 3);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setText(title);
        layout.addView(header);
        for (FormElementController element : elements) {
            element.setModel(model);
            layout.addView(element.getView());
        }
        return layout;
    }
}
