/*
 * Stands for a PackStream null: isNull answers true, and asObject gives null, which pack writes as
 * 0xC0.
 */
package com.dalderel.driver.internal.value;

public class NullValue extends ValueAdapter {

    public static final NullValue NULL = new NullValue();

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public Object asObject() {
        return null;
    }
}
