package com.dalderel.driver.auth.response;

import java.util.List;
import java.util.Map;

/**
 * The graphs that the user may work on, each with its graphName.
 */
public class GraphListResponse extends Response<List<Map<String, Object>>> {
}
