// Stand-in for NexusDialog written for this project: a form field for typed text.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class EditTextController extends FormElementController {
    private EditText editText;
    private boolean multiLine;

    public EditTextController(Context context, String name, String label) {
        super(context, name, label, false);
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
        if (editText != null) editText.setInputType(inputType());
    }

    private int inputType() {
        return InputType.TYPE_CLASS_TEXT | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0);
    }

    @Override
    protected View createFieldView() {
        editText = new EditText(getContext());
        editText.setInputType(inputType());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setValue(s.toString());
            }
        });
        return editText;
    }

    @Override
    protected void showValue(Object value) {
        String text = value == null ? "" : value.toString();
        if (!text.equals(editText.getText().toString())) editText.setText(text);
    }
}
