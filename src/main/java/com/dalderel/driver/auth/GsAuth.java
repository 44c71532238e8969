/*
 * Implements the auth interface by forwarding each operation to the RestApiUtil method of the same
 * purpose, passing itself as the first argument. Query methods return the parsed response object
 * unchanged. The void methods do not pass on the OperateResponse that RestApiUtil returns, so
 * their callers get no status value back. The three accessors return the values given to the
 * constructor.
 */
package com.dalderel.driver.auth;

import com.dalderel.driver.auth.response.GraphListResponse;
import com.dalderel.driver.auth.response.GroupInfoResponse;
import com.dalderel.driver.auth.response.GroupResponse;
import com.dalderel.driver.auth.response.RoleInfoResponse;
import com.dalderel.driver.auth.response.UserInfoResponse;

/**
 * Handle returned by DaldeRelAuthConnect.driver. Each method passes this instance to
 * RestApiUtil, which takes uri and token from it for the request. The fields are set only by the
 * constructor, so the token held here is never renewed.
 */
public class GsAuth implements DaldeRelAuth {


    /**
     * Login name given to DaldeRelAuthConnect. No request built by RestApiUtil reads it.
     */
    private String username;
    /**
     * Session token from the login reply. RestApiUtil sends it with every request.
     */
    private String token;
    /**
     * Base address of the server, passed to HttpUtils together with each RestApi path.
     */
    private String uri;

    public GsAuth(String username, String token, String uri) {
        this.username = username;
        this.token = token;
        this.uri = uri;
    }

    @Override
    public RoleInfoResponse getRoleInfo(boolean shared) {
        return RestApiUtil.getRoleInfo(this,shared);
    }

    @Override
    public UserInfoResponse getUserInfo() {
        return RestApiUtil.getUserInfo(this);
    }

    @Override
    public void userCreate(String username, boolean isAdmin) {
        RestApiUtil.userCreate(this,username,isAdmin);
    }

    @Override
    public void userPassword(String oldPassword, String newPassword) {
        RestApiUtil.userPassword(this,oldPassword,newPassword);
    }

    @Override
    public void userPasswordInit(String userId) {
        // Identifies the account by userId, whereas userCreate identifies it by name.
        RestApiUtil.userPasswordInit(this,userId);
    }

    @Override
    public void userDelete(String userId) {
        RestApiUtil.userDelete(this,userId);
    }

    @Override
    public void graphAddToGroup(String graphName, String groupId) {
        RestApiUtil.graphAddToGroup(this,graphName,groupId);
    }

    @Override
    public void graphSharedToGroup(String graphName, String groupId, String roleId) {
        // Sharing to a group carries a roleId, but graphRemoveSharedGroup needs only the graph and
        // group.
        RestApiUtil.graphSharedToGroup(this,graphName,groupId,roleId);
    }

    @Override
    public void graphSharedToUser(String graphName, String userId, String roleId) {
        RestApiUtil.graphSharedToUser(this,graphName,userId,roleId);
    }

    @Override
    public void graphRemoveSharedGroup(String graphName, String groupId) {
        RestApiUtil.graphRemoveSharedGroup(this,graphName,groupId);
    }

    @Override
    public void graphRemoveSharedUser(String graphName, String userId) {
        RestApiUtil.graphRemoveSharedUser(this,graphName,userId);
    }

    @Override
    public void graphDelete(String graphName) {
        RestApiUtil.graphDelete(this,graphName);
    }

    @Override
    public GraphListResponse graphList() {
        return RestApiUtil.graphList(this);
    }

    @Override
    public GroupInfoResponse groupGraphGroupInfo() {
        return RestApiUtil.groupGraphGroupInfo(this);
    }

    @Override
    public GroupResponse groupGraphGroupUsers(String groupId) {
        return RestApiUtil.groupGraphGroupUsers(this,groupId);
    }

    @Override
    public void groupGraphGroupCreate(String groupName) {
        RestApiUtil.groupGraphGroupCreate(this,groupName);
    }

    @Override
    public void groupGraphGroupDelete(String groupId) {
        RestApiUtil.groupGraphGroupDelete(this,groupId);
    }

    @Override
    public void graphGroupAddOrUpdateUserInfo(String groupId, String userId, String roleId) {
        // Acts on a graph group and ends up at the GROUP_GRAPHGROUP_ADDORUPDATEUSER path, despite
        // the differing method name.
        RestApiUtil.graphGroupAddOrUpdateUserInfo(this,groupId,userId,roleId);
    }

    @Override
    public void graphGroupRemoveUserInfo(String groupId, String userId) {
        RestApiUtil.graphGroupRemoveUserInfo(this,groupId,userId);
    }

    @Override
    public GroupInfoResponse getUserGroupInfo() {
        // Lists user groups through GROUP_USERGROUP_INFO. It returns the same GroupInfoResponse
        // type as groupGraphGroupInfo.
        return RestApiUtil.getUserGroupInfo(this);
    }

    @Override
    public void groupUserGroupCreate(String groupName) {
        RestApiUtil.groupUserGroupCreate(this,groupName);
    }

    @Override
    public void groupUserGroupAddOrUpdateUser(String groupId, String userId, String roleId) {
        RestApiUtil.groupUserGroupAddOrUpdateUser(this,groupId,userId,roleId);
    }

    @Override
    public void groupUserGroupDelete(String groupId) {
        RestApiUtil.groupUserGroupDelete(this,groupId);
    }

    @Override
    public void groupUserGroupRemoveUser(String groupId, String userId) {
        RestApiUtil.groupUserGroupRemoveUser(this,groupId,userId);
    }

    @Override
    public GroupResponse groupUserGroupUsers(String groupId) {
        return RestApiUtil.groupUserGroupUsers(this,groupId);
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public String getUri() {
        return this.uri;
    }

    @Override
    public void close() {

    }
}
