// Stand-in for QMBForm written for this project: the value a form row holds.
package com.quemb.qmbform.descriptor;

public class Value<T> {
    private final T value;

    public Value(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
