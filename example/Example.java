import com.dalderel.driver.DaldeRel;
import com.dalderel.driver.Graph;
import com.dalderel.driver.Vertex;
import com.dalderel.driver.auth.DaldeRelAuth;
import com.dalderel.driver.auth.DaldeRelAuthConnect;
import com.dalderel.driver.v1.graph.PropertyType;

import java.util.Collections;

/**
 * Uses the driver as a caller does: logs in, opens the demo graph with the token, writes two
 * vertices and an edge, reads them back. Arguments: the Bolt address and the auth REST address,
 * by default the stand-in server's on this machine.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String bolt = args.length > 0 ? args[0] : "bolt://localhost:7687";
        String rest = args.length > 1 ? args[1] : "http://localhost:7474";
        DaldeRelAuth auth = DaldeRelAuthConnect.driver(rest, "admin", "admin");
        System.out.println("logged in as " + auth.getUsername());
        try (Graph graph = DaldeRel.driver(bolt, "demo", auth.getToken())) {
            if (!graph.getVertexTypes().contains("person")) {
                graph.createVertexType("person", "name", Collections.singletonMap("age", PropertyType.INT));
            }
            if (!graph.getEdgeTypes().contains("knows")) {
                graph.createEdgeType("knows", "person", "person", true, false,
                        Collections.singletonMap("since", PropertyType.INT));
            }
            Vertex alice = graph.getOrAddVertex("alice", "person", Collections.singletonMap("age", 30));
            Vertex bob = graph.getOrAddVertex("bob", "person", Collections.singletonMap("age", 25));
            graph.getOrAddEdge(alice.id(), bob.id(), "knows", Collections.singletonMap("since", 2020));
            System.out.println("vertices: " + alice + " " + bob);
            graph.getNeighbor(alice.id()).forEachRemaining(edge -> System.out.println("edge at alice: " + edge));
            graph.executeQuery("MATCH (p:person)-[k:knows]->(q:person) RETURN p.name, k.since, q.name")
                    .list().forEach(row -> System.out.println("cypher row: " + row));
        }
        auth.close();
    }
}
