// Stand-in for NexusDialog written for this project: a labelled form field bound to one model value.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormModel;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;

public abstract class FormElementController {
    private final Context context;
    private final String name;
    private final String label;
    private FormModel model;
    private View view;
    private boolean refreshing;

    protected FormElementController(Context context, String name, String label, boolean required) {
        this.context = context;
        this.name = name;
        this.label = required ? label + " *" : label;
    }

    public String getName() {
        return name;
    }

    protected Context getContext() {
        return context;
    }

    public void setModel(FormModel model) {
        this.model = model;
    }

    public View getView() {
        if (view == null) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad / 2, pad, pad / 2);
            TextView labelView = new TextView(context);
            labelView.setText(label);
            layout.addView(labelView);
            layout.addView(createFieldView());
            view = layout;
            refresh();
        }
        return view;
    }

    /** Shows the model's current value in the field, once the field exists. */
    public void refresh() {
        if (view == null) return;
        refreshing = true;
        showValue(model.getValue(name));
        refreshing = false;
    }

    protected abstract View createFieldView();

    protected abstract void showValue(Object value);

    /** Stores what the user entered; the field showing a model value is no entry. */
    protected void setValue(Object value) {
        if (!refreshing) model.setValue(name, value);
    }

    /** A field that, when tapped, hands pick the model's date (or now when it holds none) to open a picker on. */
    protected TextView createPickerField(Consumer<Calendar> pick) {
        TextView field = new TextView(context);
        field.setMinHeight((int) (40 * context.getResources().getDisplayMetrics().density));
        field.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            Object value = model.getValue(name);
            if (value instanceof Date) calendar.setTime((Date) value);
            pick.accept(calendar);
        });
        return field;
    }
}
