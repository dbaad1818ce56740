/*
 * Stands in for Amazon DynamoDB (DynamoDB Local on localhost:8000, where LocalDynamoDbUtils looks): a small server
 * speaking DynamoDB's JSON protocol (AWS JSON 1.0: POST /, X-Amz-Target: DynamoDB_20120810.<Operation>) for the
 * operations and expression forms that the EPEx DynamoDB driver sends through the AWS SDK v2 client. Items are kept
 * in memory; condition, key condition, filter, update and projection expressions are evaluated for real.
 * Start: java LocalDynamoDbServer [port] (or -Ddynamodb.port; default 8000).
 */
package com.torneno.stubs.dynamodb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Serves every request under one lock and picks the operation from the text after the first dot of
 * X-Amz-Target. Tables live in a map keyed by name, and each table's items are keyed by the list
 * of their key attribute values. Any runtime exception becomes a 400 error body.
 */
public final class LocalDynamoDbServer {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final Map<String, Table> tables = new HashMap<>();

  /** The key attributes (hash, then range) of a table or index, and the attributes an index projects (null: all). */
  private record Index(List<String> keys, Set<String> projected) {}

  private record Table(ObjectNode description, Index primary, Map<String, Index> indexes, Map<List<JsonNode>, ObjectNode> items) {}

  /** A DynamoDB error, answered with status 400 and {@code {"__type": ..., "message": ...}}. */
  private static final class Failure extends RuntimeException {
    private final String type;

    Failure(String type, String message) {
      super(message);
      this.type = type;
    }
  }

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("dynamodb.port", 8000));
  }

  /** Starts a server with no tables on localhost at the given port (0: a free one). */
  public static HttpServer start(int port) throws IOException {
    LocalDynamoDbServer db = new LocalDynamoDbServer();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", db::handle);
    server.start();
    return server;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
    JsonNode response;
    int status = 200;
    try {
      response = dispatch(target.substring(target.indexOf('.') + 1), JSON.readTree(exchange.getRequestBody()));
    } catch (RuntimeException e) {
      Failure failure = e instanceof Failure f ? f : new Failure("ValidationException", String.valueOf(e));
      status = 400;
      response = JSON.createObjectNode().put("__type", "com.amazonaws.dynamodb.v20120810#" + failure.type)
          .put("message", failure.getMessage());
    }
    byte[] body = JSON.writeValueAsBytes(response);
    exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private JsonNode dispatch(String operation, JsonNode r) {
    ObjectNode out = switch (operation) {
      case "CreateTable" -> createTable(r);
      // ItemCount here is the live item count, whereas DynamoDB refreshes it only periodically.
      // TableSizeBytes stays 0.
      case "DescribeTable" -> JSON.createObjectNode().set("Table", table(r).description.put("ItemCount", table(r).items.size()));
      // The TTL setting is only stored and echoed back, so no item ever expires here, whereas
      // DynamoDB deletes expired items in the background.
      case "UpdateTimeToLive" -> JSON.createObjectNode().set("TimeToLiveSpecification",
          table(r).description.set("TimeToLiveSpecification", r.path("TimeToLiveSpecification")).get("TimeToLiveSpecification"));
      case "GetItem" -> getItem(r);
      case "PutItem", "UpdateItem", "DeleteItem" -> write(operation, r);
      case "Query", "Scan" -> query(r, operation.equals("Scan"));
      case "BatchGetItem" -> batchGet(r);
      case "BatchWriteItem" -> batchWrite(r);
      // Operations such as DeleteTable or ListTables end here as UnknownOperationException, though
      // DynamoDB supports them.
      default -> throw new Failure("UnknownOperationException", "Unknown operation: " + operation);
    };
    if (!r.path("ReturnConsumedCapacity").asText("NONE").equals("NONE")) {
      if (r.has("RequestItems")) {
        ArrayNode capacities = out.putArray("ConsumedCapacity");
        r.get("RequestItems").fieldNames().forEachRemaining(name -> capacities.add(capacity(name)));
      } else {
        out.set("ConsumedCapacity", capacity(r.path("TableName").asText()));
      }
    }
    return out;
  }

  private static ObjectNode capacity(String tableName) {
    // Always reports 1.0 capacity unit, whereas DynamoDB charges by item size and by the kind of
    // read or write.
    return JSON.createObjectNode().put("TableName", tableName).put("CapacityUnits", 1.0);
  }

  private Table table(JsonNode r) {
    return table(r.path("TableName").asText());
  }

  private Table table(String name) {
    Table table = tables.get(name);
    if (table == null) {
      throw new Failure("ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
    }
    return table;
  }

  private ObjectNode createTable(JsonNode r) {
    String name = r.path("TableName").asText();
    if (tables.containsKey(name)) {
      throw new Failure("ResourceInUseException", "Table already exists: " + name);
    }
    ObjectNode description = r.deepCopy();
    // The table and its indexes are ACTIVE at once, whereas DynamoDB first reports CREATING.
    description.put("TableStatus", "ACTIVE").put("CreationDateTime", System.currentTimeMillis() / 1000.0)
        .put("TableSizeBytes", 0).put("ItemCount", 0).put("DeletionProtectionEnabled", false);
    Map<String, Index> indexes = new HashMap<>();
    for (JsonNode gsi : description.path("GlobalSecondaryIndexes")) {
      ((ObjectNode) gsi).put("IndexStatus", "ACTIVE").put("IndexSizeBytes", 0).put("ItemCount", 0);
      Set<String> projected = new HashSet<>(keys(description));
      projected.addAll(keys(gsi));
      gsi.path("Projection").path("NonKeyAttributes").forEach(attribute -> projected.add(attribute.asText()));
      boolean all = gsi.path("Projection").path("ProjectionType").asText().equals("ALL");
      indexes.put(gsi.path("IndexName").asText(), new Index(keys(gsi), all ? null : projected));
    }
    tables.put(name, new Table(description, new Index(keys(description), null), indexes, new HashMap<>()));
    return JSON.createObjectNode().set("TableDescription", description);
  }

  private static List<String> keys(JsonNode withKeySchema) {
    return each(withKeySchema.path("KeySchema")).sorted(Comparator.comparing(k -> k.path("KeyType").asText())) // HASH, RANGE
        .map(k -> k.path("AttributeName").asText()).toList();
  }

  private static List<JsonNode> key(Index index, JsonNode item) {
    // Only checks that each key attribute is present. A Key with extra attributes or wrong types
    // is not rejected as DynamoDB rejects it. Numbers match by exact text, so N "1" and N "1.0"
    // are different keys here, though DynamoDB treats them as one.
    List<JsonNode> key = index.keys.stream().map(item::get).toList();
    if (key.contains(null)) {
      throw new Failure("ValidationException", "The provided key element does not match the schema");
    }
    return key;
  }

  private ObjectNode getItem(JsonNode r) {
    Table table = table(r);
    ObjectNode out = JSON.createObjectNode(), item = table.items.get(key(table.primary, r.path("Key")));
    return item == null ? out : out.set("Item", project(item, r));
  }

  private ObjectNode write(String operation, JsonNode r) {
    Table table = table(r);
    JsonNode given = operation.equals("PutItem") ? r.path("Item") : r.path("Key");
    List<JsonNode> key = key(table.primary, given);
    ObjectNode old = table.items.get(key), written = null;
    if (r.has("ConditionExpression") && !new Expression(r.path("ConditionExpression").asText(), r, old).condition()) {
      throw new Failure("ConditionalCheckFailedException", "The conditional request failed");
    }
    Set<String> updated = Set.of();
    switch (operation) {
      case "PutItem" -> table.items.put(key, written = given.deepCopy());
      case "DeleteItem" -> table.items.remove(key);
      default -> {
        written = old == null ? given.deepCopy() : old.deepCopy();
        updated = new Expression(r.path("UpdateExpression").asText(), r, old).update(written);
        table.items.put(key, written);
      }
    }
    ObjectNode attributes = switch (r.path("ReturnValues").asText("NONE")) {
      case "ALL_OLD" -> old;
      case "ALL_NEW" -> written;
      case "UPDATED_OLD" -> old == null ? null : keep(old, updated);
      case "UPDATED_NEW" -> keep(written, updated);
      default -> null;
    };
    ObjectNode out = JSON.createObjectNode();
    return attributes == null ? out : out.set("Attributes", attributes);
  }

  /** Query (key condition) or Scan of a table or index: sorted by key, paged by Limit and ExclusiveStartKey, then filtered. */
  private ObjectNode query(JsonNode r, boolean scan) {
    Table table = table(r);
    Index index = r.has("IndexName") ? table.indexes.get(r.get("IndexName").asText()) : table.primary;
    if (index == null) {
      throw new Failure("ValidationException", "The table does not have the specified index: " + r.get("IndexName").asText());
    }
    List<String> keyNames = Stream.concat(index.keys.stream(), table.primary.keys.stream()).distinct().toList();
    Comparator<JsonNode> byKey = (a, b) -> 0;
    for (String name : keyNames) {
      byKey = byKey.thenComparing(item -> item.get(name), LocalDynamoDbServer::compare);
    }
    Comparator<JsonNode> order = r.path("ScanIndexForward").asBoolean(true) ? byKey : byKey.reversed();
    JsonNode start = r.get("ExclusiveStartKey");
    List<ObjectNode> evaluated = table.items.values().stream()
        .filter(item -> index.keys.stream().allMatch(item::has))
        .filter(item -> scan || new Expression(r.path("KeyConditionExpression").asText(), r, item).condition())
        .sorted(order)
        .filter(item -> start == null || order.compare(item, start) > 0)
        .toList();
    // There is no 1 MB page cap: without Limit, every matching item comes back in one page,
    // whereas DynamoDB stops at 1 MB and returns LastEvaluatedKey.
    int limit = r.path("Limit").asInt(Integer.MAX_VALUE);
    boolean more = evaluated.size() > limit;
    evaluated = more ? evaluated.subList(0, limit) : evaluated;
    ObjectNode out = JSON.createObjectNode();
    ArrayNode items = out.putArray("Items");
    for (ObjectNode item : evaluated) {
      ObjectNode inIndex = index.projected == null ? item : keep(item, index.projected);
      if (!r.has("FilterExpression") || new Expression(r.get("FilterExpression").asText(), r, inIndex).condition()) {
        items.add(project(inIndex, r));
      }
    }
    out.put("Count", items.size()).put("ScannedCount", evaluated.size());
    return more ? out.set("LastEvaluatedKey", keep(evaluated.get(limit - 1), keyNames)) : out;
  }

  private ObjectNode batchGet(JsonNode r) {
    ObjectNode out = JSON.createObjectNode(), responses = out.putObject("Responses");
    r.path("RequestItems").fields().forEachRemaining(request -> {
      Table table = table(request.getKey());
      ArrayNode found = responses.putArray(request.getKey());
      each(request.getValue().path("Keys")).map(key -> table.items.get(key(table.primary, key))).filter(Objects::nonNull)
          .forEach(item -> found.add(project(item, request.getValue())));
    });
    // UnprocessedKeys is always empty and no 100-key cap is applied, whereas DynamoDB may leave
    // keys unprocessed and rejects larger batches.
    out.putObject("UnprocessedKeys");
    return out;
  }

  private ObjectNode batchWrite(JsonNode r) {
    r.path("RequestItems").fields().forEachRemaining(requests -> {
      Table table = table(requests.getKey());
      // There is no 25-request cap or duplicate-key check, so a later request for the same key
      // silently wins, whereas DynamoDB rejects such a batch as a whole.
      for (JsonNode request : requests.getValue()) {
        JsonNode put = request.path("PutRequest").path("Item");
        if (put.isObject()) {
          table.items.put(key(table.primary, put), put.deepCopy());
        } else {
          table.items.remove(key(table.primary, request.path("DeleteRequest").path("Key")));
        }
      }
    });
    ObjectNode out = JSON.createObjectNode();
    out.putObject("UnprocessedItems");
    return out;
  }

  /** The item with only the attributes that the request's ProjectionExpression or AttributesToGet names. */
  private static ObjectNode project(ObjectNode item, JsonNode r) {
    if (r.has("ProjectionExpression")) {
      return keep(item, new Expression(r.get("ProjectionExpression").asText(), r, item).names());
    }
    return r.has("AttributesToGet") ? keep(item, each(r.get("AttributesToGet")).map(JsonNode::asText).toList()) : item;
  }

  private static ObjectNode keep(ObjectNode item, Collection<String> names) {
    return item.deepCopy().retain(names);
  }

  private static Stream<JsonNode> each(JsonNode node) {
    return StreamSupport.stream(node.spliterator(), false);
  }

  /** Orders two values of one scalar type (N by number, S by text) as DynamoDB orders keys. */
  private static int compare(JsonNode a, JsonNode b) {
    return a.has("N") ? new BigDecimal(a.get("N").asText()).compareTo(new BigDecimal(b.path("N").asText()))
        : a.elements().next().asText().compareTo(b.elements().next().asText());
  }

  /** One expression read against one item (absent: empty), with the request's attribute name and value placeholders. */
  private static final class Expression {
    private static final Pattern TOKEN = Pattern.compile("\\s*([#:]?\\w+|<>|<=|>=|\\S)");

    private final List<String> tokens = new ArrayList<>();
    private final JsonNode request;
    private final ObjectNode item;
    private int at;

    Expression(String text, JsonNode request, ObjectNode item) {
      Matcher matcher = TOKEN.matcher(text);
      while (matcher.find()) {
        tokens.add(matcher.group(1));
      }
      this.request = request;
      this.item = item == null ? JSON.createObjectNode() : item;
    }

    boolean condition() {
      boolean result = or();
      return end(result);
    }

    /** Applies {@code SET path = operand [+|- operand], ...} to the target; answers the names set. */
    Set<String> update(ObjectNode target) {
      Map<String, JsonNode> values = new LinkedHashMap<>();
      while (at < tokens.size()) {
        // Only SET clauses with + and - are handled. REMOVE, ADD, DELETE and functions such as
        // if_not_exists or list_append, which DynamoDB accepts, end here in a ValidationException.
        if (!accept("SET")) {
          throw invalid("Syntax error; token: " + peek());
        }
        do {
          String name = name(next());
          expect("=");
          JsonNode value = term();
          while (peek().equals("+") || peek().equals("-")) {
            boolean plus = next().equals("+");
            JsonNode other = term();
            if (!value.has("N") || !other.has("N")) {
              throw invalid("An operand in the update expression has an incorrect data type");
            }
            BigDecimal x = new BigDecimal(value.get("N").asText()), y = new BigDecimal(other.get("N").asText());
            value = JSON.createObjectNode().put("N", (plus ? x.add(y) : x.subtract(y)).stripTrailingZeros().toPlainString());
          }
          values.put(name, value);
        } while (accept(","));
      }
      target.setAll(values);
      return values.keySet();
    }

    /** The attribute names of a projection expression. */
    List<String> names() {
      List<String> names = new ArrayList<>();
      do {
        names.add(name(next()));
      } while (accept(","));
      return end(names);
    }

    private boolean or() {
      boolean result = and();
      while (accept("OR")) {
        result = and() | result;
      }
      return result;
    }

    private boolean and() {
      boolean result = not();
      while (accept("AND")) {
        result = not() & result;
      }
      return result;
    }

    private boolean not() {
      return accept("NOT") ? !not() : comparison();
    }

    private boolean comparison() {
      if (accept("(")) {
        boolean result = or();
        expect(")");
        return result;
      }
      if (at + 1 < tokens.size() && tokens.get(at + 1).equals("(")) {
        String function = next();
        expect("(");
        JsonNode path = operand(), other = accept(",") ? operand() : null;
        expect(")");
        // The size and attribute_type functions, which DynamoDB supports, are rejected here as
        // invalid function names, and the IN operator fails below as a syntax error.
        return switch (function) {
          case "attribute_exists" -> path != null;
          case "attribute_not_exists" -> path == null;
          case "begins_with" -> path != null && path.has("S") && path.get("S").asText().startsWith(other.path("S").asText());
          case "contains" -> path != null && (path.has("S") ? path.get("S").asText().contains(other.path("S").asText())
              : each(path.elements().next()).anyMatch(e -> e.equals(other) || e.equals(other.elements().next())));
          default -> throw invalid("Invalid function name; function: " + function);
        };
      }
      JsonNode left = operand();
      if (accept("BETWEEN")) {
        JsonNode low = operand();
        expect("AND");
        JsonNode high = operand();
        return ordered(left, low, c -> c >= 0) && ordered(left, high, c -> c <= 0);
      }
      String operator = next();
      JsonNode right = operand();
      return switch (operator) {
        case "=" -> equal(left, right);
        case "<>" -> !equal(left, right);
        case "<" -> ordered(left, right, c -> c < 0);
        case "<=" -> ordered(left, right, c -> c <= 0);
        case ">" -> ordered(left, right, c -> c > 0);
        case ">=" -> ordered(left, right, c -> c >= 0);
        default -> throw invalid("Syntax error; token: " + operator);
      };
    }

    private static boolean equal(JsonNode a, JsonNode b) {
      return a != null && b != null && (a.has("N") && b.has("N") ? compare(a, b) == 0 : a.equals(b));
    }

    private static boolean ordered(JsonNode a, JsonNode b, IntPredicate test) {
      return a != null && b != null && (a.has("N") && b.has("N") || a.has("S") && b.has("S")) && test.test(compare(a, b));
    }

    /** A value placeholder, or an attribute path (names, #names, .field, [index]): null where the item lacks it. */
    private JsonNode operand() {
      String token = next();
      if (token.startsWith(":")) {
        return placeholder("ExpressionAttributeValues", token);
      }
      JsonNode value = item.get(name(token));
      while (true) {
        if (accept(".")) {
          String field = name(next());
          value = value == null ? null : value.path("M").get(field);
        } else if (accept("[")) {
          int index = Integer.parseInt(next());
          expect("]");
          value = value == null ? null : value.path("L").get(index);
        } else {
          return value;
        }
      }
    }

    private JsonNode term() {
      JsonNode value = operand();
      if (value == null) {
        throw invalid("The provided expression refers to an attribute that does not exist in the item");
      }
      return value;
    }

    private String name(String token) {
      if (!token.matches("#?\\w+")) {
        throw invalid("Syntax error; token: " + token);
      }
      return token.startsWith("#") ? placeholder("ExpressionAttributeNames", token).asText() : token;
    }

    private JsonNode placeholder(String kind, String token) {
      JsonNode value = request.path(kind).get(token);
      if (value == null) {
        throw invalid("An expression attribute name or value used in expression is not defined; attribute: " + token);
      }
      return value;
    }

    private String peek() {
      return at < tokens.size() ? tokens.get(at) : "";
    }

    private String next() {
      if (at >= tokens.size()) {
        throw invalid("Syntax error; unexpected end of expression");
      }
      return tokens.get(at++);
    }

    private boolean accept(String token) {
      boolean found = peek().equalsIgnoreCase(token);
      at += found ? 1 : 0;
      return found;
    }

    private void expect(String token) {
      if (!accept(token)) {
        throw invalid("Syntax error; expected " + token + " at: " + peek());
      }
    }

    private <T> T end(T result) {
      if (at < tokens.size()) {
        throw invalid("Syntax error; token: " + peek());
      }
      return result;
    }

    private static Failure invalid(String message) {
      return new Failure("ValidationException", "Invalid expression: " + message);
    }
  }
}
