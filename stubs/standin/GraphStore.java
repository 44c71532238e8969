/*
 * Keeps one named graph: its vertices and edges as nodes and relationships of an embedded Neo4j
 * database created in a temporary folder, and its vertex and edge types in in-memory maps. call
 * looks up a handler by method name in a static table that GraphMethods and Traversals fill once,
 * then passes it this graph and the statement's parameters; an unknown name is refused with
 * NO_METHOD. Handlers do their Neo4j work inside write, which commits only when the work returns
 * normally, and turn results into rows through rows, row, nodeValue and edgeValue. An edge id
 * joins the start node id, end node id and relationship id with underscores, and edge checks all
 * three before returning the relationship. close shuts the database down before deleting the
 * folder's files, deepest paths first.
 */
package standin;

import com.dalderel.driver.internal.value.NodeValue;
import com.dalderel.driver.internal.value.RelationshipValue;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.Values;
import com.dalderel.driver.v1.graph.PropertyType;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for one graph of the graph database server: its data lives in an embedded Neo4j
 * database in a temporary folder, its schema in memory. Each statement is answered by the handler
 * registered under its GraphMethod name (GraphMethods, Traversals).
 */
public class GraphStore {

    /**
     * Answers one statement with its records, each a list of fields.
     */
    public interface Handler {
        List<List<Value>> handle(GraphStore graph, Map<String, Value> p);
    }

    /**
     * A vertex or edge type of the schema.
     */
    public static class Type {
        public String name;
        public final boolean vertex;
        public String pkName;
        public final Map<String, PropertyType> props = new LinkedHashMap<>();
        public String fromType;
        public String toType;
        public boolean direct;
        public boolean allowRepeat;
        public final Set<String> indexed = new LinkedHashSet<>();
        public List<String> sortProperties = new ArrayList<>();

        public Type(String name, boolean vertex) {
            this.name = name;
            this.vertex = vertex;
        }
    }

    private static final Map<String, Handler> HANDLERS = new HashMap<>();

    static {
        GraphMethods.register(HANDLERS);
        Traversals.register(HANDLERS);
    }

    public final StandInServer server;
    public final String name;
    public final Map<String, Type> vertexTypes = new ConcurrentHashMap<>();
    public final Map<String, Type> edgeTypes = new ConcurrentHashMap<>();
    /**
     * Per-graph state of the handlers that need some (running Cypher, running BFS).
     */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    private final Path dir;
    private final DatabaseManagementService dbms;
    public final GraphDatabaseService db;

    public GraphStore(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        try {
            dir = Files.createTempDirectory("stand-in-" + name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dbms = new DatabaseManagementServiceBuilder(dir)
                .setConfig(GraphDatabaseSettings.pagecache_memory, 16L << 20)
                .setConfig(BoltConnector.enabled, false)
                .build();
        db = dbms.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
    }

    public List<List<Value>> call(String method, Map<String, Value> p) {
        Handler handler = HANDLERS.get(method);
        if (handler == null) {
            throw new StandInException("NO_METHOD", "The stand-in does not serve " + method);
        }
        return handler.handle(this, p);
    }

    /**
     * Runs the work in one transaction and commits it.
     */
    public <T> T write(Function<Transaction, T> work) {
        try (Transaction tx = db.beginTx()) {
            T result = work.apply(tx);
            tx.commit();
            return result;
        }
    }

    public static List<List<Value>> rows(Stream<? extends Value> values) {
        return values.map(v -> Collections.<Value>singletonList(v)).collect(Collectors.toList());
    }

    public static List<List<Value>> row(Object value) {
        return rows(Stream.of(Values.value(value)));
    }

    public Type type(String type, boolean vertex) {
        Type t = (vertex ? vertexTypes : edgeTypes).get(type);
        if (t == null) {
            throw new StandInException("NO_TYPE", (vertex ? "No vertex type: " : "No edge type: ") + type);
        }
        return t;
    }

    public NodeValue nodeValue(Node node) {
        return new NodeValue(new com.dalderel.driver.v1.types.Node(node.getId(),
                node.getLabels().iterator().next().name(), values(node)));
    }

    public RelationshipValue edgeValue(Relationship rel) {
        return new RelationshipValue(new com.dalderel.driver.v1.types.Relationship(edgeId(rel),
                rel.getStartNode().getId(), rel.getEndNode().getId(), rel.getType().name(), values(rel)));
    }

    public static String edgeId(Relationship rel) {
        return rel.getStartNode().getId() + "_" + rel.getEndNode().getId() + "_" + rel.getId();
    }

    private static Map<String, Value> values(Entity entity) {
        Map<String, Value> map = new LinkedHashMap<>();
        entity.getAllProperties().forEach((k, v) -> map.put(k, Values.value(v)));
        return map;
    }

    public Node vertex(Transaction tx, long id) {
        try {
            return tx.getNodeById(id);
        } catch (NotFoundException e) {
            throw new StandInException("NO_VERTEX", "No vertex with id " + id);
        }
    }

    /**
     * The vertex of that type whose primary key is pk, or null.
     */
    public Node vertexByPk(Transaction tx, String type, String pk) {
        return tx.findNode(Label.label(type(type, true).name), type(type, true).pkName, pk);
    }

    public Relationship edge(Transaction tx, String edgeId) {
        String[] parts = edgeId.split("_");
        try {
            Relationship rel = tx.getRelationshipById(Long.parseLong(parts[2]));
            if (rel.getStartNode().getId() == Long.parseLong(parts[0])
                    && rel.getEndNode().getId() == Long.parseLong(parts[1])) {
                return rel;
            }
        } catch (RuntimeException e) {
            // not found, or not an edge id: answered below
        }
        throw new StandInException("NO_EDGE", "No edge with id " + edgeId);
    }

    /**
     * Sets each property converted to the type's declared PropertyType; an undeclared property
     * is refused.
     */
    public void setProperties(Type type, Entity entity, Map<String, Value> props) {
        props.forEach((key, value) -> entity.setProperty(key, convert(type, key, value.asObject())));
    }

    public Object convert(Type type, String key, Object value) {
        PropertyType propertyType = type.props.get(key);
        if (propertyType == null) {
            throw new StandInException("NO_PROPERTY", "Type " + type.name + " has no property " + key);
        }
        String text = String.valueOf(value);
        try {
            switch (propertyType) {
                case INT:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text.trim());
                case LONG:
                    return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text.trim());
                case DOUBLE:
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text.trim());
                case BOOLEAN:
                    if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                        throw new NumberFormatException(text);
                    }
                    return Boolean.parseBoolean(text);
                default:
                    return text;
            }
        } catch (NumberFormatException e) {
            throw new StandInException("BAD_PROPERTY", "Property " + key + " of " + type.name
                    + " takes " + propertyType + ", not " + text);
        }
    }

    /**
     * The entities in the order of the type's sort properties, those without a value last.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity> Stream<E> sorted(Type type, Stream<E> entities) {
        Comparator<E> order = (a, b) -> 0;
        for (String prop : type.sortProperties) {
            order = order.thenComparing(e -> (Comparable) e.getProperty(prop, null),
                    Comparator.nullsLast(Comparator.naturalOrder()));
        }
        return entities.sorted(order);
    }

    public void close() {
        dbms.shutdown();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // a temporary folder
        }
    }
}
