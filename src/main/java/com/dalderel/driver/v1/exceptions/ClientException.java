package com.dalderel.driver.v1.exceptions;

/**
 * Thrown for what the driver refuses before anything is sent, and for a value read as the wrong
 * kind.
 */
public class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }
}
