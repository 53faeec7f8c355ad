// Stand-in for NexusDialog written for this project: the form's values by field name; tells listeners of changes.
package com.github.dkharrat.nexusdialog;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

public class FormModel {
    private final Map<String, Object> values = new HashMap<>();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        Object oldValue = values.put(name, value);
        changes.firePropertyChange(name, oldValue, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }
}
