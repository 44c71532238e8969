/*
 * Exercises traversal and schema-editing calls, mostly on the "walk" graph. These cover
 * neighbours, degrees, shortest paths, multi-hop BFS with a direction per hop, vertex and edge
 * conditions, type filters, limits, property edits, indexes, scan order and renames. Each test
 * creates prefixed types through setUp, where vertex i gets age i, and e gives each edge a w equal
 * to its target's index, so conditions on age and w select known vertices and edges. Argument
 * errors in refusalsBeforeSending surface as ClientException and server refusals as
 * DatabaseException.
 */
package com.dalderel.driver;

import com.dalderel.driver.v1.exceptions.ClientException;
import com.dalderel.driver.v1.exceptions.DatabaseException;
import com.dalderel.driver.v1.graph.PropertyType;
import com.dalderel.driver.v1.graph.query.EdgeDegreeInfo;
import com.dalderel.driver.v1.graph.query.bfs.QueryResult;
import com.dalderel.driver.v1.graph.query.condition.VisitCondition;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import static com.dalderel.driver.Direction.BOTH;
import static com.dalderel.driver.Direction.IN;
import static com.dalderel.driver.Direction.OUT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TraversalJobsTest {

    /**
     * JUnit creates an instance per test by default, so each test opens its own handle, while the
     * graph's data stays between tests.
     */
    private final Graph g = StandIn.graph("walk");

    /**
     * Types t+"V" (pk name, age: index of the name), t+"E" and undirected t+"U" (w DOUBLE; e: to index).
     */
    private long[] setUp(Graph g, String t, String... names) {
        g.createVertexType(t + "V", "name", Map.of("age", PropertyType.INT));
        g.createEdgeType(t + "E", t + "V", t + "V", true, true, Map.of("w", PropertyType.DOUBLE));
        g.createEdgeType(t + "U", t + "V", t + "V", false, true, Map.of("w", PropertyType.DOUBLE));
        // Returns ids in the order of names, so v[i] is the vertex names[i] with age i.
        return IntStream.range(0, names.length).mapToLong(i -> g.addVertex(names[i], t + "V", Map.of("age", i)).id()).toArray();
    }

    /**
     * Always adds through the field g on "walk", not through the graph given to setUp, so
     * renameTypeAndProperty adds its edge through r directly. The int w goes into a DOUBLE
     * property.
     */
    private String e(long[] v, int from, int to, String type) {
        return g.addEdge(v[from], v[to], type, Map.of("w", to)).id();
    }

    private static <T> List<Object> list(Iterator<T> it, java.util.function.Function<T, Object> f) {
        List<Object> out = new ArrayList<>();
        it.forEachRemaining(x -> out.add(f.apply(x)));
        return out;
    }

    private static Set<Object> ids(Iterator<Edge> it) {
        return Set.copyOf(list(it, Edge::id));
    }

    /**
     * Passes dirs.size() as the hop count, so each hop takes its direction from dirs. Null types
     * or conditions apply no filter.
     */
    private QueryResult bfs(long start, int limitNeighbor, int limitEdge, List<Direction> dirs, List<VisitCondition> vc,
                            List<Set<String>> types, boolean hop, boolean onlyCount) {
        return g.bfsMaster(start, dirs.size(), limitNeighbor, limitEdge, dirs, vc, null, types, hop, onlyCount, true, true);
    }

    @Test
    void neighboursAndDegree() {
        long[] v = setUp(g, "tjNb", "a", "b", "c");
        String ab = e(v, 0, 1, "tjNbE"), ca = e(v, 2, 0, "tjNbE");
        // With no filters, getNeighbor returns both outgoing and incoming edges.
        assertEquals(Set.of(ab, ca), ids(g.getNeighbor(v[0])));
        EdgeDegreeInfo d = g.getDegree(v[0]);
        assertEquals(List.of(1L, 1L), List.of(d.getInDegree(), d.getOutDegree()));
    }

    @Test
    void shortestPath() {
        long[] v = setUp(g, "tjSp", "a", "b", "c");
        String ab = e(v, 0, 1, "tjSpE"), bc = e(v, 1, 2, "tjSpE"), ca = e(v, 2, 0, "tjSpU");
        assertEquals(List.of(ab, bc), list(g.shortestPath(v[0], v[2], Set.of("tjSpE")), Edge::id));
        // Without a type filter, the undirected c-a edge gives a one-hop path from a to c.
        assertEquals(List.of(ca), list(g.shortestPath(v[0], v[2], null), Edge::id));
        // No directed tjSpE path leads from c back to a, and the result is an empty list.
        assertEquals(List.of(), list(g.shortestPath(v[2], v[0], Set.of("tjSpE")), Edge::id));
    }

    @Test
    void bfsById() {
        long[] v = setUp(g, "tjBf", "a", "b", "c", "d");
        String ab = e(v, 0, 1, "tjBfE"), bc = e(v, 1, 2, "tjBfE");
        e(v, 2, 3, "tjBfE");
        // Two OUT hops from a reach b and c but not d. Zero for both limits applies no limit.
        QueryResult r = bfs(v[0], 0, 0, List.of(OUT, OUT), null, null, false, false);
        // The vertex count includes the start vertex.
        assertEquals(List.of(3L, 2L), List.of(r.getVertexCount(), r.getEdgeCount()));
        assertEquals(Set.of(v[0], v[1], v[2]), r.getVertexSet().keySet());
        assertEquals("b", r.getVertexSet().get(v[1]).getPk());
        assertEquals(Set.of(ab, bc), r.getEdgeSet().keySet());
    }

    @Test
    void bfsByPkWithResultTypes() {
        long[] v = setUp(g, "tjPk", "a", "b", "c");
        e(v, 0, 1, "tjPkE");
        e(v, 2, 1, "tjPkU");
        // Starts from pk "a" of type tjPkV. The undirected c-b edge is followed in an OUT hop from
        // b, so c is reached.
        QueryResult r = g.bfsMaster("a", "tjPkV", 2, 0, 0, List.of(OUT, OUT), null, null, null, false, false, true, false);
        assertEquals(Set.of(v[0], v[1], v[2]), r.getVertexSet().keySet());
        List<Direction> dirs = List.of(OUT, OUT);
        // Returns only the ids of reached vertices of the given types, and here leaves out the
        // start a.
        assertEquals(Set.of(v[1], v[2]), g.bfsWithResultType(v[0], 2, 0, 0, dirs, null, null, null, Set.of("tjPkV")));
        assertEquals(Set.of(), g.bfsWithResultType(v[0], 2, 0, 0, dirs, null, null, null, Set.of("tjBfV")));
    }

    @Test
    void propertyValueEditAndClear() {
        long[] v = setUp(g, "tjPv", "a", "b");
        String ab = e(v, 0, 1, "tjPvE");
        // true selects a vertex with a long id and false an edge with a string id. "7" is
        // converted to the INT age.
        g.editPropertyValue(true, v[0], "age", "7");
        g.editPropertyValue(false, ab, "w", 2.5);
        assertEquals(List.of(7L, 2.5), List.of(g.getVertexById(v[0]).properties().get("age"), g.getEdgeById(ab).properties().get("w")));
        g.clearPropertyValue(true, v[0], "age");
        g.clearPropertyValue(false, ab, "w");
        assertFalse(g.getVertexById(v[0]).properties().containsKey("age"));
        assertFalse(g.getEdgeById(ab).properties().containsKey("w"));
        assertThrows(DatabaseException.class, () -> g.editPropertyValue(true, v[0], "nope", "1"));
    }

    @Test
    void indexes() {
        setUp(g, "tjIx");
        g.createPropIndex("tjIxV", true, "age");
        g.createPropIndex("tjIxE", false, "w");
        // Lists the first indexed property of each tjIx index, sorted, so created and dropped
        // indexes show up here.
        String show = "SHOW INDEXES YIELD labelsOrTypes AS t, properties AS p WHERE t[0] STARTS WITH 'tjIx' RETURN p[0] ORDER BY p[0]";
        assertEquals(List.of("age", "w"), list(g.executeQuery(show), x -> x.get(0).asString()));
        g.dropPropIndex("tjIxV", true, "age");
        assertEquals(List.of("w"), list(g.executeQuery(show), x -> x.get(0).asString()));
        assertThrows(DatabaseException.class, () -> g.createPropIndex("tjIxV", true, "nope"));
        assertThrows(DatabaseException.class, () -> g.dropPropIndex("tjIxNone", true, "age"));
    }

    @Test
    void sortOrderOfScan() {
        setUp(g, "tjSo", "c", "a", "b");
        g.updateSortProperty("tjSoV", true, List.of("name"));
        // Vertices were added as c, a, b. After sorting by name, the scan returns them
        // alphabetically.
        assertEquals(List.of("a", "b", "c"), list(g.getVertexesByType("tjSoV"), x -> x.properties().get("name")));
        assertThrows(DatabaseException.class, () -> g.updateSortProperty("tjSoV", true, List.of("nope")));
    }

    @Test
    void renameTypeAndProperty() {
        Graph r = StandIn.graph("rename");
        long[] v = setUp(r, "tjRn", "a", "b");
        r.addEdge(v[0], v[1], "tjRnE", Map.of("w", 2));
        r.editTypeName("tjRnV", true, "tjRnW");
        r.editTypeName("tjRnE", false, "tjRnF");
        r.editPropertyName("tjRnW", true, "age", "years");
        r.editPropertyName("tjRnF", false, "w", "weight");
        assertFalse(r.getVertexTypes().contains("tjRnV"));
        // Renaming the vertex type also renames it where the edge type refers to it.
        assertEquals("tjRnW", r.getFromType("tjRnF"));
        // b keeps its value under the renamed property. years is 1 because b had index 1.
        assertEquals(Map.of("name", "b", "years", 1L), r.getVertexByPk("b", "tjRnW").properties());
        Edge edge = r.getNeighbor(v[0]).next();
        // The edge keeps its endpoints under the new type name. Its w, stored from the int 2 as
        // DOUBLE, now reads as weight 2.0.
        assertEquals(List.of("tjRnF", v[0], Map.of("weight", 2.0)), List.of(edge.type(), edge.fromId(), edge.properties()));
        // Only years is reported, because the pk name is not among the property keys.
        assertEquals(Set.of("years"), r.getPropertyKeys("tjRnW", true).keySet());
    }

    @Test
    void directionAndTypeFilters() {
        long[] v = setUp(g, "tjDf", "a", "b", "c");
        // These are a-to-b and c-to-a of tjDfE, an undirected c-a of tjDfU, and a tjDfE self-loop
        // on a.
        String ab = e(v, 0, 1, "tjDfE"), ca = e(v, 2, 0, "tjDfE"), cu = e(v, 2, 0, "tjDfU"), aa = e(v, 0, 0, "tjDfE");
        // The undirected cu counts as an OUT edge of a. With the last argument false the self-loop
        // aa is left out, and with true it appears among the IN edges below.
        assertEquals(Set.of(ab, cu), ids(g.getNeighbor(v[0], null, OUT, -1, null, null, false)));
        assertEquals(Set.of(ca, cu, aa), ids(g.getNeighbor(v[0], null, IN, -1, null, null, true)));
        assertEquals(Set.of(ab, ca, aa), ids(g.getNeighbor(v[0], Set.of("tjDfE"), BOTH, -1, null, null, true)));
        // An empty type set still returns edges, and the limit argument 1 caps the result at one
        // edge.
        assertEquals(1, ids(g.getNeighbor(v[0], Set.of(), BOTH, 1, null, null, true)).size());
        assertEquals(Set.of(ca, cu), ids(g.getNeighborBySrcDst(v[0], v[2], null, IN, null, false)));
        assertEquals(Set.of(aa), ids(g.getNeighborBySrcDst(v[0], v[0], null, BOTH, null, true)));
        // In 2 counts ca and cu, and out 2 counts ab and cu. The undirected edge counts both ways
        // and, with false, the self-loop counts in neither.
        EdgeDegreeInfo d = g.getDegree(v[0], null, BOTH, null, null, false);
        assertEquals(List.of(2L, 2L), List.of(d.getInDegree(), d.getOutDegree()));
        List<Direction> dirs = List.of(IN, OUT);
        // From b, the IN hop reaches a through ab. The OUT hop from a, kept to tjDfE, follows ab
        // to b and aa to a, yet only a is in the set; without filters the undirected cu adds c.
        // Both results leave out b, the start.
        assertEquals(Set.of(v[0]), bfs(v[1], 0, 0, dirs, null, List.of(Set.of(), Set.of("tjDfE")), true, false).getVertexSet().keySet());
        assertEquals(Set.of(v[0], v[2]), bfs(v[1], 0, 0, dirs, null, null, true, false).getVertexSet().keySet());
    }

    @Test
    void conditions() {
        long[] v = setUp(g, "tjCo", "a", "b", "c", "d");
        String ab = e(v, 0, 1, "tjCoE"), ac = e(v, 0, 2, "tjCoE"), ad = e(v, 0, 3, "tjCoE");
        // Ages are 1, 2 and 3 for b, c and d, and e gives ab, ac and ad the weights 1, 2 and 3. So
        // old picks c and d, and light picks ab and ac.
        VisitCondition old = new VisitCondition("age", ">", 1), light = new VisitCondition("w", "<=", 2);
        assertEquals(Set.of(ac, ad), ids(g.getNeighbor(v[0], null, OUT, -1, old, null, true)));
        assertEquals(Set.of(ab, ac), ids(g.getNeighbor(v[0], null, OUT, -1, null, light, true)));
        assertEquals(Set.of(ac), ids(g.getNeighbor(v[0], null, OUT, -1, old, light, true)));
        assertEquals(Set.of(ab, ad), ids(g.getNeighbor(v[0], null, OUT, -1, null, new VisitCondition("w", "!=", 2), true)));
        // One condition per hop. age below 2 rules out c and d, so the count of 1 is b alone.
        assertEquals(1, bfs(v[0], 0, 0, List.of(OUT), List.of(new VisitCondition("age", "<", 2)), null, true, true).getVertexCount());
        assertThrows(DatabaseException.class, () -> g.getNeighbor(v[0], null, OUT, -1, new VisitCondition("w", "~", 1), null, true));
    }

    @Test
    void superNodesAndLimits() {
        long[] v = setUp(g, "tjSn", "hub", "a", "b", "c", "d");
        for (int to = 1; to < 4; to++) {
            e(v, 0, to, "tjSnE");
        }
        e(v, 1, 4, "tjSnE");
        // The hub has three neighbours, more than the neighbour limit 2, so it is reported as a
        // super node and not expanded. b and c stay unreached, while d comes through a.
        QueryResult r = bfs(v[1], 2, 0, List.of(BOTH, BOTH), null, null, false, false);
        assertEquals(List.of(v[0]), r.getSuperNodeSet());
        assertEquals(Set.of(v[0], v[1], v[4]), r.getVertexSet().keySet());
        // The edge limit 2 keeps two of the hub's three out edges, and the vertex count of 2
        // leaves out the hub.
        r = bfs(v[0], 0, 2, List.of(OUT), null, null, true, false);
        assertEquals(List.of(2L, 2L), List.of(r.getVertexCount(), r.getEdgeCount()));
    }

    @Test
    void onlyCount() {
        long[] v = setUp(g, "tjOc", "a", "b");
        e(v, 0, 1, "tjOcE");
        QueryResult r = bfs(v[0], 0, 0, List.of(BOTH), null, null, false, true);
        assertEquals(List.of(2L, 1L), List.of(r.getVertexCount(), r.getEdgeCount()));
        // With onlyCount true the counts are filled but the vertex set is null.
        assertNull(r.getVertexSet());
    }

    @Test
    void refusalsBeforeSending() {
        VisitCondition c = new VisitCondition("age", "=", 1);
        // Zero hops with no directions is refused as ClientException rather than
        // DatabaseException.
        assertThrows(ClientException.class, () -> g.bfsMaster(0, 0, 0, 0, List.of(), null, null, null, false, false, true, true));
        // Two conditions are given for a single hop.
        assertThrows(ClientException.class, () -> bfs(0, 0, 0, List.of(OUT), List.of(c, c), null, false, false));
        // The hop count is 2, but only one direction is given.
        assertThrows(ClientException.class, () -> g.bfsWithResultType(0, 2, 0, 0, List.of(OUT), null, null, null, null));
        assertThrows(ClientException.class, () -> g.editPropertyValue(false, "1_2", "w", 1));
    }
}
