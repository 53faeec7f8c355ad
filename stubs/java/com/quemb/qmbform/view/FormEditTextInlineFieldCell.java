// Stand-in for QMBForm written for this project: a form row whose value is typed into an EditText (text, password, whole or decimal number; "Inline" types put the field beside the title, others below it).
package com.quemb.qmbform.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;

import java.util.Objects;

public class FormEditTextInlineFieldCell extends Cell {
    private final EditText editView;
    private boolean typed;

    public FormEditTextInlineFieldCell(Context context, RowDescriptor<Object> row, OnFormRowValueChangedListener valueListener, OnFormRowClickListener clickListener) {
        super(context, row, valueListener, clickListener);
        editView = new EditText(context);
        switch (row.getRowType()) {
            case "passwordInline":
                editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case "textView":
                editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            case "integer":
            case "integerInline":
                editView.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "numberInline":
                editView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            default:
                editView.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        if (row.getRowType().endsWith("Inline")) {
            addView(editView, 1, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        } else {
            setOrientation(VERTICAL);
            titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(editView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (binding) return;
                typed = true;
                userChanged(parse(s.toString()), false);
            }
        });
        editView.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && typed) {
                typed = false;
                rowChanged();
            }
        });
    }

    public EditText getEditView() {
        return editView;
    }

    @Override
    public void update() {
        super.update();
        binding = true;
        Object data = row.getValueData();
        String shown = data == null ? "" : String.valueOf(data);
        String text = editView.getText().toString();
        if (!text.equals(shown) && !Objects.equals(parse(text), data)) editView.setText(shown);
        editView.setEnabled(!row.isDisabled());
        editView.setHint(row.isRequired() ? "Required" : null);
        binding = false;
    }

    /** Number rows hold an Integer or Float, or "" while the text is no number. */
    private Object parse(String text) {
        try {
            switch (row.getRowType()) {
                case "integer":
                case "integerInline":
                    return Integer.valueOf(text);
                case "numberInline":
                    return Float.valueOf(text);
                default:
                    return text;
            }
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
