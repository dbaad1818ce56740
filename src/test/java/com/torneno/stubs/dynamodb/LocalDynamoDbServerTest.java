package com.torneno.stubs.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.KeysAndAttributes;
import software.amazon.awssdk.services.dynamodb.model.ProjectionType;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.ReturnValue;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.WriteRequest;

/** The DynamoDB stand-in, driven through the real AWS SDK v2 client with the requests the EPEx driver sends. */
class LocalDynamoDbServerTest {
  private static final String T = "epex";
  private static final String NOT_EXPIRED_NOR_PART = "(attribute_not_exists(expireAt) or expireAt > :e) and attribute_not_exists(partNumber)";
  private static HttpServer server;
  private static DynamoDbClient client;

  @BeforeAll
  static void start() throws Exception {
    server = LocalDynamoDbServer.start(0);
    client = DynamoDbClient.builder().region(Region.US_EAST_1)
        .endpointOverride(URI.create("http://localhost:" + server.getAddress().getPort()))
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("dummyKey", "dummySecret"))).build();
    client.createTable(t -> t.tableName(T)
        .attributeDefinitions(Stream.of("partitionKey", "sortKey", "GSI1PK", "GSI1SK")
            .map(n -> AttributeDefinition.builder().attributeName(n).attributeType(ScalarAttributeType.S).build()).toList())
        .keySchema(key("partitionKey", KeyType.HASH), key("sortKey", KeyType.RANGE))
        .globalSecondaryIndexes(g -> g.indexName("GSI1").keySchema(key("GSI1PK", KeyType.HASH), key("GSI1SK", KeyType.RANGE))
            .projection(p -> p.projectionType(ProjectionType.INCLUDE).nonKeyAttributes("name", "state"))));
    client.waiter().waitUntilTableExists(d -> d.tableName(T));
    client.updateTimeToLive(u -> u.tableName(T).timeToLiveSpecification(s -> s.enabled(true).attributeName("expireAt")));
  }

  @AfterAll
  static void stop() {
    client.close();
    server.stop(0);
  }

  @Test
  void describesTablesAndRejectsUnknownOnes() {
    var table = client.describeTable(d -> d.tableName(T)).table();
    assertEquals("GSI1", table.globalSecondaryIndexes().get(0).indexName());
    assertEquals(0L, table.tableSizeBytes());
    assertFalse(table.deletionProtectionEnabled());
    assertThrows(ResourceNotFoundException.class, () -> client.describeTable(d -> d.tableName("missing")));
  }

  @Test
  void conditionalWritesAndUpdateExpressions() {
    Map<String, AttributeValue> item = Map.of("partitionKey", s("p1"), "sortKey", s("counter"), "storedValue", n("5"));
    client.putItem(p -> p.tableName(T).item(item).conditionExpression("attribute_not_exists(partitionKey)"));
    assertThrows(ConditionalCheckFailedException.class,
        () -> client.putItem(p -> p.tableName(T).item(item).conditionExpression("attribute_not_exists(partitionKey)")));

    var incremented = client.updateItem(u -> u.tableName(T).key(key("p1", "counter")).conditionExpression("attribute_exists(partitionKey)")
        .updateExpression("set storedValue = storedValue + :incr").expressionAttributeValues(Map.of(":incr", n("-2")))
        .returnValues(ReturnValue.UPDATED_NEW).returnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
    assertEquals(Map.of("storedValue", n("3")), incremented.attributes());
    assertEquals(1.0, incremented.consumedCapacity().capacityUnits());

    // the native map update: set each field, insert only where the key or none of the fields exist
    var map = Map.of(":aNativeValue", AttributeValue.fromM(Map.of("#t", s("Text"), "#v", s("x"))), ":e", n("99"));
    String condition = "(attribute_exists(partitionKey)) OR ((attribute_not_exists(#aMapped)))";
    client.updateItem(u -> u.tableName(T).key(key("p1", "driver!pp")).updateExpression("set #aMapped = :aNativeValue, expireAt = :e")
        .conditionExpression(condition).expressionAttributeNames(Map.of("#aMapped", "a.b")).expressionAttributeValues(map));
    var stored = client.getItem(g -> g.tableName(T).key(key("p1", "driver!pp"))).item();
    assertEquals("x", stored.get("a.b").m().get("#v").s());
    assertThrows(ConditionalCheckFailedException.class, () -> client.updateItem(u -> u.tableName(T).key(key("p1", "gone"))
        .conditionExpression("attribute_exists(partitionKey) AND NOT attribute_not_exists(#aMapped)")
        .updateExpression("set #aMapped = :aNativeValue, expireAt = :e").expressionAttributeNames(Map.of("#aMapped", "a.b"))
        .expressionAttributeValues(map)));
    assertFalse(client.getItem(g -> g.tableName(T).key(key("p1", "gone"))).hasItem());
  }

  @Test
  void queriesWithKeyConditionFilterAndPaging() {
    long now = System.currentTimeMillis();
    for (int i = 0; i < 6; i++) {
      var item = new HashMap<>(Map.of("partitionKey", s("p2"), "sortKey", s("pp!" + i), "storedValue", s("v" + i)));
      if (i == 1) item.put("expireAt", n(Long.toString(now - 1000)));
      if (i == 2) item.put("partNumber", s("1/2"));
      if (i == 3) item.put("expireAt", n(Long.toString(now + 60_000)));
      client.putItem(p -> p.tableName(T).item(item));
    }
    client.putItem(p -> p.tableName(T).item(Map.of("partitionKey", s("p2"), "sortKey", s("tp!0"))));
    var pages = client.queryPaginator(q -> q.tableName(T).limit(2).projectionExpression("sortKey")
        .keyConditionExpression("partitionKey = :partition_key AND begins_with(sortKey, :sort_key)").filterExpression(NOT_EXPIRED_NOR_PART)
        .expressionAttributeValues(Map.of(":partition_key", s("p2"), ":sort_key", s("pp!"), ":e", n(Long.toString(now)))));
    assertEquals(List.of(Map.of("sortKey", s("pp!0")), Map.of("sortKey", s("pp!3")), Map.of("sortKey", s("pp!4")),
        Map.of("sortKey", s("pp!5"))), pages.items().stream().toList());
    assertEquals(List.of(1, 1, 2), pages.stream().map(r -> r.count()).toList());

    // GSI1: newest first, one per page, only projected attributes, the state filter and the name filter
    for (int i = 0; i < 4; i++) {
      int n = i;
      client.updateItem(u -> u.tableName(T).key(key("p" + (10 + n), "driver!pp"))
          .updateExpression("set #gsi1pk = :gsi1pk, #gsi1sk = :gsi1sk, #name = :name, #state = :state, hidden = :name")
          .expressionAttributeNames(Map.of("#gsi1pk", "GSI1PK", "#gsi1sk", "GSI1SK", "#name", "name", "#state", "state"))
          .expressionAttributeValues(Map.of(":gsi1pk", s("M!m1!S!ACTIVE!H!0!"), ":gsi1sk", s("T!2024-01-0" + (n + 1) + "!"),
              ":name", AttributeValue.fromM(Map.of("#v", s("proc " + n))), ":state", AttributeValue.fromM(Map.of("#v", n("" + n % 2))))));
    }
    QueryRequest gsi = QueryRequest.builder().tableName(T).indexName("GSI1").limit(1).scanIndexForward(false)
        .keyConditionExpression("#gsi1pk = :partition_key AND #gsi1sk BETWEEN :isoStart AND :isoEnd")
        .filterExpression("contains(#name.#nativeValue,:nameSearchQuery) AND (#state.#nativeValue = :s0 OR #state.#nativeValue > :s1)")
        .expressionAttributeNames(Map.of("#gsi1pk", "GSI1PK", "#gsi1sk", "GSI1SK", "#name", "name", "#state", "state", "#nativeValue", "#v"))
        .expressionAttributeValues(Map.of(":partition_key", s("M!m1!S!ACTIVE!H!0!"), ":isoStart", s("T!2024-01-01!"),
            ":isoEnd", s("T!2024-01-03!"), ":nameSearchQuery", s("proc"), ":s0", n("0"), ":s1", n("5"))).build();
    var found = client.queryPaginator(gsi).items().stream().toList();
    assertEquals(List.of("p12", "p10"), found.stream().map(i -> i.get("partitionKey").s()).toList());
    assertEquals(List.of("GSI1PK", "GSI1SK", "name", "partitionKey", "sortKey", "state"),
        found.get(0).keySet().stream().sorted().toList());
  }

  @Test
  void batchWritesAndGets() {
    client.putItem(p -> p.tableName(T).item(Map.of("partitionKey", s("p3"), "sortKey", s("a"))));
    client.batchWriteItem(b -> b.requestItems(Map.of(T, List.of(
        put(Map.of("partitionKey", s("p3"), "sortKey", s("b"), "storedValue", s("2"))),
        put(Map.of("partitionKey", s("p3"), "sortKey", s("c"), "storedValue", s("3"), "other", s("o"))),
        WriteRequest.builder().deleteRequest(d -> d.key(key("p3", "a"))).build()))));
    var got = client.batchGetItem(b -> b.requestItems(Map.of(T, KeysAndAttributes.builder().keys(key("p3", "a"), key("p3", "c"))
        .projectionExpression("partitionKey,sortKey,storedValue").consistentRead(true).build()))
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
    assertEquals(List.of(Map.of("partitionKey", s("p3"), "sortKey", s("c"), "storedValue", s("3"))), got.responses().get(T));
    assertEquals(1, got.consumedCapacity().size());
    assertEquals(List.of(key("p3", "b")), client.scan(r -> r.tableName(T).filterExpression("partitionKey = :p AND attribute_not_exists(other)")
        .projectionExpression("partitionKey, sortKey").expressionAttributeValues(Map.of(":p", s("p3")))).items());
  }

  private static WriteRequest put(Map<String, AttributeValue> item) {
    return WriteRequest.builder().putRequest(p -> p.item(item)).build();
  }

  private static KeySchemaElement key(String name, KeyType type) {
    return KeySchemaElement.builder().attributeName(name).keyType(type).build();
  }

  private static Map<String, AttributeValue> key(String pk, String sk) {
    return Map.of("partitionKey", s(pk), "sortKey", s(sk));
  }

  private static AttributeValue s(String value) {
    return AttributeValue.fromS(value);
  }

  private static AttributeValue n(String value) {
    return AttributeValue.fromN(value);
  }
}
