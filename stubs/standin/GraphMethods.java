package standin;

import java.util.Map;

/**
 * Stand-in for the graph database server: the schema, vertex, edge, batch, scan, count, graph
 * and Cypher methods. Placeholder until its issue is done.
 */
public class GraphMethods {

    static void register(Map<String, GraphStore.Handler> handlers) {
        handlers.put("getVertexTypes", (g, p) -> GraphStore.rows(g.vertexTypes.keySet().stream().map(com.dalderel.driver.v1.Values::value)));
    }
}
