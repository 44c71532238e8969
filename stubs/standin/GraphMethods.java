package standin;

import static org.neo4j.graphdb.Label.label;

import com.dalderel.driver.internal.value.ListValue;
import com.dalderel.driver.internal.value.MapValue;
import com.dalderel.driver.v1.CypherQuery;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.Values;
import com.dalderel.driver.v1.graph.PropertyType;
import com.google.gson.Gson;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.GraphStore.Handler;
import standin.GraphStore.Type;

/**
 * Stand-in for the graph database server: the schema, vertex, edge, batch, scan, count, graph
 * and Cypher methods.
 */
public class GraphMethods {

    /**
     * Work in one transaction; answers an element, a value, a collection of them or null (no
     * record).
     */
    interface Op {
        Object apply(GraphStore g, Transaction tx, Map<String, Value> p);
    }

    /**
     * A Cypher run in progress.
     */
    record Run(CypherQuery query, Transaction tx) {
    }

    /**
     * What an add does with an element that is already there: refuse it, answer it, update it.
     */
    private static final int ADD = 0, GET = 1, MERGE = 2;
    private static final List<List<Value>> NONE = List.of();

    static void register(Map<String, Handler> h) {
        h.put("createVertexType", (g, p) -> createType(g, p, true));
        h.put("createEdgeType", (g, p) -> createType(g, p, false));
        h.put("dropVertexType", (g, p) -> dropType(g, p, true));
        h.put("dropEdgeType", (g, p) -> dropType(g, p, false));
        h.put("getVertexTypes", (g, p) -> GraphStore.rows(g.vertexTypes.keySet().stream().map(Values::value)));
        h.put("getEdgeTypes", (g, p) -> GraphStore.rows(g.edgeTypes.keySet().stream().map(Values::value)));
        h.put("getPrimaryPropertyKey", (g, p) -> GraphStore.row(g.type(str(p, "type"), true).pkName));
        h.put("getFromType", (g, p) -> GraphStore.row(g.type(str(p, "type"), false).fromType));
        h.put("getToType", (g, p) -> GraphStore.row(g.type(str(p, "type"), false).toType));
        h.put("getEdgeDirect", (g, p) -> GraphStore.row(g.type(str(p, "type"), false).direct));
        h.put("editDirect", (g, p) -> {
            g.type(str(p, "type"), false).direct = flag(p, "direct");
            return NONE;
        });
        h.put("getPropertyKeys", (g, p) -> GraphStore.row(new Gson().toJson(kind(g, p).props)));
        h.put("createProperty", (g, p) -> {
            Type t = kind(g, p);
            String name = str(p, "propertyName");
            if (t.props.putIfAbsent(name, PropertyType.valueOf(str(p, "propertyType"))) != null) {
                throw new StandInException("PROPERTY_EXISTS", "Type " + t.name + " has property " + name);
            }
            if (flag(p, "isIndex")) {
                t.indexed.add(name);
            }
            return NONE;
        });
        h.put("dropProperty", (g, p) -> {
            Type t = kind(g, p);
            String name = str(p, "propertyName");
            if (t.props.remove(name) == null) {
                throw new StandInException("NO_PROPERTY", "Type " + t.name + " has no property " + name);
            }
            t.indexed.remove(name);
            t.sortProperties.remove(name);
            return g.write(tx -> {
                of(tx, t).forEach(e -> e.removeProperty(name));
                return NONE;
            });
        });

        Op vertex = GraphMethods::vertex;
        Op add = (g, tx, p) -> putVertex(g, tx, p, ADD);
        Op delete = (g, tx, p) -> delete(vertex(g, tx, p));
        h.put("addVertex", one(add));
        h.put("addVertexes", many(add, false));
        h.put("getOrAddVertex", one((g, tx, p) -> putVertex(g, tx, p, GET)));
        h.put("mergeVertexes", many((g, tx, p) -> putVertex(g, tx, p, MERGE), false));
        h.put("getVertexById", find(vertex));
        h.put("getVertexByPrimaryKey", find(vertex));
        h.put("getVertexes", many(vertex, false));
        h.put("updateVertex", one((g, tx, p) -> {
            Node n = vertex(g, tx, p);
            g.setProperties(typeOf(g, n), n, map(p, "property"));
            return null;
        }));
        h.put("deleteVertex", one(delete));
        h.put("deleteVertexes", many(delete, true));
        h.put("getElementId", find((g, tx, p) -> {
            String pk = str(p, "primaryKey");
            String type = str(p, "type");
            return (type.isEmpty() ? g.vertexTypes.keySet().stream() : Stream.of(type))
                    .map(k -> g.vertexByPk(tx, k, pk)).filter(Objects::nonNull).map(Node::getId).toList();
        }));

        Op edge = (g, tx, p) -> g.edge(tx, str(p, p.containsKey("id") ? "id" : "edgeId"));
        Op addEdge = (g, tx, p) -> putEdge(g, tx, p, ADD);
        Op mergeEdge = (g, tx, p) -> putEdge(g, tx, p, MERGE);
        h.put("addEdge", one(addEdge));
        h.put("addEdgeByPrimaryKey", one(addEdge));
        h.put("addEdges", many(addEdge, false));
        h.put("addEdgesByPrimaryKey", many(addEdge, false));
        h.put("mergeEdges", many(mergeEdge, false));
        h.put("mergeEdgesByPrimaryKey", many(mergeEdge, false));
        h.put("getOrAddEdge", one((g, tx, p) -> putEdge(g, tx, p, GET)));
        h.put("getEdgeById", find(edge));
        h.put("getEdges", many(edge, false));
        h.put("updateEdge", one((g, tx, p) -> {
            Relationship r = (Relationship) edge.apply(g, tx, p);
            g.setProperties(typeOf(g, r), r, map(p, "property"));
            return null;
        }));
        h.put("deleteEdge", one((g, tx, p) -> delete((Entity) edge.apply(g, tx, p))));
        h.put("deleteEdges", many((g, tx, p) -> delete((Entity) edge.apply(g, tx, p)), true));
        h.put("getEdgeAccurate", find((g, tx, p) -> accurate(g, tx, p).get(0)));
        h.put("updateEdgeAccurate", one((g, tx, p) -> {
            Type t = g.type(str(p, "type"), false);
            accurate(g, tx, p).forEach(r -> g.setProperties(t, r, map(p, "property")));
            return null;
        }));
        h.put("deleteEdgeAccurate", one((g, tx, p) -> {
            accurate(g, tx, p).forEach(Relationship::delete);
            return null;
        }));
        h.put("deleteEdgeBySrcDst", one((g, tx, p) -> {
            long limit = p.get("edgeLimit").asLong();
            between(g.vertex(tx, p.get("fromId").asLong()), g.vertex(tx, p.get("toId").asLong()), null)
                    .stream().limit(limit < 0 ? Long.MAX_VALUE : limit).forEach(Relationship::delete);
            return null;
        }));

        for (boolean v : new boolean[]{true, false}) {
            String kind = v ? "Vertex" : "Edge";
            String kinds = v ? "Vertexes" : "Edges";
            h.put("get" + kinds + "ByType", one((g, tx, p) -> {
                Type t = g.type(str(p, "type"), v);
                return g.sorted(t, of(tx, t)).toList();
            }));
            h.put("get" + kind + "Count", one((g, tx, p) -> of(tx, g.type(str(p, "type"), v)).count()));
            h.put("getAll" + kinds, one((g, tx, p) -> all(tx, v).toList()));
            h.put("getAll" + kind + "Count", one((g, tx, p) -> all(tx, v).count()));
        }
        h.put("clearGraph", one((g, tx, p) -> {
            all(tx, false).toList().forEach(Entity::delete);
            all(tx, true).toList().forEach(Entity::delete);
            return null;
        }));
        h.put("deleteGraph", (g, p) -> {
            g.server.deleteGraph(g.name);
            return NONE;
        });

        h.put("cypher", GraphMethods::cypher);
        h.put("getCypherMetrics", (g, p) -> GraphStore.row(new Gson().toJson(runs(g).values().stream()
                .collect(Collectors.toMap(r -> r.query().getTaskId(), Run::query)))));
        h.put("stopCypher", (g, p) -> {
            Run run = runs(g).remove(p.get("taskId").asInt());
            if (run == null) {
                throw new StandInException("NO_TASK", "No Cypher task " + p.get("taskId"));
            }
            run.tx().terminate();
            return NONE;
        });
    }

    /**
     * Runs the work in one transaction; its answer is the records.
     */
    private static Handler one(Op op) {
        return (g, p) -> g.write(tx -> GraphStore.rows(values(g, op.apply(g, tx, p)).stream()));
    }

    /**
     * Like one, but a missing element answers no record.
     */
    private static Handler find(Op op) {
        Handler handler = one(op);
        return (g, p) -> {
            try {
                return handler.handle(g, p);
            } catch (StandInException e) {
                if (e.code.equals("NO_VERTEX") || e.code.equals("NO_EDGE")) {
                    return NONE;
                }
                throw e;
            }
        };
    }

    /**
     * Runs the work on each item "0", "1", ... in a transaction of its own; answers one record
     * [0, element...] or [1, error message] per item, or only the failures.
     */
    private static Handler many(Op op, boolean failuresOnly) {
        return (g, p) -> {
            List<List<Value>> rows = new ArrayList<>();
            for (int i = 0; p.get(String.valueOf(i)) instanceof MapValue item; i++) {
                List<Value> record = new ArrayList<>(List.of(Values.value(0)));
                try {
                    record.addAll(g.write(tx -> values(g, op.apply(g, tx, item.val))));
                    if (failuresOnly) {
                        continue;
                    }
                } catch (RuntimeException e) {
                    record = List.of(Values.value(1), Values.value(String.valueOf(e.getMessage())));
                }
                rows.add(List.of(new ListValue(record)));
            }
            return rows;
        };
    }

    private static List<Value> values(GraphStore g, Object answer) {
        Collection<?> items = answer == null ? List.of() : answer instanceof Collection<?> c ? c : List.of(answer);
        return items.stream().map(o -> value(g, o)).toList();
    }

    /**
     * A node or relationship as its struct, a path or list as a list, a map as a map.
     */
    private static Value value(GraphStore g, Object o) {
        if (o instanceof Node n) {
            return g.nodeValue(n);
        } else if (o instanceof Relationship r) {
            return g.edgeValue(r);
        } else if (o instanceof Iterable<?> items) {
            List<Value> list = new ArrayList<>();
            items.forEach(item -> list.add(value(g, item)));
            return new ListValue(list);
        } else if (o instanceof Map<?, ?> m) {
            Map<String, Value> map = new LinkedHashMap<>();
            m.forEach((k, v) -> map.put(String.valueOf(k), value(g, v)));
            return new MapValue(map);
        }
        return Values.value(o);
    }

    private static String str(Map<String, Value> p, String key) {
        Value v = p.get(key);
        return v == null || v.isNull() ? null : v.asString();
    }

    private static boolean flag(Map<String, Value> p, String key) {
        Value v = p.get(key);
        return v != null && v.asBoolean();
    }

    private static Map<String, Value> map(Map<String, Value> p, String key) {
        return p.get(key) instanceof MapValue m ? m.val : Map.of();
    }

    /**
     * The vertex or edge type that "type" and "isVertex" name.
     */
    private static Type kind(GraphStore g, Map<String, Value> p) {
        return g.type(str(p, "type"), flag(p, "isVertex"));
    }

    private static Type typeOf(GraphStore g, Entity e) {
        return e instanceof Node n ? g.type(n.getLabels().iterator().next().name(), true)
                : g.type(((Relationship) e).getType().name(), false);
    }

    private static Stream<? extends Entity> of(Transaction tx, Type t) {
        return t.vertex ? tx.findNodes(label(t.name)).stream()
                : tx.findRelationships(RelationshipType.withName(t.name)).stream();
    }

    private static Stream<? extends Entity> all(Transaction tx, boolean vertex) {
        return vertex ? tx.getAllNodes().stream() : tx.getAllRelationships().stream();
    }

    private static List<List<Value>> createType(GraphStore g, Map<String, Value> p, boolean vertex) {
        Type t = new Type(str(p, "type"), vertex);
        map(p, "classMap").forEach((k, v) -> t.props.put(k, PropertyType.valueOf(v.asString())));
        if (vertex) {
            t.pkName = str(p, "pkName");
        } else {
            t.fromType = g.type(str(p, "fromType"), true).name;
            t.toType = g.type(str(p, "toType"), true).name;
            t.direct = flag(p, "direct");
            t.allowRepeat = flag(p, "allowRepeat");
        }
        if ((vertex ? g.vertexTypes : g.edgeTypes).putIfAbsent(t.name, t) != null) {
            throw new StandInException("TYPE_EXISTS", "Type exists: " + t.name);
        }
        return NONE;
    }

    /**
     * Drops the type with its vertices (and their edges) or edges.
     */
    private static List<List<Value>> dropType(GraphStore g, Map<String, Value> p, boolean vertex) {
        Type t = g.type(str(p, "type"), vertex);
        g.write(tx -> {
            of(tx, t).toList().forEach(GraphMethods::delete);
            return null;
        });
        (vertex ? g.vertexTypes : g.edgeTypes).remove(t.name);
        return NONE;
    }

    private static Object delete(Entity e) {
        if (e instanceof Node n) {
            n.getRelationships().forEach(Relationship::delete);
        }
        e.delete();
        return null;
    }

    /**
     * The vertex named by "id" or "elementId", else by "primaryKey" and "type".
     */
    private static Node vertex(GraphStore g, Transaction tx, Map<String, Value> p) {
        Value id = p.containsKey("id") ? p.get("id") : p.get("elementId");
        return id != null ? g.vertex(tx, id.asLong()) : end(g, tx, str(p, "type"), str(p, "primaryKey"), false);
    }

    /**
     * The vertex of that type and pk; a missing one is created when create is set.
     */
    private static Node end(GraphStore g, Transaction tx, String type, String pk, boolean create) {
        Node n = g.vertexByPk(tx, type, pk);
        if (n == null && create) {
            n = tx.createNode(label(type));
            n.setProperty(g.type(type, true).pkName, pk);
        } else if (n == null) {
            throw new StandInException("NO_VERTEX", "No " + type + " vertex with pk " + pk);
        }
        return n;
    }

    private static Node putVertex(GraphStore g, Transaction tx, Map<String, Value> p, int mode) {
        Type t = g.type(str(p, "type"), true);
        String pk = str(p, "primaryKey");
        Node n = pk == null ? null : g.vertexByPk(tx, t.name, pk);
        if (n == null) {
            n = tx.createNode(label(t.name));
            if (pk != null) {
                n.setProperty(t.pkName, pk);
            }
        } else if (mode == ADD) {
            throw new StandInException("VERTEX_EXISTS", "A " + t.name + " vertex with pk " + pk + " exists");
        } else if (mode == GET) {
            return n;
        }
        g.setProperties(t, n, map(p, "property"));
        return n;
    }

    /**
     * Adds an edge between the vertices named by ids or by primary keys; the edges of that type
     * already between them refuse it (unless allowRepeat), are answered or are updated.
     */
    private static Object putEdge(GraphStore g, Transaction tx, Map<String, Value> p, int mode) {
        Type t = g.type(str(p, "type"), false);
        boolean byId = p.containsKey("fromId");
        Node from = byId ? g.vertex(tx, p.get("fromId").asLong())
                : end(g, tx, t.fromType, str(p, "fromPrimaryKey"), flag(p, "createFrom"));
        Node to = byId ? g.vertex(tx, p.get("toId").asLong())
                : end(g, tx, t.toType, str(p, "toPrimaryKey"), flag(p, "createTo"));
        if (!from.hasLabel(label(t.fromType)) || !to.hasLabel(label(t.toType))) {
            throw new StandInException("BAD_VERTEX_TYPE", "Edge type " + t.name + " goes from "
                    + t.fromType + " to " + t.toType);
        }
        List<Relationship> old = between(from, to, t);
        if (old.isEmpty() || mode == ADD && t.allowRepeat) {
            Relationship r = from.createRelationshipTo(to, RelationshipType.withName(t.name));
            g.setProperties(t, r, map(p, "property"));
            return r;
        } else if (mode == ADD) {
            throw new StandInException("EDGE_EXISTS", "Edge type " + t.name
                    + " allows one edge between two vertices");
        } else if (mode == MERGE) {
            old.forEach(r -> g.setProperties(t, r, map(p, "property")));
        }
        return old;
    }

    /**
     * The edges from one vertex to the other, of the type (an undirected one either way) or of
     * any type when t is null.
     */
    private static List<Relationship> between(Node from, Node to, Type t) {
        List<Relationship> list = new ArrayList<>();
        (t == null ? from.getRelationships(Direction.OUTGOING) : from.getRelationships(
                t.direct ? Direction.OUTGOING : Direction.BOTH, RelationshipType.withName(t.name)))
                .forEach(r -> {
                    if (r.getOtherNode(from).equals(to)) {
                        list.add(r);
                    }
                });
        return list;
    }

    /**
     * The edges of the type between the vertices of those pks; with edgePkName, those whose
     * property edgePkName is edgePkValue.
     */
    private static List<Relationship> accurate(GraphStore g, Transaction tx, Map<String, Value> p) {
        Type t = g.type(str(p, "type"), false);
        String name = str(p, "edgePkName");
        String value = str(p, "edgePkValue");
        List<Relationship> list = between(end(g, tx, t.fromType, str(p, "fromPrimaryKey"), false),
                end(g, tx, t.toType, str(p, "toPrimaryKey"), false), t);
        if (name != null) {
            list.removeIf(r -> !r.hasProperty(name) || !String.valueOf(r.getProperty(name)).equals(value));
        }
        if (list.isEmpty()) {
            throw new StandInException("NO_EDGE", "No such " + t.name + " edge");
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Run> runs(GraphStore g) {
        return (Map<Integer, Run>) g.state.computeIfAbsent("cypherRuns", k -> new ConcurrentHashMap<>());
    }

    /**
     * Runs the Cypher text (the other parameters are its parameters) in a transaction of its own,
     * listed under a task id while it runs.
     */
    private static List<List<Value>> cypher(GraphStore g, Map<String, Value> p) {
        String cypher = str(p, "cypher");
        int id = ((AtomicInteger) g.state.computeIfAbsent("cypherTask", k -> new AtomicInteger())).incrementAndGet();
        Map<Integer, Run> runs = runs(g);
        Transaction tx = p.containsKey("timeout")
                ? g.db.beginTx(p.get("timeout").asLong(), TimeUnit.MILLISECONDS) : g.db.beginTx();
        runs.put(id, new Run(new CypherQuery(id, cypher, System.currentTimeMillis()), tx));
        try (tx) {
            Map<String, Object> params = new HashMap<>();
            p.forEach((k, v) -> params.put(k, v.asObject()));
            Result result = tx.execute(cypher, params);
            long limit = p.containsKey("defLimit") ? p.get("defLimit").asLong() : Long.MAX_VALUE;
            List<List<Value>> rows = new ArrayList<>();
            while (rows.size() < limit && result.hasNext()) {
                Map<String, Object> record = result.next();
                rows.add(result.columns().stream().map(c -> value(g, record.get(c))).toList());
            }
            result.close();
            tx.commit();
            return rows;
        } catch (RuntimeException e) {
            throw runs.containsKey(id) ? new StandInException("CYPHER_FAILED", String.valueOf(e.getMessage()))
                    : new StandInException("CYPHER_STOPPED", "Cypher task " + id + " was stopped");
        } finally {
            runs.remove(id);
        }
    }
}
