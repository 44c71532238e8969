package com.dalderel.driver.auth.response;

import java.util.List;
import java.util.Map;

/**
 * The members of a group: userId, username, roleId.
 */
public class GroupResponse extends Response<List<Map<String, Object>>> {
}
