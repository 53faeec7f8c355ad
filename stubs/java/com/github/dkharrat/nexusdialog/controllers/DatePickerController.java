// Stand-in for NexusDialog written for this project: a form field whose date is picked in a dialog; picking keeps the time of day the value had.
package com.github.dkharrat.nexusdialog.controllers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class DatePickerController extends FormElementController {
    private TextView field;

    public DatePickerController(Context context, String name, String label) {
        super(context, name, label, false);
    }

    @Override
    protected View createFieldView() {
        field = createPickerField(calendar -> new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            calendar.set(year, month, day);
            setValue(calendar.getTime());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show());
        return field;
    }

    @Override
    protected void showValue(Object value) {
        field.setText(value instanceof Date ? DateFormat.getDateFormat(getContext()).format((Date) value) : "");
    }
}
