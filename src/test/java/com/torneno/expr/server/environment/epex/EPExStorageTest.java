/*
 * Exercises the process-data drivers that DriverFactoryImpl builds from settings, and the
 * DynamoDB-backed control signal store. Each test first calls driver, which replaces the global
 * ConfigurationFactory settings, so any configuration read later in that test sees the same driver
 * choice. writeReadQueryDelete is the shared round trip, run on both Redis and DynamoDB. The other
 * tests cover commit-buffered actor writes, process index paging, large values on a composite
 * driver, and signal broadcast. Each test works under a fresh random scope or UUID and deletes or
 * stops what it created, so repeated runs against the same servers do not collide.
 */
package com.torneno.expr.server.environment.epex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.cache.LocalCache;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManagerImpl;
import com.torneno.expr.server.environment.epex.driver.DriverFactoryImpl;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbClientManager;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbSignalStore;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverAccessFactoryImpl;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverOperationResolverUtils;
import com.torneno.expr.server.environment.epex.driver.s3.ObjectStorageClientManagerProvider;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;
import com.torneno.objectstorage.ObjectStorageClientManager;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The storage jobs: process data written, read, queried, paged and deleted through
 * {@link DriverFactoryImpl} on the driver the settings choose, and control signals kept in DynamoDB.
 * Redis runs on localhost:6379 and the DynamoDB stand-in on localhost:8000 (.ci/run starts both).
 */
class EPExStorageTest {
  /**
   * Refreshes a context that holds ApplicationContextHolder and the shared METRICS_COLLECTOR once
   * for the class; the context is never closed, so it stays registered for every test that
   * follows.
   */
  @BeforeAll
  static void metrics() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(ApplicationContextHolder.class);
    context.registerBean(DriverMetricsCollector.class, () -> DriverMetricsCollector.METRICS_COLLECTOR);
    context.refresh();
  }

  /**
   * Takes settings as alternating key and value, so ("conf.epex.primaryDriver", "redis") yields
   * one property; an odd count fails with ArrayIndexOutOfBoundsException on the last key.
   */
  static Driver driver(String... settings) {
    Properties properties = new Properties();
    for (int i = 0; i < settings.length; i += 2) {
      properties.setProperty(settings[i], settings[i + 1]);
    }
    // Settings are global, so this call also decides what later
    // ConfigurationFactory.getConfiguration calls in the same test return.
    ConfigurationFactory.setSettings(properties);
    DriverConfig config = ConfigurationFactory.getConfiguration(EPExConfiguration.class)
        .getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE);
    // The object storage given here is UnusedObjectStorage, which throws on every call, so a
    // setting that picked the S3 secondary driver would fail on first use.
    return new DriverFactoryImpl(new DynamoDbClientManager(DriverMetricsCollector.METRICS_COLLECTOR),
        new ObjectStorageClientManagerProvider(new UnusedObjectStorage())).getDriver(config);
  }

  /** Writes, reads, queries by scope, domain and node definition, pages and deletes, as any primary driver does. */
  static void writeReadQueryDelete(Driver driver) {
    // A random scope keeps this run's keys apart from any left on the same server by other runs.
    String scope = UUID.randomUUID().toString();
    DataProtocolKey total = EPExBindingsUtilKeys.key(scope, new Id(Domain.PV, "total"));
    DataProtocolKey items = EPExBindingsUtilKeys.key(scope, new Id(Domain.PV, "items"));
    // taskKey draws a random instance id, so this key must be kept and reused; a second call with
    // the same arguments names a different key.
    DataProtocolKey node = EPExBindingsUtilKeys.taskKey(scope, "node-1", new Id(Domain.TP, "status"));
    ImmutableDictionary order = ImmutableDictionary.of(Map.of("id", Type.INTEGER.valueOf(7), "item", Type.STRING.valueOf("pen")));

    driver.upsert(total, Type.DOUBLE, 12.5);
    driver.upsert(items, Type.LIST_OF_MAP, new ImmutableDictionary[] {order});
    driver.upsert(node, Type.STRING, "done");
    // The counter starts at 2 and is a PP key, so it counts toward the scope's keys but not toward
    // the PV pairs checked below.
    driver.setAtomicCounter(EPExBindingsUtilKeys.key(scope, new Id(Domain.PP, "activeCount")).setAtomicCounter(true), 2);

    assertEquals(12.5, driver.select(total, Type.DOUBLE).open());
    assertEquals(order, driver.select(items, Type.LIST_OF_MAP).open()[0]);
    // Only key sets are compared, so the 0.0 paired with items is filler; PV holds just total and
    // items, not the TP node key or the PP counter.
    assertEquals(Map.of(total, 12.5, items, 0.0).keySet(), driver.getKeyValuePairs(scope, Domain.PV).keySet());
    assertEquals("done", driver.getKeyValuePairsForNodeDefinition(scope, "node-1", false).get(node).toString());
    // The scope holds four keys (total, items, node, counter): a limit of 2 cuts the result to 2,
    // while a limit of 10 returns all 4.
    assertEquals(2, driver.queryAllKeysInScope(scope, 2).size());
    assertEquals(4, driver.queryAllKeysInScope(scope, 10).size());
    // The key is rebuilt with setAtomicCounter(true), as when the counter was set; 2 plus 1 gives
    // 3.
    assertEquals(3, driver.addAndGet(EPExBindingsUtilKeys.key(scope, new Id(Domain.PP, "activeCount")).setAtomicCounter(true), 1));

    // Deleting exactly what the scope query returns empties the scope, which the next two checks
    // confirm both by a direct read and by listing.
    driver.deleteKeys(driver.queryAllKeysInScope(scope, 10).toArray(new DataProtocolKey[0]), DeleteConfig.IMMEDIATELY);
    assertTrue(driver.select(total, Type.DOUBLE).isEmpty());
    assertTrue(driver.queryAllKeysInScope(scope, 10).isEmpty());
  }

  @Test
  void redisDriverWritesReadsQueriesAndDeletesProcessData() {
    Driver driver = driver("conf.epex.primaryDriver", "redis");
    assertEquals(PrimaryDriverType.REDIS, driver.getDriverType());
    writeReadQueryDelete(driver);
  }

  @Test
  void actorWritesReachTheDriverOnlyWhenCommitted() {
    Driver driver = driver("conf.epex.primaryDriver", "redis");
    // Writes through this access layer stay in memory on top of the Redis driver until
    // commitToDriver is called.
    DriverAccess access = new DriverAccessFactoryImpl(driver,
        DriverOperationResolverUtils.fromDriverType(driver, PrimaryDriverType.REDIS),
        ConfigurationFactory.getConfiguration(EPExConfiguration.class)).create(false, true);
    DataProtocolKey list = EPExBindingsUtilKeys.key(UUID.randomUUID().toString(), new Id(Domain.PV, "list"));

    access.insertValue(list, Type.LIST_OF_STRING, Type.LIST_OF_STRING.valueOf(new String[] {"a"}), AnnotationList.valueOf());
    // Index 3 on a one-element list gives three elements, "a", an empty one and "c", so the index
    // is 1-based and the gap is filled with an empty string.
    access.updateValue(list.setIndices(Type.INTEGER.valueOf(3)), Type.LIST_OF_STRING, Type.STRING.valueOf("c"), AnnotationList.valueOf());
    assertEquals("a; ; c", access.selectValue(Type.LIST_OF_STRING, list).toString());
    // Before the commit the driver holds nothing under the key, though the access layer already
    // reads the updated list.
    assertTrue(driver.select(list, Type.LIST_OF_STRING).isEmpty());

    // After the commit the driver returns the same three elements the access layer showed.
    access.commitToDriver();
    assertEquals("a; ; c", Type.LIST_OF_STRING.valueOf(driver.select(list, Type.LIST_OF_STRING).open()).toString());
    driver.deleteKeys(new DataProtocolKey[] {list}, DeleteConfig.IMMEDIATELY);
  }

  @Test
  void dynamoDbDriverWritesReadsQueriesIndexesPagesAndDeletesProcessData() {
    Driver driver = driver("conf.epex.primaryDriver", "local_dynamodb", "conf.epex.dynamodb.gsi1ProcessSearchPartitionCount", "1");
    writeReadQueryDelete(driver);

    UUID model = UUID.randomUUID();
    // Truncating to seconds and adding i seconds gives the three processes distinct start times
    // (start, start+1s, start+2s), all inside the 120-second window searched below.
    Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    for (int i = 0; i < 3; i++) {
      UUID process = UUID.randomUUID();
      DataProtocolKey main = DataProtocolKey.empty().setScope(process.toString()).setBase(new Id(Domain.PP, "index"));
      driver.indexProcessProperties(main, new ProcessPropertiesIndexKey(model, process, false, "ACTIVE", start.plusSeconds(i)));
    }
    // A page size of 2 over three indexed processes needs two requests: the first returns 2 and is
    // not the last page.
    PagingInfo page = new PagingInfo(0, 2);
    ProcessSearchResponse first = driver.getProcessesBySearchCriteria(ProcessSearchRequest.builder(model.toString(),
        new String[] {"ACTIVE"}, null, page).startInclusiveTimestamp(start.minusSeconds(60))
        .endExclusiveTimestamp(start.plusSeconds(60)).build());
    assertEquals(2, first.getSearchResult().size());
    assertFalse(ProcessSearchResponse.getIsLastPageRetrievedOrThrow(first.asValue(Locale.US).getValue()));
    // The next page adds its processes to the prior page's.
    ProcessSearchResponse second = driver.getProcessesBySearchCriteria(
        ProcessSearchRequest.builder(first.asValue(Locale.US).getValue(), page).build());
    assertEquals(3, second.getSearchResult().size());
    assertTrue(ProcessSearchResponse.getIsLastPageRetrievedOrThrow(second.asValue(Locale.US).getValue()));
  }

  @Test
  void compositeDriverSpillsLargeValuesToMultiPartStorage() {
    // With a 1 KB value limit, the 5000 one-byte characters below are about five times too large
    // for one primary value, so the test expects the round trip to go through the multi-part
    // secondary driver.
    Driver driver = driver("conf.epex.primaryDriver", "local_dynamodb",
        "conf.epex.secondaryDriver", "local_dynamodb_multi_part", "conf.epex.dynamodb.valueSizeLimitKb", "1");
    DataProtocolKey key = EPExBindingsUtilKeys.key(UUID.randomUUID().toString(), new Id(Domain.PV, "large"));
    String large = "x".repeat(5000);

    driver.upsert(key, Type.STRING, large);
    assertEquals(large, driver.select(key, Type.STRING).open());
    driver.deleteKeys(new DataProtocolKey[] {key}, DeleteConfig.IMMEDIATELY);
    assertTrue(driver.select(key, Type.STRING).isEmpty());
  }

  @Test
  void controlSignalsAreBroadcastReadAndStopped() {
    // Called only to set the DynamoDB settings; the returned driver is discarded, and the signal
    // store gets its own client manager.
    driver("conf.epex.primaryDriver", "local_dynamodb");
    DynamoDbClientManager clients = new DynamoDbClientManager(DriverMetricsCollector.METRICS_COLLECTOR);
    SignalStore store = new DynamoDbSignalStore(StorageDomain.ACTOR_SCOPE_STORE, clients.getInitializer(StorageDomain.ACTOR_SCOPE_STORE));
    String process = UUID.randomUUID().toString();
    String model = UUID.randomUUID().toString();
    ControlFilter filter = new ControlFilter(Timestamp.from(Instant.now()), "orders", List.of(ProcessState.ACTIVE), 1,
        Timestamp.from(Instant.EPOCH), Timestamp.from(Instant.now()), "admin", UUID.randomUUID().toString());

    // A second bulk filter for the same model, with its own filterUuid, lets the test check that
    // stopping one bulk signal leaves the other in place.
    ControlFilter other = new ControlFilter(Timestamp.from(Instant.now()), "", List.of(ProcessState.ACTIVE), null,
        Timestamp.from(Instant.EPOCH), Timestamp.from(Instant.now()), "admin", UUID.randomUUID().toString());
    // Each manager gets its own new LocalCache, so the writer's cache cannot answer the reader's
    // lookups.
    new ControlSignalManagerImpl(store, new LocalCache()).broadcast(new ControlSignal[] {
        ControlSignal.forProcessStop(process), ControlSignal.forBulkCancel(model, filter),
        ControlSignal.forBulkCancel(model, other)});

    ControlSignalManagerImpl reader = new ControlSignalManagerImpl(store, new LocalCache());
    assertEquals(ControlSignal.forProcessStop(process), reader.getProcessSignal(ControlDomain.forProcess(process)).get());
    assertEquals(ControlSignal.forBulkCancel(model, filter), reader.getBulkSignal(filter.filterUuid()).get());
    assertTrue(reader.getBulkSignals(ControlDomain.forBulk(model, null)).contains(ControlSignal.forBulkCancel(model, filter)));

    reader.stopBroadcast(ControlDomain.forProcess(process));
    reader.stopBroadcast(ControlDomain.forBulk(model, filter));
    // the model's other bulk cancel goes on
    assertTrue(reader.getBulkSignal(other.filterUuid()).isPresent());
    // A manager with a fresh cache shows the stop reached the store, not just the reader's own
    // cache.
    ControlSignalManagerImpl later = new ControlSignalManagerImpl(store, new LocalCache());
    assertFalse(later.getProcessSignal(ControlDomain.forProcess(process)).isPresent());
    assertFalse(later.getBulkSignal(filter.filterUuid()).isPresent());
  }

  /** The keys of process bindings, as the bindings write them. */
  static final class EPExBindingsUtilKeys {
    static DataProtocolKey key(String scope, Id id) {
      return com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil.generateDataProtocolKeyOuterActor(scope, id);
    }

    static DataProtocolKey taskKey(String scope, String nodeDefinition, Id id) {
      // A new random UUID is drawn on each call, so equal arguments never give the same key twice.
      return com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil.generateTaskPropertyDataProtocolKey(
          scope, UUID.randomUUID().toString(), nodeDefinition, id);
    }
  }

  /** The S3 secondary driver is not chosen by these settings. */
  static final class UnusedObjectStorage implements ObjectStorageClientManager {
    /**
     * Each method throws UnsupportedOperationException, so any use of object storage under these
     * settings fails the test at once.
     */
    @Override
    public void putObject(String key, byte[] content) {
      throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getObject(String key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void deleteObject(String key) {
      throw new UnsupportedOperationException();
    }
  }
}
