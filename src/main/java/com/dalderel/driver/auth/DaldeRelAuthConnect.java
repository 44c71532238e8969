/*
 * Logs in to the auth service and builds the session handle. driver posts the username and
 * password to the LOGIN path with no token and checks the parsed status. It then wraps the
 * returned token, with the username and uri, in a GsAuth.
 */
package com.dalderel.driver.auth;

import com.dalderel.driver.auth.response.LoginResponse;
import com.dalderel.driver.v1.exceptions.DatabaseException;
import com.dalderel.driver.v1.util.GsonUtil;
import com.dalderel.driver.v1.util.HttpUtils;

import java.util.Map;

import javax.ws.rs.core.Response;

public class DaldeRelAuthConnect {

    public static DaldeRelAuth driver(String uri, String username, String password) {
        return newInstance(uri, username, password);
    }

    private static DaldeRelAuth newInstance(String uri, String username, String password) {
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("username",username)
                .addParams("password",password)
                .builder();
        String response = HttpUtils.post(uri, RestApi.LOGIN.getRest(), null, params);
        // A null or empty body is treated as a server failure and stops the login before any
        // parsing.
        if (response == null ||response.isEmpty()){
            throw new DatabaseException("ERR_LOGIN", "auth login error. server error");
        }
        LoginResponse resp = GsonUtil.getResponse(RestApi.LOGIN, response, LoginResponse.class);
        // Only status 200 counts as success. Any other status raises ERR_LOGIN carrying the
        // server's error text.
        if (resp.getStatus() == Response.Status.OK.getStatusCode()){
            return new GsAuth(username, resp.getData().get("token").toString(), uri);
        }else {
            throw new DatabaseException("ERR_LOGIN", "auth login error: " + resp.getError());
        }
    }
}
