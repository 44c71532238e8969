package standin;

import java.util.Map;

/**
 * Stand-in for the graph database server: traversals, BFS, property edits, indexes, sort and
 * renames. Placeholder until its issue is done.
 */
public class Traversals {

    static void register(Map<String, GraphStore.Handler> handlers) {
    }
}
