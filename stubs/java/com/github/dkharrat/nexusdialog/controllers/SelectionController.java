// Stand-in for NexusDialog written for this project: a form field choosing one of several items in a spinner; the prompt stands first for "no choice" (null), each item for its value.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SelectionController extends FormElementController {
    private final String prompt;
    private final List<String> items;
    private final List<?> values;
    private Spinner spinner;
    private int shownPosition;

    public SelectionController(Context context, String name, String label, boolean isRequired, String prompt, List<String> items, List<?> values) {
        super(context, name, label, isRequired);
        this.prompt = prompt;
        this.items = items;
        this.values = values;
    }

    @Override
    protected View createFieldView() {
        List<String> entries = new ArrayList<>();
        entries.add(prompt);
        entries.addAll(items);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Spinner(getContext());
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its selection after layout too; only a new position is the user's.
                if (position == shownPosition) return;
                shownPosition = position;
                setValue(position == 0 ? null : values.get(position - 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    @Override
    protected void showValue(Object value) {
        shownPosition = values.indexOf(value) + 1;
        spinner.setSelection(shownPosition);
    }
}
