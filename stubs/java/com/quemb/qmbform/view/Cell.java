// Stand-in for QMBForm written for this project: the view of one form row, built from plain widgets; it shows the row's value and passes the user's changes and taps on.
package com.quemb.qmbform.view;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.FormOptionsObject;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Cell extends LinearLayout {
    protected final RowDescriptor<Object> row;
    protected final TextView titleView;
    /** True while the cell shows the row's value, so the widgets' own callbacks are not taken as user changes. */
    protected boolean binding;
    private final OnFormRowValueChangedListener valueListener;
    private final OnFormRowClickListener clickListener;
    private TextView valueView;
    private CompoundButton switchView;
    private Spinner spinner;
    private int shownPosition;
    private Button button;

    public Cell(Context context, RowDescriptor<Object> row, OnFormRowValueChangedListener valueListener, OnFormRowClickListener clickListener) {
        super(context);
        this.row = row;
        this.valueListener = valueListener;
        this.clickListener = clickListener;
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        setMinimumHeight(pad * 4);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Only the row types named below get a value widget in this stub; any other type shows
        // just its title, whereas QMBForm has its own cells for further types such as dates and
        // check boxes.
        switch (row.getRowType()) {
            case "booleanSwitch":
                switchView = new Switch(context);
                switchView.setOnCheckedChangeListener((view, checked) -> {
                    if (!binding) userChanged(checked, true);
                });
                addView(switchView);
                break;
            case "selectorSpinnerInline":
                spinner = new Spinner(context);
                ArrayAdapter<FormOptionsObject> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, options());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner reports its selection after layout too; only a new position is the user's.
                        if (position == shownPosition) return;
                        shownPosition = position;
                        userChanged(options().get(position).getValue(), true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                addView(spinner);
                break;
            case "button":
                button = new Button(context);
                button.setOnClickListener(view -> onRowClick());
                titleView.setVisibility(GONE);
                addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                break;
            case "detailInline":
            case "selectorPickerDialog":
            case "time":
                valueView = new TextView(context);
                addView(valueView);
                break;
        }
        SectionDescriptor section = row.getSectionDescriptor();
        if (section != null && section.isMultivalueSection()) {
            Button remove = new Button(context);
            remove.setText("\u2212");
            remove.setOnClickListener(view -> section.removeRow(row));
            addView(remove);
        }
        setOnClickListener(view -> onRowClick());
    }

    /** Shows the row's current title, value, state and colour. */
    public void update() {
        binding = true;
        Object data = row.getValueData();
        boolean enabled = !row.isDisabled();
        Object color = row.getCellConfig() == null ? null : row.getCellConfig().get("FORM_COLOR_VALUE");
        titleView.setText(row.getTitle());
        titleView.setEnabled(enabled);
        setEnabled(enabled);
        if (switchView != null) {
            switchView.setChecked(Boolean.TRUE.equals(data));
            switchView.setEnabled(enabled);
        }
        if (spinner != null) {
            shownPosition = Math.max(0, indexOf(data));
            spinner.setSelection(shownPosition);
            spinner.setEnabled(enabled);
        }
        if (button != null) {
            button.setText(row.getTitle());
            button.setEnabled(enabled);
            if (color instanceof Integer) button.setTextColor((Integer) color);
        }
        if (valueView != null) {
            valueView.setText(display(data));
            valueView.setEnabled(enabled);
            if (color instanceof Integer) valueView.setTextColor((Integer) color);
        }
        binding = false;
    }

    /**
     * Stores a value the user chose and tells the listeners, unless it equals the current one.
     * finished also reports the row as changed; text rows report that when they lose focus.
     */
    protected void userChanged(Object data, boolean finished) {
        Value<Object> oldValue = row.getValue();
        if (oldValue != null && Objects.equals(oldValue.getValue(), data)) return;
        Value<Object> newValue = new Value<>(data);
        row.setValue(newValue);
        valueListener.onValueChanged(row, oldValue, newValue);
        if (finished) rowChanged();
    }

    protected void rowChanged() {
        SectionDescriptor section = row.getSectionDescriptor();
        OnFormRowChangeListener listener = section == null || section.getFormDescriptor() == null ? null : section.getFormDescriptor().getOnFormRowChangeListener();
        if (listener != null) listener.onRowChanged(row, section);
    }

    private void onRowClick() {
        if (row.isDisabled()) return;
        if ("selectorPickerDialog".equals(row.getRowType())) {
            if (row.getDataSource() != null) row.getDataSource().loadData(this::showChoices);
            else showChoices(options());
        } else if ("time".equals(row.getRowType())) {
            pickTime();
        }
        if (row.getOnFormRowClickListener() != null) row.getOnFormRowClickListener().onFormRowClick(row);
        clickListener.onFormRowClick(row);
    }

    private void showChoices(List<?> items) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(items.get(i));
        new AlertDialog.Builder(getContext()).setTitle(row.getTitle()).setItems(labels, (dialog, which) -> {
            Object item = items.get(which);
            userChanged(item instanceof FormOptionsObject ? ((FormOptionsObject) item).getValue() : item, true);
        }).show();
    }

    private void pickTime() {
        Calendar calendar = Calendar.getInstance();
        if (row.getValueData() instanceof Date) calendar.setTime((Date) row.getValueData());
        new TimePickerDialog(getContext(), (view, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            userChanged(calendar.getTime(), true);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }

    private List<FormOptionsObject> options() {
        List<FormOptionsObject> options = row.getSelectorOptions();
        return options == null ? Collections.emptyList() : options;
    }

    private int indexOf(Object data) {
        List<FormOptionsObject> options = options();
        for (int i = 0; i < options.size(); i++) {
            if (Objects.equals(options.get(i).getValue(), data)) return i;
        }
        return -1;
    }

    private String display(Object data) {
        if (data == null) return "";
        if (data instanceof Date && "time".equals(row.getRowType())) return DateFormat.getTimeFormat(getContext()).format((Date) data);
        int index = indexOf(data);
        return index < 0 ? String.valueOf(data) : options().get(index).toString();
    }
}
