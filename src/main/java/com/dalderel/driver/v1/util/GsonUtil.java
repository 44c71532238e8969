/*
 * Gives the driver one shared Gson and turns auth REST reply bodies into typed objects. A missing,
 * empty or unparsable reply becomes a DatabaseException with code ERR_RESPONSE.
 */
package com.dalderel.driver.v1.util;

import com.dalderel.driver.auth.RestApi;
import com.dalderel.driver.v1.exceptions.DatabaseException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public final class GsonUtil {

    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    public static Gson getGson() {
        return GSON;
    }

    /**
     * Parses the reply of an auth REST call; a missing or unreadable reply names the call.
     */
    public static <T> T getResponse(RestApi api, String body, Class<T> type) {
        if (body == null || body.isEmpty()) {
            throw new DatabaseException("ERR_RESPONSE", api.getDesc() + ": no reply");
        }
        try {
            T response = GSON.fromJson(body, type);
            // Gson returns null for input that holds no JSON value, such as only spaces. Throwing
            // here sends that case into the same catch below.
            if (response == null) {
                throw new JsonParseException("empty");
            }
            return response;
        } catch (JsonParseException | IllegalStateException e) {
            throw new DatabaseException("ERR_RESPONSE", api.getDesc() + ": reply is not JSON: " + body);
        }
    }
}
