/*
 * Reads groups of items for a scope from one DynamoDB table, using either key-condition queries on
 * the scope's partition key (the whole partition or a sort-key prefix) or a scan of the whole
 * table. Every request carries FILTER_EXPIRED_ITEMS_AND_PARTS_EXPRESSION with ":e" bound to the
 * current time in milliseconds, and every request runs through the pagination service, so callers
 * get the items from all pages. queryAllKeysInScope is the exception and stops at a limit. The
 * Variant-returning methods add up each raw item's size into a ByteConsumer and wrap the converted
 * items in a ReadMultipleResponse. The table name comes from the inherited table field.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbAttributeUtils.attributeValue;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbAttributeUtils.getCurrentTimeMillisAttribute;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbConstants.ASYNC_CHILD_KEY_SK;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbConstants.FILTER_EXPIRED_ITEMS_AND_PARTS_EXPRESSION;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbConstants.NATIVE_PM_MAP;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbConstants.NATIVE_PP_MAP;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbConstants.NATIVE_TP_MAP;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbConstants.SYNC_CHILD_KEY_SK;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbItemUtils.convertItemsToVariants;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbItemUtils.getJsonValue;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbItemUtils.getNumItemBytes;
import static com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbKeyUtils.makePartitionKey;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.binding.ChildProcessQueryType;
import com.torneno.expr.server.environment.epex.driver.ByteConsumer;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDataProtocol;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.ReadMultipleResponse;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.ScanRequest;

final class DynamoDbQueryService extends DynamoDbGSIService {

  /**
   * Built once per instance from the same initializer as the superclass; every query and scan
   * below goes through it.
   */
  private final DynamoDbPaginationService paginationService;

  DynamoDbQueryService(DynamoDbInitializer initializer) {
    super(initializer);
    this.paginationService = new DynamoDbPaginationService(initializer);
  }

  /**
   * Looks up items in the scope's partition by domain: for each domain it queries sort keys
   * starting with the domain name, and for PP, TP or PM it also queries the matching native map
   * prefix. If a domain is passed twice, its items are queried and appended twice, so their bytes
   * are counted twice.
   */
  ReadMultipleResponse<Variant> getKeyValuePairsByDomain(String scope, Domain... domains) {
    List<Map<String, AttributeValue>> items = new ArrayList<>();
    String pk = makePartitionKey(DataProtocolKey.empty().setScope(scope));
    // Passing no domains does not mean "nothing": it returns every unexpired item in the
    // partition.
    if (domains.length != 0) {
      for (Domain d : domains) {
        items.addAll(queryItemFromSortKeyPrefix(pk, d.getDomainName()));
        // These three domains also keep values in a native map item under a separate sort-key
        // prefix, which the domain-name query alone would miss.
        if (Domain.PP.equals(d)) {
          items.addAll(queryItemFromSortKeyPrefix(pk, NATIVE_PP_MAP));
        } else if (Domain.TP.equals(d)) {
          items.addAll(queryItemFromSortKeyPrefix(pk, NATIVE_TP_MAP));
        } else if (Domain.PM.equals(d)) {
          items.addAll(queryItemFromSortKeyPrefix(pk, NATIVE_PM_MAP));
        }
      }
    } else {
      items.addAll(queryItemsByPartitionKey(pk));
    }

    // The byte count is the summed size of the raw items, not the size of the converted values.
    ByteConsumer byteConsumer = new ByteConsumer();
    items.forEach(i -> byteConsumer.accept(getNumItemBytes(i)));

    return new ReadMultipleResponse<>(convertItemsToVariants(items, false), byteConsumer.getBytes());
  }

  /**
   * Returns the items whose sort key starts with the bracketed UUID, e.g. "abc" gives the prefix
   * "[abc]". lowLevel is passed through unchanged to the conversion.
   */
  ReadMultipleResponse<Variant> getKeyValuePairsForNodeDefinition(String scope, String nodeDefinitionUuid, boolean lowLevel) {
    String pk = makePartitionKey(DataProtocolKey.empty().setScope(scope));
    ByteConsumer byteConsumer = new ByteConsumer();

    String sortKeyPrefix = "[" + nodeDefinitionUuid + "]";
    List<Map<String, AttributeValue>> items = queryItemFromSortKeyPrefix(pk, sortKeyPrefix);
    items.forEach(i -> byteConsumer.accept(getNumItemBytes(i)));

    return new ReadMultipleResponse<>(convertItemsToVariants(items, lowLevel), byteConsumer.getBytes());
  }

  ReadMultipleResponse<Variant> queryChildProcesses(String scope, ChildProcessQueryType queryType) {
    String pk = makePartitionKey(DataProtocolKey.empty().setScope(scope));
    List<Map<String, AttributeValue>> items = new ArrayList<>();

    // ALL_CHILDREN runs both prefix queries and joins the results, asynchronous children first and
    // synchronous children after them.
    switch(queryType) {
      case ASYNCHRONOUS_CHILDREN:
        items.addAll(queryItemFromSortKeyPrefix(pk, ASYNC_CHILD_KEY_SK));
        break;
      case SYNCHRONOUS_CHILDREN:
        items.addAll(queryItemFromSortKeyPrefix(pk, SYNC_CHILD_KEY_SK));
        break;
      case ALL_CHILDREN:
        items.addAll(queryItemFromSortKeyPrefix(pk, ASYNC_CHILD_KEY_SK));
        items.addAll(queryItemFromSortKeyPrefix(pk, SYNC_CHILD_KEY_SK));
        break;
      // Any other ChildProcessQueryType constant fails here rather than returning an empty result.
      default:
        throw new IllegalArgumentException("Unknown query type for child processes: " + queryType);
    }

    ByteConsumer byteConsumer = new ByteConsumer();
    items.forEach(i -> byteConsumer.accept(getNumItemBytes(i)));

    return new ReadMultipleResponse<>(convertItemsToVariants(items, false), byteConsumer.getBytes());
  }

  /**
   * Scans the whole table across all scopes, with no consistent read. It skips atomic counters and
   * returns each item's stored value as a JSON string keyed by its DataProtocolKey. Unlike the
   * queries, the byte count covers only the JSON strings, so items without a stored value add
   * nothing.
   */
  ReadMultipleResponse<String> scanTable() {
    // An AtomicLong is used because the forEach lambda cannot reassign a local long.
    AtomicLong bytes = new AtomicLong();
    ScanRequest scanRequest = ScanRequest.builder().tableName(this.table.getTableName())
        .filterExpression(FILTER_EXPIRED_ITEMS_AND_PARTS_EXPRESSION)
        .expressionAttributeValues(
            Map.of(":e", getCurrentTimeMillisAttribute())
        ).build();

    // Keeps scan order, so the result follows the order of the pages; if two items map to an equal
    // key, the later one overwrites the earlier.
    Map<DataProtocolKey, String> kvPairs = Maps.newLinkedHashMap();

    paginationService.paginateItems(scanRequest).forEach(item -> {
      DataProtocolKey dataProtocolKey = DynamoDbKeyUtils.makeDataProtocolKey(item);

      if (dataProtocolKey.isAtomicCounter()) {
        return;  // Signal the scanning loop to continue, we don't care about counter types
      }

      AttributeValue storageValue = item.get("storedValue");

      if (storageValue == null) { // edge case where an item was put into DyDb without a storedValue field
        // Still records the key with a null value, so the key shows up in the result even though
        // it has no data.
        kvPairs.put(dataProtocolKey, null);
        return;
      }

      // Converts the stored attribute into a JSON string as Type.STRING before it is measured and
      // stored.
      String json = DriverJsonValueTransformer.fromJson(Type.STRING, getJsonValue(storageValue, dataProtocolKey));
      bytes.addAndGet(AbstractDataProtocol.getNumBytes(json));
      kvPairs.put(dataProtocolKey, json);
    });

    return new ReadMultipleResponse<>(kvPairs, bytes.get());
  }


  /**
   * Returns every unexpired item in the partition, using strongly consistent reads and asking for
   * TOTAL consumed capacity.
   */
  private List<Map<String, AttributeValue>> queryItemsByPartitionKey(String pk) {
    return paginationService.paginateItems(QueryRequest.builder()
        .tableName(this.table.getTableName())
        .keyConditionExpression("partitionKey = :partition_key")
        .filterExpression(FILTER_EXPIRED_ITEMS_AND_PARTS_EXPRESSION)
        .expressionAttributeValues(Map.of(
            ":partition_key", attributeValue(pk),
            ":e", getCurrentTimeMillisAttribute()
        ))
        .consistentRead(Boolean.TRUE)
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL).build());
  }

  /**
   * Same as the partition query, plus begins_with on sortKey, so an empty prefix would match the
   * whole partition.
   */
  private List<Map<String, AttributeValue>> queryItemFromSortKeyPrefix(String partitionKey, String sortKeyPrefix) {
    return paginationService.paginateItems(QueryRequest.builder()
        .tableName(this.table.getTableName())
        .keyConditionExpression("partitionKey = :partition_key AND begins_with(sortKey, :sort_key)")
        .filterExpression(FILTER_EXPIRED_ITEMS_AND_PARTS_EXPRESSION)
        .expressionAttributeValues(Map.of(
            ":partition_key", attributeValue(partitionKey),
            ":sort_key", attributeValue(sortKeyPrefix),
            ":e", getCurrentTimeMillisAttribute()
        ))
        .consistentRead(Boolean.TRUE)
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL).build());
  }

  /**
   * Collects the keys in a scope without their values. The projection fetches only sortKey, and
   * paginateItemsWithLimit caps how many items are read at maxItemCount.
   */
  Set<DataProtocolKey> queryAllKeysInScope(String scope, int maxItemCount) {
    String pk = makePartitionKey(DataProtocolKey.empty().setScope(scope));

    QueryRequest request = QueryRequest.builder().tableName(this.table.getTableName())
        .keyConditionExpression("partitionKey = :partition_key")
        .filterExpression(FILTER_EXPIRED_ITEMS_AND_PARTS_EXPRESSION)
        .expressionAttributeValues(Map.of(":partition_key", attributeValue(pk),
            ":e", getCurrentTimeMillisAttribute()
        ))
        .projectionExpression("sortKey")
        .consistentRead(Boolean.TRUE)
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL).build();

    List<Map<String, AttributeValue>> pages = paginationService.paginateItemsWithLimit(request, maxItemCount);

    // A TreeSet returns the keys sorted by the ordering of DataProtocolKey and drops duplicates.
    final TreeSet<DataProtocolKey> result = new TreeSet<>();

    for (Map<String, AttributeValue> item : pages) {
      // Rebuilds each key from the scope's partition key and the projected sort key, because the
      // projection leaves out every other attribute.
      result.add(DynamoDbKeyUtils.makeDataProtocolKey(pk, item.get("sortKey").s()));
    }

    return result;
  }
}
