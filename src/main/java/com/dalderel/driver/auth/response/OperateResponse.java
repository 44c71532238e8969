package com.dalderel.driver.auth.response;

/**
 * The reply of a call that changes something.
 */
public class OperateResponse extends Response<Object> {
}
