package com.github.quarelix.stateless4j;

/**
 * A value handed back through a parameter.
 */
public class OutVar<T> {
    private T value;

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
