package com.dalderel.bolt.message.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each constant's name() becomes the method string sent to the server (DaldeRel builds
 * "~void->getGraphs" from it), so renaming a constant changes what is sent.
 */
public enum GraphMethod {
    onInit(0),
    getGraphs(0),
    newGraph(0),
    txStart(0),
    txSuccess(0),
    txFailure(0),
    txClose(0),
    cypher(4),
    getElementId(4),
    getVertexById(4),
    getVertexByPrimaryKey(4),
    getOrAddVertex(3),
    getOrAddEdge(3),
    addVertex(3),
    updateVertex(3),
    addVertexes(3),
    mergeVertexes(3),
    deleteVertex(3),
    deleteVertexes(3),
    getVertexes(4),
    getEdges(4),
    getVertexesByType(4),
    getAllVertexes(4),
    getEdgeById(4),
    addEdge(3),
    addEdges(3),
    deleteEdges(3),
    addEdgeByPrimaryKey(3),
    getEdgeAccurate(3),
    deleteEdgeAccurate(3),
    updateEdgeAccurate(3),
    updateEdge(3),
    mergeEdges(3),
    mergeEdgesByPrimaryKey(3),
    addEdgesByPrimaryKey(3),
    deleteEdge(3),
    getEdgesByType(4),
    getAllEdges(4),
    deleteVertexesAndNeighbor(0),
    deleteEdgeBySrcDstOld(0),
    deleteEdgeBySrcDst(0),
    changeEdgeDst(0),

    createVertexType(3),
    dropVertexType(3),
    getVertexTypes(4),
    createEdgeType(3),
    dropEdgeType(3),
    getEdgeTypes(4),
    getFromType(4),
    getToType(4),
    getEdgeDirect(4),
    getPropertyKeys(4),
    getPrimaryPropertyKey(4),
    createProperty(3),
    dropProperty(3),
    editDirect(2),
    editTypeName(3),
    editPropertyName(3),
    editPropertyValue(3),
    clearPropertyValue(3),
    createPropIndex(1),
    dropPropIndex(1),
    getVertexCount(4),
    getAllVertexCount(4),
    getEdgeCount(4),
    getAllEdgeCount(4),
    deleteGraph(2),
    clearGraph(2),
    shortestPath(4),
    getNeighbor(4),
    getNeighborBySrcDst(4),
    getDegree(4),
    editGraphName(2),
    updateSortProperty(3),

    viewGraphAlgo(0),
    stopBfs(0),
    stopBfsById(0),
    listBfs(0),
    bfsMaster(4),
    bfsWithResultType(4),
    bfsMultiConditionSpecifiedDepth(4),
    ldbcBfs(4),
    bfsDelete(0),
    stopCypher(0),
    getCypherMetrics(4),
    subGraph(4),
    updateVerticesProperty(0),
    updateEdgesProperty(0),
    sjyxAlgo(0);

    /**
     * Fixed per constant at declaration; the constants use values 0 to 4, and getAuthLevel
     * returns it unchanged.
     */
    private int authLevel;

    GraphMethod(int authLevel) {
        this.authLevel = authLevel;
    }

    /**
     * Filled once during class initialisation with every constant in declaration order; nothing
     * adds or removes entries afterwards.
     */
    private static final List<GraphMethod> methods = new ArrayList<>();

    static {
        methods.addAll(Arrays.asList(values()));
    }

    /**
     * True for every constant of this enum; false only for null, since ArrayList.contains(null)
     * finds no null entry.
     */
    public static boolean hasMethod(GraphMethod method) {
        return methods.contains(method);
    }

    public int getAuthLevel() {
        return authLevel;
    }

}
