// Stand-in for QMBForm written for this project: a form, its sections and its listeners.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

public class FormDescriptor {
    private final List<SectionDescriptor> sections = new ArrayList<>();
    private OnFormRowValueChangedListener onFormRowValueChangedListener;
    private OnFormRowChangeListener onFormRowChangeListener;

    public static FormDescriptor newInstance() {
        return new FormDescriptor();
    }

    public void addSection(SectionDescriptor section) {
        sections.add(section);
        section.setFormDescriptor(this);
    }

    public List<SectionDescriptor> getSections() {
        return sections;
    }

    public OnFormRowValueChangedListener getOnFormRowValueChangedListener() {
        return onFormRowValueChangedListener;
    }

    public void setOnFormRowValueChangedListener(OnFormRowValueChangedListener listener) {
        onFormRowValueChangedListener = listener;
    }

    public OnFormRowChangeListener getOnFormRowChangeListener() {
        return onFormRowChangeListener;
    }

    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        onFormRowChangeListener = listener;
    }
}
