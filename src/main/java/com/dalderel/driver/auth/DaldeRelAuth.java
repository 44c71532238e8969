/*
 * Declares what a logged-in client of the auth service can do: read roles and users, manage
 * accounts, share and delete graphs, and manage graph groups and user groups.
 * DaldeRelAuthConnect.driver returns a GsAuth that has already logged in. GsAuth turns each call
 * into one HTTP request through RestApiUtil, built from the values that getUri and getToken
 * expose.
 */
package com.dalderel.driver.auth;

import com.dalderel.driver.auth.response.GraphListResponse;
import com.dalderel.driver.auth.response.GroupInfoResponse;
import com.dalderel.driver.auth.response.GroupResponse;
import com.dalderel.driver.auth.response.RoleInfoResponse;
import com.dalderel.driver.auth.response.UserInfoResponse;

public interface DaldeRelAuth {

    /**
     * The flag becomes the shared GET parameter of the role listing request.
     */
    RoleInfoResponse getRoleInfo(boolean shared);
    UserInfoResponse getUserInfo();

    /**
     * username here names the account to create, not the logged-in account that getUsername
     * returns.
     */
    void userCreate(String username,boolean isAdmin);
    void userPassword(String oldPassword,String newPassword);
    void userPasswordInit(String userId);
    void userDelete(String userId);

    void graphAddToGroup(String graphName,String groupId);
    void graphSharedToGroup(String graphName,String groupId,String roleId);
    void graphSharedToUser(String graphName,String userId,String roleId);
    void graphRemoveSharedGroup(String graphName,String groupId);
    void graphRemoveSharedUser(String graphName,String userId);
    void graphDelete(String graphName);
    GraphListResponse graphList();

    GroupInfoResponse  groupGraphGroupInfo();
    GroupResponse groupGraphGroupUsers(String groupId);
    void groupGraphGroupCreate(String groupName);
    void groupGraphGroupDelete(String groupId);
    /**
     * Changes a graph group's members, while the groupUserGroup methods below act on user groups
     * with the same groupId, userId and roleId arguments.
     */
    void graphGroupAddOrUpdateUserInfo(String groupId,String userId,String roleId);
    void graphGroupRemoveUserInfo(String groupId,String userId);

    GroupInfoResponse getUserGroupInfo();
    void groupUserGroupCreate(String groupName);
    void groupUserGroupAddOrUpdateUser(String groupId,String userId,String roleId);
    void groupUserGroupDelete(String groupId);
    void groupUserGroupRemoveUser(String groupId,String userId);
    GroupResponse groupUserGroupUsers(String groupId);

    /**
     * getUri and getToken supply the base address and session token for every request. getUsername
     * returns the name used at login.
     */
    String getUri();
    String getToken();
    String getUsername();
    void close();
}
