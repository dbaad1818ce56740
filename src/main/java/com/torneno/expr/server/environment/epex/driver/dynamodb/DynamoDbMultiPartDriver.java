/*
 * Stores values too large for one item by splitting their UTF-8 bytes, compressed when configured,
 * into chunks, each written as its own item under one partition key derived from the data key,
 * with a random sort key and a "part/total" number. After the parts are batch-written, a pointer
 * item at a fixed sort key is replaced with the list of the new parts' sort keys. Reads go through
 * that pointer: they batch-get the listed parts, order them by part number and join them. Deletes
 * remove or expire the pointer and the parts it lists, and remove any other parts on the partition
 * at once.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.DriverType;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.SecondaryDriverType;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.driver.DriverByteValueTransformer;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDataProtocol;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DeleteResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverExpirationRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverWriteRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.MutateResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.ReadResponse;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessTimeToLiveRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.logging.DynamoDbNonSensitiveLogger;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.log4j.Logger;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest;
import software.amazon.awssdk.services.dynamodb.model.KeysAndAttributes;
import software.amazon.awssdk.services.dynamodb.model.PutItemRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.ReturnValue;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;

public class DynamoDbMultiPartDriver extends AbstractDataProtocol {
  private static final Logger LOG = Logger.getLogger(DynamoDbMultiPartDriver.class);
  /**
   * The first placeholder is the total recorded in the parts, the second is how many parts were
   * actually fetched.
   */
  private static final String PART_NUMBER_MISMATCH_ERROR_FORMAT = "Originally split the value into %s parts, but only fetched %s";
  private static final String PART_NUMBER_MISMATCH_RETRY_FORMAT = "Found %s parts for key %s, but expected more. Re-fetching to get latest revision";
  private static final String FRACTION_FORMAT = "%s/%s";
  private static final String VALUE_HASH_VALUE_FORMAT = "%s#%s";
  /**
   * Attributes kept when an item is reduced to its primary key before a batch delete.
   */
  private static final Collection<String> RETENTION_KEYS = Set.of("partitionKey", "sortKey");
  /**
   * Sort key of the pointer item, whose storedValue is a list of the sort keys of the current
   * revision's parts.
   */
  static final AttributeValue PART_REVISION_SORT_KEY = DynamoDbAttributeUtils.attributeValue("latestMultiPartRevision");
  /**
   * Fallback when a put, delete or update returns no old storedValue, such as on a first write, so
   * l() yields an empty list instead of needing a null check.
   */
  private static final AttributeValue EMPTY_ATTRIBUTE_VALUE_LIST = AttributeValue.builder().l(Collections.emptyList()).build();
  private final DynamoDbCRUDService dynamoDbCrudService;
  private final DynamoDbPaginationService paginationService;
  private final DynamoDbBatchOperationService batchOperationService;
  private final Table table;

  public DynamoDbMultiPartDriver(StorageDomain storageDomain, DynamoDbInitializer initializer) {
    this(storageDomain, initializer, new DynamoDbPaginationService(initializer), new DynamoDbBatchOperationService(initializer));
  }

  /**
   * Lets the pagination and batch services be supplied from outside; the public constructor builds
   * both from the same initializer.
   */
  DynamoDbMultiPartDriver(
      StorageDomain storageDomain,
      DynamoDbInitializer initializer,
      DynamoDbPaginationService paginationService,
      DynamoDbBatchOperationService batchOperationService) {
    super(storageDomain);
    Objects.requireNonNull(initializer);

    this.paginationService = paginationService;
    this.batchOperationService = batchOperationService;
    this.dynamoDbCrudService = initializer.crudService();
    this.table = initializer.table();
  }


  @Override
  public long getValueSizeLimitBytes(DataProtocolKey key) {
    // The limit applies to the whole value across all parts and is the same for every key.
    return getDynamoDbConfiguration().getMultiPartSizeLimitBytes();
  }

  @Override
  protected <T> ReadResponse<T> selectImpl(DataProtocolKey key, Type<T> type) {
    List<Map<String, AttributeValue>> itemParts = getItemParts(key);
    if (itemParts.isEmpty()) {
      // Reached when no pointer exists, when the pointer lists no parts, or when the batch get
      // returns nothing.
      return ReadResponse.empty(key, 0L);
    }

    try {
      // The parts of the selected key might be in any order, so they are sorted by
      // part number before being joined back into the original value.
      TreeMap<Integer, byte[]> orderedPartValueChunks = new TreeMap<>();
      int totalLength = 0;

      for (Map<String, AttributeValue> item : itemParts) {
        AttributeValue partNumberValue = item.get("partNumber");
        if (partNumberValue == null) {
          // Items without a part number contribute no bytes and are not counted in totalLength.
          continue;
        }

        // partNumber is of the format PART_NUM/MAX_PARTS and we only care about the part number.
        int partNumber = Integer.parseInt(partNumberValue.s().split("/")[0]);
        byte[] maybeCompressedPartValueBytes = item.get("storedValue").b().asByteArray();

        EPExPreconditions.checkState(
                !orderedPartValueChunks.containsKey(partNumber),
                "Duplicate part number %d found for key: %s",
                partNumber,
                key);

        orderedPartValueChunks.put(partNumber, maybeCompressedPartValueBytes);
        // The sum of stored, possibly compressed, chunk lengths sizes the join buffer and is
        // reported as the read size.
        totalLength += maybeCompressedPartValueBytes.length;
      }

      ByteBuffer combinedBuffer = ByteBuffer.allocate(totalLength);
      for (byte[] chunk : orderedPartValueChunks.values()) {
        combinedBuffer.put(chunk);
      }
      // At this point combinedBuffer holds the joined, possibly compressed, value.
      String value = new String(DriverByteValueTransformer.decompress(combinedBuffer.array()), StandardCharsets.UTF_8).trim();
      return new ReadResponse<>(key, Box.of(DriverJsonValueTransformer.fromJson(type, value)), totalLength);
    } catch (Exception e) {
      // The total comes from the first part's "n/total"; for example, if the parts say 4 but 3
      // were fetched, the mismatch is logged before the original exception is rethrown.
      int totalParts = getTotalParts(itemParts);
      // Log a mismatch between the expected and the fetched part count before rethrowing.
      if (totalParts != itemParts.size()) {
        LOG.error(getPartNumberMismatchErrorMsg(itemParts.size(), totalParts), e);
        DynamoDbNonSensitiveLogger.nsErrorDynamoDbMultiPartMismatchPartCount(key, totalParts, itemParts.size(), e);
      }

      throw e;
    }
  }

  private static String getPartNumberMismatchErrorMsg(int partsFoundFromSelect, int totalOriginallyWrittenParts) {
    return PART_NUMBER_MISMATCH_ERROR_FORMAT.formatted(totalOriginallyWrittenParts, partsFoundFromSelect);
  }

  /**
   * Reads the pointer's part keys and batch-gets them; if the result is empty or its count differs
   * from the total recorded in the parts, it rereads the pointer once and returns the second batch
   * get as it is.
   */
  List<Map<String, AttributeValue>> getItemParts(DataProtocolKey key) {
    List<Map<String, AttributeValue>> partKeys = getPartKeysFromRevisionList(key);
    if (partKeys.isEmpty()) {
      return Collections.emptyList();
    }
    // The batch service gets a factory that builds a request for any index range of the key list,
    // plus the total count, so it decides how to slice the keys.
    List<Map<String, AttributeValue>> partValues = batchOperationService.batchGet(
            (index, end) -> KeysAndAttributes.builder().keys(partKeys.subList(index, end)).build(),
            partKeys.size()
    );

    // Example: the parts say "n/5" but only 4 came back, possibly because a newer write replaced
    // the pointer and old parts were cleaned up meanwhile.
    if (partValues.isEmpty() || partValues.size() != getTotalParts(partValues)) {
      // The revision may have changed while reading; fetch the latest revision once more.
      LOG.info(getPartNumberMismatchRetryMsg(partKeys.size(), key));
      DynamoDbNonSensitiveLogger.nsInfoDynamoDbMultiPartMismatchPartCountRetry(key, partKeys.size());
      // The retry rereads the pointer so it picks up a newer revision's part list.
      List<Map<String, AttributeValue>> updatedPartKeys = getPartKeysFromRevisionList(key);
      partValues = batchOperationService.batchGet(
              (index, end) -> KeysAndAttributes.builder().keys(updatedPartKeys.subList(index, end)).build(),
              updatedPartKeys.size()
      );
    }

    return partValues;
  }

  private static String getPartNumberMismatchRetryMsg(int partsFoundFromBatchGet, DataProtocolKey dataProtocolKey) {
    return PART_NUMBER_MISMATCH_RETRY_FORMAT.formatted(partsFoundFromBatchGet, dataProtocolKey);
  }

  // Select pointer item which has an attribute that stores the list of partKeys for a given multi-part key.
  // Then use these partKeys to invoke a batchGet and construct the value.
  private List<Map<String, AttributeValue>> getPartKeysFromRevisionList(DataProtocolKey key) {
    // All parts of a key share this partition key; only the sort key tells the pointer and the
    // parts apart.
    final AttributeValue partitionKey = DynamoDbAttributeUtils.attributeValue(makeMultiPartPartitionKey(key));
    // Try to fetch the revision id.
    return dynamoDbCrudService.getItem(Map.of("partitionKey", partitionKey, "sortKey", PART_REVISION_SORT_KEY))
        // If it exists, grab the list of part keys from the attribute.
        .map(item -> item.get("storedValue").l())
        // Loop over the attribute value of all the partkeys stored in this key.
        .stream().flatMap(Collection::stream)
        // build an item for each part key so that we can invoke batchGet.
        .map(sortKey -> Map.of("partitionKey", partitionKey, "sortKey", sortKey))
        // convert to list.
        .toList();
  }

  /*
   * Any key written using multi-part driver will follow the below format.
   *
   * Key Format with Scope: FULL_MULTI_PART_KEY_PREFIX<scopeName>#keyName
   * Key Format without Scope: FULL_MULTI_PART_KEY_PREFIX#keyName
   * */
  static String makeMultiPartPartitionKey(DataProtocolKey key) {
    StringBuilder sb = new StringBuilder(DynamoDbConstants.FULL_MULTI_PART_KEY_PREFIX);
    if (key.hasScope()) {
      sb.append('<');
      sb.append(key.getScope());
      sb.append('>');
    }
    return VALUE_HASH_VALUE_FORMAT.formatted(sb.toString(), key.getKeyAsStringWithoutScope());
  }

  /**
   * Reads only the first item's denominator, so "2/7" gives 7; an empty collection gives 0, and a
   * first item without partNumber throws.
   */
  private static int getTotalParts(Collection<Map<String, AttributeValue>> itemParts) {
    return itemParts.stream()
        .mapToInt(part -> Integer.parseInt(part.get("partNumber").s().split("/")[1]))
        .findFirst().orElse(0);
  }

  @Override
  protected <T> MutateResponse insertImpl(DriverWriteRequest<T> request) {
    // A key counts as existing only when its pointer item is present.
    if (containsKeyImpl(request.getKey())) {
      throw new ScopeStoreRuntimeException("Cannot insert key, already exists.");
    }
    // No delete config is passed, so plain inserts, updates and upserts supply no expiry for the
    // parts.
    long bytes = writeItem(request, null);
    return new MutateResponse(bytes, request.getKey());
  }

  @Override
  protected <T> MutateResponse updateImpl(DriverWriteRequest<T> request) {
    if (!containsKeyImpl(request.getKey())) {
      throw new ScopeStoreRuntimeException("Cannot update key, as key does not exist.");
    }
    long bytes = writeItem(request, null);
    return new MutateResponse(bytes, request.getKey());
  }

  @Override
  protected <T> MutateResponse upsertImpl(DriverWriteRequest<T> request) {
    long bytes = writeItem(request, null);
    return new MutateResponse(bytes, request.getKey());
  }

  /**
   * Writes the value like an upsert, setting the TTL attribute from the delete config on each part.
   */
  @Override
  protected <T> MutateResponse upsertWithExpirationImpl(DriverExpirationRequest<T> request) {
    DeleteConfig deleteConfig = request.getDeleteConfig();
    long bytes = writeItem(request, deleteConfig);
    return new MutateResponse(bytes, request.getKey());
  }

  /**
   * Returns the length of the stored bytes after compression, not of the original string.
   */
  private long writeItem(DriverWriteRequest<?> driverWriteRequest, DeleteConfig deleteConfig) {
    boolean isCompressionEnabled = getDynamoDbConfiguration().isCompressionEnabled();
    String value = driverWriteRequest.getStringValue();
    byte[] bytes = isCompressionEnabled
        ? DriverByteValueTransformer.compressString(value)
        : value.getBytes(StandardCharsets.UTF_8);

    // Write all parts to the partitionKey.
    final AttributeValue partitionKey = DynamoDbAttributeUtils.attributeValue(makeMultiPartPartitionKey(driverWriteRequest.getKey()));
    List<Map<String, AttributeValue>> parts = getWriteRequests(bytes, partitionKey, isCompressionEnabled, deleteConfig);
    // Parts are written before the pointer is replaced, so a reader following the pointer sees
    // either the old revision or a fully written new one.
    batchOperationService.batchWrite(parts);

    // Once we have written all the parts
    // 1. Update revisionList.
    // 2. If cleanup is enabled, delete the parts of the previous revision.
    AttributeValue previousRevision = dynamoDbCrudService.putItem(PutItemRequest.builder()
            .tableName(table.getTableName())
            .item(Map.of("partitionKey", partitionKey,
                    "sortKey", PART_REVISION_SORT_KEY,
                    "storedValue", DynamoDbAttributeUtils.attributeValue(parts.stream().map(part -> part.get("sortKey")).toList())
            ))
            .returnValues(ReturnValue.ALL_OLD)
            .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL).build())
        .attributes().getOrDefault("storedValue", EMPTY_ATTRIBUTE_VALUE_LIST);

    // With cleanup the replaced parts are deleted at once; without it they stay on the partition
    // until deleteKeysImpl removes them as parts not listed in the pointer.
    if (getDynamoDbConfiguration().isMultiPartCleanupEnabled()) {
      deleteItems(previousRevision.l().stream().map(sortKey -> Map.of("partitionKey", partitionKey, "sortKey", sortKey)).toList(),
              DeleteConfig.IMMEDIATELY);
    }
    return bytes.length;
  }

  /**
   * Splits the bytes into consecutive chunks: with 2500 bytes and a chunk size of 1000, chunkCount
   * is 3 and the parts cover 0-999, 1000-1999 and 2000-2499 as "1/3", "2/3" and "3/3". A
   * zero-length array yields no parts.
   */
  List<Map<String, AttributeValue>> getWriteRequests(byte[] byteArray, AttributeValue partitionKey, boolean isCompressionEnabled, DeleteConfig deleteConfig) {
    int maxChunkSize = getDynamoDbConfiguration().getMultiPartChunkSize();

    int chunkCount = (int) Math.ceil((double) byteArray.length / maxChunkSize);
    List<Map<String, AttributeValue>> parts = new ArrayList<>(chunkCount);

    for (int i = 0; i < chunkCount; i++) {
      int start = i * maxChunkSize;
      int end = Math.min(start + maxChunkSize, byteArray.length);
      int partNumber = i + 1;

      byte[] chunk = new byte[end - start];
      System.arraycopy(byteArray, start, chunk, 0, end - start);

      Map<String, AttributeValue> item = new HashMap<>(5);
      item.put("partitionKey", partitionKey);
      // The sort key is a random UUID followed by the part number.
      item.put(
              "sortKey",
              DynamoDbAttributeUtils.attributeValue(VALUE_HASH_VALUE_FORMAT.formatted(UUID.randomUUID(), partNumber))
      );
      item.put("storedValue", DynamoDbAttributeUtils.attributeValue(chunk));
      item.put("partNumber", DynamoDbAttributeUtils.attributeValue(FRACTION_FORMAT.formatted(partNumber, chunkCount)));
      // The delete config, when given, sets the same expiry on every part.
      DynamoDbItemUtils.addTimeToLiveAttribute(item, deleteConfig);
      if (isCompressionEnabled) {
        // Marks each part as holding compressed bytes.
        item.put("#c", DynamoDbAttributeUtils.attributeValue(Boolean.TRUE));
      }
      parts.add(item);
    }
    return parts;
  }

  @Override
  protected boolean containsKeyImpl(DataProtocolKey key) {
    return dynamoDbCrudService.getItem(Map.of("partitionKey", DynamoDbAttributeUtils.attributeValue(makeMultiPartPartitionKey(key)), "sortKey", PART_REVISION_SORT_KEY)).isPresent();
  }

  // Deletes the revision key and the parts of each key, either immediately or by setting the TTL,
  // depending on the delete config.
  @Override
  protected DeleteResponse deleteKeysImpl(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    for (DataProtocolKey key : keys) {
      AttributeValue partitionKey = DynamoDbAttributeUtils.attributeValue(makeMultiPartPartitionKey(key));

      // Delete or expire the pointer key.
      Set<AttributeValue> latestRevisionSortKeys = deleteRevisionKey(partitionKey, deleteConfig);

      // Finds every part on the partition, including those left by earlier revisions.
      List<Map<String, AttributeValue>> allItemsOnPartition = getAllPartsOnPartition(partitionKey);

      // Let the revision keys be deleted immediately or use TTL.
      deleteItems(allItemsOnPartition.stream().filter(item -> latestRevisionSortKeys.contains(item.get("sortKey"))).toList(), deleteConfig);

      // If there are any hanging keys in the table, they can be deleted immediately.
      deleteItems(allItemsOnPartition.stream().filter(item -> !latestRevisionSortKeys.contains(item.get("sortKey"))).toList(), DeleteConfig.IMMEDIATELY);
    }

    return DeleteResponse.forDelete(keys, new DataProtocolKey[0]);
  }

  List<Map<String, AttributeValue>> getAllPartsOnPartition(AttributeValue partitionKey) {
    // Consistent reads make parts written just before visible; the pagination service gathers all
    // result pages.
    return paginationService.paginateItems(QueryRequest.builder()
            .tableName(table.getTableName())
            .keyConditionExpression("partitionKey = :partition_key")
            .filterExpression(DynamoDbConstants.IS_PART_EXPRESSION)
            .expressionAttributeValues(Map.of(":partition_key", partitionKey))
            .consistentRead(true)
            .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
            .build());
  }

  // Delete or expire the current latestMultiPartRevision key and get all the part IDs at the same time.
  private Set<AttributeValue> deleteRevisionKey(AttributeValue partitionKey, DeleteConfig deleteConfig) {
    Map<String, AttributeValue> revisionKey = Map.of("partitionKey", partitionKey, "sortKey", PART_REVISION_SORT_KEY);
    // The delete returns the old item, so a missing pointer gives an empty set.
    if (deleteConfig.isDeleted()) {
      return new HashSet<>(dynamoDbCrudService.deleteItem(DeleteItemRequest.builder()
              .tableName(table.getTableName())
              .key(revisionKey)
              .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
              .returnValues(ReturnValue.ALL_OLD)
              .build())
          .attributes().getOrDefault("storedValue", EMPTY_ATTRIBUTE_VALUE_LIST).l());
    } else {
      // Fails when the config carries no expiry timestamp, before anything is read or written.
      AttributeValue ttl = DynamoDbAttributeUtils.attributeValue(deleteConfig.getDeleteAfterTimestampEpochMilli().orElseThrow(AutoscaledProcessTimeToLiveRuntimeException::new));
      // UpdateItem would create a new pointer item if none exists, so a missing pointer is checked
      // first and yields an empty set.
      if (dynamoDbCrudService.getItem(revisionKey).isEmpty()) {
        return new HashSet<>();
      }
      return new HashSet<>(dynamoDbCrudService.updateItem(UpdateItemRequest.builder()
              .tableName(table.getTableName())
              .key(revisionKey)
              .updateExpression("set expireAt = :e")
              .expressionAttributeValues(Map.of(":e", ttl))
              .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
              .returnValues(ReturnValue.ALL_OLD)
              .build())
          .attributes().getOrDefault("storedValue", EMPTY_ATTRIBUTE_VALUE_LIST).l());
    }
  }

  /**
   * Immediate deletes strip each item down to its partition and sort keys and batch-delete them;
   * otherwise each item gets the TTL attribute and is written back whole, so its data stays until
   * expiry.
   */
  private void deleteItems(List<Map<String, AttributeValue>> itemList, DeleteConfig deleteConfig) {
    if (itemList.isEmpty()) {
      return;
    }

    if (deleteConfig.isDeleted()) {
      // The key sets of the maps are changed in place, so the maps passed in must be mutable.
      itemList.forEach(item -> item.keySet().retainAll(RETENTION_KEYS));
      batchOperationService.batchDelete(itemList);
    } else {
      itemList.forEach(key -> DynamoDbItemUtils.addTimeToLiveAttribute(key, deleteConfig));
      batchOperationService.batchWrite(itemList);
    }
  }

  @Override
  public DriverType getDriverType() {
    return SecondaryDriverType.DYNAMODB_MULTI_PART;
  }

  private DynamoDbConfiguration getDynamoDbConfiguration() {
    // Configuration is looked up on every call instead of being held in a field.
    return ConfigurationFactory.getConfiguration(DynamoDbConfiguration.class);
  }

}
