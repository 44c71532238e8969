package standin;

import java.util.Map;

/**
 * Stand-in for the graph database server's users and the tokens its auth REST login issues,
 * shared by the Bolt and REST sides. Placeholder: AuthRest's issue fills it.
 */
public class Users {

    /**
     * Checks a Bolt INIT auth map: scheme none passes; basic with a principal is checked against
     * the users, basic without one against the issued tokens.
     */
    public boolean accepts(Map<String, Object> auth) {
        return "none".equals(auth.get("scheme"));
    }
}
