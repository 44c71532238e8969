/*
 * Collects the key-value parameters of an auth REST call in insertion order, through a fluent
 * chain that starts at create.
 */
package com.dalderel.driver.auth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the parameter map of an auth REST call.
 */
public class ParamsBuilder {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public static ParamsBuilder create() {
        return new ParamsBuilder();
    }

    /**
     * Putting a key again replaces its value but keeps its first position.
     */
    public ParamsBuilder addParams(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * Returns the builder's live map, not a copy, so later addParams calls still change it.
     */
    public Map<String, Object> builder() {
        return params;
    }
}
