package com.dalderel.driver.auth.response;

/**
 * A reply of the auth REST API: {status, error, data}.
 */
public class Response<T> {

    private int status;
    private String error;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public T getData() {
        return data;
    }
}
