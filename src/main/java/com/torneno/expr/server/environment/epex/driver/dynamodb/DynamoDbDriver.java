/*
 * Stores and fetches data in DynamoDB by forwarding each of the base driver's Impl hooks to one of
 * four services. Reads and key checks go to the read service, and inserts, updates, upserts and
 * deletes go to the mutate service. Counters go to the atomic-operation service, and scans, domain
 * and child-process queries, indexing and process search go to the query service. All four are
 * built from the same initializer, so they share one table, client and configuration. The driver
 * holds no other state, and its package-level getters expose those shared objects to other classes
 * in this package.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.DriverType;
import com.torneno.expr.server.environment.epex.PrimaryDriverType;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.binding.ChildProcessQueryType;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractDriver;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DeleteResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverExpirationRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.DriverWriteRequest;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.MutateResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.ReadMultipleResponse;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.ReadResponse;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;

import java.util.Objects;
import java.util.Set;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

/**
 * This driver implementation persists data into a DynamoDB database.
 */
public class DynamoDbDriver extends AbstractDriver {

  private final DynamoDbConfiguration dynamoConfig;
  private final DynamoDbClient client;
  private final Table table;
  private final DynamoDbQueryService queryService;
  private final DynamoDbAtomicOperationService atomicOpService;
  private final DynamoDbMutateService mutateService;
  private final DynamoDbReadService readService;

  /**
   * The table, client and configuration are read from the initializer once and kept. Each service
   * receives the whole initializer, not these copies.
   */
  public DynamoDbDriver(StorageDomain storageDomain, DynamoDbInitializer initializer) {
    super(storageDomain);
    // Fails fast with a NullPointerException before any service is built.
    Objects.requireNonNull(initializer);
    this.table = initializer.table();
    this.client = initializer.dynamoDBClient();
    this.dynamoConfig = initializer.configuration();
    this.readService = new DynamoDbReadService(initializer);
    this.queryService = new DynamoDbQueryService(initializer);
    this.atomicOpService = new DynamoDbAtomicOperationService(initializer);
    this.mutateService = new DynamoDbMutateService(initializer);
  }

  @Override
  public long getValueSizeLimitBytes(DataProtocolKey key) {
    return dynamoConfig.getValueSizeLimitBytes();
  }

  @Override
  protected <T> ReadResponse<T> selectImpl(DataProtocolKey key, Type<T> type) {
    return readService.select(key, type);
  }

  @Override
  protected ReadMultipleResponse<Variant> selectMultipleImpl(DataProtocolKey[] keys) {
    return readService.selectMultiple(keys);
  }

  @Override
  protected boolean containsKeyImpl(DataProtocolKey key) {
    return readService.containsKey(key);
  }

  @Override
  protected <T> MutateResponse insertImpl(DriverWriteRequest<T> request) {
    return mutateService.insert(request);
  }

  @Override
  protected <T> MutateResponse updateImpl(DriverWriteRequest<T> request) {
    return mutateService.update(request);
  }

  @Override
  protected <T> MutateResponse updateNonPointerValueImpl(DriverWriteRequest<T> request) {
    return mutateService.updateNonPointerValue(request);
  }

  @Override
  protected <T> MutateResponse upsertNonPointerValueImpl(DriverWriteRequest<T> request) {
    return mutateService.upsertNonPointerValue(request);
  }

  @Override
  protected <T> MutateResponse upsertWithExpirationNonPointerImpl(DriverExpirationRequest<T> request) {
    return mutateService.upsertWithExpirationNonPointer(request);
  }

  @Override
  protected <T> MutateResponse upsertImpl(DriverWriteRequest<T> request) {
    return mutateService.upsert(request);
  }

  @Override
  protected <T> MutateResponse upsertWithExpirationImpl(DriverExpirationRequest<T> request) {
    return mutateService.upsertWithExpiration(request);
  }

  @Override
  protected DeleteResponse deleteKeysImpl(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    // The DeleteConfig is passed through with the keys for the mutate service to apply.
    return mutateService.deleteKeys(keys, deleteConfig);
  }

  @Override
  protected DeleteResponse deleteNonPointerKeysImpl(DataProtocolKey[] keys, DeleteConfig deleteConfig) {
    return mutateService.deleteNonPointerKeys(keys, deleteConfig);
  }

  @Override
  protected ReadMultipleResponse<String> getAllKeyValuePairsImpl() {
    return queryService.scanTable();
  }

  @Override
  protected int addAndGetImpl(DataProtocolKey key, int delta) {
    // Returns whatever the atomic service reports after applying delta; a negative delta is passed
    // through as given.
    return atomicOpService.addAndGet(key, delta);
  }

  @Override
  protected void setAtomicCounterWithExpirationImpl(DataProtocolKey key, int value, DeleteConfig deleteConfig) {
    atomicOpService.setAtomicCounterWithExpiration(key, value, deleteConfig);
  }

  @Override
  protected void setAtomicCounterImpl(DataProtocolKey key, int value) {
    atomicOpService.setAtomicCounter(key, value);
  }

  @Override
  protected int getAtomicCounterImpl(DataProtocolKey key) {
    // Counter reads go to the atomic service too, not to the general select path.
    return atomicOpService.getAtomicCounter(key);
  }

  @Override
  protected ReadMultipleResponse<Variant> getKeyValuePairsImpl(String scope, Domain... domains) {
    return queryService.getKeyValuePairsByDomain(scope, domains);
  }

  @Override
  protected ReadMultipleResponse<Variant> getKeyValuePairsForNodeDefinitionImpl(String scope, String nodeDefinitionUuid, boolean lowLevel) {
    return queryService.getKeyValuePairsForNodeDefinition(scope, nodeDefinitionUuid, lowLevel);
  }

  @Override
  protected ReadMultipleResponse<Variant> queryChildProcessesImpl(String scope, ChildProcessQueryType queryType) {
    return queryService.queryChildProcesses(scope, queryType);
  }

  @Override
  protected void indexProcessPropertiesImpl(DataProtocolKey main, ProcessPropertiesIndexKey indexKey) {
    queryService.indexProcessProperties(main, indexKey);
  }

  @Override
  protected Set<DataProtocolKey> queryKeysInScopeImpl(String scope, int maxItemCount) {
    // maxItemCount is forwarded unchanged; any cap is applied by the query service.
    return queryService.queryAllKeysInScope(scope, maxItemCount);
  }

  @Override
  public ProcessSearchResponse getProcessByUuidImpl(String processUuid) {
    return queryService.getProcessByUuid(processUuid);
  }

  @Override
  public ProcessSearchResponse getProcessesBySearchCriteriaImpl(ProcessSearchRequest processSearchRequest) {
    return queryService.getProcessesBySearchCriteria(processSearchRequest);
  }

  @Override
  public DriverType getDriverType() {
    return PrimaryDriverType.DYNAMODB;
  }

  /**
   * Protected, so subclasses can reach the shared client; the getters below are package-private
   * for classes in this package.
   */
  protected DynamoDbClient getDynamoDBClient() {
    return client;
  }

  Table getTable() {
    return table;
  }

  /**
   * Read from the table on each call rather than cached here.
   */
  String getTableName() {
    return table.getTableName();
  }

  DynamoDbConfiguration getDynamoConfig() {
    return dynamoConfig;
  }
}
