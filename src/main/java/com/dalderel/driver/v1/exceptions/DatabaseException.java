package com.dalderel.driver.v1.exceptions;

/**
 * A failure reported by the server, or a connection that could not be made, with its code.
 */
public class DatabaseException extends RuntimeException {

    private final String code;

    public DatabaseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
