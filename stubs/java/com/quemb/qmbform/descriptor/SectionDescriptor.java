// Stand-in for QMBForm written for this project: a titled group of rows; adding or removing a row after the form is shown tells the form's row change listener.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

public class SectionDescriptor extends FormItemDescriptor {
    private final List<RowDescriptor> rows = new ArrayList<>();
    private boolean multivalueSection;
    private FormDescriptor formDescriptor;

    public static SectionDescriptor newInstance(String tag) {
        return newInstance(tag, null);
    }

    public static SectionDescriptor newInstance(String tag, String title) {
        SectionDescriptor section = new SectionDescriptor();
        section.setTag(tag);
        section.setTitle(title);
        return section;
    }

    public void addRow(RowDescriptor row) {
        rows.add(row);
        row.setSectionDescriptor(this);
        OnFormRowChangeListener listener = changeListener();
        if (listener != null) listener.onRowAdded(row, this);
    }

    public void removeRow(RowDescriptor row) {
        OnFormRowChangeListener listener = changeListener();
        if (rows.remove(row) && listener != null) listener.onRowRemoved(row, this);
    }

    private OnFormRowChangeListener changeListener() {
        return formDescriptor == null ? null : formDescriptor.getOnFormRowChangeListener();
    }

    public List<RowDescriptor> getRows() {
        return rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public RowDescriptor findRowDescriptor(String tag) {
        for (RowDescriptor row : rows) {
            if (tag.equals(row.getTag())) return row;
        }
        return null;
    }

    public boolean isMultivalueSection() {
        return multivalueSection;
    }

    public void setMultivalueSection(boolean multivalueSection) {
        this.multivalueSection = multivalueSection;
    }

    public FormDescriptor getFormDescriptor() {
        return formDescriptor;
    }

    void setFormDescriptor(FormDescriptor formDescriptor) {
        this.formDescriptor = formDescriptor;
    }
}
