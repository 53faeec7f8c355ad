// Stand-in for NexusDialog written for this project: a form field of check boxes; its value is the set of checked items (or of their positions when the items are not the values).
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CheckBoxController extends FormElementController {
    private final List<?> items;
    private final boolean useItemsAsValues;
    private final List<CheckBox> boxes = new ArrayList<>();

    public CheckBoxController(Context context, String name, String label, boolean isRequired, List<?> items, boolean useItemsAsValues) {
        super(context, name, label, isRequired);
        this.items = items;
        this.useItemsAsValues = useItemsAsValues;
    }

    private Object valueAt(int index) {
        return useItemsAsValues ? items.get(index) : index;
    }

    @Override
    protected View createFieldView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (Object item : items) {
            CheckBox box = new CheckBox(getContext());
            box.setText(String.valueOf(item));
            box.setOnCheckedChangeListener((view, checked) -> {
                Set<Object> values = new LinkedHashSet<>();
                for (int i = 0; i < boxes.size(); i++) {
                    if (boxes.get(i).isChecked()) values.add(valueAt(i));
                }
                setValue(values);
            });
            boxes.add(box);
            layout.addView(box);
        }
        return layout;
    }

    @Override
    protected void showValue(Object value) {
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).setChecked(value instanceof Collection && ((Collection<?>) value).contains(valueAt(i)));
        }
    }
}
