package standin;

/**
 * Stand-in for the graph database server: a refusal that it answers as a Bolt FAILURE.
 */
public class StandInException extends RuntimeException {

    public final String code;

    public StandInException(String code, String message) {
        super(message);
        this.code = code;
    }
}
