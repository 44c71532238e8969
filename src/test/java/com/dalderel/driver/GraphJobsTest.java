/*
 * Exercises the graph client API against the server StandIn starts: schema changes, vertex and
 * edge create, read, update and delete by id and by pk, batch calls that report per-item failures,
 * scans, counts, Cypher queries, and stopping a running query. Most tests build types with their
 * own prefix through schema, so tests sharing "demo" or "batch" touch only their own data. Server
 * refusals arrive as DatabaseException, and a graph that does not exist arrives with the code
 * NO_GRAPH.
 */
package com.dalderel.driver;

import static com.dalderel.driver.v1.graph.PropertyType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalderel.driver.internal.value.ListValue;
import com.dalderel.driver.v1.CypherQuery;
import com.dalderel.driver.v1.Driver;
import com.dalderel.driver.v1.Record;
import com.dalderel.driver.v1.exceptions.DatabaseException;
import com.dalderel.driver.v1.graph.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.*;
import java.util.concurrent.*;

class GraphJobsTest {

    /**
     * Vertex property schema. vertexAndEdgeTypes expects getPropertyKeys to return exactly this
     * map, so the pk column "name" is not among the keys it reports.
     */
    private static final Map<String, PropertyType> VP = Map.of("age", INT, "big", LONG, "score", DOUBLE, "ok", BOOLEAN, "note", STRING);
    private static final Map<String, PropertyType> EP = Map.of("since", INT, "tag", STRING);
    /**
     * Sums two billion numbers, so it runs long enough to be refused under the 300L argument and
     * to appear in the query metrics before it finishes.
     */
    private static final String SLOW = "UNWIND range(1, 2000000000) AS x RETURN sum(x)";

    /**
     * Types <p>V (pk "name"), <p>E (directed, one edge a pair) and <p>R (repeats allowed).
     */
    private static Graph schema(String graph, String p) {
        Graph g = StandIn.graph(graph);
        g.createVertexType(p + "V", "name", VP);
        // The first boolean is the direction flag that getEdgeDirect reads back. The second allows
        // repeated edges between one pair, so the R type accepts a second a-to-b edge where the E
        // type refuses it.
        g.createEdgeType(p + "E", p + "V", p + "V", true, false, EP);
        g.createEdgeType(p + "R", p + "V", p + "V", true, true, EP);
        return g;
    }

    /**
     * Adds a vertex with only its pk and returns the numeric id. A second call with the same pk
     * and type is refused.
     */
    private static long id(Graph g, String pk, String type) {
        return g.addVertex(pk, type).id();
    }

    private static <T> List<T> list(Iterator<T> it) {
        List<T> list = new ArrayList<>();
        it.forEachRemaining(list::add);
        return list;
    }

    /**
     * Checks only the exception type, so any server refusal passes whatever its code.
     */
    private static void refused(Executable call) {
        assertThrows(DatabaseException.class, call);
    }

    private static void noGraph(Executable call) {
        assertEquals("NO_GRAPH", assertThrows(DatabaseException.class, call).code());
    }

    /**
     * Counts this JVM's live threads with the connection thread name. openGraph compares this
     * count before and after to see whether connections end.
     */
    private static long connections() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("stand-in-connection")).count();
    }

    @Test
    void openGraph() throws InterruptedException {
        assertEquals("demo", DaldeRel.driver(StandIn.bolt(), "demo").name());
        // Taken after the "demo" driver is open, so its connection is already in the baseline and
        // only the failed opens must go away.
        long open = connections();
        for (int i = 0; i < 3; i++) {
            noGraph(() -> DaldeRel.driver(StandIn.bolt(), "nope"));
        }
        // the driver opened for a missing graph is closed, so its connection ends at the server
        for (int i = 0; i < 50 && connections() > open; i++) {
            // Waits up to 50 × 100 ms, about five seconds, and leaves early once the count is back
            // at the baseline.
            Thread.sleep(100);
        }
        assertTrue(connections() <= open);
    }

    @Test
    void connectAndListGraphs() {
        Driver d = DaldeRel.connect(StandIn.bolt(), "admin", "admin");
        assertTrue(DaldeRel.graphs(d).containsAll(List.of("demo", "batch")));
        assertEquals("batch", DaldeRel.driver(d, "batch").name());
        noGraph(() -> DaldeRel.driver(d, "nope"));
    }

    @Test
    void vertexAndEdgeTypes() {
        Graph g = schema("demo", "gjT");
        assertTrue(g.getVertexTypes().contains("gjTV") && g.getEdgeTypes().containsAll(List.of("gjTE", "gjTR")));
        assertEquals("name", g.getPropertyPk("gjTV"));
        // true selects a vertex type and false an edge type, as the calls on gjTE below show.
        assertEquals(VP, g.getPropertyKeys("gjTV", true));
        assertEquals(List.of("gjTV", "gjTV"), List.of(g.getFromType("gjTE"), g.getToType("gjTE")));
        assertTrue(g.getEdgeDirect("gjTE"));
        g.editDirect("gjTE", false);
        assertFalse(g.getEdgeDirect("gjTE"));
        g.createProperty("gjTE", false, "w", true, DOUBLE);
        assertEquals(DOUBLE, g.getPropertyKeys("gjTE", false).get("w"));
        g.dropProperty("gjTE", false, "w");
        assertEquals(EP, g.getPropertyKeys("gjTE", false));
        // Stores an age so that dropping the property below shows stored values are removed too,
        // while the pk "name" stays.
        long id = g.addVertex("a", "gjTV", Map.of("age", 3)).id();
        g.dropProperty("gjTV", true, "age");
        assertEquals(Map.of("name", "a"), g.getVertexById(id).properties());
        g.dropEdgeType("gjTE");
        g.dropEdgeType("gjTR");
        g.dropVertexType("gjTV");
        assertFalse(g.getEdgeTypes().contains("gjTE") || g.getVertexTypes().contains("gjTV"));
        // Dropping the vertex type removes its vertices, and a lookup of a missing id gives null
        // rather than throwing.
        assertNull(g.getVertexById(id));
    }

    @Test
    void vertexCrud() {
        Graph g = schema("demo", "gjV");
        // "30" is a string for the INT age and reads back as 30L, so values are converted to the
        // declared type and integers come back as Long.
        Vertex a = g.addVertex("ann", "gjVV", Map.of("age", "30", "score", 1.5, "ok", true));
        assertEquals("gjVV", a.type());
        assertEquals(Map.of("name", "ann", "age", 30L, "score", 1.5, "ok", true), a.properties());
        assertEquals(a.id(), g.getVertexByPk("ann", "gjVV").id());
        assertEquals(a.id(), g.getElementId("ann", "gjVV"));
        // Updates merge: age survives the second call, which sets only note.
        g.updateVertex("ann", "gjVV", Map.of("age", 31));
        g.updateVertex(a.id(), Map.of("note", "hi"));
        // For an existing pk the stored vertex comes back unchanged, so age stays 31, not 99.
        Vertex same = g.getOrAddVertex("ann", "gjVV", Map.of("age", 99));
        assertEquals(List.of(a.id(), 31L, "hi"), List.of(same.id(), same.properties().get("age"), same.properties().get("note")));
        assertEquals(5L, g.getOrAddVertex("bob", "gjVV", Map.of("age", 5)).properties().get("age"));
        // A null pk is accepted, and the vertex then has no "name" entry.
        assertFalse(g.addVertex(null, "gjVV").properties().containsKey("name"));
        g.deleteVertex(a.id());
        g.deleteVertex("bob", "gjVV");
        assertNull(g.getVertexById(a.id()));
        assertNull(g.getVertexByPk("bob", "gjVV"));
    }

    @Test
    void edgeCrud() {
        Graph g = schema("demo", "gjE");
        long a = id(g, "a", "gjEV"), b = id(g, "b", "gjEV");
        // Vertex ids are long but edge ids are strings. "2020" for the INT since reads back as
        // 2020L.
        Edge e = g.addEdge(a, b, "gjEE", Map.of("since", "2020"));
        assertEquals(List.of(a, b, "gjEE", 2020L), List.of(e.fromId(), e.toId(), e.type(), e.properties().get("since")));
        g.updateEdge(e.id(), Map.of("tag", "x"));
        assertEquals("x", g.getEdgeById(e.id()).properties().get("tag"));
        assertEquals(e.id(), g.getOrAddEdge(a, b, "gjEE", Map.of()).next().id());
        // The boolean after each pk says whether a missing endpoint is created. "c" does not exist
        // yet and is added, while "none" with false below is refused.
        Edge byPk = g.addEdgeByPk("b", false, "c", true, "gjEE", null);
        assertEquals(g.getElementId("c", "gjEV"), byPk.toId());
        refused(() -> g.addEdgeByPk("none", false, "a", false, "gjEE", null));
        g.deleteEdge(e.id());
        assertNull(g.getEdgeById(e.id()));
        List.of(1, 2, 3).forEach(i -> g.addEdge(a, b, "gjER"));
        // The count caps how many a-to-b edges are removed. 2 leaves one of the three, and -1 then
        // removes the rest.
        g.deleteEdgeBySrcDst(a, b, 2);
        assertEquals(1, g.getEdgeCount("gjER"));
        g.deleteEdgeBySrcDst(a, b, -1);
        assertEquals(0, g.getEdgeCount("gjER"));
        // Deleting b also removes byPk, its edge to c.
        g.deleteVertex(b);
        assertNull(g.getEdgeById(byPk.id()));
    }

    @Test
    void accurateEdges() {
        Graph g = schema("demo", "gjA");
        long a = id(g, "a", "gjAV"), b = id(g, "b", "gjAV");
        g.addEdge(a, b, "gjAR", Map.of("tag", "one"));
        Edge two = g.addEdge(a, b, "gjAR", Map.of("tag", "two", "since", 5));
        // Among repeated a-to-b edges, the last two arguments pick the one whose since equals 5.
        // The string "5" matches the stored INT.
        assertEquals(two.id(), g.getEdgeAccurate("gjAR", "a", "b", "since", "5").id());
        g.updateEdgeAccurate("gjAR", "a", "b", "tag", "two", Map.of("since", "6"));
        assertEquals(6L, g.getEdgeById(two.id()).properties().get("since"));
        g.deleteEdgeAccurate("gjAR", "a", "b", "tag", "two");
        assertNull(g.getEdgeAccurate("gjAR", "a", "b", "tag", "two"));
        assertEquals("one", g.getEdgeAccurate("gjAR", "a", "b", null, null).properties().get("tag"));
        // An update whose filter matches nothing is refused, while a get with such a filter
        // returned null.
        refused(() -> g.updateEdgeAccurate("gjAR", "a", "b", "tag", "two", Map.of("since", "1")));
    }

    @Test
    void batchVertices() {
        Graph g = schema("batch", "gjB");
        AddVertexResultInfo added = g.addVertexes(List.of(new AddVertexInfo("x", "gjBV", Map.of("age", 1)),
                new AddVertexInfo("y", "gjBV", null)));
        assertEquals(List.of("x", "y"), added.getVertexes().stream().map(v -> v.properties().get("name")).toList());
        long x = added.getVertexes().get(0).id();
        // The existing x is updated in place, keeping its id and taking age 2. The missing z is
        // added.
        Vertex merged = g.mergeVertexes(List.of(new AddVertexInfo("x", "gjBV", Map.of("age", 2)),
                new AddVertexInfo("z", "gjBV", null))).getVertexes().get(0);
        assertEquals(List.of(x, 2L), List.of(merged.id(), merged.properties().get("age")));
        assertEquals(List.of(x, g.getElementId("z", "gjBV")), g.getVertexes(List.of(new GetVertexInfo(x),
                new GetVertexInfo("z", "gjBV"))).getVertexes().stream().map(Vertex::id).toList());
        assertTrue(g.deleteVertexes(List.of(new DeleteVertexInfo(x), new DeleteVertexInfo("y", "gjBV"))).getExceptions().isEmpty());
        assertEquals(1, g.getVertexCount("gjBV"));
    }

    @Test
    void batchEdges() {
        Graph g = schema("batch", "gjC");
        long a = id(g, "a", "gjCV"), b = id(g, "b", "gjCV");
        List<Edge> added = g.addEdges(List.of(new AddEdgeInfo(a, b, "gjCE", Map.of("since", 1)),
                new AddEdgeInfo(b, a, "gjCE", null))).getEdges();
        Edge byPk = g.addEdgesByPk(List.of(new AddEdgeInfo("a", false, "c", true, "gjCR", null))).getEdges().get(0);
        Edge merged = g.mergeEdges(List.of(new AddEdgeInfo(a, b, "gjCE", Map.of("since", 7)))).getEdges().get(0);
        assertEquals(List.of(added.get(0).id(), 7L), List.of(merged.id(), merged.properties().get("since")));
        // gjCR allows repeats, yet the merge by pk updates the existing a-to-c edge and keeps
        // byPk's id instead of adding another edge.
        merged = g.mergeEdgesByPk(List.of(new AddEdgeInfo("a", false, "c", false, "gjCR", Map.of("tag", "m")))).getEdges().get(0);
        assertEquals(List.of(byPk.id(), "m"), List.of(merged.id(), merged.properties().get("tag")));
        List<String> ids = List.of(added.get(0).id(), added.get(1).id(), byPk.id());
        assertEquals(ids, g.getEdges(ids.stream().map(GetEdgeInfo::new).toList()).getEdges().stream().map(Edge::id).toList());
        assertTrue(g.deleteEdges(ids.stream().map(DeleteEdgeInfo::new).toList()).getExceptions().isEmpty());
        assertEquals(0, g.getEdgeCount("gjCE") + g.getEdgeCount("gjCR"));
    }

    @Test
    void scansAndCounts() {
        Graph g = schema("demo", "gjS");
        long a = id(g, "a", "gjSV"), b = id(g, "b", "gjSV");
        Set<String> edges = Set.of(g.addEdge(a, b, "gjSE").id(), g.addEdge(b, a, "gjSE").id());
        assertEquals(Set.of(a, b), Set.copyOf(list(g.getVertexesByType("gjSV")).stream().map(Vertex::id).toList()));
        assertEquals(edges, Set.copyOf(list(g.getEdgesByType("gjSE")).stream().map(Edge::id).toList()));
        assertEquals(List.of(2L, 2L), List.of(g.getVertexCount("gjSV"), g.getEdgeCount("gjSE")));
        // Other tests also fill "demo", so the whole-graph counts are checked only against full
        // scans, not against fixed numbers.
        assertEquals(g.getAllVertexCount(), list(g.getAllVertexes()).size());
        assertEquals(g.getAllEdgeCount(), list(g.getAllEdges()).size());
    }

    @Test
    void clearAndDeleteGraph() {
        // Uses "scratch" because deleteGraph removes it below, and the server lives for the whole
        // run.
        Graph g = schema("scratch", "gjD");
        g.addEdge(id(g, "a", "gjDV"), id(g, "b", "gjDV"), "gjDE");
        // Removes every vertex and edge but keeps the types, as the next two checks show.
        g.clearGraph();
        assertEquals(List.of(0L, 0L), List.of(g.getAllVertexCount(), g.getAllEdgeCount()));
        assertTrue(g.getVertexTypes().contains("gjDV"));
        g.deleteGraph();
        noGraph(() -> StandIn.graph("scratch"));
    }

    @Test
    void cypherRowsAndDefLimit() {
        Graph g = schema("demo", "gjQ");
        long a = id(g, "a", "gjQV");
        Edge e = g.addEdge(a, id(g, "b", "gjQV"), "gjQE");
        // A one-hop path comes back in the third column as a ListValue with three entries.
        Record r = g.executeQuery("MATCH p = (x:gjQV)-[r:gjQE]->() RETURN x, r, p, {n: x.name, l: [1, 'two']}").next();
        assertEquals(a, r.get(0).asNode().id());
        assertEquals(e.id(), r.get(1).asRelationship().id());
        assertEquals(3, ((ListValue) r.get(2)).size());
        assertEquals(Map.of("n", "a", "l", List.of(1L, "two")), r.get(3).asMap());
        assertEquals(5, g.executeQuery("UNWIND range(1, 5) AS x RETURN x").list().size());
        // An int second argument caps the rows at 2. The long 300L below calls a different
        // overload, and under it SLOW is refused.
        assertEquals(2, g.executeQuery("UNWIND range(1, 5) AS x RETURN x", 2).list().size());
        refused(() -> g.executeQuery(SLOW, 300L));
    }

    @Test
    void cypherMetricsAndStop() throws Exception {
        Graph g = StandIn.graph("demo");
        CompletableFuture<?> run = CompletableFuture.runAsync(() -> g.executeQuery(SLOW));
        int id = -1;
        // Polls up to 200 × 50 ms, about ten seconds, until the metrics list a query with exactly
        // SLOW's text.
        for (int i = 0; i < 200 && id < 0; i++) {
            Thread.sleep(50);
            id = g.getCypherMetrics().values().stream().filter(q -> q.getCypher().equals(SLOW))
                    .mapToInt(CypherQuery::getTaskId).findFirst().orElse(-1);
        }
        g.stopCypher(id);
        // The stopped query's DatabaseException reaches here wrapped in ExecutionException. get
        // waits at most 20 seconds for it.
        assertInstanceOf(DatabaseException.class, assertThrows(ExecutionException.class, () -> run.get(20, TimeUnit.SECONDS)).getCause());
        assertFalse(g.getCypherMetrics().containsKey(id));
    }

    @Test
    void typeAndPkChecks() {
        Graph g = schema("demo", "gjK");
        refused(() -> g.createVertexType("gjKV", "name", null));
        refused(() -> g.createEdgeType("gjKX", "gjKV", "gjKnone", true, true, null));
        refused(() -> g.addVertex("gjKa", "gjKnone"));
        long a = id(g, "gjKa", "gjKV");
        refused(() -> g.addVertex("gjKa", "gjKV"));
        g.createVertexType("gjKW", "code", null);
        // The same pk is allowed in another type. getElementId without a type returns the ids from
        // both types.
        long w = id(g, "gjKa", "gjKW");
        assertEquals(Set.of(a, w), g.getElementId("gjKa"));
        // gjKE connects gjKV to gjKV, so an edge ending at a gjKW vertex is refused.
        refused(() -> g.addEdge(a, w, "gjKE"));
        // A missing id reads back as null, but updating that id or deleting a missing pk is
        // refused.
        assertNull(g.getVertexById(987654321L));
        refused(() -> g.updateVertex(987654321L, Map.of()));
        refused(() -> g.deleteVertex("none", "gjKV"));
    }

    @Test
    void allowRepeat() {
        Graph g = schema("demo", "gjR");
        long a = id(g, "a", "gjRV"), b = id(g, "b", "gjRV");
        g.addEdge(a, b, "gjRE");
        // gjRE is directed with no repeats, so a second a-to-b edge is refused, while b-to-a is a
        // different pair.
        refused(() -> g.addEdge(a, b, "gjRE"));
        g.addEdge(b, a, "gjRE");
        g.addEdge(a, b, "gjRR");
        g.addEdge(a, b, "gjRR");
        assertEquals(List.of(2L, 2L), List.of(g.getEdgeCount("gjRE"), g.getEdgeCount("gjRR")));
        // Undirected with no repeats, so b-to-a below counts as the same pair as a-to-b.
        g.createEdgeType("gjRU", "gjRV", "gjRV", false, false, null);
        g.addEdge(a, b, "gjRU");
        refused(() -> g.addEdge(b, a, "gjRU"));
    }

    @Test
    void propertyTypes() {
        Graph g = schema("demo", "gjP");
        // Each pair is refused: text for INT, a fraction for LONG, text for DOUBLE, "yes" for
        // BOOLEAN, and a property the type does not declare.
        for (String[] bad : new String[][]{{"age", "abc"}, {"big", "1.5"}, {"score", "x"}, {"ok", "yes"}, {"nope", "1"}}) {
            refused(() -> g.addVertex(null, "gjPV", Map.of(bad[0], bad[1])));
        }
        Vertex v = g.addVertex(null, "gjPV", Map.of("big", 1L << 40, "score", "2", "note", 12));
        // Conversion goes both ways: the long stays long, "2" becomes 2.0, and 12 becomes "12" for
        // the STRING note.
        assertEquals(Map.of("big", 1L << 40, "score", 2.0, "note", "12"), v.properties());
        assertEquals(1, g.getVertexCount("gjPV"));
        refused(() -> g.addEdge(v.id(), v.id(), "gjPE", Map.of("since", "abc")));
    }

    @Test
    void batchWithOneBadItem() {
        Graph g = schema("batch", "gjX");
        // Four items: p is good, q has a bad age, the second p repeats a pk, and s is good.
        AddVertexResultInfo added = g.addVertexes(List.of(new AddVertexInfo("p", "gjXV", null),
                new AddVertexInfo("q", "gjXV", Map.of("age", "abc")), new AddVertexInfo("p", "gjXV", null),
                new AddVertexInfo("s", "gjXV", null)));
        // Only added items come back, in input order, and each failed item yields one exception.
        assertEquals(List.of("p", "s"), added.getVertexes().stream().map(v -> v.properties().get("name")).toList());
        assertEquals(2, added.getExceptions().size());
        long p = added.getVertexes().get(0).id();
        // q was never added, so deleting it fails while s is deleted. That leaves one exception
        // and only p.
        assertEquals(1, g.deleteVertexes(List.of(new DeleteVertexInfo("q", "gjXV"),
                new DeleteVertexInfo("s", "gjXV"))).getExceptions().size());
        assertEquals(1, g.getVertexCount("gjXV"));
        // gjXE allows one edge per pair, so the second self-loop fails while the first is added.
        AddEdgeResultInfo edges = g.addEdges(List.of(new AddEdgeInfo(p, p, "gjXE", null), new AddEdgeInfo(p, p, "gjXE", null)));
        assertEquals(List.of(1, 1), List.of(edges.getEdges().size(), edges.getExceptions().size()));
        // An edge id that matches no edge yields an exception entry in the result rather than a
        // thrown exception.
        assertEquals(1, g.getEdges(List.of(new GetEdgeInfo(p + "_" + p + "_987654321"))).getExceptions().size());
    }
}
