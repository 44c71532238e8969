/*
 * Declares the operations a client runs against one named graph: queries, vertex and edge CRUD by
 * id or by primary key, schema and property edits, counts, neighbour, degree, path and BFS
 * traversals, and cypher monitoring. Vertex ids are long and edge ids are String throughout. The
 * default methods fill in fixed values and forward to the fullest overload, so an implementation
 * only needs the abstract forms. As an AutoCloseable, a Graph can be used in try-with-resources.
 */
package com.dalderel.driver;

import com.dalderel.driver.v1.CypherQuery;
import com.dalderel.driver.v1.StatementResult;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.graph.AddEdgeInfo;
import com.dalderel.driver.v1.graph.AddEdgeResultInfo;
import com.dalderel.driver.v1.graph.AddVertexInfo;
import com.dalderel.driver.v1.graph.AddVertexResultInfo;
import com.dalderel.driver.v1.graph.DeleteEdgeInfo;
import com.dalderel.driver.v1.graph.DeleteResultInfo;
import com.dalderel.driver.v1.graph.DeleteVertexInfo;
import com.dalderel.driver.v1.graph.GetEdgeInfo;
import com.dalderel.driver.v1.graph.GetEdgeResultInfo;
import com.dalderel.driver.v1.graph.GetVertexInfo;
import com.dalderel.driver.v1.graph.GetVertexResultInfo;
import com.dalderel.driver.v1.graph.PropertyType;
import com.dalderel.driver.v1.graph.query.EdgeDegreeInfo;
import com.dalderel.driver.v1.graph.query.bfs.BfsInfo;
import com.dalderel.driver.v1.graph.query.bfs.QueryResult;
import com.dalderel.driver.v1.graph.query.condition.VisitCondition;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Graph extends AutoCloseable {

    String name();

    /**
     * The four executeQuery overloads differ only in whether a timeout, a limit or both are
     * passed; this interface does not say what value is used for an argument that is omitted.
     */
    StatementResult executeQuery(String cql);

    StatementResult executeQuery(String cql, long timeout);

    StatementResult executeQuery(String cql, int limit);

    StatementResult executeQuery(String cql, long timeout, int limit);

    /**
     * Unlike executeQuery, this form takes named parameters as driver Value objects.
     */
    StatementResult executeCypher(String cql, Map<String, Value> parameters);

    /**
     * Returns the ids of every vertex whose primary key is pkValue, whatever its type; the
     * two-argument overload returns the one id in the given type, or null.
     */
    Set<Long> getElementId(String pkValue);

    Long getElementId(String pkValue, String type);

    Vertex getVertexById(long id);

    Vertex getVertexByPk(String pkValue, String type);

    Vertex getOrAddVertex(String pkValue, String type, Map<String, Object> properties);

    /**
     * Returns an iterator rather than a single Edge, so a caller should be ready for zero or more
     * edges.
     */
    Iterator<Edge> getOrAddEdge(long srcId, long dstId, String type, Map<String, Object> properties);

    Vertex addVertex(String pkValue, String type);

    Vertex addVertex(String pkValue, String type, Map<String, Object> properties);

    /**
     * The two updateVertex forms address the vertex either by primary key within a type or by its
     * long id.
     */
    void updateVertex(String pkValue, String type, Map<String, Object> properties);

    void updateVertex(long id, Map<String, Object> properties);

    /**
     * Batch insert; addVertexes and mergeVertexes share the same input list and result type and
     * differ only in the server method called.
     */
    AddVertexResultInfo addVertexes(List<AddVertexInfo> vertexes);

    AddVertexResultInfo mergeVertexes(List<AddVertexInfo> vertexes);

    void deleteVertex(long id);

    void deleteVertex(String pkValue, String type);

    Iterator<Vertex> getVertexesByType(String type);

    Iterator<Vertex> getAllVertexes();

    /**
     * Edge ids are strings here, while vertex ids are longs.
     */
    Edge getEdgeById(String id);

    Edge addEdge(long sourceId, long targetId, String type);

    Edge addEdge(long sourceId, long targetId, String type, Map<String, Object> properties);

    AddEdgeResultInfo addEdges(List<AddEdgeInfo> edges);

    /**
     * Forwards to the six-argument form with createFrom and createTo both false, so both vertices
     * must exist.
     */
    default Edge addEdgeByPk(String fromPk, String toPk, String type, Map<String, Object> properties) {
        return addEdgeByPk(fromPk, false, toPk, false, type, properties);
    }

    /**
     * createFrom and createTo are independent, so either endpoint can be created while the other
     * must already exist.
     */
    Edge addEdgeByPk(String fromPk, boolean createFrom, String toPk, boolean createTo, String type, Map<String, Object> properties);

    /**
     * The Accurate methods name one edge by its type, both endpoint primary keys and an edge
     * primary-key name and value, instead of by edge id.
     */
    Edge getEdgeAccurate(String type, String fromPk, String toPk, String edgePkName, String edgePkValue);

    void deleteEdgeAccurate(String type, String fromPk, String toPk, String edgePkName, String edgePkValue);

    /**
     * Properties here are Map<String, String>, whereas the other update methods take Map<String,
     * Object>.
     */
    void updateEdgeAccurate(String type, String fromPk, String toPk, String edgePkName, String edgePkValue, Map<String, String> properties);

    void updateEdge(String id, Map<String, Object> properties);

    AddEdgeResultInfo addEdgesByPk(List<AddEdgeInfo> edges);

    AddEdgeResultInfo mergeEdgesByPk(List<AddEdgeInfo> edges);

    AddEdgeResultInfo mergeEdges(List<AddEdgeInfo> edges);

    void deleteEdge(String edgeId);

    boolean getEdgeDirect(String type);

    Iterator<Edge> getEdgesByType(String type);

    Iterator<Edge> getAllEdges();

    void createVertexType(String vertexType, String primaryKey, Map<String, PropertyType> properties);

    void dropVertexType(String vertexType);

    Collection<String> getVertexTypes();

    /**
     * isDirect and allowRepeat are fixed when the type is created; editDirect can change direction
     * later.
     */
    void createEdgeType(String edgeType, String sourceType, String targetType, boolean isDirect, boolean allowRepeat, Map<String, PropertyType> properties);

    void dropEdgeType(String edgeType);

    Collection<String> getEdgeTypes();

    String getFromType(String edgeType);

    String getToType(String edgeType);

    /**
     * isVertex selects whether type names a vertex type or an edge type, and the same flag has
     * that meaning in the schema methods below.
     */
    Map<String, PropertyType> getPropertyKeys(String type, boolean isVertex);

    String getPropertyPk(String type);

    /**
     * index asks for an index on the new property at creation; createPropIndex and dropPropIndex
     * manage indexes separately afterwards.
     */
    void createProperty(String type, boolean isVertex, String propName, boolean index, PropertyType propType);

    void dropProperty(String type, boolean isVertex, String propName);

    void editTypeName(String type, boolean isVertex, String newName);

    void editPropertyName(String type, boolean isVertex, String oldName, String newName);

    /**
     * id is typed Object because vertex ids are long and edge ids are String in this interface;
     * isVertex tells which kind is passed.
     */
    void editPropertyValue(boolean isVertex, Object id, String propName, Object propValue);

    /**
     * id follows the same long-or-String rule as editPropertyValue, chosen by isVertex.
     */
    void clearPropertyValue(boolean isVertex, Object id, String propName);

    void editDirect(String edgeType, boolean isDirect);

    void createPropIndex(String type, boolean isVertex, String propName);

    void dropPropIndex(String type, boolean isVertex, String propName);

    /**
     * Each count comes in a per-type form and an All form that takes no type.
     */
    long getVertexCount(String vertexType);

    long getAllVertexCount();

    long getEdgeCount(String edgeType);

    long getAllEdgeCount();

    void deleteGraph();

    void clearGraph();

    /**
     * The path is given as its edges; edgeTypeFilter restricts which edge types may be crossed.
     */
    Iterator<Edge> shortestPath(long startId, long endId, Set<String> edgeTypeFilter);

    default Iterator<Edge> getNeighbor(long elementId) {
        // Defaults are no edge-type filter, Direction.BOTH, no vertex or edge condition and loop
        // edges included; through the six-argument overload, limitEdge also becomes -1.
        return getNeighbor(elementId, null, Direction.BOTH, null, null, true);
    }

    /**
     * This overload always passes limitEdge -1 (every edge) to the full form; callers wanting a
     * limit must use the seven-argument method.
     */
    default Iterator<Edge> getNeighbor(long elementId, Set<String> edgeTypeFilter, Direction direction,
                                       VisitCondition visitCondition, VisitCondition edgeCondition, boolean includeLoopEdge) {
        return getNeighbor(elementId, edgeTypeFilter, direction, -1, visitCondition, edgeCondition, includeLoopEdge);
    }

    /**
     * Fullest form that both default overloads forward to, so implementations put the neighbour
     * lookup here.
     */
    Iterator<Edge> getNeighbor(long elementId, Set<String> edgeTypeFilter, Direction direction, int limitEdge,
                               VisitCondition visitCondition, VisitCondition edgeCondition, boolean includeLoopEdge);

    Iterator<Edge> getNeighborBySrcDst(long srcId, long dstId, Set<String> edgeTypeFilter, Direction direction,
                                       VisitCondition edgeCondition, boolean includeLoopEdge);

    default EdgeDegreeInfo getDegree(long elementId) {
        // Uses the same defaults as the one-argument getNeighbor, but the full getDegree has no
        // limitEdge parameter.
        return getDegree(elementId, null, Direction.BOTH, null, null, true);
    }

    EdgeDegreeInfo getDegree(long elementId, Set<String> edgeTypeFilter, Direction direction,
                             VisitCondition visitCondition, VisitCondition edgeCondition, boolean includeLoopEdge);

    /**
     * Direction, condition and edge-type filter arguments are passed as lists, while depth and the
     * limits are single values; onlyReturnStat, getVertex and getEdge select what the QueryResult
     * carries.
     */
    QueryResult bfsMaster(long startId, int depth, int limitNeighbor, int limitEdge, List<Direction> directs,
                          List<VisitCondition> vertexCondition, List<VisitCondition> edgeCondition, List<Set<String>> edgeTypeFilter,
                          boolean excludeInitVertex, boolean onlyReturnStat, boolean getVertex, boolean getEdge);

    /**
     * Same search as the id-based bfsMaster, but the start vertex is named by primary key and type
     * instead of a long id.
     */
    QueryResult bfsMaster(String pk, String type, int depth, int limitNeighbor, int limitEdge, List<Direction> directs,
                          List<VisitCondition> vertexCondition, List<VisitCondition> edgeCondition, List<Set<String>> edgeTypeFilter,
                          boolean excludeInitVertex, boolean onlyReturnStat, boolean getVertex, boolean getEdge);

    /**
     * Takes the same traversal arguments as bfsMaster but returns a set of vertex ids, with
     * resultVertexType as an extra type-name argument.
     */
    Set<Long> bfsWithResultType(long startId, int depth, int limitNeighbor, int limitEdge, List<Direction> directs,
                                List<VisitCondition> vertexCondition, List<VisitCondition> edgeCondition,
                                List<Set<String>> edgeTypeFilter, Set<String> resultVertexType);

    /**
     * stopBfs takes no id, while stopBfsById takes a String id; listBfs returns BfsInfo entries.
     */
    void stopBfs();

    void stopBfsById(String bfsId);

    Collection<BfsInfo> listBfs();

    void updateSortProperty(String type, boolean isVertex, List<String> propNames);

    /**
     * The batch delete and get methods take lists of info objects and return one aggregate result
     * object for the whole list.
     */
    DeleteResultInfo deleteVertexes(List<DeleteVertexInfo> vertexIds);

    DeleteResultInfo deleteEdges(List<DeleteEdgeInfo> edgeIds);

    GetVertexResultInfo getVertexes(List<GetVertexInfo> vertexIds);

    GetEdgeResultInfo getEdges(List<GetEdgeInfo> edgeIds);

    /**
     * Deletes at most limitNum of the edges between the two vertices; a negative limit deletes
     * them all.
     */
    void deleteEdgeBySrcDst(long srcId, long dstId, int limitNum);

    /**
     * Keys are int cypher ids, the same type stopCypher accepts.
     */
    Map<Integer, CypherQuery> getCypherMetrics();

    void stopCypher(int cypherId);

    /**
     * Redeclared from AutoCloseable, so a Graph can be closed by try-with-resources; DaldeRel
     * hands its driver to the GsGraph it returns.
     */
    void close() throws Exception;
}
