package com.dalderel.driver.auth.response;

import java.util.List;
import java.util.Map;

/**
 * The roles: roleId, roleName, shared.
 */
public class RoleInfoResponse extends Response<List<Map<String, Object>>> {
}
