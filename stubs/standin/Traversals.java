/*
 * Registers the handlers for traversal, index and rename statements on a GraphStore. The
 * neighbour, degree and shortest-path handlers all filter a vertex's relationships through edges.
 * edges applies the direction (an undirected edge type matches either way), loops, type names and
 * VisitCondition tests; a test compares numerically when both sides parse as doubles and as text
 * otherwise, and fails when either side is missing. shortestPath walks breadth-first and rebuilds
 * the path from the edge that first reached each vertex. bfs walks level by level with per-level
 * filters and records its run in the graph's shared state, so that listBfs and the stop handlers
 * can see it, then removes the run in a finally block. The rename handlers rewrite the stored data
 * in one write transaction before updating the in-memory type, then create indexes under the new
 * name for the properties the type keeps indexed.
 */
package standin;

import com.dalderel.driver.internal.value.NodeValue;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.Values;
import com.dalderel.driver.v1.graph.PropertyType;
import com.dalderel.driver.v1.graph.query.condition.VisitCondition;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.schema.IndexDefinition;
import org.neo4j.graphdb.schema.Schema;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import static standin.GraphStore.row;
import static standin.GraphStore.rows;

/**
 * Stand-in for the graph database server: neighbours, degree, shortest path, BFS (listed and
 * stopped while it runs), property value edits, indexes, sort properties and renames.
 */
public class Traversals {

    private static final Gson GSON = new Gson();
    private static final TypeToken<List<VisitCondition>> CONDITIONS = new TypeToken<>() { };
    private static final TypeToken<List<Set<String>>> FILTERS = new TypeToken<>() { };

    /**
     * A running BFS, as listBfs lists it; stopBfs and stopBfsById set stopped.
     */
    static class Run {
        String bfsId = UUID.randomUUID().toString();
        long startId;
        int depth;
        transient volatile boolean stopped;
    }

    static void register(Map<String, GraphStore.Handler> h) {
        h.put("getNeighbor", (g, p) -> g.write(tx -> {
            long limit = p.get("limitEdge").asLong();
            return rows(neighbours(g, tx, p, "id", p.get("edgeDirection").asString()).stream()
                    .limit(limit < 0 ? Long.MAX_VALUE : limit).map(g::edgeValue));
        }));
        h.put("getNeighborBySrcDst", (g, p) -> g.write(tx -> {
            Node src = g.vertex(tx, p.get("srcId").asLong()), dst = g.vertex(tx, p.get("dstId").asLong());
            return rows(neighbours(g, tx, p, "srcId", p.get("edgeDirection").asString()).stream()
                    .filter(r -> r.getOtherNode(src).equals(dst)).map(g::edgeValue));
        }));
        h.put("getDegree", (g, p) -> g.write(tx -> {
            String dir = p.get("edgeDirection").asString();
            Map<String, Integer> degree = new LinkedHashMap<>();
            for (String d : List.of("IN", "OUT")) {
                degree.put(d.toLowerCase() + "Degree", dir.equals("BOTH") || dir.equals(d) ? neighbours(g, tx, p, "id", d).size() : 0);
            }
            return row(GSON.toJson(degree));
        }));
        h.put("shortestPath", (g, p) -> g.write(tx -> {
            Node start = g.vertex(tx, p.get("startId").asLong()), end = g.vertex(tx, p.get("endId").asLong());
            List<String> types = strings(p.get("pathEdgeType"));
            Map<Node, Relationship> via = new HashMap<>();
            Queue<Node> queue = new ArrayDeque<>(List.of(start));
            Set<Node> seen = new LinkedHashSet<>(queue);
            while (!queue.isEmpty() && !seen.contains(end)) {
                Node v = queue.poll();
                for (Relationship r : edges(g, v, "OUT", false, types, null, null)) {
                    if (seen.add(r.getOtherNode(v))) {
                        via.put(r.getOtherNode(v), r);
                        queue.add(r.getOtherNode(v));
                    }
                }
            }
            LinkedList<Relationship> path = new LinkedList<>();
            for (Node v = end; via.containsKey(v); v = via.get(v).getOtherNode(v)) {
                path.addFirst(via.get(v));
            }
            return rows(path.stream().map(g::edgeValue));
        }));
        h.put("bfsMaster", (g, p) -> g.write(tx -> {
            Node start = p.containsKey("startId") ? g.vertex(tx, p.get("startId").asLong())
                    : g.vertexByPk(tx, p.get("type").asString(), p.get("primaryKey").asString());
            if (start == null) {
                throw new StandInException("NO_VERTEX", "No vertex " + p.get("primaryKey") + " of type " + p.get("type"));
            }
            Set<Node> vertices = new LinkedHashSet<>();
            Set<Relationship> edges = new LinkedHashSet<>();
            List<Value> out = new ArrayList<>();
            bfs(g, p, start, vertices, edges, out);
            if (p.get("hop").asBoolean()) {
                vertices.remove(start);
            }
            Stream<Value> counts = Stream.of(Values.value(vertices.size()), Values.value(edges.size()));
            if (p.get("onlyCount").asBoolean()) {
                return rows(counts);
            }
            return rows(Stream.of(counts,
                    vertices.stream().filter(v -> p.get("returnVertex").asBoolean()).map(v -> pkNode(g, v)),
                    edges.stream().filter(r -> p.get("returnEdge").asBoolean()).map(g::edgeValue),
                    out.stream()).flatMap(s -> s));
        }));
        h.put("bfsWithResultType", (g, p) -> g.write(tx -> {
            Node start = g.vertex(tx, p.get("startId").asLong());
            Set<Node> vertices = new LinkedHashSet<>();
            bfs(g, p, start, vertices, new LinkedHashSet<>(), new ArrayList<>());
            vertices.remove(start);
            Set<String> types = json(p, "resultTypeSet", new TypeToken<>() { });
            return rows(vertices.stream().filter(v -> in(types, label(v))).map(v -> Values.value(v.getId())));
        }));
        h.put("listBfs", (g, p) -> rows(runs(g).values().stream().map(r -> Values.value(GSON.toJson(r)))));
        h.put("stopBfs", (g, p) -> {
            runs(g).values().forEach(r -> r.stopped = true);
            return List.of();
        });
        h.put("stopBfsById", (g, p) -> {
            Run run = runs(g).get(p.get("bfsId").asString());
            if (run == null) {
                throw new StandInException("NO_BFS", "No running BFS " + p.get("bfsId"));
            }
            run.stopped = true;
            return List.of();
        });
        h.put("editPropertyValue", (g, p) -> g.write(tx -> {
            Entity e = element(g, tx, p);
            String prop = p.get("property").asString();
            e.setProperty(prop, g.convert(typeOf(g, e), prop, p.get("data").asObject()));
            return List.of();
        }));
        h.put("clearPropertyValue", (g, p) -> g.write(tx -> {
            Entity e = element(g, tx, p);
            e.removeProperty(prop(typeOf(g, e), p.get("property").asString()));
            return List.of();
        }));
        h.put("createPropIndex", (g, p) -> index(g, p, true));
        h.put("dropPropIndex", (g, p) -> index(g, p, false));
        h.put("updateSortProperty", (g, p) -> {
            GraphStore.Type t = type(g, p);
            List<String> props = strings(p.get("sortPropertyList"));
            props.forEach(s -> prop(t, s));
            t.sortProperties = new ArrayList<>(props);
            return List.of();
        });
        h.put("editTypeName", (g, p) -> {
            boolean vertex = p.get("isVertex").asBoolean();
            String old = p.get("oldType").asString(), name = p.get("newType").asString();
            Map<String, GraphStore.Type> types = vertex ? g.vertexTypes : g.edgeTypes;
            GraphStore.Type t = g.type(old, vertex);
            if (types.containsKey(name)) {
                throw new StandInException("TYPE_EXISTS", "Type " + name + " exists");
            }
            g.write(tx -> {
                for (Entity e : elements(tx, t)) {
                    if (e instanceof Node n) {
                        n.removeLabel(Label.label(old));
                        n.addLabel(Label.label(name));
                    } else if (e instanceof Relationship r) {
                        // a relationship's type is fixed: recreate it with the same properties
                        Relationship copy = r.getStartNode().createRelationshipTo(r.getEndNode(), RelationshipType.withName(name));
                        r.getAllProperties().forEach(copy::setProperty);
                        r.delete();
                    }
                }
                return null;
            });
            types.remove(old);
            t.name = name;
            types.put(name, t);
            for (GraphStore.Type e : vertex ? g.edgeTypes.values() : List.<GraphStore.Type>of()) {
                e.fromType = old.equals(e.fromType) ? name : e.fromType;
                e.toType = old.equals(e.toType) ? name : e.toType;
            }
            t.indexed.forEach(prop -> index(g, t, prop, true));
            return List.of();
        });
        h.put("editPropertyName", (g, p) -> {
            GraphStore.Type t = type(g, p);
            String old = prop(t, p.get("oldPropName").asString()), name = p.get("newPropName").asString();
            if (t.props.containsKey(name) || name.equals(t.pkName)) {
                throw new StandInException("PROPERTY_EXISTS", "Type " + t.name + " has a property " + name);
            }
            g.write(tx -> {
                elements(tx, t).stream().filter(e -> e.hasProperty(old)).forEach(e -> e.setProperty(name, e.removeProperty(old)));
                return null;
            });
            Map<String, PropertyType> props = new LinkedHashMap<>();
            t.props.forEach((k, v) -> props.put(k.equals(old) ? name : k, v));
            t.props.clear();
            t.props.putAll(props);
            t.pkName = old.equals(t.pkName) ? name : t.pkName;
            if (t.indexed.remove(old)) {
                t.indexed.add(name);
                index(g, t, name, true);
            }
            t.sortProperties = new ArrayList<>(t.sortProperties.stream().map(s -> s.equals(old) ? name : s).toList());
            return List.of();
        });
    }

    /**
     * The edges at the vertex under idKey that pass dir and the statement's getLoop,
     * edgeTypeFilter, edgeCondition and vertexCondition.
     */
    private static List<Relationship> neighbours(GraphStore g, Transaction tx, Map<String, Value> p, String idKey, String dir) {
        return edges(g, g.vertex(tx, p.get(idKey).asLong()), dir, p.get("getLoop").asBoolean(),
                strings(p.get("edgeTypeFilter")), json(p, "edgeCondition", TypeToken.get(VisitCondition.class)),
                json(p, "vertexCondition", TypeToken.get(VisitCondition.class)));
    }

    /**
     * The edges at v that follow dir (an undirected type either way), loops only with loop, of
     * the given types (null or empty: all), passing the edge condition and the vertex condition
     * on the other end.
     */
    static List<Relationship> edges(GraphStore g, Node v, String dir, boolean loop, Collection<String> types,
                                    VisitCondition edgeCondition, VisitCondition vertexCondition) {
        List<Relationship> edges = new ArrayList<>();
        for (Relationship r : v.getRelationships()) {
            GraphStore.Type t = g.edgeTypes.get(r.getType().name());
            Node other = r.getOtherNode(v);
            boolean follows = dir.equals("BOTH") || t != null && !t.direct
                    || dir.equals("OUT") && r.getStartNode().equals(v) || dir.equals("IN") && r.getEndNode().equals(v);
            if (follows && (loop || !other.equals(v)) && in(types, r.getType().name())
                    && test(r, edgeCondition) && test(other, vertexCondition)) {
                edges.add(r);
            }
        }
        return edges;
    }

    /**
     * Level i follows dirList[i], edgeTypeFilterList[i], edgeConditionList[i] and
     * vertexConditionList[i]; each vertex and edge is taken once; super nodes (more than
     * limitNeighbor edges at their level) are listed as ids in supers, not expanded; limitEdge
     * caps the edges taken. Stops between levels when stopped.
     */
    private static void bfs(GraphStore g, Map<String, Value> p, Node start, Set<Node> vertices,
                            Set<Relationship> edges, List<Value> supers) {
        String[] dirs = p.get("dirList").asString().replaceAll("[\\[\\] ]", "").split(",");
        int limitNeighbor = p.get("limitNeighbor").asInt(), limitEdge = p.get("limitEdge").asInt();
        List<Set<String>> filters = json(p, "edgeTypeFilterList", FILTERS);
        List<VisitCondition> vertexConditions = json(p, "vertexConditionList", CONDITIONS);
        List<VisitCondition> edgeConditions = json(p, "edgeConditionList", CONDITIONS);
        Run run = new Run();
        run.startId = start.getId();
        run.depth = p.get("depth").asInt();
        runs(g).put(run.bfsId, run);
        try {
            vertices.add(start);
            List<Node> level = List.of(start);
            for (int i = 0; i < run.depth && !level.isEmpty(); i++) {
                if (run.stopped) {
                    throw new StandInException("BFS_STOPPED", "BFS " + run.bfsId + " was stopped");
                }
                List<Node> next = new ArrayList<>();
                for (Node v : level) {
                    List<Relationship> found = edges(g, v, dirs[i], true, at(filters, i), at(edgeConditions, i),
                            at(vertexConditions, i));
                    if (limitNeighbor > 0 && found.size() > limitNeighbor) {
                        supers.add(Values.value(v.getId()));
                        continue;
                    }
                    for (Relationship r : found) {
                        if (limitEdge > 0 && edges.size() >= limitEdge) {
                            return;
                        }
                        if (edges.add(r) && vertices.add(r.getOtherNode(v))) {
                            next.add(r.getOtherNode(v));
                        }
                    }
                }
                level = next;
            }
        } finally {
            runs(g).remove(run.bfsId);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Run> runs(GraphStore g) {
        return (Map<String, Run>) g.state.computeIfAbsent("bfs", k -> new ConcurrentHashMap<String, Run>());
    }

    private static boolean test(Entity e, VisitCondition c) {
        if (c == null) {
            return true;
        }
        int op = List.of("=", "!=", ">", ">=", "<", "<=").indexOf(c.getOperator());
        if (op < 0) {
            throw new StandInException("BAD_CONDITION", "Unknown operator " + c.getOperator());
        }
        Object a = e.getProperty(c.getProperty(), null), b = c.getValue();
        if (a == null || b == null) {
            return false;
        }
        int d;
        try {
            d = Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
        } catch (NumberFormatException x) {
            d = a.toString().compareTo(b.toString());
        }
        return new boolean[] {d == 0, d != 0, d > 0, d >= 0, d < 0, d <= 0}[op];
    }

    private static boolean in(Collection<String> set, String name) {
        return set == null || set.isEmpty() || set.contains(name);
    }

    private static <T> T at(List<T> list, int i) {
        return list == null ? null : list.get(i);
    }

    private static <T> T json(Map<String, Value> p, String key, TypeToken<T> type) {
        Value v = p.get(key);
        return v == null || v.isNull() ? null : GSON.fromJson(v.asString(), type);
    }

    private static List<String> strings(Value v) {
        return v == null || v.isNull() ? List.of() : ((List<?>) v.asObject()).stream().map(String::valueOf).toList();
    }

    private static String label(Node v) {
        return v.getLabels().iterator().next().name();
    }

    /**
     * A vertex as BFS answers it: its id, its type and only "pk", its primary key as text.
     */
    private static NodeValue pkNode(GraphStore g, Node v) {
        GraphStore.Type t = g.vertexTypes.get(label(v));
        Object pk = t == null ? null : v.getProperty(t.pkName, null);
        return new NodeValue(new com.dalderel.driver.v1.types.Node(v.getId(), label(v),
                Map.of("pk", Values.value(pk == null ? null : pk.toString()))));
    }

    private static GraphStore.Type type(GraphStore g, Map<String, Value> p) {
        return g.type(p.get("type").asString(), p.get("isVertex").asBoolean());
    }

    private static GraphStore.Type typeOf(GraphStore g, Entity e) {
        return e instanceof Node n ? g.type(label(n), true) : g.type(((Relationship) e).getType().name(), false);
    }

    private static Entity element(GraphStore g, Transaction tx, Map<String, Value> p) {
        return p.get("isVertex").asBoolean() ? g.vertex(tx, p.get("id").asLong()) : g.edge(tx, p.get("id").asString());
    }

    /**
     * The property name, if the type declares it (or it is the primary key).
     */
    private static String prop(GraphStore.Type t, String prop) {
        if (!t.props.containsKey(prop) && !prop.equals(t.pkName)) {
            throw new StandInException("NO_PROPERTY", "Type " + t.name + " has no property " + prop);
        }
        return prop;
    }

    private static List<Entity> elements(Transaction tx, GraphStore.Type t) {
        return (t.vertex ? tx.findNodes(Label.label(t.name)) : tx.findRelationships(RelationshipType.withName(t.name)))
                .stream().<Entity>map(e -> e).toList();
    }

    private static List<List<Value>> index(GraphStore g, Map<String, Value> p, boolean create) {
        GraphStore.Type t = type(g, p);
        String prop = prop(t, p.get("property").asString());
        index(g, t, prop, create);
        if (create) {
            t.indexed.add(prop);
        } else {
            t.indexed.remove(prop);
        }
        return List.of();
    }

    /**
     * Creates (when there is none) or drops the Neo4j index on the type's property.
     */
    private static void index(GraphStore g, GraphStore.Type t, String prop, boolean create) {
        g.write(tx -> {
            Schema s = tx.schema();
            Label l = Label.label(t.name);
            RelationshipType rt = RelationshipType.withName(t.name);
            List<IndexDefinition> found = StreamSupport.stream((t.vertex ? s.getIndexes(l) : s.getIndexes(rt)).spliterator(), false)
                    .filter(i -> String.join(",", i.getPropertyKeys()).equals(prop)).toList();
            if (!create) {
                found.forEach(IndexDefinition::drop);
            } else if (found.isEmpty()) {
                (t.vertex ? s.indexFor(l) : s.indexFor(rt)).on(prop).create();
            }
            return null;
        });
    }
}
