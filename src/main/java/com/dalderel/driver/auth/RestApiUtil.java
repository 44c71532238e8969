/*
 * Builds, sends and parses every token-carrying request of the auth client. Each method takes
 * three steps. First it collects its arguments into a map with ParamsBuilder, under the field
 * names the server expects. Then it calls HttpUtils.get for listings or HttpUtils.post for
 * changes, with the GsAuth's uri, the RestApi path and the token. Finally it passes the raw body,
 * the same RestApi constant and the target class to GsonUtil.getResponse. The class holds no
 * state; all per-session data comes from the GsAuth argument, so only GsAuth instances can drive
 * it.
 */
package com.dalderel.driver.auth;

import com.dalderel.driver.auth.response.GraphListResponse;
import com.dalderel.driver.auth.response.GroupInfoResponse;
import com.dalderel.driver.auth.response.GroupResponse;
import com.dalderel.driver.auth.response.OperateResponse;
import com.dalderel.driver.auth.response.RoleInfoResponse;
import com.dalderel.driver.auth.response.UserInfoResponse;
import com.dalderel.driver.v1.util.GsonUtil;
import com.dalderel.driver.v1.util.HttpUtils;

import java.util.Map;

public class RestApiUtil {

    /**
     * The boolean is boxed into the map and sent as the shared GET parameter.
     */
    public static RoleInfoResponse getRoleInfo(GsAuth auth, boolean shared){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("shared",shared)
                .builder();
        String response = HttpUtils.get(auth.getUri(), RestApi.ROLE_INFO.getRest(), auth.getToken(), params);
        // Keep this constant identical to the one in the request line, since GsonUtil receives it
        // alongside the body it parses.
        return GsonUtil.getResponse(RestApi.ROLE_INFO, response, RoleInfoResponse.class);
    }

    public static UserInfoResponse getUserInfo(GsAuth auth){
        // HttpUtils.get receives null here, where graphList passes an empty map, so both forms
        // reach it for a request without parameters.
        String response = HttpUtils.get(auth.getUri(), RestApi.USER_INFO.getRest(), auth.getToken(), null);
        return GsonUtil.getResponse(RestApi.USER_INFO, response, UserInfoResponse.class);
    }

    public static OperateResponse userCreate(GsAuth auth, String username, boolean isAdmin){
        // isAdmin goes out under the key admin. The keys in these builders are wire names, so
        // renaming one changes what the server receives.
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("username",username)
                .addParams("admin",isAdmin)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.USER_CREATE.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.USER_CREATE, response, OperateResponse.class);
    }

    /**
     * Sends both passwords with no user id or username, so the token is the only caller identity
     * in the request.
     */
    public static OperateResponse userPassword(GsAuth auth, String oldPassword, String newPassword){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("oldPassword",oldPassword)
                .addParams("newPassword",newPassword)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.USER_PASSWORD.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.USER_PASSWORD, response, OperateResponse.class);
    }

    /**
     * Identifies the account by userId, not by the username that userCreate takes.
     */
    public static OperateResponse userPasswordInit(GsAuth auth, String userId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("userId",userId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.USER_PASSWORD_INIT.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.USER_PASSWORD_INIT, response, OperateResponse.class);
    }

    public static OperateResponse userDelete(GsAuth auth, String userId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("userId",userId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.USER_DELETE.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.USER_DELETE, response, OperateResponse.class);
    }

    /**
     * Posts the graph name and group id that link a graph to a graph group.
     */
    public static OperateResponse graphAddToGroup(GsAuth auth, String graphName, String groupId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("graphName",graphName)
                .addParams("groupId",groupId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GRAPH_ADDTOGROUP.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GRAPH_ADDTOGROUP, response, OperateResponse.class);
    }

    /**
     * The roleId travels with the share, while graphRemoveSharedGroup later sends only the same
     * graphName and groupId pair.
     */
    public static OperateResponse graphSharedToGroup(GsAuth auth, String graphName,String groupId, String roleId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("graphName",graphName)
                .addParams("groupId",groupId)
                .addParams("roleId",roleId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GRAPH_SHAREDTOGROUP.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GRAPH_SHAREDTOGROUP, response, OperateResponse.class);
    }

    /**
     * Same shape as graphSharedToGroup, with userId in place of groupId and its own path.
     */
    public static OperateResponse graphSharedToUser(GsAuth auth,String graphName, String userId, String roleId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("graphName",graphName)
                .addParams("userId",userId)
                .addParams("roleId",roleId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GRAPH_SHAREDTOUSER.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GRAPH_SHAREDTOUSER, response, OperateResponse.class);
    }

    public static OperateResponse graphRemoveSharedGroup(GsAuth auth, String graphName,String groupId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("graphName",graphName)
                .addParams("groupId",groupId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GRAPH_REMOVESHAREDGROUP.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GRAPH_REMOVESHAREDGROUP, response, OperateResponse.class);
    }

    public static OperateResponse graphRemoveSharedUser(GsAuth auth, String graphName,String userId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("graphName",graphName)
                .addParams("userId",userId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GRAPH_REMOVESHAREDUSER.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GRAPH_REMOVESHAREDUSER, response, OperateResponse.class);
    }

    /**
     * Identifies the graph by name alone; no group or user is sent.
     */
    public static OperateResponse graphDelete(GsAuth auth, String graphName){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("graphName",graphName)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GRAPH_DELETE.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GRAPH_DELETE, response, OperateResponse.class);
    }

    /**
     * The map is built empty, so the GET carries no parameters beyond the token.
     */
    public static GraphListResponse graphList(GsAuth auth){
        Map<String, Object> params = ParamsBuilder.create()
                .builder();
        String response = HttpUtils.get(auth.getUri(), RestApi.GRAPH_LIST.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GRAPH_LIST, response, GraphListResponse.class);
    }

    public static GroupInfoResponse groupGraphGroupInfo(GsAuth auth){
        Map<String, Object> params = ParamsBuilder.create()
                .builder();
        String response = HttpUtils.get(auth.getUri(), RestApi.GROUP_GRAPHGROUP_INFO.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_GRAPHGROUP_INFO, response, GroupInfoResponse.class);
    }

    /**
     * Looks up members by groupId on the graph-group path. Its result type, GroupResponse, is
     * shared with groupUserGroupUsers.
     */
    public static GroupResponse groupGraphGroupUsers(GsAuth auth,String groupId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupId",groupId)
                .builder();
        String response = HttpUtils.get(auth.getUri(), RestApi.GROUP_GRAPHGROUP_USERS.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_GRAPHGROUP_USERS, response, GroupResponse.class);
    }

    /**
     * Creation takes a groupName, while the later calls on the same group take a groupId.
     */
    public static OperateResponse groupGraphGroupCreate(GsAuth auth,String groupName){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupName",groupName)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GROUP_GRAPHGROUP_CREATE.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_GRAPHGROUP_CREATE, response, OperateResponse.class);
    }

    public static OperateResponse groupGraphGroupDelete(GsAuth auth,String groupId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupId",groupId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GROUP_GRAPHGROUP_DELETE.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_GRAPHGROUP_DELETE, response, OperateResponse.class);
    }

    /**
     * Posts the same three keys as groupUserGroupAddOrUpdateUser, so only the RestApi path decides
     * whether a graph group or a user group changes.
     */
    public static OperateResponse graphGroupAddOrUpdateUserInfo(GsAuth auth,String groupId,String userId,String roleId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupId",groupId)
                .addParams("userId",userId)
                .addParams("roleId",roleId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GROUP_GRAPHGROUP_ADDORUPDATEUSER.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_GRAPHGROUP_ADDORUPDATEUSER, response, OperateResponse.class);
    }

    /**
     * Removal sends no roleId, only the groupId and userId pair.
     */
    public static OperateResponse graphGroupRemoveUserInfo(GsAuth auth,String groupId,String userId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupId",groupId)
                .addParams("userId",userId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GROUP_GRAPHGROUP_REMOVEUSER.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_GRAPHGROUP_REMOVEUSER, response, OperateResponse.class);
    }

    /**
     * Like getUserInfo, passes null instead of a parameter map.
     */
    public static GroupInfoResponse getUserGroupInfo(GsAuth auth){
        String response = HttpUtils.get(auth.getUri(), RestApi.GROUP_USERGROUP_INFO.getRest(), auth.getToken(), null);
        return GsonUtil.getResponse(RestApi.GROUP_USERGROUP_INFO, response, GroupInfoResponse.class);
    }

    public static OperateResponse groupUserGroupCreate(GsAuth auth,String groupName){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupName",groupName)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GROUP_USERGROUP_CREATE.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_USERGROUP_CREATE, response, OperateResponse.class);
    }

    public static OperateResponse groupUserGroupAddOrUpdateUser(GsAuth auth, String groupId, String userId, String roleId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupId",groupId)
                .addParams("userId",userId)
                .addParams("roleId",roleId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GROUP_USERGROUP_ADDORUPDATEUSER.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_USERGROUP_ADDORUPDATEUSER, response, OperateResponse.class);
    }

    /**
     * Deletes by groupId on the user-group path; groupGraphGroupDelete posts the same key to the
     * graph-group path.
     */
    public static OperateResponse groupUserGroupDelete(GsAuth auth,String groupId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupId",groupId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GROUP_USERGROUP_DELETE.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_USERGROUP_DELETE, response, OperateResponse.class);
    }

    public static OperateResponse groupUserGroupRemoveUser(GsAuth auth,String groupId,String userId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupId",groupId)
                .addParams("userId",userId)
                .builder();
        String response = HttpUtils.post(auth.getUri(), RestApi.GROUP_USERGROUP_REMOVEUSER.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_USERGROUP_REMOVEUSER, response, OperateResponse.class);
    }

    /**
     * Reads a user group's members by GET. It differs from groupGraphGroupUsers only in the
     * RestApi constant it uses.
     */
    public static GroupResponse groupUserGroupUsers(GsAuth auth,String groupId){
        Map<String, Object> params = ParamsBuilder.create()
                .addParams("groupId",groupId)
                .builder();
        String response = HttpUtils.get(auth.getUri(), RestApi.GROUP_USERGROUP_USERS.getRest(), auth.getToken(), params);
        return GsonUtil.getResponse(RestApi.GROUP_USERGROUP_USERS, response, GroupResponse.class);
    }


}
