package standin;

/**
 * Stand-in for the graph database server's auth REST API. Placeholder until its issue is done.
 */
public class AuthRest {

    private final int port;

    public AuthRest(StandInServer server, int port) {
        this.port = port;
    }

    public int port() {
        return port;
    }

    public void stop() {
    }
}
