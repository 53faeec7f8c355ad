// Stand-in for QMBForm written for this project: one form row, its type, value, choices, look and click listener. Setting its value or disabling it redraws its cell when it is shown.
package com.quemb.qmbform.descriptor;

import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.view.Cell;

import java.util.List;
import java.util.Map;

public class RowDescriptor<T> extends FormItemDescriptor {
    private String rowType;
    private Value<T> value;
    private DataSource dataSource;
    private List<FormOptionsObject> selectorOptions;
    private OnFormRowClickListener onFormRowClickListener;
    private Map<String, Object> cellConfig;
    private boolean disabled;
    private boolean required;
    private SectionDescriptor sectionDescriptor;
    private Cell cell;

    public static <T> RowDescriptor<T> newInstance(String tag, String rowType, String title) {
        return newInstance(tag, rowType, title, null);
    }

    public static <T> RowDescriptor<T> newInstance(String tag, String rowType, String title, Value<T> value) {
        RowDescriptor<T> row = new RowDescriptor<>();
        row.setTag(tag);
        row.rowType = rowType;
        row.setTitle(title);
        row.value = value;
        return row;
    }

    public String getRowType() {
        return rowType;
    }

    public Value<T> getValue() {
        return value;
    }

    public T getValueData() {
        return value == null ? null : value.getValue();
    }

    public void setValue(Value<T> value) {
        this.value = value;
        if (cell != null) cell.update();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public List<FormOptionsObject> getSelectorOptions() {
        return selectorOptions;
    }

    public void setSelectorOptions(List<FormOptionsObject> selectorOptions) {
        this.selectorOptions = selectorOptions;
    }

    public OnFormRowClickListener getOnFormRowClickListener() {
        return onFormRowClickListener;
    }

    public void setOnFormRowClickListener(OnFormRowClickListener listener) {
        onFormRowClickListener = listener;
    }

    public Map<String, Object> getCellConfig() {
        return cellConfig;
    }

    public void setCellConfig(Map<String, Object> cellConfig) {
        this.cellConfig = cellConfig;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (cell != null) cell.update();
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public SectionDescriptor getSectionDescriptor() {
        return sectionDescriptor;
    }

    void setSectionDescriptor(SectionDescriptor sectionDescriptor) {
        this.sectionDescriptor = sectionDescriptor;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }
}
