/*
 * Wraps a boolean; only asBoolean and asObject answer, and every other reading refuses through
 * ValueAdapter.
 */
package com.dalderel.driver.internal.value;

public class BooleanValue extends ValueAdapter {

    private final boolean val;

    public BooleanValue(boolean val) {
        this.val = val;
    }

    @Override
    public boolean asBoolean() {
        return val;
    }

    @Override
    public Object asObject() {
        return val;
    }
}
