/*
 * Holds the auth map sent in INIT. The package-private constructor leaves creation to AuthTokens,
 * which fills entries in through toMap().val.
 */
package com.dalderel.driver.v1;

import com.dalderel.driver.internal.value.MapValue;

import java.util.Map;

/**
 * The auth map that INIT sends.
 */
public class AuthToken {

    private final MapValue map;

    AuthToken(Map<String, Value> map) {
        this.map = new MapValue(map);
    }

    public MapValue toMap() {
        return map;
    }
}
