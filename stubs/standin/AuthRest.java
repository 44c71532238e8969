package standin;

import com.dalderel.driver.auth.RestApi;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.dalderel.driver.auth.RestApi.*;

/**
 * Stand-in for the graph database server's auth REST API, on the JDK's HttpServer. Every reply is
 * JSON {status, error, data}, its status also the HTTP status. Every path but login needs the
 * token that login issued. Users and tokens live in the server's Users, groups and shares here.
 */
public class AuthRest {

    /**
     * Answers one call of the user with the request's parameters; the result becomes the data.
     */
    private interface Route {
        Object answer(Users.User me, Map<String, Object> p);
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * A graph group or a user group: members (user id to role id) and, for graph groups, graphs.
     */
    private static class Group {
        final String id;
        final String name;
        final Map<String, String> members = new LinkedHashMap<>();
        final Set<String> graphs = new LinkedHashSet<>();

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The fixed roles: id, name, whether a graph can be shared with it.
     */
    private static final String[][] ROLES = {{"1", "owner", "false"}, {"2", "editor", "true"}, {"3", "reader", "true"}};
    private static final String OWNER = "1";
    private static final String INITIAL = "123456";
    private static final Gson GSON = new Gson();

    private final StandInServer server;
    private final Users users;
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Group> graphGroups = new LinkedHashMap<>();
    private final Map<String, Group> userGroups = new LinkedHashMap<>();
    // graph name -> (user or user group id -> role id)
    private final Map<String, Map<String, String>> shares = new HashMap<>();

    public AuthRest(StandInServer server, int port) throws IOException {
        this.server = server;
        this.users = server.users;
        route(LOGIN, (me, p) -> Map.of("token", need(users.login(text(p, "username"), text(p, "password")),
                401, "Wrong username or password")));
        route(ROLE_INFO, (me, p) -> Stream.of(ROLES)
                .filter(r -> !Boolean.parseBoolean(String.valueOf(p.get("shared"))) || Boolean.parseBoolean(r[2]))
                .map(r -> Map.of("roleId", r[0], "roleName", r[1], "shared", Boolean.parseBoolean(r[2])))
                .collect(Collectors.toList()));
        route(USER_INFO, (me, p) -> users.byId.values().stream()
                .map(u -> Map.of("userId", u.id, "username", u.name, "admin", u.admin)).collect(Collectors.toList()));
        route(USER_CREATE, (me, p) -> {
            admin(me);
            need(users.named(text(p, "username")) == null, 400, "The user exists: " + p.get("username"));
            return users.add(text(p, "username"), Boolean.parseBoolean(String.valueOf(p.get("admin"))), INITIAL).id;
        });
        route(USER_PASSWORD, (me, p) -> {
            need(me.password.equals(text(p, "oldPassword")), 400, "Wrong old password");
            me.password = text(p, "newPassword");
            return null;
        });
        route(USER_PASSWORD_INIT, (me, p) -> {
            admin(me);
            user(p).password = INITIAL;
            return null;
        });
        route(USER_DELETE, (me, p) -> {
            admin(me);
            String id = user(p).id;
            users.remove(id);
            Stream.concat(graphGroups.values().stream(), userGroups.values().stream()).forEach(g -> g.members.remove(id));
            shares.values().forEach(s -> s.remove(id));
            return null;
        });
        route(GRAPH_ADDTOGROUP, (me, p) -> {
            group(graphGroups, p, me).graphs.add(graph(p, me));
            return null;
        });
        route(GRAPH_SHAREDTOGROUP, (me, p) -> share(p, me, group(userGroups, p, me).id, role(p)));
        route(GRAPH_SHAREDTOUSER, (me, p) -> share(p, me, user(p).id, role(p)));
        route(GRAPH_REMOVESHAREDGROUP, (me, p) -> share(p, me, group(userGroups, p, me).id, null));
        route(GRAPH_REMOVESHAREDUSER, (me, p) -> share(p, me, user(p).id, null));
        route(GRAPH_DELETE, (me, p) -> {
            String graph = graph(p, me);
            server.deleteGraph(graph);
            shares.remove(graph);
            graphGroups.values().forEach(g -> g.graphs.remove(graph));
            return null;
        });
        route(GRAPH_LIST, (me, p) -> server.graphNames().stream().filter(g -> role(me, g) != null)
                .map(g -> Map.of("graphName", g)).collect(Collectors.toList()));
        groups(graphGroups, true, GROUP_GRAPHGROUP_INFO, GROUP_GRAPHGROUP_CREATE, GROUP_GRAPHGROUP_DELETE,
                GROUP_GRAPHGROUP_USERS, GROUP_GRAPHGROUP_ADDORUPDATEUSER, GROUP_GRAPHGROUP_REMOVEUSER);
        groups(userGroups, false, GROUP_USERGROUP_INFO, GROUP_USERGROUP_CREATE, GROUP_USERGROUP_DELETE,
                GROUP_USERGROUP_USERS, GROUP_USERGROUP_ADDORUPDATEUSER, GROUP_USERGROUP_REMOVEUSER);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void route(RestApi api, Route route) {
        routes.put(api.getRest(), route);
    }

    /**
     * The routes of one family of groups; mine lists only the groups the user can manage.
     */
    private void groups(Map<String, Group> family, boolean mine, RestApi... apis) {
        route(apis[0], (me, p) -> family.values().stream().filter(g -> !mine || manages(me, g))
                .map(g -> Map.of("groupId", g.id, "groupName", g.name)).collect(Collectors.toList()));
        route(apis[1], (me, p) -> {
            Group group = new Group(users.nextId(), text(p, "groupName"));
            group.members.put(me.id, OWNER);
            family.put(group.id, group);
            return group.id;
        });
        route(apis[2], (me, p) -> {
            String id = group(family, p, me).id;
            family.remove(id);
            shares.values().forEach(s -> s.remove(id));
            return null;
        });
        route(apis[3], (me, p) -> group(family, p, me).members.entrySet().stream()
                .map(e -> Map.of("userId", e.getKey(), "username", users.byId.get(e.getKey()).name, "roleId", e.getValue()))
                .collect(Collectors.toList()));
        route(apis[4], (me, p) -> {
            group(family, p, me).members.put(user(p).id, role(p));
            return null;
        });
        route(apis[5], (me, p) -> {
            need(group(family, p, me).members.remove(user(p).id), 404, "Not a member");
            return null;
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            Route route = need(routes.get(path), 404, "No such path: " + path);
            Map<String, Object> p = params(exchange);
            synchronized (users) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                Users.User me = path.equals(LOGIN.getRest()) ? null : need(
                        users.byToken(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null),
                        401, "Not logged in");
                reply.put("data", route.answer(me, p));
            }
        } catch (Refused e) {
            status = e.status;
            reply.put("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply.put("error", String.valueOf(e.getMessage()));
        }
        reply.put("status", status);
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A GET's URL query or a POST's JSON body.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(HttpExchange exchange) throws IOException {
        Map<String, Object> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                Map<String, Object> body = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
                p.putAll(body == null ? Map.of() : body);
            }
        } else if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    /**
     * The value, unless it is null or false: then refused with that status.
     */
    private static <T> T need(T value, int status, String message) {
        if (value == null || Boolean.FALSE.equals(value)) {
            throw new Refused(status, message);
        }
        return value;
    }

    private static String text(Map<String, Object> p, String key) {
        return String.valueOf(need(p.get(key), 400, "Missing " + key));
    }

    private static void admin(Users.User me) {
        need(me.admin, 403, "Needs an administrator");
    }

    private Users.User user(Map<String, Object> p) {
        return need(users.byId.get(text(p, "userId")), 404, "No user " + p.get("userId"));
    }

    private static String role(Map<String, Object> p) {
        String id = text(p, "roleId");
        return need(Stream.of(ROLES).anyMatch(r -> r[0].equals(id)) ? id : null, 404, "No role " + id);
    }

    private boolean manages(Users.User me, Group group) {
        return me.admin || OWNER.equals(group.members.get(me.id));
    }

    /**
     * The group named by groupId, which the user must manage.
     */
    private Group group(Map<String, Group> family, Map<String, Object> p, Users.User me) {
        Group group = need(family.get(text(p, "groupId")), 404, "No group " + p.get("groupId"));
        need(manages(me, group), 403, "Not an owner of the group");
        return group;
    }

    /**
     * The graph named by graphName, of which the user must be an owner.
     */
    private String graph(Map<String, Object> p, Users.User me) {
        String graph = text(p, "graphName");
        need(server.graphNames().contains(graph), 404, "No graph " + graph);
        need(OWNER.equals(role(me, graph)), 403, "Not an owner of the graph");
        return graph;
    }

    /**
     * Shares the graph to a user or user group with the role, or removes that share (role null).
     */
    private Object share(Map<String, Object> p, Users.User me, String to, String role) {
        Map<String, String> shared = shares.computeIfAbsent(graph(p, me), g -> new HashMap<>());
        if (role != null) {
            shared.put(to, role);
        } else {
            need(shared.remove(to), 404, "Not shared");
        }
        return null;
    }

    /**
     * The user's role on the graph: any for an administrator, else from a share to them or to
     * their user groups, or from a graph group holding the graph, the strongest (lowest id) of
     * them; null when none.
     */
    private String role(Users.User me, String graph) {
        Map<String, String> shared = shares.getOrDefault(graph, Map.of());
        return me.admin ? OWNER : Stream.of(Stream.of(shared.get(me.id)),
                userGroups.values().stream().filter(g -> g.members.containsKey(me.id)).map(g -> shared.get(g.id)),
                graphGroups.values().stream().filter(g -> g.graphs.contains(graph)).map(g -> g.members.get(me.id)))
                .flatMap(r -> r).filter(r -> r != null).min(String::compareTo).orElse(null);
    }
}
