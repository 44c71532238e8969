/*
 * Exercises the auth REST client and graph connections end to end, against the servers at
 * StandIn.http() and StandIn.bolt(). Each test creates users and groups under its own name prefix,
 * acts through the admin session and reads the outcome back from list replies with the all and id
 * helpers. Refusals are checked two ways: driver calls by their DatabaseException code, and raw
 * RestApiUtil calls by the HTTP status they return.
 */
package com.dalderel.driver;

import com.dalderel.driver.auth.DaldeRelAuth;
import com.dalderel.driver.auth.DaldeRelAuthConnect;
import com.dalderel.driver.auth.GsAuth;
import com.dalderel.driver.auth.RestApiUtil;
import com.dalderel.driver.v1.exceptions.DatabaseException;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class AuthJobsTest {

    /**
     * By default JUnit creates a new instance for each test, so every test logs in as admin
     * afresh.
     */
    private final DaldeRelAuth admin = login("admin", "admin");

    private static DaldeRelAuth login(String user, String password) {
        return DaldeRelAuthConnect.driver(StandIn.http(), user, password);
    }

    /** The values of one field of a list reply. */
    private static List<Object> all(List<Map<String, Object>> rows, String field) {
        // Row order is kept and rows lacking the field yield null, so tests can compare ordered
        // lists.
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /** The id of the row whose field has that value. */
    private static String id(List<Map<String, Object>> rows, String field, String value, String idField) {
        // Returns null when no row matches, which the tests use to assert that something is gone.
        return rows.stream().filter(r -> value.equals(r.get(field))).map(r -> (String) r.get(idField))
                .findFirst().orElse(null);
    }

    /**
     * The tests then log in as the new user with 123456, so that is the password they expect a
     * created user to have.
     */
    private String newUser(String name) {
        admin.userCreate(name, false);
        return id(admin.getUserInfo().getData(), "username", name, "userId");
    }

    private String role(String name) {
        return id(admin.getRoleInfo(false).getData(), "roleName", name, "roleId");
    }

    private static void refused(String code, Runnable call) {
        // assertThrows returns the thrown exception, which lets its code be compared.
        assertEquals(code, assertThrows(DatabaseException.class, call::run).code());
    }

    @Test
    void login() {
        assertEquals("admin", admin.getUsername());
        assertNotNull(admin.getToken());
        refused("ERR_LOGIN", () -> login("admin", "wrong"));
    }

    @Test
    void tokenOpensGraphOverBolt() {
        assertNotNull(DaldeRel.driver(StandIn.bolt(), "demo", admin.getToken()));
        assertNotNull(DaldeRel.driver(StandIn.bolt(), "demo", "admin", "admin"));
        assertThrows(DatabaseException.class, () -> DaldeRel.driver(StandIn.bolt(), "demo", "admin", "wrong"));
        assertThrows(DatabaseException.class, () -> DaldeRel.driver(StandIn.bolt(), "demo", "no-such-token"));
    }

    @Test
    void rolesAndUsers() {
        assertEquals(List.of("owner", "editor", "reader"), all(admin.getRoleInfo(false).getData(), "roleName"));
        // Passing true leaves owner out of the list, as the expected values show.
        assertEquals(List.of("editor", "reader"), all(admin.getRoleInfo(true).getData(), "roleName"));
        String id = newUser("aj_user");
        assertTrue(admin.getUserInfo().getData().contains(Map.of("userId", id, "username", "aj_user", "admin", false)));
        DaldeRelAuth user = login("aj_user", "123456");
        user.userPassword("123456", "secret");
        // After the change, the old password must fail and the new one must work.
        refused("ERR_LOGIN", () -> login("aj_user", "123456"));
        assertNotNull(login("aj_user", "secret"));
        // userPasswordInit brings back 123456 as the password.
        admin.userPasswordInit(id);
        assertNotNull(login("aj_user", "123456"));
        // Deleting the user removes it from the list and stops its login.
        admin.userDelete(id);
        assertNull(id(admin.getUserInfo().getData(), "userId", id, "userId"));
        refused("ERR_LOGIN", () -> login("aj_user", "123456"));
    }

    @Test
    void graphs() {
        String id = newUser("aj_graphs");
        DaldeRelAuth user = login("aj_graphs", "123456");
        // A new user starts with no graphs. shared is then granted three ways in turn: directly,
        // through a user group and through a graph group. The first two revocations are each
        // checked by the list going empty again.
        assertEquals(List.of(), user.graphList().getData());
        admin.graphSharedToUser("shared", id, role("reader"));
        assertEquals(List.of("shared"), all(user.graphList().getData(), "graphName"));
        admin.graphRemoveSharedUser("shared", id);
        assertEquals(List.of(), user.graphList().getData());
        admin.groupUserGroupCreate("aj_graphs_users");
        String users = id(admin.getUserGroupInfo().getData(), "groupName", "aj_graphs_users", "groupId");
        admin.groupUserGroupAddOrUpdateUser(users, id, role("reader"));
        admin.graphSharedToGroup("shared", users, role("editor"));
        assertEquals(List.of("shared"), all(user.graphList().getData(), "graphName"));
        admin.graphRemoveSharedGroup("shared", users);
        assertEquals(List.of(), user.graphList().getData());
        admin.groupGraphGroupCreate("aj_graphs_graphs");
        String graphs = id(admin.groupGraphGroupInfo().getData(), "groupName", "aj_graphs_graphs", "groupId");
        admin.graphGroupAddOrUpdateUserInfo(graphs, id, role("reader"));
        admin.graphAddToGroup("shared", graphs);
        assertEquals(List.of("shared"), all(user.graphList().getData(), "graphName"));
        assertTrue(all(admin.graphList().getData(), "graphName").containsAll(List.of("demo", "shared")));
        // Deletion must show both in the REST list and in the graph names read over bolt.
        admin.graphDelete("shared");
        assertFalse(all(admin.graphList().getData(), "graphName").contains("shared"));
        assertFalse(DaldeRel.graphs(DaldeRel.connect(StandIn.bolt(), "admin", "admin")).contains("shared"));
    }

    @Test
    void graphGroups() {
        String id = newUser("aj_gg");
        admin.groupGraphGroupCreate("aj_gg_group");
        String group = id(admin.groupGraphGroupInfo().getData(), "groupName", "aj_gg_group", "groupId");
        admin.graphGroupAddOrUpdateUserInfo(group, id, role("editor"));
        // The second call updates the role rather than adding a row, so the lookup finds reader.
        admin.graphGroupAddOrUpdateUserInfo(group, id, role("reader"));
        assertEquals(role("reader"), id(admin.groupGraphGroupUsers(group).getData(), "userId", id, "roleId"));
        assertEquals(List.of(), login("aj_gg", "123456").groupGraphGroupInfo().getData());
        admin.graphGroupRemoveUserInfo(group, id);
        // Only admin remains listed once the user is removed.
        assertEquals(List.of("admin"), all(admin.groupGraphGroupUsers(group).getData(), "username"));
        admin.groupGraphGroupDelete(group);
        assertNull(id(admin.groupGraphGroupInfo().getData(), "groupId", group, "groupId"));
        // The raw call reports status 404 for the members of a deleted group.
        assertEquals(404, RestApiUtil.groupGraphGroupUsers((GsAuth) admin, group).getStatus());
    }

    @Test
    void userGroups() {
        String id = newUser("aj_ug");
        admin.groupUserGroupCreate("aj_ug_group");
        String group = id(admin.getUserGroupInfo().getData(), "groupName", "aj_ug_group", "groupId");
        admin.groupUserGroupAddOrUpdateUser(group, id, role("editor"));
        assertEquals(role("editor"), id(admin.groupUserGroupUsers(group).getData(), "userId", id, "roleId"));
        admin.groupUserGroupRemoveUser(group, id);
        // As with graph groups, only admin remains listed after the removal.
        assertEquals(List.of("admin"), all(admin.groupUserGroupUsers(group).getData(), "username"));
        admin.groupUserGroupDelete(group);
        assertNull(id(admin.getUserGroupInfo().getData(), "groupId", group, "groupId"));
        assertEquals(404, RestApiUtil.groupUserGroupUsers((GsAuth) admin, group).getStatus());
    }

    @Test
    void loginFailures() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so the
        // login connection fails with ERR_LOGIN.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        refused("ERR_LOGIN", () -> DaldeRelAuthConnect.driver("http://localhost:" + closed, "admin", "admin"));
        // This server answers every path with the plain text hello, five bytes as the header
        // declares. That reply is not JSON and must surface as ERR_RESPONSE, the code GsonUtil
        // uses for an unreadable reply.
        HttpServer text = HttpServer.create(new InetSocketAddress(0), 0);
        text.createContext("/", e -> {
            e.sendResponseHeaders(200, 5);
            e.getResponseBody().write("hello".getBytes());
            e.close();
        });
        text.start();
        try {
            refused("ERR_RESPONSE", 
                    () -> DaldeRelAuthConnect.driver("http://localhost:" + text.getAddress().getPort(), "admin", "admin"));
        } finally {
            // The server is stopped in finally so the port is freed even when the assertion fails.
            text.stop(0);
        }
    }

    @Test
    void refusals() {
        newUser("aj_plain");
        GsAuth plain = (GsAuth) login("aj_plain", "123456");
        // A user created with admin false gets 403, and the requested user is not created.
        assertEquals(403, RestApiUtil.userCreate(plain, "aj_never", false).getStatus());
        assertNull(id(admin.getUserInfo().getData(), "username", "aj_never", "userId"));
        assertEquals(403, RestApiUtil.graphDelete(plain, "demo").getStatus());
        // A missing or unknown token gives 401.
        assertEquals(401, RestApiUtil.getUserInfo(new GsAuth("admin", null, StandIn.http())).getStatus());
        assertEquals(401, RestApiUtil.graphList(new GsAuth("admin", "bad", StandIn.http())).getStatus());
        GsAuth gs = (GsAuth) admin;
        // Unknown user and graph ids give 404, and a wrong old password gives 400.
        assertEquals(404, RestApiUtil.userDelete(gs, "no-user").getStatus());
        assertEquals(404, RestApiUtil.graphSharedToUser(gs, "no-graph", "1", "3").getStatus());
        assertEquals(400, RestApiUtil.userPassword(plain, "wrong", "x").getStatus());
    }
}
