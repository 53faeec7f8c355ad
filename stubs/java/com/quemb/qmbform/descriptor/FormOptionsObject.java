// Stand-in for QMBForm written for this project: one choice of a selector row, a value with its shown text.
package com.quemb.qmbform.descriptor;

public class FormOptionsObject {
    private final Object value;
    private final String displayText;

    private FormOptionsObject(Object value, String displayText) {
        this.value = value;
        this.displayText = displayText;
    }

    public static FormOptionsObject createFormOptionsObject(Object value, String displayText) {
        return new FormOptionsObject(value, displayText);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return displayText;
    }
}
