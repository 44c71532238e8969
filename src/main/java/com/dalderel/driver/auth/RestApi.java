/*
 * Maps each auth operation to its server path and a short description. DaldeRelAuthConnect and
 * RestApiUtil read the path with getRest and give it to HttpUtils beside the base uri. They also
 * hand the constant itself to GsonUtil.getResponse when parsing the reply. Because each path
 * string is the server contract for its constant, editing one changes the endpoint of every call
 * that uses that constant.
 */
package com.dalderel.driver.auth;

public enum RestApi {

    /**
     * Only DaldeRelAuthConnect uses this path, and it is the one request sent without a token.
     */
    LOGIN("/api/login","登录"),
    ROLE_INFO("/api/auth/role/info","查看所有角色"),
    USER_INFO("/api/auth/user/info","查看所有用户"),
    USER_CREATE("/api/auth/user/create","创建用户"),
    USER_PASSWORD("/api/auth/user/password","修改自身密码"),
    USER_PASSWORD_INIT("/api/auth/user/password/init","初始化用户密码"),
    USER_DELETE("/api/auth/user/delete","删除用户"),

    GRAPH_ADDTOGROUP("/api/auth/graph/addToGroup","添加图到图组"),
    GRAPH_SHAREDTOGROUP("/api/auth/graph/sharedToGroup","分享图给用户组"),
    GRAPH_SHAREDTOUSER("/api/auth/graph/sharedToUser","分享图给用户"),
    GRAPH_REMOVESHAREDGROUP("/api/auth/graph/removeSharedGroup","移除分享的用户组"),
    GRAPH_REMOVESHAREDUSER("/api/auth/graph/removeSharedUser","移除分享的用户"),
    GRAPH_DELETE("/api/auth/graph/delete","删除图"),
    GRAPH_LIST("/api/auth/graph/list","查看用户有操作权限的图"),

    GROUP_GRAPHGROUP_INFO("/api/auth/group/graphGroup/info","查看用户可以管理的图组"),
    GROUP_GRAPHGROUP_USERS("/api/auth/group/graphGroup/users","查看图组用户"),
    GROUP_GRAPHGROUP_CREATE("/api/auth/group/graphGroup/create","创建图组"),
    GROUP_GRAPHGROUP_DELETE("/api/auth/group/graphGroup/delete","删除图组"),
    GROUP_GRAPHGROUP_ADDORUPDATEUSER("/api/auth/group/graphGroup/addOrUpdateUser","修改图组内用户"),
    GROUP_GRAPHGROUP_REMOVEUSER("/api/auth/group/graphGroup/removeUser","从图组移除用户"),

    GROUP_USERGROUP_INFO("/api/auth/group/userGroup/info","查看所有用户组"),
    GROUP_USERGROUP_CREATE("/api/auth/group/userGroup/create","创建用户组"),
    GROUP_USERGROUP_ADDORUPDATEUSER("/api/auth/group/userGroup/addOrUpdateUser","修改用户组内用户"),
    GROUP_USERGROUP_DELETE("/api/auth/group/userGroup/delete","删除用户组"),
    GROUP_USERGROUP_REMOVEUSER("/api/auth/group/userGroup/removeUser","从用户组移除用户"),
    GROUP_USERGROUP_USERS("/api/auth/group/userGroup/users","查看用户组用户");

    /**
     * Server path for the operation, set only in the constructor and therefore fixed per constant.
     */
    private String rest;
    /**
     * Description text. It takes no part in building requests.
     */
    private String desc;

    RestApi(String rest, String desc) {
        this.rest = rest;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getRest() {
        return rest;
    }
}
