/*
 * Wraps a double that is readable only through asObject; PackStream writes it after the 0xC1
 * marker.
 */
package com.dalderel.driver.internal.value;

public class FloatValue extends ValueAdapter {

    private final double val;

    public FloatValue(double val) {
        this.val = val;
    }

    @Override
    public Object asObject() {
        return val;
    }
}
