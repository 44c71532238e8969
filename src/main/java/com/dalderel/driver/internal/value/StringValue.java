/*
 * Wraps a string; pack writes it as UTF-8 with a size header counting its bytes.
 */
package com.dalderel.driver.internal.value;

public class StringValue extends ValueAdapter {

    private final String val;

    public StringValue(String val) {
        this.val = val;
    }

    @Override
    public String asString() {
        return val;
    }

    @Override
    public Object asObject() {
        return val;
    }
}
