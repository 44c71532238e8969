package com.dalderel.driver.auth.response;

import java.util.Map;

/**
 * Its data holds the "token" that later calls send.
 */
public class LoginResponse extends Response<Map<String, Object>> {
}
