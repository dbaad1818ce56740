package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.control.ProcessErrorStateFilter;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreThrottleException;
import com.torneno.expr.server.environment.epex.metrics.ProcessSearchMetricsCollector;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.GetItemRequest;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputExceededException;
import software.amazon.awssdk.services.dynamodb.model.QueryRequest;
import software.amazon.awssdk.services.dynamodb.model.QueryResponse;
import software.amazon.awssdk.services.dynamodb.model.ReturnConsumedCapacity;
import software.amazon.awssdk.services.dynamodb.model.ReturnValue;
import software.amazon.awssdk.services.dynamodb.model.Select;
import software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest;

/**
 * Serves process search from the GSI1 index and writes the GSI1 keys onto process property items.
 * The client, table, configuration and capacity recorder all come from one DynamoDbInitializer.
 */
class DynamoDbGSIService {
  private final DynamoDbConfiguration dynamoConfig;
  private final DynamoDbClient client;
  private final DynamoDbCapacityRecorder capacityRecorder;
  protected final Table table;
  
  DynamoDbGSIService(DynamoDbInitializer initializer) {
    Objects.requireNonNull(initializer);

    this.client = initializer.dynamoDBClient();
    this.table = initializer.table();
    this.dynamoConfig = initializer.configuration();
    this.capacityRecorder = initializer.capacityRecorder();
  }
  
  /**
   * Adds information to the GSI1PK and GSI1SK index that is used to query for processes by processModelUuid,
   * DataProtocolKey, date range, and ERRORED state search filtering. 
   * 
   * @param main The {@link DataProtocolKey} of the edited value
   * @param indexKey The information about the edit that is needed to create the GSI1 key 
   */
  void indexProcessProperties(DataProtocolKey main, ProcessPropertiesIndexKey indexKey) {
    // The base item is addressed by the same partition and sort key the main data uses. DynamoDB
    // UpdateItem creates the item if it is missing, holding only the keys and the two GSI
    // attributes.
    AttributeValue pk = DynamoDbAttributeUtils.attributeValue(DynamoDbKeyUtils.makePartitionKey(main));
    AttributeValue sk = DynamoDbAttributeUtils.attributeValue(DynamoDbKeyUtils.makeSortKeyForMap(main));

    Map<String, AttributeValue> primaryKey = Map.of("partitionKey", pk, "sortKey", sk);
    UpdateItemRequest request = UpdateItemRequest.builder()
      .tableName(table.getTableName())
      .key(primaryKey)
      .updateExpression("set #gsi1pk = :gsi1pk, #gsi1sk = :gsi1sk")
      .expressionAttributeNames(Map.of("#gsi1pk", "GSI1PK", "#gsi1sk", "GSI1SK"))
      .expressionAttributeValues(Map.of(":gsi1pk", DynamoDbGSI1Utils.makeGSI1PartitionKeyForProcessPropertiesIndex(indexKey, dynamoConfig.getGSI1PartitionCount()), 
                                        ":gsi1sk", DynamoDbGSI1Utils.makeGSI1SortKeyForProcessPropertiesIndex(indexKey)))
      .returnValues(ReturnValue.ALL_NEW)
      .returnConsumedCapacity(ReturnConsumedCapacity.INDEXES)
      .build();
    
    client.updateItem(request);
  }
  
  /**
   * Performs a direct lookup on the primary key index using the given process id. DynamoDB then 
   * returns the process metadata based on projected attributes in the GSI1 only. 
   * 
   * This only looks up the native Scope Store process properties map.
   * 
   * @param processUuid the UUID of the process
   * @return {@link ProcessSearchResponse} containing all cross-domain property
   * values provided by the GSI for the process matching the UUID
   */
  ProcessSearchResponse getProcessByUuid(String processUuid) {
    // Asks for the key attributes plus the GSI1 projected attributes, so a direct lookup row has
    // the same shape as a GSI query row.
    final List<String> attributesToGet = Stream
        .concat(DynamoDbConstants.KEY_ATTRS.stream(), DynamoDbConstants.GSI1_PROJECTED_ATTRS.stream()).toList();
    // The process UUID goes in as the scope, and the item read is the native process properties
    // map.
    Map<String, AttributeValue> primaryKey = DynamoDbKeyUtils.makePrimaryKey(DataProtocolKey.empty().setScope(processUuid), DynamoDbConstants.NATIVE_PP_MAP);
    GetItemRequest request = GetItemRequest.builder()
        .tableName(table.getTableName())
        .key(primaryKey)
        .consistentRead(Boolean.TRUE)
        .returnConsumedCapacity(ReturnConsumedCapacity.TOTAL)
        .attributesToGet(attributesToGet)
        .build();
        
    try {
      GetItemResponse response = client.getItem(request);
      ConsumedCapacity consumedCapacity = response.consumedCapacity();
      List<ImmutableDictionary> page = new ArrayList<>();
      // Stays "" when the item is absent or was never indexed, meaning it has no GSI1PK.
      String processModelUuid = "";
      // Recorded before the item check, so a lookup that finds nothing still counts its read
      // capacity.
      capacityRecorder.recordConsumeCapacity(response.consumedCapacity(), true); 
      Double queryRcu = consumedCapacity.capacityUnits();
      
      if (response.hasItem()) {
        Map<String, AttributeValue> item = response.item();
        page.add(convertProcessItemIntoImmutableDictionary(item));
        if (item.containsKey("GSI1PK")) {
          // GSI1PK must contain at least one "!". The segment after the first "!" is taken as the
          // model UUID.
          processModelUuid = item.get("GSI1PK").s().split("!")[1];
        }
      }

      return new DynamoDbDirectLookupProcessSearchResponse(page, processModelUuid, queryRcu, processUuid);
    } catch (ProvisionedThroughputExceededException e) {
      // Only throttling is translated here, into a throttle exception. Other exceptions propagate
      // unchanged.
      throw new ScopeStoreThrottleException("Driver read throttled due to capacity limits.", e);
    }
  }
  
  /**
   * Queries for the GSI1 index without specifying any particular primary key. The other 
   * parameters of the request are used to filter by processModelUuid, DataProtocolKey,
   * date range, and AppianWarningProcessError properties.
   * 
   * If {@link ProcessSearchRequest#derivedStates} includes LEGACY_ERRORED, the ERRORED
   * partitions are queried with filters on the other requested states.
   * 
   * @param processSearchRequest Filters all correspond with filter expressions and key conditions to
   *                             attempt to filter as much in the query as possible. 
   * @return A {@link DynamoDbQueryProcessSearchResponse} containing the items returned for
   *         the query and any pagination information.
   */
  ProcessSearchResponse getProcessesBySearchCriteria(ProcessSearchRequest processSearchRequest) {
    // Prep response
    DynamoDbQueryProcessSearchResponse ddbPriorResponse = DynamoDbQueryProcessSearchResponse.fromImmutableDictionary(processSearchRequest.priorResponse(), processSearchRequest.pagingInfo());
    // Stays null if every state and partition is skipped below.
    DynamoDbQueryProcessSearchResponse merged = null; 
    
    // check if has prior response
    boolean hasPriorResponse = ddbPriorResponse != null;
    
    // 1. Iterate through all derivedStates (if any)
    for (String currentDerivedState : processSearchRequest.derivedStates()) {
      // 2. Iterate through all partitions
      for (int partitionHashNum = 0; partitionHashNum < dynamoConfig.getGSI1PartitionCount(); partitionHashNum++) {
        
        // LEGACY_ERRORED reads the ERRORED partitions and their paging keys. If ERRORED is also
        // requested, both loops use the same key names.
        boolean checkLegacyState = currentDerivedState.equals("LEGACY_ERRORED");
        String partitionDerivedState = checkLegacyState ? "ERRORED" : currentDerivedState;

        // One paging slot per state and partition. For example, 2 states and 4 partitions give up
        // to 8 queries.
        String currentLastEvaluatedKeyName = DynamoDbQueryProcessSearchResponse.createMapKeyForLastEvaluatedKey(partitionDerivedState, partitionHashNum);

        // 3. Skip partition if lastEvaluatedKey for that partition is empty
        if (hasPriorResponse && checkLastEvaluatedKeyEmptinessForPartition(ddbPriorResponse, currentLastEvaluatedKeyName, true)) {
          continue;
        }
        
        // 4. Skip the ERRORED partition if the request only selects processes without errors
        int errorCode = processSearchRequest.errorStateCode() == null ? ProcessErrorStateFilter.ALL_PROCESSES.getCode() : processSearchRequest.errorStateCode();
        if (partitionDerivedState.equals("ERRORED") && errorCode == ProcessErrorStateFilter.NO_ERRORS.getCode()) {
            continue;
        }

        // 5. getProcessesBySearchCriteriaForPartition
        merged = getDynamoDbQueryProcessSearchResponse(processSearchRequest, partitionDerivedState, ddbPriorResponse, partitionHashNum, checkLegacyState && processSearchRequest.derivedStates().length - 1 < 4, merged);
      }
    }
    
    // If there is a last evaluated key from a previous response, AND
    // the request is not for key and version, merge it into the response 
    if (hasPriorResponse && !processSearchRequest.keysAndVersion()) {
      if (merged == null) {
        // Nothing was queried, because every partition was exhausted or skipped, so the prior
        // response is returned unchanged.
        return ddbPriorResponse;
      }
      return DynamoDbQueryProcessSearchResponse.mergePartitions(ddbPriorResponse, merged, processSearchRequest.pagingInfo());  
    }
    
    // This is null when there is no prior response and nothing was queried, for example with no
    // derived states.
    return merged;
  }

  /**
   * Folds one partition's result into the running merge. On the first call the accumulator is
   * null.
   */
  private DynamoDbQueryProcessSearchResponse getDynamoDbQueryProcessSearchResponse(ProcessSearchRequest processSearchRequest, String currentDerivedState, DynamoDbQueryProcessSearchResponse ddbPriorResponse, int partitionHashNum, boolean checkLegacyState, DynamoDbQueryProcessSearchResponse merged) {
    DynamoDbQueryProcessSearchResponse resultForPartition = getProcessesBySearchCriteriaForPartition(processSearchRequest, ddbPriorResponse, partitionHashNum, currentDerivedState, checkLegacyState);
    merged = DynamoDbQueryProcessSearchResponse.mergePartitions(merged, resultForPartition, processSearchRequest.pagingInfo());
    return merged;
  }
  
  private DynamoDbQueryProcessSearchResponse getProcessesBySearchCriteriaForPartition(
          ProcessSearchRequest processSearchRequest, DynamoDbQueryProcessSearchResponse ddbPriorResponse,
          int partitionHashNum, String currentDerivedState, boolean areCheckingLegacy) {
    
    Map<String, String> attributeNameSubstitutions = new HashMap<>();
    Map<String, AttributeValue> attributeValues = new HashMap<>(); 
    String partitionDerivedState = areCheckingLegacy ? "ERRORED" : currentDerivedState;
    final QueryRequest.Builder builder = QueryRequest.builder();
    
    populateProcessSearchQueryInvariants(processSearchRequest, builder, attributeNameSubstitutions, attributeValues, partitionHashNum, partitionDerivedState);
    
    // This is used for metrics collection.
    String nameSearchQuery = processSearchRequest.nameSearchQuery();
    boolean hasNameSearchQuery = nameSearchQuery != null && !nameSearchQuery.isEmpty();
    // All requested states except LEGACY_ERRORED. Null means no state filters are added to the
    // query.
    String[] improvedStates = areCheckingLegacy ? Arrays.stream(processSearchRequest.derivedStates()).filter(state -> !state.equals("LEGACY_ERRORED")).toList().toArray(new String[0]) : null;
    addFiltrationLogicToQueryRequest(processSearchRequest, builder, attributeNameSubstitutions, attributeValues, improvedStates);
    
    // Use currentLastEvaluatedKey when querying if there is a map in 
    // priorResponse.lastEvaluatedKeysByPartition with the matching key
    String currentLastEvaluatedKeyName = DynamoDbQueryProcessSearchResponse.createMapKeyForLastEvaluatedKey(partitionDerivedState, partitionHashNum);
    
    // Resumes only from a non-empty stored key. An empty key never reaches this point, because the
    // caller skips that partition.
    if (ddbPriorResponse != null && checkLastEvaluatedKeyEmptinessForPartition(ddbPriorResponse, currentLastEvaluatedKeyName, false)) {
      builder.exclusiveStartKey(ddbPriorResponse.getLastEvaluatedKeysByPartition().get(currentLastEvaluatedKeyName));
    } 
    
    // Set after both helpers have added their placeholders, so every name and value they use is
    // included.
    builder
    .expressionAttributeNames(attributeNameSubstitutions)
    .expressionAttributeValues(attributeValues);
    
    final QueryRequest request = builder.build();
    
    // Execute query and get query response
    QueryResponse queryResponse; 
    try {
      queryResponse = client.query(request);
      ProcessSearchMetricsCollector.METRICS_COLLECTOR.recordGsiReadSuccess();
      // Count is taken after the filter and scannedCount before it. So a miss means the name
      // filter rejected every item it read.
      if (hasNameSearchQuery && queryResponse.count() == 0 && queryResponse.scannedCount() > 0) {
        ProcessSearchMetricsCollector.METRICS_COLLECTOR.recordGsiScanMiss();
      } else if (hasNameSearchQuery && queryResponse.count() > 0) {
        ProcessSearchMetricsCollector.METRICS_COLLECTOR.recordGsiScanHit();
      }
    } catch (ProvisionedThroughputExceededException e) {
      ProcessSearchMetricsCollector.METRICS_COLLECTOR.recordGsiReadError();
      // Unlike the direct lookup, throttling here becomes a plain runtime exception. Every failure
      // is counted as a read error.
      throw new ScopeStoreRuntimeException("Driver read throttled due to capacity limits.", e);
    } catch (Exception e) {
      ProcessSearchMetricsCollector.METRICS_COLLECTOR.recordGsiReadError();
      throw new ScopeStoreRuntimeException("Error reading from GSI", e); 
    }
    
    // Transform QueryResponse into appropriate format for driver API response    
    final DynamoDbQueryProcessSearchResponse response = transformDynamoQueryResponseToDriverApiResponse(queryResponse, processSearchRequest, partitionHashNum, currentDerivedState); 
    
    return response;
  }

  private void populateProcessSearchQueryInvariants(final ProcessSearchRequest processSearchRequest,
          final QueryRequest.Builder builder,
          Map<String, String> attributeNameSubstitutions,
          Map<String, AttributeValue> attributeValues,
          int partitionHashNum, 
          String derivedState) {
    // Extract information from request
    final String modelUuid = processSearchRequest.modelUuid();
    final Instant startInclusiveTimestamp = processSearchRequest.startInclusiveTimestamp();
    final Instant endExclusiveTimestamp = processSearchRequest.endExclusiveTimestamp();
    final PagingInfo pagingInfo = processSearchRequest.pagingInfo();
    
    List<SortInfo> sortInfo = pagingInfo.getSort();
    // With no sort given, results come back in descending sort-key order.
    boolean isAscending = sortInfo != null && !sortInfo.isEmpty() ? sortInfo.get(0).isAscending() : false;
    
    // Prep query statement values 
    String tableName = this.table.getTableName();
    // The index is sharded by model, state and partition number, so each shard is queried
    // separately.
    AttributeValue pkAttrVal = DynamoDbGSI1Utils.makeGSI1PartitionKeyForProcessPropertiesIndex(modelUuid, derivedState, partitionHashNum);
    attributeNameSubstitutions.put("#gsi1pk", "GSI1PK");
    attributeNameSubstitutions.put("#gsi1sk", "GSI1SK");
    attributeValues.put(":partition_key", pkAttrVal);
    attributeValues.put(":isoStart", DynamoDbGSI1Utils.makeGSI1SortKeyForQuery(startInclusiveTimestamp));
    // Turns the exclusive end into an inclusive BETWEEN bound by subtracting one
    // GSI1_SORT_KEY_GRANULARITY unit. When start equals end, end is kept as is so the range does
    // not invert.
    attributeValues.put(":isoEnd", DynamoDbGSI1Utils.makeGSI1SortKeyForQuery(
        !startInclusiveTimestamp.equals(endExclusiveTimestamp) ? 
        endExclusiveTimestamp.minus(1, DynamoDbGSI1Utils.GSI1_SORT_KEY_GRANULARITY) : endExclusiveTimestamp));

    // Add query and filter parameters to the request builder
    builder
    .tableName(tableName)
    .indexName("GSI1")
    .keyConditionExpression("#gsi1pk = :partition_key AND #gsi1sk BETWEEN :isoStart AND :isoEnd")
    .select(processSearchRequest.keysAndVersion() ? Select.SPECIFIC_ATTRIBUTES : Select.ALL_PROJECTED_ATTRIBUTES)
    .limit(pagingInfo.getBatchSize() != -1 ? pagingInfo.getBatchSize() : 25)
    .scanIndexForward(isAscending)
    .returnConsumedCapacity(ReturnConsumedCapacity.INDEXES);
    
    // Key-and-version queries return only the GSI keys, the base keys and modelversion.
    if (processSearchRequest.keysAndVersion()) {
      final String projectionExpression = "#gsi1pk, #gsi1sk, #pk, #sk, #modelversion";
      builder
      .projectionExpression(projectionExpression);
      attributeNameSubstitutions.put("#pk", "partitionKey");
      attributeNameSubstitutions.put("#sk", "sortKey");
      attributeNameSubstitutions.put("#modelversion", "modelversion");
    }
  }
  
  /**
   * Populates the filter expression of the GSI query to filter from the Scope Store
   * processSearchRequest that is passed in from the interaction handler.
   * 
   * This method mutates attributeNameSubstitutions and attributeValues and the 
   * filter expression and limit of the given builder, and it does not return a value.
   * 
   * @param searchRequest the processSearchRequest to draw the data and logic from to
   *        create the filter expression
   * @param builder the {@link QueryRequest.Builder} object used to set the query filter expression
   * @param attributeNameSubstitutions a {@link Map} that translates dynamic names of parameters
   *        for the query to something statically defined. 
   * @param attributeValues specifies the dynamic values of all parameters in the query
   * @param improvedStates the states to filter the ERRORED partition by, or null if not checking LEGACY_ERRORED
   */
  private void addFiltrationLogicToQueryRequest(
      ProcessSearchRequest searchRequest, 
      final QueryRequest.Builder builder,
      Map<String, String> attributeNameSubstitutions,
      Map<String, AttributeValue> attributeValues,
      String[] improvedStates) {
    
    //Extract filter information from searchRequest
    // Filter by name
    String nameSearchQuery = searchRequest.nameSearchQuery();
    boolean noNameSearchQuery = Strings.isNullOrEmpty(nameSearchQuery);
    
    // Filter by Platform error code
    int errorCodeState = searchRequest.errorStateCode() == null ? ProcessErrorStateFilter.ALL_PROCESSES.getCode() : searchRequest.errorStateCode();
    
    // This return also skips the scan limit at the end, so unfiltered queries keep the batch-size
    // limit.
    if (noNameSearchQuery && (errorCodeState == ProcessErrorStateFilter.ALL_PROCESSES.getCode()) && improvedStates == null) {
      return; // Early return if there are no filter expressions to add
    }
    
    StringBuilder filterExpression = new StringBuilder();
    
    // Add name search facets (if needed)
    if (!noNameSearchQuery) {
      DynamoDbGSI1Utils.addNameFilterExpression(attributeNameSubstitutions, attributeValues, nameSearchQuery, filterExpression);
    }

    // Add error state facets (if no improved states are filtered)
    if (improvedStates == null) {
      if (errorCodeState == ProcessErrorStateFilter.HAS_ERRORS.getCode()) {
          final String errorCountExists = String.format("attribute_exists(%s)", "errorcount");
          DynamoDbGSI1Utils.addErrorCodeFilterExpression(attributeNameSubstitutions, attributeValues, filterExpression,
                  errorCodeState, errorCountExists, "#errorcount.#nativeValue > :errorSearchCount");
      } else if (errorCodeState == ProcessErrorStateFilter.NO_ERRORS.getCode()) {
        final String errorCountNotExists = String.format("attribute_not_exists(%s)", "errorcount");
        DynamoDbGSI1Utils.addErrorCodeFilterExpression(attributeNameSubstitutions, attributeValues, filterExpression,
                errorCodeState, errorCountNotExists, "#errorcount.#nativeValue = :errorSearchCount");
      }
    }
    
    // Add ERROR state facets
    if (improvedStates != null && errorCodeState != ProcessErrorStateFilter.NO_ERRORS.getCode()) {
      DynamoDbGSI1Utils.addImprovedStateFiltersToExpression(attributeNameSubstitutions, attributeValues, improvedStates, filterExpression); 
    }
    
    // Only set the filter expression if it is non-empty
    if (!filterExpression.isEmpty()) {
      builder.filterExpression(filterExpression.toString().trim());
    }

    // When returning all attributes, the scans are limited.
    if (!searchRequest.keysAndVersion()) {
      // DynamoDB's limit counts items read before filtering, so filtered queries use the
      // configured scan limit instead of the batch size.
      builder.limit(dynamoConfig.getGSI1MaxQueryScanLimit());
    }
  }
  
  /**
   * Transform the {@link QueryResponse} object returned by a
   * {@link QueryRequest} against the {@link DynamoDbClient} into a driver-compatible 
   * {@link ProcessSearchResponse}
   * 
   * @param queryResponse the {@link QueryResponse} to transform
   * @param processSearchRequest the original {@link ProcessSearchRequest} with relevant driver API info
   * @param partitionHashNum the valued hash partition number
   * @param currentDerivedState the current derivedStates being queried
   * @return the transformed {@link DynamoDbQueryProcessSearchResponse}
   */
  private DynamoDbQueryProcessSearchResponse transformDynamoQueryResponseToDriverApiResponse(
      final QueryResponse queryResponse, 
      final ProcessSearchRequest processSearchRequest, 
      final int partitionHashNum,
      String currentDerivedState) {
    
    // Extract information from processSearchRequest
    String modelUuid = processSearchRequest.modelUuid();
    String[] derivedStates = processSearchRequest.derivedStates();
    Instant startInclusiveTimestamp = processSearchRequest.startInclusiveTimestamp();
    Instant endExclusiveTimestamp = processSearchRequest.endExclusiveTimestamp();
    String nameSearchQuery = processSearchRequest.nameSearchQuery();
    PagingInfo pagingInfo = processSearchRequest.pagingInfo();
    
    // Transform items List<Map<String, AttributeValue>> to List<ImmutableDictionary>
    List<ImmutableDictionary> page = new ArrayList<>();
    for (Map<String, AttributeValue> item : queryResponse.items()) {
      page.add(convertProcessItemIntoImmutableDictionary(item));
    }
    
    // Extract RCU and capacityUnits
    ConsumedCapacity consumedCapacity = queryResponse.consumedCapacity();
    capacityRecorder.recordConsumeCapacity(queryResponse.consumedCapacity(), true);
    Double queryRcu = consumedCapacity.capacityUnits();
    
    // Wrap all data into a DynamoDbQueryProcessSearchResponse
    String currentLastEvaluatedKeyName = DynamoDbQueryProcessSearchResponse.createMapKeyForLastEvaluatedKey(currentDerivedState, partitionHashNum);
    final DynamoDbQueryProcessSearchResponse response = new DynamoDbQueryProcessSearchResponse(
        Map.of(currentLastEvaluatedKeyName , queryResponse.lastEvaluatedKey()), page, modelUuid, derivedStates, 
        processSearchRequest.errorStateCode(), startInclusiveTimestamp, endExclusiveTimestamp, 
        nameSearchQuery, queryRcu, pagingInfo);
    
    return response; 
  }
  
  /**
   * Transforms a single scope store item GSI entry to an {@link ImmutableDictionary}.
   * 
   * @param item The GSI entry from dynamoDB
   * @return The entry as an {@link ImmutableDictionary}
   */
  private ImmutableDictionary convertProcessItemIntoImmutableDictionary(Map<String, AttributeValue> item) {
    Map<String, Value> gsiProjectedAttributesAsValuesMap = item.entrySet().stream()
    .collect(Collectors.toMap(Map.Entry::getKey, e -> {
      // Key attributes are stored as strings and read through s(). All other attributes go through
      // the GSI value conversion.
      if (DynamoDbConstants.KEY_ATTRS.contains(e.getKey())) {
        return Type.STRING.valueOf(e.getValue().s());
      } else {
        return DynamoDbGSI1Utils.attributeValueToValue(e.getValue());
      }
      
    }));
  
    DataProtocolKey dataProtocolKey = DynamoDbKeyUtils.makeDataProtocolKey(item);
    // The instance UUID comes from the item's primary key scope and overwrites any projected
    // attribute with the same name.
    gsiProjectedAttributesAsValuesMap.put(StaticScope.PP_INSTANCE_UUID.getKey(), Type.STRING.valueOf(dataProtocolKey.getScope()));
    
    // The start time is read back from GSI1SK rather than from a projected attribute.
    Value startTimeValue = DynamoDbGSI1Utils.parseValueFromGSI1SortKey(item.get("GSI1SK"));
    gsiProjectedAttributesAsValuesMap.put("sortablestarttime", startTimeValue);
    
    return ImmutableDictionary.of(gsiProjectedAttributesAsValuesMap);
  }

  /**
   * Returns true only when the key is present and its emptiness matches isEmpty. An absent key
   * gives false in both modes.
   */
  private boolean checkLastEvaluatedKeyEmptinessForPartition(DynamoDbQueryProcessSearchResponse priorResponse, String lastEvaluatedKey, boolean isEmpty) {
    return priorResponse.getLastEvaluatedKeysByPartition() != null &&
      priorResponse.getLastEvaluatedKeysByPartition().get(lastEvaluatedKey) != null &&
        isEmpty == priorResponse.getLastEvaluatedKeysByPartition().get(lastEvaluatedKey).isEmpty();
  }
}
