package com.dalderel.driver.auth.response;

import java.util.List;
import java.util.Map;

/**
 * The groups: groupId, groupName.
 */
public class GroupInfoResponse extends Response<List<Map<String, Object>>> {
}
