// Stand-in for NexusDialog written for this project: a form field whose time of day is picked in a dialog; picking keeps the date the value had.
package com.github.dkharrat.nexusdialog.controllers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class TimePickerController extends FormElementController {
    private TextView field;

    public TimePickerController(Context context, String name, String label) {
        super(context, name, label, false);
    }

    @Override
    protected View createFieldView() {
        field = createPickerField(calendar -> new TimePickerDialog(getContext(), (picker, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            setValue(calendar.getTime());
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show());
        return field;
    }

    @Override
    protected void showValue(Object value) {
        field.setText(value instanceof Date ? DateFormat.getTimeFormat(getContext()).format((Date) value) : "");
    }
}
