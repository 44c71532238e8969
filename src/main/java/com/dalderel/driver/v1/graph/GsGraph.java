/*
 * Implements the Graph client interface by turning each graph operation into a named command sent
 * through the driver, then converting the replies into vertex, edge, schema, count and traversal
 * results. Most public methods check their arguments with ValidateUtil, build a map of Values and
 * pass it to run. run puts the graph name in front of the command, adds the open transaction's id
 * when there is one, and opens a new session for each call. Batch methods key each item by its
 * list index as a string and read back lists of [status, payload], which they split into successes
 * and error messages. Iterators are built by wrapping the StatementResult in ValueIterator, while
 * counts, schema data, degree and BFS results are read from the first records or decoded from JSON
 * with Gson.
 */
package com.dalderel.driver.v1.graph;

import static java.util.Collections.singletonMap;

import com.dalderel.bolt.message.graph.GraphMethod;
import com.dalderel.driver.Direction;
import com.dalderel.driver.Edge;
import com.dalderel.driver.Graph;
import com.dalderel.driver.GraphTransaction;
import com.dalderel.driver.Vertex;
import com.dalderel.driver.internal.value.IntegerValue;
import com.dalderel.driver.internal.value.ListValue;
import com.dalderel.driver.internal.value.MapValue;
import com.dalderel.driver.internal.value.NodeValue;
import com.dalderel.driver.internal.value.RelationshipValue;
import com.dalderel.driver.v1.CypherQuery;
import com.dalderel.driver.v1.Driver;
import com.dalderel.driver.v1.Record;
import com.dalderel.driver.v1.Session;
import com.dalderel.driver.v1.StatementResult;
import com.dalderel.driver.v1.Value;
import com.dalderel.driver.v1.Values;
import com.dalderel.driver.v1.exceptions.ClientException;
import com.dalderel.driver.v1.graph.query.EdgeDegreeInfo;
import com.dalderel.driver.v1.graph.query.ResponseElementInfo;
import com.dalderel.driver.v1.graph.query.bfs.BfsInfo;
import com.dalderel.driver.v1.graph.query.bfs.QueryResult;
import com.dalderel.driver.v1.graph.query.condition.VisitCondition;
import com.dalderel.driver.v1.types.Node;
import com.dalderel.driver.v1.types.Relationship;
import com.dalderel.driver.v1.util.GsonUtil;
import com.dalderel.driver.v1.util.ValidateUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Each instance is bound to one graph name and one driver and keeps no session between calls, so
 * its state is only the name, the driver and an optional transaction.
 */
public class GsGraph implements Graph {

  public static final String HEAD_CYPHER = "RETURN 1";
  private final String name;
  /**
   * The driver supplies a fresh session for every run call and is closed by close() and by
   * deleteGraph().
   */
  private Driver driver;
  /**
   * When this is set and open, run writes its id into every map parameter under "~~txId"; while it
   * is null, commands go out without a transaction id.
   */
  private GraphTransaction tx;

  /**
   * The name becomes the prefix of every command string that run builds, so all calls made through
   * this object are sent against that one name.
   */
  public GsGraph(String name, Driver driver) {
    this.name = name;
    this.driver = driver;
  }

  public StatementResult run(GraphMethod method, Value parameter) {
    // The transaction id is written into the caller's MapValue itself, so a parameter object that
    // is reused later still carries "~~txId". Parameters that are not a MapValue are sent without
    // it.
    if (tx != null && tx.isOpen() && parameter instanceof MapValue) {
      MapValue paramMap = (MapValue) parameter;
      paramMap.val.put("~~txId", Values.value(tx.txId()));
    }

    // A new session is opened for each command and closed by try-with-resources when this method
    // returns, after session.run has produced the result that is handed back.
    try (Session session = session()) {
      // The command is the graph name, "->" and the method's string form. For example, a graph
      // named g and a method whose string form is getVertexById give "g->getVertexById".
      String command = name + "->" + method;
      return session.run(command, parameter);
    }
  }

  private Session session() {
    return driver.session();
  }

  @Override
  public StatementResult executeQuery(String cypher) {
    // A fresh mutable map is required here because executeCypher adds the "cypher" entry to the
    // map it receives.
    Map<String, Value> parameters = new HashMap<>();
    return executeCypher(cypher, parameters);
  }

  @Override
  public StatementResult executeQuery(String cypher, long timeout) {
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("timeout", Values.value(timeout));
    return executeCypher(cypher, parameters);
  }

  @Override
  public StatementResult executeQuery(String cypher, int defLimit) {
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("defLimit", Values.value(defLimit));
    return executeCypher(cypher, parameters);
  }

  @Override
  public StatementResult executeQuery(String cypher, long timeout, int defLimit) {
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("timeout", Values.value(timeout));
    parameters.put("defLimit", Values.value(defLimit));
    return executeCypher(cypher, parameters);
  }

  @Override
  public StatementResult executeCypher(String cypher, Map<String, Value> parameters) {
    // The statement text is put into the caller's map under "cypher", so that map must be mutable
    // and still holds the entry after the call. Any "cypher" key already in it is overwritten.
    parameters.put("cypher", Values.value(cypher));
    return run(GraphMethod.cypher, Values.value(parameters));
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public void stopCypher(int taskId) {
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("taskId", Values.value(taskId));
    run(GraphMethod.stopCypher, Values.value(parameters));
  }

  @Override
  public void close() {
    driver.close();
  }


  @Override
  public Set<Long> getElementId(String pkValue) {
    ValidateUtil.isEmptyString("主键值", pkValue);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("primaryKey", Values.value(pkValue));
    // Sends an empty type instead of a type name. The first column of every record is collected
    // into a set, so ids 7, 9, 7 give {7, 9}.
    parameters.put("type", Values.value(""));
    StatementResult result = run(GraphMethod.getElementId, Values.value(parameters));

    // When there are no records, an immutable empty set is returned instead of a collected one.
    if (result.hasNext()) {
      return result.list().stream().map(record -> record.get(0).asLong()).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  @Override
  public Long getElementId(String pkValue, String type) {
    ValidateUtil.isEmptyString("主键值", pkValue);
    ValidateUtil.isEmptyString("类型名", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("primaryKey", Values.value(pkValue));
    parameters.put("type", Values.value(type));
    StatementResult result = run(GraphMethod.getElementId, Values.value(parameters));

    if (result.hasNext()) {
      return result.next().get(0).asLong();
    }
    return null;
  }


  @Override
  public Vertex getVertexById(long id) {
    ValidateUtil.id(id);
    Value parameters = Values.value(singletonMap("id", Values.value(id)));
    StatementResult result = run(GraphMethod.getVertexById, parameters);
    if (result.hasNext()) {
      Value value = result.next().get(0);
      if (value.isNull()) {
        return null;
      }
      Node node = value.asNode();
      return new GsVertex(node, this);
    }

    return null;
  }

  @Override
  public Vertex getVertexByPk(String pkValue, String type) {
    ValidateUtil.isEmptyString("主键值", pkValue);
    ValidateUtil.isEmptyString("类型名", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("primaryKey", Values.value(pkValue));
    parameters.put("type", Values.value(type));
    StatementResult result = run(GraphMethod.getVertexByPrimaryKey, Values.value(parameters));

    if (result.hasNext()) {
      Value value = result.next().get(0);
      if (value.isNull()) {
        return null;
      }
      Node node = value.asNode();
      return new GsVertex(node,this);
    }

    return null;
  }

  @Override
  public Vertex getOrAddVertex(String pkValue, String type, Map<String, Object> propertyMap) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyString("主键值", pkValue);
    Map<String, Value> parameters = new HashMap<>();

    parameters.put("primaryKey", Values.value(pkValue));
    parameters.put("type", Values.value(type));

    // Unlike getOrAddEdge, property values are flattened to strings with toString, so each value
    // must be non-null and its type is not kept: the Integer 42 is sent as "42". A null
    // propertyMap sends an empty map.
    Map<String, String> v = new HashMap<>();
    if (propertyMap != null) {
      for (Entry<String, Object> entry : propertyMap.entrySet()) {
        v.put(entry.getKey(), entry.getValue().toString());
      }
    }
    parameters.put("property", Values.value(v));

    StatementResult result = run(GraphMethod.getOrAddVertex, Values.value(parameters));

    // Only the first record is turned into a vertex; a reply with no records returns null.
    if (result.hasNext()) {
      Node node = result.next().get(0).asNode();
      return new GsVertex(node, this);
    }

    return null;
  }

  @Override
  public Iterator<Edge> getOrAddEdge(long fromId, long toId, String type, Map<String, Object> properties) {
    ValidateUtil.id(fromId);
    ValidateUtil.id(toId);
    ValidateUtil.isEmptyString("类型", type);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("fromId", Values.value(fromId));
    parameters.put("type", Values.value(type));
    parameters.put("toId", Values.value(toId));

    // properties must be non-null because its size is read directly. Values keep their types
    // through Values.value instead of being turned into strings as in the vertex methods.
    Map<String, Value> asValues = new HashMap<>(properties.size());
    for (Entry<String, Object> entry : properties.entrySet()) {
      asValues.put(entry.getKey(), Values.value(entry.getValue()));
    }
    parameters.put("property", new MapValue(asValues));


    StatementResult result = run(GraphMethod.getOrAddEdge, Values.value(parameters));
    // The StatementResult is handed to ValueIterator together with this graph, and Edge objects
    // are produced from it; this method reads no records itself.
    return new ValueIterator<>(result, this);
  }

  @Override
  public Vertex addVertex(String pkValue, String type) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyPK("主键值", pkValue);
    Map<String, Value> parameters = new HashMap<>();
    // primaryKey is added only when pkValue is non-null, so a null key that isEmptyPK accepts goes
    // out as an absent entry. property is always present, here as an empty map.
    if (pkValue != null) {
      parameters.put("primaryKey", Values.value(pkValue));
    }
    parameters.put("type", Values.value(type));
    Map<String, String> v = new HashMap<>();
    parameters.put("property", Values.value(v));
    StatementResult result = run(GraphMethod.addVertex, Values.value(parameters));

    if (result.hasNext()) {
      Node node = result.next().get(0).asNode();
      return new GsVertex(node, this);
    }

    return null;
  }

  @Override
  public Vertex addVertex(String pkValue, String type, Map<String, Object> property) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyPK("主键值", pkValue);
    Map<String, Value> parameters = new HashMap<>();
    if (pkValue != null) {
      parameters.put("primaryKey", Values.value(pkValue));
    }
    parameters.put("type", Values.value(type));
    Map<String, String> v = new HashMap<>();
    if (property != null) {
      for (Entry<String, Object> entry : property.entrySet()) {
        v.put(entry.getKey(), entry.getValue().toString());
      }
    }
    parameters.put("property", Values.value(v));
    StatementResult result = run(GraphMethod.addVertex, Values.value(parameters));

    if (result.hasNext()) {
      Node node = result.next().get(0).asNode();
      return new GsVertex(node, this);
    }

    return null;
  }

  @Override
  public void updateVertex(String pkValue, String type, Map<String, Object> property) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyPK("主键值", pkValue);
    Map<String, Value> parameters = new HashMap<>();
    if (pkValue != null) {
      parameters.put("primaryKey", Values.value(pkValue));
    }
    parameters.put("type", Values.value(type));
    Map<String, String> v = new HashMap<>();
    if (property != null) {
      for (Entry<String, Object> entry : property.entrySet()) {
        v.put(entry.getKey(), entry.getValue().toString());
      }
    }
    parameters.put("property", Values.value(v));
    StatementResult result = run(GraphMethod.updateVertex, Values.value(parameters));
    // list() reads the reply to the end before the method returns; the records themselves are not
    // used.
    result.list();
  }

  @Override
  public void updateVertex(long elementId, Map<String, Object> property) {
    ValidateUtil.id(elementId);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("elementId", Values.value(elementId));
    Map<String, String> v = new HashMap<>();
    if (property != null) {
      for (Entry<String, Object> entry : property.entrySet()) {
        v.put(entry.getKey(), entry.getValue().toString());
      }
    }
    parameters.put("property", Values.value(v));
    StatementResult result = run(GraphMethod.updateVertex, Values.value(parameters));
    result.list();
  }

  /**
   * Builds one nested map per item, keyed by its list index as a string, so a three-item list
   * gives keys "0", "1" and "2". Every item is checked here, before run is called, and an empty
   * list gives an empty map.
   */
  private Map<String, Value> initVertexInfoList(List<AddVertexInfo> list) {
    ValidateUtil.isNull("列表", list);
    Map<String, Value> parameters = new HashMap<>();

    for (int i = 0; i < list.size(); i++) {
      AddVertexInfo info = list.get(i);
      ValidateUtil.isNull("列表中的项", info);
      ValidateUtil.isEmptyString("类型", info.getType());
      ValidateUtil.isEmptyPK("主键值", info.getPk());
      String pk = info.getPk();
      String type = info.getType();
      Map<String, Object> property = info.getProperty();
      Map<String, Value> parameter = new HashMap<>();
      if (pk != null) {
        parameter.put("primaryKey", Values.value(pk));
      }
      parameter.put("type", Values.value(type));
      Map<String, String> v = new HashMap<>();
      if (property != null) {
        for (Entry<String, Object> entry : property.entrySet()) {
          v.put(entry.getKey(), entry.getValue().toString());
        }
      }
      parameter.put("property", Values.value(v));
      // Because a HashMap keeps no order, the index string is the only thing that ties an entry to
      // its position in the list.
      parameters.put(i + "", Values.value(parameter));
    }
    return parameters;
  }

  /**
   * Each record's first column is a list of [status, payload]: status 0 means the payload is a
   * node, and any other status means it is an error message. For example, records [0, node] and
   * [1, "msg"] give one vertex and one exception. The two lists are filled separately, so their
   * indexes do not line up with each other or with the input positions.
   */
  private AddVertexResultInfo sendVertexesOperate(GraphMethod graphMethod,
                                                  Map<String, Value> parameters) {
    List<Vertex> vertexes = new ArrayList<>();
    List<String> exceptions = new ArrayList<>();
    StatementResult result = run(graphMethod, Values.value(parameters));

    while (result.hasNext()) {
      ListValue record = (ListValue) result.next().get(0);
      int status = record.get(0).asInt();
      if (status == 0) {
        Node node = record.get(1).asNode();
        vertexes.add(new GsVertex(node,this));
      } else {
        exceptions.add(record.get(1).asString());
      }
    }
    return new AddVertexResultInfo(vertexes, exceptions);
  }

  @Override
  public AddVertexResultInfo addVertexes(List<AddVertexInfo> list) {
    Map<String, Value> parameters = initVertexInfoList(list);
    return sendVertexesOperate(GraphMethod.addVertexes, parameters);
  }


  @Override
  public AddVertexResultInfo mergeVertexes(List<AddVertexInfo> list) {
    Map<String, Value> parameters = initVertexInfoList(list);
    return sendVertexesOperate(GraphMethod.mergeVertexes, parameters);
  }

  @Override
  public void deleteVertex(long elementId) {
    ValidateUtil.id(elementId);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("id", Values.value(elementId));

    StatementResult result = run(GraphMethod.deleteVertex, Values.value(parameters));
    result.list();
  }

  @Override
  public void deleteVertex(String pkValue, String type) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyString("主键值", pkValue);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("primaryKey", Values.value(pkValue));
    parameters.put("type", Values.value(type));

    StatementResult result = run(GraphMethod.deleteVertex, Values.value(parameters));
    result.list();
  }


  @Override
  public Iterator<Vertex> getVertexesByType(String type) {
    ValidateUtil.isEmptyString("类型", type);
    Value parameters = Values.value(singletonMap("type", Values.value(type)));
    StatementResult result = run(GraphMethod.getVertexesByType, parameters);
    return new ValueIterator<>(result, this);
  }


  @Override
  public Iterator<Vertex> getAllVertexes() {
    StatementResult result = run(GraphMethod.getAllVertexes, Values.EmptyMap);
    return new ValueIterator<>(result, this);
  }


  @Override
  public Edge getEdgeById(String edgeId) {
    ValidateUtil.isNullOrEmpty("id", edgeId);
    ValidateUtil.edgeId(edgeId);
    Value parameters = Values.value(singletonMap("id", Values.value(edgeId)));
    StatementResult result = run(GraphMethod.getEdgeById, parameters);
    if (result.hasNext()) {
      Value value = result.next().get(0);
      if (value.isNull()) {
        return null;
      }
      return new GsEdge(value.asRelationship(), this);
    }

    return null;
  }


  @Override
  public Edge addEdge(long fromId, long toId, String type) {
    ValidateUtil.id(fromId);
    ValidateUtil.id(toId);
    ValidateUtil.isEmptyString("类型", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("fromId", Values.value(fromId));
    parameters.put("type", Values.value(type));
    parameters.put("toId", Values.value(toId));
    Map<String, String> v = new HashMap<>();
    parameters.put("property", Values.value(v));
    StatementResult result = run(GraphMethod.addEdge, Values.value(parameters));

    if (result.hasNext()) {
      Relationship relationship = result.next().get(0).asRelationship();
      return new GsEdge(relationship,this);
    }

    return null;
  }


  @Override
  public Edge addEdge(long fromId, long toId, String type, Map<String, Object> property) {
    ValidateUtil.id(fromId);
    ValidateUtil.id(toId);
    ValidateUtil.isEmptyString("类型", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("fromId", Values.value(fromId));
    parameters.put("type", Values.value(type));
    parameters.put("toId", Values.value(toId));
    Map<String, String> v = new HashMap<>();
    if (property != null) {
      for (Entry<String, Object> entry : property.entrySet()) {
        v.put(entry.getKey(), entry.getValue().toString());
      }
    }
    parameters.put("property", Values.value(v));
    StatementResult result = run(GraphMethod.addEdge, Values.value(parameters));

    if (result.hasNext()) {
      Relationship relationship = result.next().get(0).asRelationship();
      return new GsEdge(relationship, this);
    }

    return null;
  }

  @Override
  public AddEdgeResultInfo addEdges(List<AddEdgeInfo> list) {
    ValidateUtil.isNull("列表", list);
    Map<String, Value> parameters = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      AddEdgeInfo info = list.get(i);
      ValidateUtil.isNull("列表中的项", info);
      Long fromId = info.getFromId();
      Long toId = info.getToId();
      String type = info.getType();
      Map<String, Object> property = info.getProperty();
      ValidateUtil.id(fromId);
      ValidateUtil.id(toId);
      ValidateUtil.isEmptyString("类型", type);
      Map<String, Value> parameter = new HashMap<>();
      parameter.put("fromId", Values.value(fromId));
      parameter.put("type", Values.value(type));
      parameter.put("toId", Values.value(toId));
      Map<String, String> v = new HashMap<>();
      if (property != null) {
        for (Entry<String, Object> entry : property.entrySet()) {
          v.put(entry.getKey(), entry.getValue().toString());
        }
      }
      parameter.put("property", Values.value(v));
      parameters.put(i + "", Values.value(parameter));
    }
    return sendEdgesOperate(GraphMethod.addEdges, parameters);
  }

  /**
   * Builds the parameter map for one edge addressed by the primary keys of its end vertices.
   * createFrom and createTo are passed through as booleans. Properties are converted by
   * ValidateUtil.initProperty rather than by the inline toString loop used elsewhere.
   */
  private Map<String, Value> initEdgeByPkInfo(String fromPk, boolean createFrom, String toPk,
                                              boolean createTo, String type,
                                              Map<String, Object> property) {
    ValidateUtil.isEmptyString("起始点主键值", fromPk);
    ValidateUtil.isEmptyString("终止点主键值", toPk);
    ValidateUtil.isEmptyString("类型", type);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("fromPrimaryKey", Values.value(fromPk));
    parameters.put("type", Values.value(type));
    parameters.put("toPrimaryKey", Values.value(toPk));
    parameters.put("createFrom", Values.value(createFrom));
    parameters.put("createTo", Values.value(createTo));
    Map<String, String> v = ValidateUtil.initProperty(property);
    parameters.put("property", Values.value(v));
    return parameters;
  }

  /**
   * Each item is checked here and again inside initEdgeByPkInfo. The result maps index strings to
   * one map per edge.
   */
  private Map<String, Value> initEdgesByPkInfoList(List<AddEdgeInfo> list) {
    ValidateUtil.isNull("列表", list);
    Map<String, Value> parameters = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      AddEdgeInfo info = list.get(i);
      ValidateUtil.isNull("列表中的项", info);
      String fromPk = info.getFromPk();
      String toPk = info.getToPk();
      ValidateUtil.isEmptyString("起始点主键值", fromPk);
      ValidateUtil.isEmptyString("终止点主键值", toPk);
      boolean createFrom = info.isCreateFrom();
      boolean createTo = info.isCreateTo();
      String type = info.getType();
      ValidateUtil.isEmptyString("边类型", type);
      Map<String, Object> property = info.getProperty();
      Map<String, Value> parameter = initEdgeByPkInfo(fromPk, createFrom, toPk, createTo, type,
              property);
      parameters.put(i + "", Values.value(parameter));
    }
    return parameters;
  }

  /**
   * A successful record can carry several edges, because every column after the status is read as
   * a relationship: [0, e1, e2] adds two edges. A failed record adds only its column 1 message.
   * This differs from getEdges, which reads a single edge from each successful record.
   */
  private AddEdgeResultInfo sendEdgesOperate(GraphMethod graphMethod,
                                             Map<String, Value> parameters) {
    List<Edge> edges = new ArrayList<>();
    List<String> exceptions = new ArrayList<>();
    StatementResult result = run(graphMethod, Values.value(parameters));

    while (result.hasNext()) {
      ListValue record = (ListValue) result.next().get(0);
      int status = record.get(0).asInt();
      if (status == 0) {
        int size = record.size();
        for (int index = 1; index < size; index++) {
          Relationship relationship = record.get(index).asRelationship();
          edges.add(new GsEdge(relationship,this));
        }
      } else {
        exceptions.add(record.get(1).asString());
      }
    }
    return new AddEdgeResultInfo(edges, exceptions);
  }

  @Override
  public Edge addEdgeByPk(String fromPk, boolean createFrom, String toPk, boolean createTo,
                          String type, Map<String, Object> property) {
    Map<String, Value> parameters = initEdgeByPkInfo(fromPk, createFrom, toPk, createTo, type,
            property);
    StatementResult result = run(GraphMethod.addEdgeByPrimaryKey, Values.value(parameters));

    if (result.hasNext()) {
      Relationship relationship = result.next().get(0).asRelationship();
      return new GsEdge(relationship, this);
    }

    return null;
  }


  @Override
  public Edge getEdgeAccurate(String eType, String pkFrom, String pkTo, String edgePkName,
                              String edgePkValue) {
    ValidateUtil.isEmptyString("类型", eType);
    ValidateUtil.isEmptyString("起始点主键值", pkFrom);
    ValidateUtil.isEmptyString("终止点主键值", pkTo);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("fromPrimaryKey", Values.value(pkFrom));
    parameters.put("type", Values.value(eType));
    parameters.put("toPrimaryKey", Values.value(pkTo));

    // edgePkName decides whether the edge key pair is sent. When it is null, neither name nor
    // value is included and edgePkValue is ignored; a non-null name is sent together with whatever
    // value was given.
    if (edgePkName != null) {
      parameters.put("edgePkName", Values.value(edgePkName));
      parameters.put("edgePkValue", Values.value(edgePkValue));
    }

    StatementResult result = run(GraphMethod.getEdgeAccurate, Values.value(parameters));
    if (result.hasNext()) {
      Relationship relationship = result.next().get(0).asRelationship();
      return new GsEdge(relationship, this);
    }

    return null;
  }

  @Override
  public void deleteEdgeAccurate(String eType, String pkFrom, String pkTo, String edgePkName,
                                 String edgePkValue) {
    ValidateUtil.isEmptyString("类型", eType);
    ValidateUtil.isEmptyString("起始点主键值", pkFrom);
    ValidateUtil.isEmptyString("终止点主键值", pkTo);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("fromPrimaryKey", Values.value(pkFrom));
    parameters.put("type", Values.value(eType));
    parameters.put("toPrimaryKey", Values.value(pkTo));

    if (edgePkName != null) {
      parameters.put("edgePkName", Values.value(edgePkName));
      parameters.put("edgePkValue", Values.value(edgePkValue));
    }
    StatementResult result = run(GraphMethod.deleteEdgeAccurate, Values.value(parameters));
    result.list();
  }


  @Override
  public void updateEdgeAccurate(String eType, String pkFrom, String pkTo, String edgePkName,
                                 String edgePkValue, Map<String, String> propMap) {
    ValidateUtil.isEmptyString("类型", eType);
    ValidateUtil.isEmptyString("起始点主键值", pkFrom);
    ValidateUtil.isEmptyString("终止点主键值", pkTo);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("fromPrimaryKey", Values.value(pkFrom));
    parameters.put("type", Values.value(eType));
    parameters.put("toPrimaryKey", Values.value(pkTo));

    if (edgePkName != null) {
      parameters.put("edgePkName", Values.value(edgePkName));
      parameters.put("edgePkValue", Values.value(edgePkValue));
    }
    // A null or empty propMap is rejected with a ClientException before any request is sent. The
    // map is passed as it is because its values are already strings.
    if (propMap == null || propMap.size() == 0) {
      throw new ClientException("需更新属性为空");
    }

    parameters.put("property", Values.value(propMap));
    StatementResult result = run(GraphMethod.updateEdgeAccurate, Values.value(parameters));
    result.list();
  }

  @Override
  public void updateEdge(String edgeId, Map<String, Object> properties) {
    // The false flag selects the edge form of id checking; editPropertyValue passes the same flag
    // as isVertex.
    ValidateUtil.id(edgeId, false);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("edgeId", Values.value(edgeId));

    // properties must be non-null because its size is read directly; values keep their types
    // through Values.value.
    Map<String, Value> asValues = new HashMap<>(properties.size());
    for (Entry<String, Object> entry : properties.entrySet()) {
      asValues.put(entry.getKey(), Values.value(entry.getValue()));
    }
    parameters.put("property", new MapValue(asValues));

    StatementResult result = run(GraphMethod.updateEdge, Values.value(parameters));
    result.list();
  }

  @Override
  public AddEdgeResultInfo addEdgesByPk(List<AddEdgeInfo> list) {
    Map<String, Value> parameters = initEdgesByPkInfoList(list);
    return sendEdgesOperate(GraphMethod.addEdgesByPrimaryKey, parameters);
  }

  @Override
  public AddEdgeResultInfo mergeEdgesByPk(List<AddEdgeInfo> list) {
    Map<String, Value> parameters = initEdgesByPkInfoList(list);
    return sendEdgesOperate(GraphMethod.mergeEdgesByPrimaryKey, parameters);
  }

  @Override
  public AddEdgeResultInfo mergeEdges(List<AddEdgeInfo> list) {
    ValidateUtil.isNull("列表", list);
    Map<String, Value> parameters = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      AddEdgeInfo info = list.get(i);
      ValidateUtil.isNull("列表中的项", info);
      ValidateUtil.id(info.getFromId());
      ValidateUtil.id(info.getToId());
      ValidateUtil.isEmptyString("边类型", info.getType());
      Map<String, String> v = ValidateUtil.initProperty(info.getProperty());
      Map<String, Value> parameter = new HashMap<>();
      parameter.put("fromId", Values.value(info.getFromId()));
      parameter.put("type", Values.value(info.getType()));
      parameter.put("toId", Values.value(info.getToId()));
      parameter.put("createFrom", Values.value(info.isCreateFrom()));
      parameter.put("createTo", Values.value(info.isCreateTo()));
      parameter.put("property", Values.value(v));
      parameters.put(i + "", Values.value(parameter));
    }
    return sendEdgesOperate(GraphMethod.mergeEdges, parameters);
  }

  @Override
  public void deleteEdge(String edgeId) {
    ValidateUtil.edgeId(edgeId);
    Value parameters = Values.value(singletonMap("id", Values.value(edgeId)));
    StatementResult result = run(GraphMethod.deleteEdge, parameters);
    result.list();
  }


  @Override
  public boolean getEdgeDirect(String type) {
    ValidateUtil.isEmptyString("类型", type);

    Value parameters = Values.value(singletonMap("type", Values.value(type)));
    StatementResult result = run(GraphMethod.getEdgeDirect, parameters);

    if (result.hasNext()) {
      return result.next().get(0).asBoolean();
    }
    return false;
  }

  @Override
  public Iterator<Edge> getEdgesByType(String type) {
    ValidateUtil.isEmptyString("类型", type);

    Value parameters = Values.value(singletonMap("type", Values.value(type)));
    StatementResult result = run(GraphMethod.getEdgesByType, parameters);

    return new ValueIterator<>(result, this);
  }

  @Override
  public Iterator<Edge> getAllEdges() {
    StatementResult result = run(GraphMethod.getAllEdges, Values.EmptyMap);
    return new ValueIterator<>(result, this);
  }


  @Override
  public void createVertexType(String type, String pk, Map<String, PropertyType> classMap) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyString("主键名", pk);
    ValidateUtil.classMap(classMap);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("pkName", Values.value(pk));
    Map<String, String> v = new HashMap<>();
    if (classMap != null) {
      for (Entry<String, PropertyType> entry : classMap.entrySet()) {
        v.put(entry.getKey(), entry.getValue().toString());
      }
    }
    parameters.put("classMap", Values.value(v));

    StatementResult result = run(GraphMethod.createVertexType, Values.value(parameters));
    result.list();
  }

  @Override
  public void dropVertexType(String type) {
    ValidateUtil.isEmptyString("类型", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("isVertex", Values.value(true));
    StatementResult result = run(GraphMethod.dropVertexType, Values.value(parameters));
    result.list();
  }

  @Override
  public Collection<String> getVertexTypes() {
    StatementResult result = run(GraphMethod.getVertexTypes, Values.EmptyMap);
    return result.list().stream().map(record -> record.get(0).asString()).collect(Collectors.toSet());
  }

  @Override
  public void createEdgeType(String type, String fromType, String toType, boolean direct,
                             boolean allowRepeat, Map<String, PropertyType> classMap) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyString("起始点类型名", fromType);
    ValidateUtil.isEmptyString("终止点类型名", toType);
    ValidateUtil.classMap(classMap);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("fromType", Values.value(fromType));
    parameters.put("toType", Values.value(toType));
    parameters.put("direct", Values.value(direct));
    parameters.put("allowRepeat", Values.value(allowRepeat));
    Map<String, String> v = new HashMap<>();
    if (classMap != null) {
      for (Entry<String, PropertyType> entry : classMap.entrySet()) {
        v.put(entry.getKey(), entry.getValue().toString());
      }
    }
    parameters.put("classMap", Values.value(v));

    StatementResult result = run(GraphMethod.createEdgeType, Values.value(parameters));
    result.list();
  }

  @Override
  public void dropEdgeType(String type) {
    ValidateUtil.isEmptyString("类型", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("isVertex", Values.value(false));
    StatementResult result = run(GraphMethod.dropEdgeType, Values.value(parameters));
    result.list();
  }


  @Override
  public Collection<String> getEdgeTypes() {
    StatementResult result = run(GraphMethod.getEdgeTypes, Values.EmptyMap);
    return result.list().stream().map(record -> record.get(0).asString()).collect(Collectors.toSet());
  }

  @Override
  public String getFromType(String edgeType) {
    ValidateUtil.isEmptyString("类型", edgeType);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(edgeType));
    StatementResult result = run(GraphMethod.getFromType, Values.value(parameters));

    if (result.hasNext()) {
      return result.next().get(0).asString();
    }

    return null;
  }

  @Override
  public String getToType(String edgeType) {
    ValidateUtil.isEmptyString("类型", edgeType);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(edgeType));
    StatementResult result = run(GraphMethod.getToType, Values.value(parameters));

    if (result.hasNext()) {
      return result.next().get(0).asString();
    }

    return null;
  }


  @Override
  public Map<String, PropertyType> getPropertyKeys(String type, boolean isVertex) {
    ValidateUtil.isEmptyString("类型", type);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("isVertex", Values.value(isVertex));
    StatementResult result = run(GraphMethod.getPropertyKeys, Values.value(parameters));

    if (result.hasNext()) {
      String str = result.next().get(0).asString();
      return new Gson().fromJson(str, new TypeToken<Map<String, PropertyType>>() {
      }.getType());
    }

    return null;
  }

  @Override
  public Map<Integer, CypherQuery> getCypherMetrics() {
    Map<String, Value> parameters = new HashMap<>();
    StatementResult result = run(GraphMethod.getCypherMetrics, Values.value(parameters));

    if (result.hasNext()) {
      String str = result.next().get(0).asString();
      return new Gson()
              .fromJson(str, new TypeToken<Map<Integer, CypherQuery>>() {
              }.getType());
    }

    return null;
  }

  @Override
  public String getPropertyPk(String type) {
    ValidateUtil.isEmptyString("类型", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    StatementResult result = run(GraphMethod.getPrimaryPropertyKey, Values.value(parameters));

    if (result.hasNext()) {
      return result.next().get(0).asString();
    }

    return null;
  }


  @Override
  public void createProperty(String type, boolean isVertex, String propertyName, boolean index,
                             PropertyType classType) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyString("属性名", propertyName);
    ValidateUtil.isNull("属性类型", classType);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("isVertex", Values.value(isVertex));
    parameters.put("propertyName", Values.value(propertyName));
    parameters.put("isIndex", Values.value(index));
    parameters.put("propertyType", Values.value(classType.toString()));
    StatementResult result = run(GraphMethod.createProperty, Values.value(parameters));
    result.list();
  }

  @Override
  public void dropProperty(String type, boolean isVertex, String propertyName) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyString("属性名称", propertyName);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("isVertex", Values.value(isVertex));
    parameters.put("propertyName", Values.value(propertyName));

    StatementResult result = run(GraphMethod.dropProperty, Values.value(parameters));
    result.list();
  }

  @Override
  public void editTypeName(String type, boolean isVertex, String newType) {
    ValidateUtil.isEmptyString("原类型", type);
    ValidateUtil.isEmptyString("新类型", newType);
    if (type.equals(newType)) {
      throw new ClientException("新旧类型名不能相同");
    }

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("isVertex", Values.value(isVertex));
    parameters.put("oldType", Values.value(type));
    parameters.put("newType", Values.value(newType));
    StatementResult result = run(GraphMethod.editTypeName, Values.value(parameters));
    result.list();
  }

  @Override
  public void editPropertyName(String type, boolean isVertex, String oriName, String newName) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyString("原属性名", oriName);
    ValidateUtil.isEmptyString("新属性名", newName);

    if (oriName.equals(newName)) {
      throw new ClientException("新旧属性名不能相同");
    }

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("isVertex", Values.value(isVertex));
    parameters.put("oldPropName", Values.value(oriName));
    parameters.put("newPropName", Values.value(newName));
    StatementResult result = run(GraphMethod.editPropertyName, Values.value(parameters));
    result.list();
  }

  @Override
  public void editPropertyValue(boolean isVertex, Object id, String property, Object value) {
    ValidateUtil.id(id, isVertex);
    ValidateUtil.isEmptyString("属性名", property);
    ValidateUtil.isNull("属性值", value);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("isVertex", Values.value(isVertex));
    parameters.put("id", Values.value(id));
    parameters.put("property", Values.value(property));
    parameters.put("data", Values.value(value));
    StatementResult result = run(GraphMethod.editPropertyValue, Values.value(parameters));
    result.list();
  }

  @Override
  public void clearPropertyValue(boolean isVertex, Object id, String property) {
    ValidateUtil.id(id, isVertex);
    ValidateUtil.isEmptyString("属性名", property);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("isVertex", Values.value(isVertex));
    parameters.put("id", Values.value(id));
    parameters.put("property", Values.value(property));
    StatementResult result = run(GraphMethod.clearPropertyValue, Values.value(parameters));
    result.list();
  }

  @Override
  public void editDirect(String type, boolean direct) {
    ValidateUtil.isEmptyString("类型", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("direct", Values.value(direct));

    StatementResult result = run(GraphMethod.editDirect, Values.value(parameters));
    result.list();
  }

  @Override
  public long getVertexCount(String type) {
    ValidateUtil.isEmptyString("类型", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    StatementResult result = run(GraphMethod.getVertexCount, Values.value(parameters));

    if (result.hasNext()) {
      return result.next().get(0).asLong();
    }
    return 0;
  }


  @Override
  public long getAllVertexCount() {
    StatementResult result = run(GraphMethod.getAllVertexCount, Values.EmptyMap);
    if (result.hasNext()) {
      return result.next().get(0).asLong();
    }
    return 0;
  }


  @Override
  public long getEdgeCount(String type) {
    ValidateUtil.isEmptyString("类型", type);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));

    StatementResult result = run(GraphMethod.getEdgeCount, Values.value(parameters));
    if (result.hasNext()) {
      return result.next().get(0).asLong();
    }
    return 0;
  }


  @Override
  public long getAllEdgeCount() {
    StatementResult result = run(GraphMethod.getAllEdgeCount, Values.EmptyMap);
    if (result.hasNext()) {
      return result.next().get(0).asLong();
    }
    return 0;
  }


  @Override
  public void deleteGraph() {
    StatementResult result = run(GraphMethod.deleteGraph, Values.EmptyMap);
    result.list();

    close();
  }

  @Override
  public void clearGraph() {
    StatementResult result = run(GraphMethod.clearGraph, Values.EmptyMap);
    result.list();
  }

  @Override
  public void createPropIndex(String type, boolean isVertex, String property) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyString("属性名", property);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("isVertex", Values.value(isVertex));
    parameters.put("property", Values.value(property));

    StatementResult result = run(GraphMethod.createPropIndex, Values.value(parameters));
    result.list();
  }


  @Override
  public void dropPropIndex(String type, boolean isVertex, String property) {
    ValidateUtil.isEmptyString("类型", type);
    ValidateUtil.isEmptyString("属性名", property);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("isVertex", Values.value(isVertex));
    parameters.put("property", Values.value(property));

    StatementResult result = run(GraphMethod.dropPropIndex, Values.value(parameters));
    result.list();
  }


  @Override
  public Iterator<Edge> shortestPath(long startId, long endId, Set<String> pathEdgeType) {
    ValidateUtil.id(startId);
    ValidateUtil.id(endId);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("startId", Values.value(startId));
    parameters.put("endId", Values.value(endId));
    // A null edge-type set is replaced with an empty set, so the pathEdgeType key is always
    // present.
    if (pathEdgeType == null) {
      pathEdgeType = new HashSet<>();
    }
    parameters.put("pathEdgeType", Values.value(pathEdgeType));

    StatementResult result = run(GraphMethod.shortestPath, Values.value(parameters));
    return new ValueIterator<>(result, this);
  }


  @Override
  public Iterator<Edge> getNeighbor(long elementId, Set<String> edgeTypeFilter,
                                    Direction edgeDirect,
                                    int limitEdge, VisitCondition vertexCondition,
                                    VisitCondition edgeCondition, boolean getLoop) {
    ValidateUtil.id(elementId);
    ValidateUtil.isNull("方向", edgeDirect);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("id", Values.value(elementId));
    parameters.put("edgeDirection", Values.value(edgeDirect.toString()));
    parameters.put("getLoop", Values.value(getLoop));
    // limitEdge is sent unchanged, with no range check here. edgeTypeFilter is also passed as
    // given, without the null substitute that shortestPath uses.
    parameters.put("limitEdge", Values.value(limitEdge));
    parameters.put("edgeTypeFilter", Values.value(edgeTypeFilter));
    // Conditions travel as JSON strings. Gson turns a null condition into the text "null", so each
    // key is present even when no condition is given.
    Gson gson = new Gson();
    parameters.put("vertexCondition", Values.value(gson.toJson(vertexCondition)));
    parameters.put("edgeCondition", Values.value(gson.toJson(edgeCondition)));

    StatementResult result = run(GraphMethod.getNeighbor, Values.value(parameters));
    return new ValueIterator<>(result, this);
  }

  @Override
  public Iterator<Edge> getNeighborBySrcDst(long srcElementId, long dstElementId,
                                            Set<String> edgeTypeFilter,
                                            Direction edgeDirect,
                                            VisitCondition edgeCondition, boolean getLoop) {
    ValidateUtil.id(srcElementId);
    ValidateUtil.id(dstElementId);
    ValidateUtil.isNull("方向", edgeDirect);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("srcId", Values.value(srcElementId));
    parameters.put("dstId", Values.value(dstElementId));
    parameters.put("edgeDirection", Values.value(edgeDirect.toString()));
    parameters.put("getLoop", Values.value(getLoop));
    parameters.put("edgeTypeFilter", Values.value(edgeTypeFilter));
    Gson gson = new Gson();
    parameters.put("edgeCondition", Values.value(gson.toJson(edgeCondition)));

    StatementResult result = run(GraphMethod.getNeighborBySrcDst, Values.value(parameters));
    return new ValueIterator<>(result, this);
  }


  @Override
  public EdgeDegreeInfo getDegree(long elementId, Set<String> edgeTypeFilter,
                                  Direction edgeDirect,
                                  VisitCondition vertexCondition,
                                  VisitCondition edgeCondition, boolean getLoop) {
    ValidateUtil.id(elementId);
    ValidateUtil.isNull("方向", edgeDirect);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("id", Values.value(elementId));
    parameters.put("edgeDirection", Values.value(edgeDirect.toString()));
    parameters.put("getLoop", Values.value(getLoop));
    parameters.put("edgeTypeFilter", Values.value(edgeTypeFilter));
    Gson gson = new Gson();
    parameters.put("vertexCondition", Values.value(gson.toJson(vertexCondition)));
    parameters.put("edgeCondition", Values.value(gson.toJson(edgeCondition)));

    StatementResult result = run(GraphMethod.getDegree, Values.value(parameters));
    if (result.hasNext()) {
      String info = result.next().get(0).asString();
      return new Gson().fromJson(info, EdgeDegreeInfo.class);
    }
    return null;
  }

  @Override
  public QueryResult bfsMaster(long startId, int depth, int limitNeighbor,
                               int limitEdge, List<Direction> edgeDirect,
                               List<VisitCondition> vertexCondition,
                               List<VisitCondition> edgeCondition,
                               List<Set<String>> edgeTypeFilterList, boolean excludeInitVertex,
                               boolean onlyReturnStat,
                               boolean getVertex, boolean getEdge) {
    ValidateUtil.id(startId);
    // The list arguments are each checked together with depth before the map is built.
    ValidateUtil.depth(depth);
    ValidateUtil.directionList(edgeDirect, depth);
    ValidateUtil.conditionList(vertexCondition, depth);
    ValidateUtil.conditionList(edgeCondition, depth);
    ValidateUtil.edgeTypeFilterList(edgeTypeFilterList, depth);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("startId", Values.value(startId));
    parameters.put("depth", Values.value(depth));
    // Directions are sent as List.toString text, so a two-element list prints as "[X, Y]" using
    // each element's toString. This differs from the other lists, which are sent as JSON.
    parameters.put("dirList", Values.value(edgeDirect.toString()));
    parameters.put("limitNeighbor", Values.value(limitNeighbor));
    parameters.put("limitEdge", Values.value(limitEdge));
    // Some arguments go under different key names: excludeInitVertex is sent as hop and
    // onlyReturnStat as onlyCount.
    parameters.put("hop", Values.value(excludeInitVertex));
    parameters.put("onlyCount", Values.value(onlyReturnStat));
    parameters.put("returnVertex", Values.value(getVertex));
    parameters.put("returnEdge", Values.value(getEdge));
    Gson gson = new Gson();
    parameters.put("edgeTypeFilterList", Values.value(gson.toJson(edgeTypeFilterList)));
    parameters.put("vertexConditionList", Values.value(gson.toJson(vertexCondition)));
    parameters.put("edgeConditionList", Values.value(gson.toJson(edgeCondition)));

    StatementResult result = run(GraphMethod.bfsMaster, Values.value(parameters));
    // onlyReturnStat is passed on so that the reply handler can stop after reading the two counts.
    return bfsMasterResultHandler(onlyReturnStat, result);
  }

  /**
   * Handles two reply shapes. If the first column of the first record is an integer, the reply is
   * a stream whose records begin with the vertex count. Otherwise it is a single map holding the
   * counts and JSON-encoded sets. No records give null.
   */
  private QueryResult bfsMasterResultHandler(boolean onlyReturnStat, StatementResult result) {
    if (result.hasNext()) {
      Value value = result.next().get(0);
      if (value instanceof IntegerValue) {
        return bfsMasterResultHandler(value.asLong(), onlyReturnStat, result);
      }
      return bfsMasterResultHandler(value.asMap(), onlyReturnStat);
    }
    return null;
  }

  /**
   * Reads the stream form. The second record must hold the edge count, because next() is called
   * without checking hasNext(). With onlyReturnStat only the counts are kept. Otherwise each later
   * record is sorted by value type: nodes go into vertexSet, relationships into edgeSet and
   * integers into superNodeSet, and other value types are skipped.
   */
  private QueryResult bfsMasterResultHandler(long vertexCount,
                                             boolean onlyReturnStat,
                                             StatementResult result) {

    long edgeCount = result.next().get(0).asLong();
    if (onlyReturnStat) {
      return new QueryResult(vertexCount, edgeCount);
    }

    Map<Long, ResponseElementInfo> vertexSet = new HashMap<>();
    Map<String, ResponseElementInfo> edgeSet = new HashMap<>();
    List<Long> superNodeSet = new ArrayList<>();

    while (result.hasNext()) {
      Value value = result.next().get(0);
      if (value instanceof NodeValue) {
        Node node = value.asNode();
        ResponseElementInfo info = new ResponseElementInfo();
        info.setElementId(node.id().toString());
        info.setType(node.type());
        // The vertex's pk is read from its "pk" property and cast to String, so a non-string value
        // there throws ClassCastException.
        String pk = (String) node.asMap().get("pk");
        info.setPk(pk);
        // node.id() is cast to Long for the map key, while the info object stores the id in string
        // form; a repeated id overwrites the earlier entry.
        vertexSet.put((Long) node.id(), info);

      } else if (value instanceof RelationshipValue) {
        Relationship rel = value.asRelationship();
        ResponseElementInfo info = new ResponseElementInfo();
        info.setElementId(rel.id().toString());
        info.setFromId(String.valueOf(rel.startNodeId()));
        info.setToId(String.valueOf(rel.endNodeId()));
        info.setType(rel.type());
        info.setEdgePropertyMap(rel.asMap());
        // Edges are keyed by their id string, so a repeated edge id keeps only the last
        // relationship read.
        edgeSet.put(rel.id().toString(), info);
      } else if (value instanceof IntegerValue) {
        superNodeSet.add(value.asLong());
      }
    }

    QueryResult queryResult = new QueryResult(vertexSet, edgeSet, superNodeSet);
    queryResult.setEdgeCount(edgeCount);
    queryResult.setVertexCount(vertexCount);
    return queryResult;
  }

  /**
   * Reads the map form. The counts are parsed from their string forms with Long.parseLong, so a
   * value of 12 or "12" gives 12L. vertexSet, edgeSet and superNodeSet are JSON strings that Gson
   * decodes into the same types the stream form builds.
   */
  private QueryResult bfsMasterResultHandler(Map<String, Object> query,
                                             boolean onlyReturnStat) {
    Gson gson = new Gson();
    long vertexCount = Long.parseLong(query.get("vertexCount").toString());
    long edgeCount = Long.parseLong(query.get("edgeCount").toString());
    if (onlyReturnStat) {
      return new QueryResult(vertexCount, edgeCount);
    }

    Map<Long, ResponseElementInfo> vertexSet =
            gson.fromJson(query.get("vertexSet").toString(),
                    new TypeToken<Map<Long, ResponseElementInfo>>() {
                    }.getType());
    Map<String, ResponseElementInfo> edgeSet =
            gson.fromJson(query.get("edgeSet").toString(),
                    new TypeToken<Map<String, ResponseElementInfo>>() {
                    }.getType());
    List<Long> superNodeSet =
            gson.fromJson(query.get("superNodeSet").toString(),
                    new TypeToken<List<Long>>() {
                    }.getType());

    QueryResult queryResult = new QueryResult(vertexSet, edgeSet, superNodeSet);
    queryResult.setVertexCount(vertexCount);
    queryResult.setEdgeCount(edgeCount);
    return queryResult;
  }

  /**
   * Sends the same request as the id form, except that the start vertex is given by primaryKey and
   * type instead of startId; the reply goes through the same handler.
   */
  @Override
  public QueryResult bfsMaster(String pk, String type, int depth, int limitNeighbor,
                               int limitEdge, List<Direction> edgeDirect,
                               List<VisitCondition> vertexCondition,
                               List<VisitCondition> edgeCondition,
                               List<Set<String>> edgeTypeFilterList, boolean excludeInitVertex,
                               boolean onlyReturnStat, boolean getVertex, boolean getEdge) {
    ValidateUtil.isEmptyPK("主键值", pk);
    ValidateUtil.isEmptyString("点类型", type);
    ValidateUtil.depth(depth);
    ValidateUtil.directionList(edgeDirect, depth);
    ValidateUtil.conditionList(vertexCondition, depth);
    ValidateUtil.conditionList(edgeCondition, depth);
    ValidateUtil.edgeTypeFilterList(edgeTypeFilterList, depth);
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("primaryKey", Values.value(pk));
    parameters.put("type", Values.value(type));
    parameters.put("depth", Values.value(depth));
    parameters.put("dirList", Values.value(edgeDirect.toString()));
    parameters.put("limitNeighbor", Values.value(limitNeighbor));
    parameters.put("limitEdge", Values.value(limitEdge));
    parameters.put("hop", Values.value(excludeInitVertex));
    parameters.put("onlyCount", Values.value(onlyReturnStat));
    parameters.put("returnVertex", Values.value(getVertex));
    parameters.put("returnEdge", Values.value(getEdge));
    Gson gson = new Gson();
    parameters.put("edgeTypeFilterList", Values.value(gson.toJson(edgeTypeFilterList)));
    parameters.put("vertexConditionList", Values.value(gson.toJson(vertexCondition)));
    parameters.put("edgeConditionList", Values.value(gson.toJson(edgeCondition)));

    StatementResult result = run(GraphMethod.bfsMaster, Values.value(parameters));

    return bfsMasterResultHandler(onlyReturnStat, result);
  }

  @Override
  public Set<Long> bfsWithResultType(long startId, int depth, int limitNeighbor, int limitEdge,
                                     List<Direction> edgeDirect,
                                     List<VisitCondition> vertexCondition,
                                     List<VisitCondition> edgeCondition,
                                     List<Set<String>> edgeTypeFilterList,
                                     Set<String> resultTypeSet) {
    ValidateUtil.id(startId);
    ValidateUtil.depth(depth);
    ValidateUtil.directionList(edgeDirect, depth);
    ValidateUtil.conditionList(vertexCondition, depth);
    ValidateUtil.conditionList(edgeCondition, depth);
    ValidateUtil.edgeTypeFilterList(edgeTypeFilterList, depth);

    Map<String, Value> parameters = new HashMap<>();
    parameters.put("startId", Values.value(startId));
    parameters.put("depth", Values.value(depth));
    parameters.put("dirList", Values.value(edgeDirect.toString()));
    parameters.put("limitNeighbor", Values.value(limitNeighbor));
    parameters.put("limitEdge", Values.value(limitEdge));
    Gson gson = new Gson();
    parameters.put("edgeTypeFilterList", Values.value(gson.toJson(edgeTypeFilterList)));
    parameters.put("vertexConditionList", Values.value(gson.toJson(vertexCondition)));
    parameters.put("edgeConditionList", Values.value(gson.toJson(edgeCondition)));
    parameters.put("resultTypeSet", Values.value(gson.toJson(resultTypeSet)));

    StatementResult result = run(GraphMethod.bfsWithResultType, Values.value(parameters));
    if (result.hasNext()) {
      return result.list().stream().map(record -> record.get(0).asLong()).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  @Override
  public void stopBfs() {
    Map<String, Value> parameters = new HashMap<>();
    StatementResult result = run(GraphMethod.stopBfs, Values.value(parameters));
    result.list();
  }

  @Override
  public void stopBfsById(String bfsId) {
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("bfsId", Values.value(bfsId));
    StatementResult result = run(GraphMethod.stopBfsById, Values.value(parameters));
    result.list();
  }

  @Override
  public Collection<BfsInfo> listBfs() {
    Map<String, Value> parameters = new HashMap<>();

    List<BfsInfo> infos = new ArrayList<>();
    StatementResult result = run(GraphMethod.listBfs, Values.value(parameters));
    while (result.hasNext()) {
      Record next = result.next();
      String info = next.get(0).asString();
      infos.add(GsonUtil.getGson().fromJson(info, BfsInfo.class));
    }
    return infos;
  }

  @Override
  public void updateSortProperty(String type, boolean isVertex,
                                 List<String> sortPropertyNameList) {
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("type", Values.value(type));
    parameters.put("isVertex", Values.value(isVertex));
    parameters.put("sortPropertyList", Values.value(sortPropertyNameList));
    StatementResult result = run(GraphMethod.updateSortProperty, Values.value(parameters));
    result.list();
  }


  @Override
  public void deleteEdgeBySrcDst(long srcId, long dstId, int limitNum) {
    ValidateUtil.id(srcId);
    ValidateUtil.id(dstId);
    // Any negative limit becomes -1, so -5 and -1 both send -1, while 0 and positive values are
    // sent unchanged.
    limitNum = limitNum < 0 ? -1 : limitNum;
    Map<String, Value> parameters = new HashMap<>();
    parameters.put("fromId", Values.value(srcId));
    parameters.put("toId", Values.value(dstId));
    parameters.put("edgeLimit", Values.value(limitNum));
    StatementResult result = run(GraphMethod.deleteEdgeBySrcDst,
            Values.value(parameters));
    result.list();
  }

  @Override
  public DeleteResultInfo deleteVertexes(List<DeleteVertexInfo> list) {
    ValidateUtil.isNull("列表", list);
    Map<String, Value> parameters = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      DeleteVertexInfo info = list.get(i);
      ValidateUtil.isNull("列表中的项", info);

      // Each item needs an id or a primary key, and a primary key also needs a type. When both id
      // and pk are set, the id wins and pk and type are not sent: {id 5, pk "a"} sends only id 5,
      // while {pk "a", type null} is rejected.
      if (info.getId() == null && info.getPk() == null) {
        throw new ClientException("删除信息不全，必须填写id或者pk和type");
      }
      if (info.getPk() != null && info.getType() == null) {
        throw new ClientException("删除信息不全，如果是主键模式，需要指定type");
      }
      Long elementId = info.getId();
      String pk = info.getPk();
      String type = info.getType();
      Map<String, Value> parameter = new HashMap<>();
      if (elementId != null) {
        ValidateUtil.id(elementId);
        parameter.put("id", Values.value(elementId));
      } else {
        parameter.put("primaryKey", Values.value(pk));
        parameter.put("type", Values.value(type));
      }
      parameters.put(i + "", Values.value(parameter));
    }
    return sendDeleteOperate(GraphMethod.deleteVertexes, parameters);
  }

  @Override
  public DeleteResultInfo deleteEdges(List<DeleteEdgeInfo> list) {
    ValidateUtil.isNull("列表", list);
    Map<String, Value> parameters = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      DeleteEdgeInfo info = list.get(i);
      ValidateUtil.isNull("列表中的项", info);
      // A null edgeId gets its own ClientException before the format check runs.
      if (info.getEdgeId() == null) {
        throw new ClientException("删除信息不全，必须填写edgeId");
      }
      ValidateUtil.edgeId(info.getEdgeId());

      String edgeId = info.getEdgeId();
      Map<String, Value> parameter = new HashMap<>();
      parameter.put("edgeId", Values.value(edgeId));

      parameters.put(i + "", Values.value(parameter));
    }
    return sendDeleteOperate(GraphMethod.deleteEdges, parameters);
  }

  /**
   * Every record is read as a list, and its second column is collected as an exception message
   * without looking at the status in column 0. The result therefore holds one message for each
   * returned record.
   */
  private DeleteResultInfo sendDeleteOperate(GraphMethod graphMethod,
                                             Map<String, Value> parameters) {
    List<String> exceptions = new ArrayList<>();
    StatementResult result = run(graphMethod, Values.value(parameters));
    while (result.hasNext()) {
      ListValue record = (ListValue) result.next().get(0);
      exceptions.add(record.get(1).asString());
    }
    return new DeleteResultInfo(exceptions);
  }


  @Override
  public GetVertexResultInfo getVertexes(List<GetVertexInfo> list) {
    ValidateUtil.isNull("列表", list);
    Map<String, Value> parameters = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      GetVertexInfo info = list.get(i);
      ValidateUtil.isNull("列表中的项", info);
      if (info.getId() == null && info.getPk() == null) {
        throw new ClientException("get信息不全，必须填写id或者pk和type");
      }
      if (info.getPk() != null && info.getType() == null) {
        throw new ClientException("get信息不全，如果是主键模式，需要指定type");
      }
      Long elementId = info.getId();
      String pk = info.getPk();
      String type = info.getType();
      Map<String, Value> parameter = new HashMap<>();
      if (elementId != null) {
        ValidateUtil.id(elementId);
        parameter.put("id", Values.value(elementId));
      } else {
        parameter.put("primaryKey", Values.value(pk));
        parameter.put("type", Values.value(type));
      }
      parameters.put(i + "", Values.value(parameter));
    }
    List<Vertex> vertexes = new ArrayList<>();
    List<String> exceptions = new ArrayList<>();
    StatementResult result = run(GraphMethod.getVertexes, Values.value(parameters));

    while (result.hasNext()) {
      ListValue record = (ListValue) result.next().get(0);
      int status = record.get(0).asInt();
      if (status == 0) {
        Node node = record.get(1).asNode();
        vertexes.add(new GsVertex(node, this));
      } else {
        exceptions.add(record.get(1).asString());
      }
    }
    return new GetVertexResultInfo(vertexes, exceptions);
  }

  @Override
  public GetEdgeResultInfo getEdges(List<GetEdgeInfo> list) {
    ValidateUtil.isNull("列表", list);
    Map<String, Value> parameters = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      GetEdgeInfo info = list.get(i);
      ValidateUtil.isNull("列表中的项", info);
      String edgeId = info.getId();
      ValidateUtil.edgeId(edgeId);
      Map<String, Value> parameter = new HashMap<>();
      parameter.put("edgeId", Values.value(edgeId));
      parameters.put(i + "", Values.value(parameter));
    }
    List<Edge> edges = new ArrayList<>();
    List<String> exceptions = new ArrayList<>();
    StatementResult result = run(GraphMethod.getEdges, Values.value(parameters));

    while (result.hasNext()) {
      ListValue record = (ListValue) result.next().get(0);
      int status = record.get(0).asInt();
      if (status == 0) {
        Relationship relationship = record.get(1).asRelationship();
        edges.add(new GsEdge(relationship, this));
      } else {
        exceptions.add(record.get(1).asString());
      }
    }
    return new GetEdgeResultInfo(edges, exceptions);
  }
}
