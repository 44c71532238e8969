package com.dalderel.driver.auth.response;

import java.util.List;
import java.util.Map;

/**
 * The users: userId, username, admin.
 */
public class UserInfoResponse extends Response<List<Map<String, Object>>> {
}
