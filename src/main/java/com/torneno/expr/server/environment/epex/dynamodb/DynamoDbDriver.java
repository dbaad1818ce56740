/*
 * Stores and reads values for DataProtocolKey entries in a single DynamoDB table, where each key
 * maps to a partition key and a sort key and its value sits in a "storedValue" attribute.
 * Single-key reads use strongly consistent get requests. Multi-key reads and deletes use batch
 * calls, chunked to the service limits and repeated until DynamoDB reports nothing unprocessed.
 * Insert, update and upsert share one put path and differ only in the condition expression, while
 * counters are changed in place by an update expression. Each read or write helper requests total
 * consumed capacity and passes it to a shared metrics collector as read or write units.
 */
package com.torneno.expr.server.environment.epex.dynamodb;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.document.BatchGetItemOutcome;
import com.amazonaws.services.dynamodbv2.document.BatchWriteItemOutcome;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.GetItemOutcome;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemCollection;
import com.amazonaws.services.dynamodbv2.document.Page;
import com.amazonaws.services.dynamodbv2.document.PrimaryKey;
import com.amazonaws.services.dynamodbv2.document.QueryOutcome;
import com.amazonaws.services.dynamodbv2.document.ScanFilter;
import com.amazonaws.services.dynamodbv2.document.ScanOutcome;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.TableKeysAndAttributes;
import com.amazonaws.services.dynamodbv2.document.TableWriteItems;
import com.amazonaws.services.dynamodbv2.document.UpdateItemOutcome;
import com.amazonaws.services.dynamodbv2.document.internal.IteratorSupport;
import com.amazonaws.services.dynamodbv2.document.spec.BatchGetItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.BatchWriteItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.GetItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.PutItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.QuerySpec;
import com.amazonaws.services.dynamodbv2.document.spec.UpdateItemSpec;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.ConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.AbstractDriver;
import com.torneno.expr.server.environment.epex.exceptions.EPExIllegalArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.EPExIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.EPExNullArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.metrics.DataMetricRecorder;
import com.torneno.expr.server.environment.epex.metrics.DynamoMetricCollectorImpl;
import com.torneno.expr.server.environment.epex.services.NotImplementedRuntimeException;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.log4j.Logger;

/**
 * The table handle is resolved once in the constructor; some operations use that cached Table,
 * while others fetch a handle by name through dynamoDB.getTable for the same padded name.
 */
public class DynamoDbDriver extends AbstractDriver {

  private static final Logger LOG = Logger.getLogger(DynamoDbDriver.class);
  private static final String INCR_PARAM = ":incr";
  /**
   * Adds the value bound to :incr to storedValue on the server, so concurrent increments need no
   * client-side read-modify-write; addAndGetImpl binds :incr in its value map.
   */
  private static final String ATOMIC_INCREMENT_EXPRESSION = "set storedValue = storedValue + " + INCR_PARAM;
  /**
   * Returned when a counter item is missing or the update result carries no storedValue.
   */
  private static final int DEFAULT_MISSING_ATOMIC_INT = 0;
  private static final String DUPLICATE_KEY_INSERT_ERROR = "Cannot insert key, already exists.";
  private static final String MISSING_KEY_UPDATE_ERROR = "Cannot update key, as key does not exist.";
  private static final String UPSERT_ERROR = "Cannot perform upsert on key.";
  /**
   * Every item's primary key includes partitionKey, so this condition lets a put succeed only when
   * no item exists under that primary key; otherwise DynamoDB throws
   * ConditionalCheckFailedException.
   */
  private static final String ATTRIBUTE_NOT_EXISTS = String.format("attribute_not_exists(%s)", "partitionKey");
  /**
   * The opposite check, used by updates and by addAndGetImpl, so they fail instead of creating a
   * missing item.
   */
  private static final String ATTRIBUTE_EXISTS = String.format("attribute_exists(%s)", "partitionKey");
  /**
   * Loaded once for the class, so every driver instance reads the same configured table name.
   */
  private static final DynamoDbConfiguration dynamoConfig = ConfigurationFactory.getConfiguration(DynamoDbConfiguration.class);

  private static final String QUERY_CAPABILITY_NOT_YET_IMPLEMENTED = "Query capability not yet implemented";
  /**
   * The BatchWriteItem limit of 25 requests per call; batchDeleteWrapper splits deletes to fit it.
   */
  private static final int MAX_ITEMS_PER_BATCH_WRITE = 25;
  /**
   * The BatchGetItem limit of 100 keys per call; selectImpl splits key arrays to fit it.
   */
  private static final int MAX_ITEMS_PER_BATCH_GET = 100;

  private static final String PK_STRING_SUBSTITUTION = ":partition_key";
  private static final String SK_STRING_SUBSTITUTION = ":sort_key";
  /**
   * Matches every item in one partition whose sortKey starts with the given prefix;
   * queryItemFromPrefix binds both placeholders through a ValueMap.
   */
  private static final String PREFIX_QUERY_KEY_CONDITION_EXPRESSION = "partitionKey = " + PK_STRING_SUBSTITUTION + " AND begins_with(sortKey, " + SK_STRING_SUBSTITUTION + ")";

  private final AmazonDynamoDB client;
  private final AWSCredentialsProvider credentials;
  private final DynamoDB dynamoDB;
  private final String tableName;
  private final Table table;

  /**
   * The table is looked up or created during construction, so creating a driver can block on table
   * creation and requires a non-null configured table name.
   */
  public DynamoDbDriver(String storageDomain, AmazonDynamoDB dynamoDBClient, AWSCredentialsProvider credentials) {
    super(storageDomain);
    this.credentials = credentials;
    this.client = dynamoDBClient;
    this.dynamoDB = new DynamoDB(client);
    this.tableName = padTableNameIfNecessary(dynamoConfig.getTableName());
    this.table = DynamoDbTableUtils.getOrCreateTable(tableName, dynamoDB, credentials);
  }

  /**
   * Logs the DynamoDB failure with its cause, but the returned exception carries only the
   * operation-specific message.
   */
  private static ScopeStoreRuntimeException conditionCheckFailedException(String conditionalErrorMessage, ConditionalCheckFailedException e) {
    LOG.error(conditionalErrorMessage, e);
    return new ScopeStoreRuntimeException(conditionalErrorMessage);
  }

  public String getTableName() {
    return tableName;
  }

  // Pads names shorter than 3 characters so the table name is at least 3 characters long
  private String padTableNameIfNecessary(String tableName) {
    if (tableName == null) {
      throw new EPExNullArgumentRuntimeException("null table name");
    }
    // For example, "ab" (length 2) becomes "ab---", five characters, while "abc" is returned
    // unchanged.
    return tableName + ((tableName.length() < 3)?"---":"");
  }

  /**
   * Batch responses hold one ConsumedCapacity entry per table touched, so each entry is recorded
   * separately.
   */
  private void recordConsumeCapacity(List<ConsumedCapacity> consumedCapacities, boolean readOperation) {
    for (ConsumedCapacity consumedCapacity : consumedCapacities) {
      recordConsumeCapacity(consumedCapacity, readOperation);
    }
  }

  private void recordConsumeCapacity(ConsumedCapacity consumedCapacity, boolean readOperation) {
    // Capacity is present only because every caller asked for ReturnConsumedCapacity.TOTAL on the
    // request.
    Double capacityUnits = consumedCapacity.getCapacityUnits();
    if (readOperation) {
      DynamoMetricCollectorImpl.METRICS_COLLECTOR.incrementReadConsumptionUnits(capacityUnits);
    } else {
      DynamoMetricCollectorImpl.METRICS_COLLECTOR.incrementWriteConsumptionUnits(capacityUnits);
    }
  }

  // Returns null if key not found
  private Item getItem(DataProtocolKey key, String sortKey) {
    // The sort key is passed in separately, so this lookup serves both plain keys (makeSortKey)
    // and map items (the domain name as sort key).
    GetItemSpec item = makeStronglyConsistentGetItemSpec(key, sortKey);
    GetItemOutcome outcome = table.getItemOutcome(item.withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
    recordConsumeCapacity(outcome.getGetItemResult().getConsumedCapacity(), true);
    return outcome.getItem();
  }

  private void putItem(Table table, PutItemSpec item) {
    PutItemResult result = table.putItem(item.withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL)).getPutItemResult();
    recordConsumeCapacity(result.getConsumedCapacity(), false);
  }

  private UpdateItemOutcome updateItem(Table table, UpdateItemSpec item) {
    UpdateItemOutcome outcome = table.updateItem(item.withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
    recordConsumeCapacity(outcome.getUpdateItemResult().getConsumedCapacity(), false);
    return outcome;
  }

  /**
   * A consistent read means a value written earlier through this driver is visible to an immediate
   * read.
   */
  private GetItemSpec makeStronglyConsistentGetItemSpec(DataProtocolKey key, String sortKey) {
    return new GetItemSpec()
        .withPrimaryKey("partitionKey", DynamoDbUtils.makePartitionKey(key), "sortKey", sortKey)
        .withConsistentRead(true);
  }

  /**
   * All keys go into one request for this table, so callers must keep the array within
   * MAX_ITEMS_PER_BATCH_GET.
   */
  private BatchGetItemSpec makeStronglyConsistentBatchGetItemSpec(DataProtocolKey[] keys) {
    PrimaryKey[] primaryKeys = DynamoDbUtils.makePrimaryKeys(keys);
    return new BatchGetItemSpec()
        .withTableKeyAndAttributes(
            new TableKeysAndAttributes(tableName)
                .withPrimaryKeys(primaryKeys)
                .withConsistentRead(true)
        ).withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
  }

  /**
   * Get the value for key.
   */
  @Override
  protected <T>Box<String> selectImpl(DataProtocolKey key, Type<T> type) {
    key.validate();
    Item item = getItem(key, DynamoDbUtils.makeSortKey(key));
    // A missing item and an item without storedValue both give an empty box; otherwise the raw
    // JSON string is returned.
    String json = item == null ? null : item.getString("storedValue");
    return json == null ? Box.empty() : Box.of(json);
  }

  /**
   * Get the value for key.
   */
  @Override
  protected <T> Box<T> selectFromMapImpl(DataProtocolKey key, Type<T> type, DataMetricRecorder r) {
    // Map entries of one domain share a single item, so the whole item is read to get one entry.
    Item item = getItemForMap(key);
    // The recorder is finished before the null check, so misses are recorded as well as hits.
    r.finish(DynamoDbUtils.getNumItemBytes(item));
    if (item == null) return Box.empty();

    @SuppressWarnings("unchecked")
    T value = (T) item.get(key.getId().getKey());

    // List and map values are stored as JSON strings, so they are parsed back with fromJson.
    if (type.isListType() || type.equals(Type.MAP)) {
      value = fromJson(type, (String) value);
    } else {
      // The document API returns numbers as BigDecimal, so they are turned into Double first; for
      // example, a stored 3 becomes 3.0 before type.valueOf coerces it.
      if (value instanceof BigDecimal) {
        value = (T) Double.valueOf(((BigDecimal) value).doubleValue());
      } else if (value instanceof Map && Type.TIMESTAMP_WITH_TZ.equals(type)) {
        value = (T) DynamoDbUtils.getTimestampWithTimeZoneFromMap((Map) value);
      }
      value = type.valueOf(value).getValue();
    }
    return Box.of(value);
  }

  /**
   * Returns a map with value for the keys specified.  Will not include keys for which there is no value.
   */
  @Override
  protected Map<DataProtocolKey, String> selectImpl(DataProtocolKey[] keys) {
    // Keys without a value are simply absent from the result, and an empty array returns an empty
    // map without calling DynamoDB.
    Map<DataProtocolKey, String> result = new HashMap<>();
    if (keys.length == 0) {
      return result;
    }

    // For example, 250 keys are fetched as ranges [0,100), [100,200) and [200,250).
    for (int start = 0; start < keys.length; start += MAX_ITEMS_PER_BATCH_GET) {
      DataProtocolKey[] chunk = Arrays.copyOfRange(keys, start, Math.min(start + MAX_ITEMS_PER_BATCH_GET, keys.length));
      BatchGetItemSpec spec = makeStronglyConsistentBatchGetItemSpec(chunk);
      BatchGetItemOutcome outcome = dynamoDB.batchGetItem(spec);
      Map<String, KeysAndAttributes> unprocessed;
      // Each round records the items and capacity it got back, then re-requests any unprocessed
      // keys, and the loop ends only when none are left.
      do {
        List<Item> items = outcome.getTableItems().get(tableName);
        for (Item item : items) {
          // Batch responses do not keep request order, so each result key is rebuilt from the
          // stored partition and sort key.
          result.put(makeDataProtocolKey(item), item.getString("storedValue"));
        }
        recordConsumeCapacity(outcome.getBatchGetItemResult().getConsumedCapacity(), true);
        unprocessed = outcome.getUnprocessedKeys();
        if (!unprocessed.isEmpty()) {
          outcome = dynamoDB.batchGetItemUnprocessed(ReturnConsumedCapacity.TOTAL, unprocessed);
        }
      } while (!unprocessed.isEmpty());
    }
    return result;
  }

  @Override
  protected Set<String> selectAllBasesInScopeImpl(String scope) {
    // The partition key is built from a key with only its scope set, so the query covers every
    // item in that scope.
    String pk = DynamoDbUtils.makePartitionKey(DataProtocolKey.empty().setScope(scope));
    // Only sortKey is projected, because bases are derived from the key alone.
    QuerySpec spec = new QuerySpec()
        .withHashKey("partitionKey", pk)
        .withAttributesToGet("sortKey")
        .withConsistentRead(true)
        .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
    ItemCollection<QueryOutcome> items = table.query(spec);
    Set<String> bases = new HashSet<>();
    // Iterating pages drives the paginated query, so accumulated capacity is read only after the
    // loop has fetched every page.
    for (Page<Item, QueryOutcome> page : items.pages()) {
      for (Item item : page) {
        DataProtocolKey key = makeDataProtocolKey(pk, item.getString("sortKey"));
        // A set is used because several sort keys can share one base.
        bases.add(key.getBase());
      }
    }
    ConsumedCapacity capacityUnit = items.getAccumulatedConsumedCapacity();
    recordConsumeCapacity(capacityUnit, true);
    return bases;
  }

  @Override
  protected boolean containsKeyImpl(DataProtocolKey key) {
    key.validate();
    Item item = getItem(key, DynamoDbUtils.makeSortKey(key));
    return item != null;
  }

  /**
   * Inserts the value for the key. Throws an exception if the key already exists.
   */
  @Override
  protected void insertImpl(DataProtocolKey key, String jsonValue, AnnotationList annotationList) {
    // Insert is a put conditioned on the key not existing yet.
    upsertImpl(key, jsonValue, ATTRIBUTE_NOT_EXISTS, DUPLICATE_KEY_INSERT_ERROR);
  }

  @Override
  protected void insertImpl(DataProtocolKey key, Type<Map> type, ImmutableDictionary value,
      AnnotationList annotationList, DataMetricRecorder r) {
    upsertImpl(key, value, ATTRIBUTE_NOT_EXISTS, DUPLICATE_KEY_INSERT_ERROR, r);
  }

  /**
   * Updates the value for the key. Throws an exception the key doesn't exist.
   */
  @Override
  protected void updateImpl(DataProtocolKey key, String jsonValue, AnnotationList annotationList) {
    upsertImpl(key, jsonValue, ATTRIBUTE_EXISTS, MISSING_KEY_UPDATE_ERROR);
  }

  @Override
  protected void updateImpl(DataProtocolKey key, Type<Map> type, ImmutableDictionary value,
      AnnotationList annotationList, DataMetricRecorder r) {
    upsertImpl(key, value, ATTRIBUTE_EXISTS, MISSING_KEY_UPDATE_ERROR, r);
  }

  /**
   * Inserts the JSON value for the key or updates the value for the key if it exists.
   */
  @Override
  protected void upsertImpl(DataProtocolKey key, String jsonValue, AnnotationList annotationList) {
    // No condition makes the put unconditional, so it creates or overwrites the item.
    upsertImpl(key, jsonValue, null, UPSERT_ERROR);
  }

  @Override
  protected void upsertImpl(DataProtocolKey key, Type<Map> type, ImmutableDictionary value,
      AnnotationList annotationList, DataMetricRecorder r) {
    upsertImpl(key, value, null, UPSERT_ERROR, r);
  }

  /**
   * Map upsert reads the domain item, merges the dictionary into it and writes the whole item
   * back.
   */
  private void upsertImpl(DataProtocolKey key, ImmutableDictionary value, String conditionExpression,
      String conditionalErrorMessage, DataMetricRecorder r) {
    // The recorder is required because it is finished once for the read and again after the write.
    Objects.requireNonNull(r);
    key.validate();
    Table dbTable = dynamoDB.getTable(tableName);
    Optional<Item> existingItem = Optional.ofNullable(getItemForMap(key));
    // Read bytes are recorded only when the domain item already existed.
    existingItem.ifPresent(item -> r.finish(DynamoDbUtils.getNumItemBytes(item)));

    // A new domain item is built when none is stored yet.
    Item item = existingItem.orElseGet(() -> DynamoDbUtils.makeItemForMap(key));
    // updateItemFromMap changes the item in place and returns the byte count that is recorded
    // after a successful put.
    long bytes = DynamoDbUtils.updateItemFromMap(key, value, item);

    // Any condition is checked against the whole domain item stored under this primary key.
    PutItemSpec putItemSpec = conditionExpression == null
        ? new PutItemSpec().withItem(item)
        : new PutItemSpec().withItem(item).withConditionExpression(conditionExpression);
    try {
      putItem(dbTable, putItemSpec);
      // Write bytes are recorded only after the put succeeds; both caught exceptions are logged
      // and rethrown as ScopeStoreRuntimeException.
      r.finish(bytes);
    } catch (ResourceNotFoundException e) {
      throw tableDoesNotExistException(e);
    } catch (ConditionalCheckFailedException e) {
      throw conditionCheckFailedException(conditionalErrorMessage, e);
    }

  }

  private Item getItemForMap(DataProtocolKey key) {
    // The domain name serves as the sort key, which is why all map entries of one domain land in
    // one item.
    return getItem(key, key.getId().getDomain().toString());
  }

  /**
   * The string variant builds a fresh item from the JSON value and replaces any stored item whole.
   */
  private void upsertImpl(DataProtocolKey key, String jsonValue, String conditionExpression, String conditionalErrorMessage) {
    key.validate();
    Table dbTable = dynamoDB.getTable(tableName);
    Item item = DynamoDbUtils.makeItem(key, jsonValue);
    PutItemSpec putItemSpec = conditionExpression == null ?
        new PutItemSpec().withItem(item) :
        new PutItemSpec().withItem(item).withConditionExpression(conditionExpression);
    try {
      putItem(dbTable, putItemSpec);
    } catch (ResourceNotFoundException e) {
      throw tableDoesNotExistException(e);
    } catch (ConditionalCheckFailedException e) {
      throw conditionCheckFailedException(conditionalErrorMessage, e);
    }
  }

  private ScopeStoreRuntimeException tableDoesNotExistException(ResourceNotFoundException e) {
    String message = "Table " + tableName + " does not exist";
    LOG.error(message, e);
    return new ScopeStoreRuntimeException(message);
  }

  /**
   * Deletes all entries whose keys start with any of the given prefix keys.
   */
  @Override
  public void deleteKeyWithPrefixImpl(DataProtocolKey[] prefixKeys) {
    // Matches for all prefixes are collected first and then deleted together in chunked batches.
    List<Item> itemsToDelete = new ArrayList<>();
    for (DataProtocolKey prefixKey : prefixKeys) {
      itemsToDelete.addAll(queryItemFromPrefix(prefixKey));
    }
    PrimaryKey[] primaryKeys = itemsToDelete.stream()
        .map(this::getPrimaryKey)
        .toArray(PrimaryKey[]::new);
    // Nothing is sent when no item matched.
    if (primaryKeys.length > 0) {
      batchDeleteWrapper(primaryKeys);
    }
  }

  /**
   * The query stays inside the key's partition, so the prefix can only span sort keys within it.
   */
  private List<Item> queryItemFromPrefix(DataProtocolKey key) {
    String pk = DynamoDbUtils.makePartitionKey(key);
    String skPrefix = DynamoDbUtils.makeSortKey(key);
    QuerySpec spec = new QuerySpec().withKeyConditionExpression(PREFIX_QUERY_KEY_CONDITION_EXPRESSION)
        .withValueMap(new ValueMap().withString(PK_STRING_SUBSTITUTION, pk).withString(SK_STRING_SUBSTITUTION, skPrefix))
        .withConsistentRead(true)
        .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
    ItemCollection<QueryOutcome> items = table.query(spec);
    List<Item> results = new ArrayList<>();
    for (Page<Item, QueryOutcome> page : items.pages()) {
      for (Item item : page) {
        results.add(item);
      }
    }
    ConsumedCapacity capacityUnit = items.getAccumulatedConsumedCapacity();
    recordConsumeCapacity(capacityUnit, true);
    return results;
  }

  /**
   * A delete needs only the key attributes, so the primary key is rebuilt from the queried item.
   */
  private PrimaryKey getPrimaryKey(Item item) {
    String partitionKeyVal = item.getString("partitionKey");
    String sortKeyVal = item.getString("sortKey");
    return new PrimaryKey("partitionKey", partitionKeyVal, "sortKey", sortKeyVal);
  }

  /**
   * Deletes the entries for the provided DataProtocolKeys using batch deletion via the DDB API.
   *
   * @param keys           keys to delete; must be non-null and contain at least one key
   * @param typeOfKeyValue types of the values stored under the keys (not used by this driver)
   */
  @Override
  protected void deleteKeyOfTypeImpl(DataProtocolKey[] keys, Type[] typeOfKeyValue) {
    // A null array and an empty array are rejected with different exception types.
    if (keys == null) {
      throw new EPExNullArgumentRuntimeException("Keys needs to contain at least one key");
    }
    if (keys.length == 0) {
      throw new EPExIllegalArgumentRuntimeException("Keys needs to contain at least one key");
    }
    PrimaryKey[] pks = Arrays.stream(keys)
        .map(DynamoDbUtils::makePrimaryKey)
        .toArray(PrimaryKey[]::new);
    batchDeleteWrapper(pks);
  }

  // Splits the deletion into batch write requests of at most MAX_ITEMS_PER_BATCH_WRITE keys each
  private void batchDeleteWrapper(PrimaryKey[] pks) {
    if (pks.length == 0) {
      return;
    }
    // For example, 60 keys are deleted as slices [0,25), [25,50) and [50,60).
    for (int numKeysProcessed = 0; numKeysProcessed < pks.length; numKeysProcessed += MAX_ITEMS_PER_BATCH_WRITE) {
      int endIndex = Math.min(numKeysProcessed + MAX_ITEMS_PER_BATCH_WRITE, pks.length);
      batchDelete(Arrays.copyOfRange(pks, numKeysProcessed, endIndex));
    }
  }

  private void batchDelete(PrimaryKey[] pks) {
    // table.getTableName() is the padded name, the same one tableName holds.
    TableWriteItems deleteItems = new TableWriteItems(table.getTableName()).withPrimaryKeysToDelete(pks);
    BatchWriteItemSpec spec = new BatchWriteItemSpec().withTableWriteItems(deleteItems).withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
    BatchWriteItemOutcome outcome = dynamoDB.batchWriteItem(spec);
    recordConsumeCapacity(outcome.getBatchWriteItemResult().getConsumedCapacity(), false);
    Map<String, List<WriteRequest>> unprocessed = outcome.getUnprocessedItems();
    // Unprocessed deletes are resent right away until DynamoDB returns none.
    while (unprocessed != null && !unprocessed.isEmpty()) {
      outcome = dynamoDB.batchWriteItemUnprocessed(unprocessed);
      unprocessed = outcome.getUnprocessedItems();
    }
  }

  /**
   * Add delta and return the new value.
   */
  @Override
  protected int addAndGetImpl(DataProtocolKey key, int delta) {
    key.validate();
    key.validateAtomicCounterKey();
    Map<String, Object> incrMap = new HashMap<>();
    // The delta is bound to :incr; a negative delta decrements the counter.
    incrMap.put(INCR_PARAM, delta);
    Table dbTable = dynamoDB.getTable(tableName);
    UpdateItemSpec updateItemSpec = new UpdateItemSpec()
      .withPrimaryKey("partitionKey", DynamoDbUtils.makePartitionKey(key), "sortKey", DynamoDbUtils.makeSortKey(key))
      .withConditionExpression(ATTRIBUTE_EXISTS)
      .withUpdateExpression(ATOMIC_INCREMENT_EXPRESSION)
      .withValueMap(incrMap)
      .withReturnValues(ReturnValue.UPDATED_NEW);
    UpdateItemOutcome updateItemOutcome;

    try {
      updateItemOutcome = updateItem(dbTable, updateItemSpec);
    } catch (ResourceNotFoundException e) {
      throw tableDoesNotExistException(e);
    } catch (ConditionalCheckFailedException e) {
      throw conditionCheckFailedException("Cannot add to key, as value does not exist", e);
    }

    Map<String, AttributeValue> result = updateItemOutcome.getUpdateItemResult().getAttributes();
    // Numbers come back as N strings and are parsed into an int.
    return result.get("storedValue") == null ? DEFAULT_MISSING_ATOMIC_INT : Integer.parseInt(result.get("storedValue").getN());
  }

  /**
   * Atomic setByKey for the key. Uses the atomic counter associated with the key.
   */
  @Override
  protected void setAtomicCounterImpl(DataProtocolKey key, int value) {
    key.validate();
    key.validateAtomicCounterKey();
    Table dbTable = dynamoDB.getTable(tableName);
    // An unconditional put creates or resets the counter, storing storedValue as a number so the
    // increment expression can add to it.
    Item item = new Item()
        .withPrimaryKey("partitionKey", DynamoDbUtils.makePartitionKey(key), "sortKey", DynamoDbUtils.makeSortKey(key))
        .withNumber("storedValue", value);
    PutItemSpec putItemSpec = new PutItemSpec().withItem(item);
    try {
      putItem(dbTable, putItemSpec);
    } catch (ResourceNotFoundException e) {
      throw tableDoesNotExistException(e);
    }
  }

  /**
   * Atomic get for the key. Uses the the atomic counter associated with the key.
   */
  @Override
  protected int getAtomicCounterImpl(DataProtocolKey key) {
    key.validate();
    key.validateAtomicCounterKey();
    Item item = getItem(key, DynamoDbUtils.makeSortKey(key));
    // A missing counter reads as 0; intValueExact throws ArithmeticException if the stored number
    // has a fraction or is outside int range.
    return item == null ? DEFAULT_MISSING_ATOMIC_INT : item.getNumber("storedValue").intValueExact();
  }

  public void deleteEverythingUnderDriverControl() {
    // Deletion waits until the table is gone, so the following create does not collide with it.
    deleteTableIfExists();
    // The table is dropped and re-created instead of deleting every row
    DynamoDbTableUtils.getOrCreateTable(tableName, dynamoDB, credentials);
  }

  /**
   * Load the JSON data into this datastore.
   */
  @Override
  protected void uploadFromJsonImpl(DataProtocolKey key, String jsonValue) {
    // A null value is stored as the JSON literal "null", so storedValue is always present after an
    // upload.
    String json = jsonValue == null ? "null" : jsonValue;
    Item item = DynamoDbUtils.makeItem(key, json);
    // An unconditional put, so uploading overwrites existing entries.
    putItem(table, new PutItemSpec().withItem(item));
  }

  /**
   * Retrieve the datastore as JSON data into the map.
   */
  @Override
  protected void downloadJsonIntoMapImpl(BiConsumer<DataProtocolKey, String> keyAndJsonConsumer) {
    try {
      // A full table scan with no filters; the iterator fetches further pages lazily while it is
      // advanced.
      ItemCollection<ScanOutcome> scanResults = table.scan(new ScanFilter[0]);
      IteratorSupport<Item, ScanOutcome> support = scanResults.iterator();
      while (support.hasNext()) {
        Item item = support.next();
        String itemValue = item.getString("storedValue");
        DataProtocolKey dataProtocolKey = makeDataProtocolKey(item);
        if (dataProtocolKey.isAtomicCounter()) {
          continue; // atomic counters are skipped
        }
        keyAndJsonConsumer.accept(dataProtocolKey, itemValue);
      }
    } catch (Exception e) {
      LOG.error("Unable to retrieve DataProtocolKey values.", e);
      throw new EPExIllegalStateRuntimeException("Unable to retrieve DataProtocolKey values.", e);
    }
  }
  private DataProtocolKey makeDataProtocolKey(Item item) {
    String pKey = item.getString("partitionKey");
    String sKey = item.getString("sortKey");
    return makeDataProtocolKey(pKey, sKey);
  }

  private DataProtocolKey makeDataProtocolKey(String partitionKey, String sortKey) {
    // Strips FULL_KEY_PREFIX from the partition key and appends the sort key; for example, a
    // partition key of FULL_KEY_PREFIX followed by "a" with sort key "b" yields the key string
    // "ab".
    String keyToReturn = partitionKey.substring(DynamoDbUtils.FULL_KEY_PREFIX.length()) + sortKey;
    return new DataProtocolKey(keyToReturn);
  }

  @Override
  public String getDriverName() {
    return "dynamodb";
  }

  private void deleteTableIfExists() {
    try {
      table.delete();
      // waitForDelete blocks until DynamoDB reports the table deleted.
      table.waitForDelete();
    } catch (ResourceNotFoundException e) {
      // A missing table is only logged, so a reset on an absent table still goes on to create it.
      LOG.warn("Table not found:" + tableName, e);
    } catch (Exception e) {
      throw new EPExIllegalStateRuntimeException("DeleteTable request failed for " + tableName, e);
    }
  }

  /**
   * Throws NotImplementedRuntimeException whatever the arguments, as do the other three query
   * methods below.
   */
  public void insertQueryableKey(Set<DataProtocolKey> queryableKeys, DataProtocolKey key) {
    throw new NotImplementedRuntimeException(QUERY_CAPABILITY_NOT_YET_IMPLEMENTED);
  }

  public void insertTimeQueryableKey(DataProtocolKey timeKey, Timestamp time, DataProtocolKey key) {
    throw new NotImplementedRuntimeException(QUERY_CAPABILITY_NOT_YET_IMPLEMENTED);
  }

  public Set<DataProtocolKey> getQueryableKeys(Set<DataProtocolKey> queryableKeys) {
    throw new NotImplementedRuntimeException(QUERY_CAPABILITY_NOT_YET_IMPLEMENTED);
  }

  public ArrayList<DataProtocolKey> getTimeQueryableKeys(DataProtocolKey timeKey, Timestamp startTime, Timestamp endTime) {
    throw new NotImplementedRuntimeException(QUERY_CAPABILITY_NOT_YET_IMPLEMENTED);
  }
}
