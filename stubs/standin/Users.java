package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the graph database server's users and the tokens its auth REST login issues,
 * shared by the Bolt and REST sides. The initial user is admin/admin, an administrator. AuthRest
 * works on it while holding its lock.
 */
public class Users {

    /**
     * One user; ids are numbered in the order of creation.
     */
    public static class User {
        public final String id;
        public final String name;
        public final boolean admin;
        public String password;

        User(String id, String name, boolean admin, String password) {
            this.id = id;
            this.name = name;
            this.admin = admin;
            this.password = password;
        }
    }

    public final Map<String, User> byId = new LinkedHashMap<>();
    /**
     * Issued token to user id.
     */
    private final Map<String, String> tokens = new HashMap<>();
    private int next;

    public Users() {
        add("admin", true, "admin");
    }

    /**
     * A new id, unique among users and the groups AuthRest keeps.
     */
    public synchronized String nextId() {
        return String.valueOf(++next);
    }

    public synchronized User add(String name, boolean admin, String password) {
        User user = new User(nextId(), name, admin, password);
        byId.put(user.id, user);
        return user;
    }

    public synchronized void remove(String id) {
        byId.remove(id);
        tokens.values().removeIf(id::equals);
    }

    public synchronized User named(String name) {
        return byId.values().stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
    }

    /**
     * Issues a token when the password is the user's, else answers null.
     */
    public synchronized String login(String name, String password) {
        User user = named(name);
        if (user == null || !user.password.equals(password)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.id);
        return token;
    }

    public synchronized User byToken(String token) {
        return token == null ? null : byId.get(tokens.get(token));
    }

    /**
     * Checks a Bolt INIT auth map: scheme none passes; basic with a principal is checked against
     * the users, basic without one against the issued tokens.
     */
    public synchronized boolean accepts(Map<String, Object> auth) {
        Object principal = auth.get("principal");
        Object credentials = auth.get("credentials");
        if (!"basic".equals(auth.get("scheme"))) {
            return "none".equals(auth.get("scheme"));
        }
        User user = principal == null ? byToken(String.valueOf(credentials)) : named(String.valueOf(principal));
        return user != null && (principal == null || user.password.equals(credentials));
    }
}
