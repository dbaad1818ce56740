/*
 * Checks storage rules one at a time, each without depending on the others. The rules are: how
 * settings and configuration resources combine, how keys and stored JSON read back, how the Redis
 * driver applies its size limit and existence checks, how the concat operator updates through
 * DriverAccess, and how control signals serialize. Drivers come from EPExStorageTest.driver, which
 * takes settings as name/value pairs, and metrics are set up once before all tests.
 */
package com.torneno.expr.server.environment.epex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalSerializationUtils;
import com.torneno.expr.server.environment.epex.driver.DriverJsonValueTransformer;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverAccessFactoryImpl;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverOperationResolverUtils;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.AtomicCounterNotPresentException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalArgumentRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.BindingValueSizeException;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.torneno.expr.server.ExpressionServerMain;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the storage jobs rest on: keys, stored JSON, size limits, existence checks, operators, signal encoding. */
class EPExStorageRulesTest {
  @BeforeAll
  static void metrics() {
    EPExStorageTest.metrics();
  }

  @Test
  void startSettingsOverrideTheConfigurationResources() throws Exception {
    // Settings from the resources with two overrides: a valid driver choice and a timeout that is
    // not a number.
    Properties settings = ExpressionServerMain.loadSettings(null);
    settings.setProperty("conf.epex.primaryDriver", "redis");
    settings.setProperty("conf.epex.historyEventQueryTimeoutMs", "oops");
    // what the start hands on first (the start itself needs AWS credentials for DynamoDB off localhost)
    ConfigurationFactory.setSettings(settings);
    EPExConfiguration epex = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    // With redis as primary, the secondary driver defaults to NONE.
    assertEquals(PrimaryDriverType.REDIS, epex.getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE).primary());
    assertEquals(SecondaryDriverType.NONE, epex.getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE).secondary());
    // The unreadable timeout "oops" falls back to 30 000 ms instead of failing configuration.
    assertEquals(30_000, ConfigurationFactory.getConfiguration(EPExQueryServiceConfiguration.class).getProcessEventQueryTimeoutMs());
    // Clearing the settings again restores LOCAL_DYNAMODB as primary, showing that the redis
    // choice came only from the override.
    ConfigurationFactory.setSettings(new Properties());
    assertEquals(PrimaryDriverType.LOCAL_DYNAMODB,
        ConfigurationFactory.getConfiguration(EPExConfiguration.class).getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE).primary());
  }

  @Test
  void keysReadBackFromTheirTextForm() {
    // A key using every part, so the text round trip is checked for scope, inner scope, query
    // prefix, base and indices.
    DataProtocolKey key = DataProtocolKey.empty().setScope("outer").setInnerScope("instance").setQueryPrefix("node")
        .setBase(new Id(Domain.TP, "status")).setIndices(Type.INTEGER.valueOf(2), Type.STRING.valueOf("name"));
    DataProtocolKey read = DataProtocolKey.fromString(key.toString());

    assertEquals(key, read);
    assertEquals(new Id(Domain.TP, "status"), read.getId());
    // The root key keeps scope, prefix, base and inner scope but drops the indices.
    assertEquals("<outer>[node]tp!status(instance)", read.getRootKey().toString());
    // A trailing # in the text form marks an atomic counter key.
    assertTrue(DataProtocolKey.fromString("<s>counter#").isAtomicCounter());
    // A key with a scope but no base fails validation.
    assertThrows(DataProtocolRuntimeException.class, () -> DataProtocolKey.empty().setScope("outer").validate());
    // An ordinary variable key fails the atomic counter check.
    assertThrows(DataProtocolRuntimeException.class, () -> DataProtocolKey.fromString("<s>pv!x").validateAtomicCounterKey());
  }

  @Test
  void storedJsonKeepsTypesOfNestedValues() {
    // The map mixes a list containing a null, a timestamp, a list of variants and a null string.
    // The round trip has to keep each nested type, not just the values.
    Map<String, Value<?>> map = new LinkedHashMap<>();
    map.put("names", Type.LIST_OF_STRING.valueOf(new String[] {"a", null}));
    map.put("when", Type.TIMESTAMP.valueOf(1.7e12));
    map.put("any", Type.LIST_OF_VARIANT.valueOf(new Variant[] {new Variant(Type.INTEGER.valueOf(1))}));
    map.put("none", Type.STRING.nullValue());
    ImmutableDictionary dictionary = ImmutableDictionary.of(map);

    String json = DriverJsonValueTransformer.toJson(Type.MAP, dictionary);
    assertEquals(dictionary, DriverJsonValueTransformer.fromJson(Type.MAP, json));
    // Reading as DEFERRED yields a Variant whose type, MAP, comes from the JSON itself.
    Variant deferred = DriverJsonValueTransformer.fromJson(Type.DEFERRED, json);
    assertEquals(Type.MAP, deferred.getType());
    // A value stored as the string "7" reads back as the integer 7.
    assertEquals(7, DriverJsonValueTransformer.fromJson(Type.INTEGER, DriverJsonValueTransformer.toJson(Type.STRING, "7")));
  }

  @Test
  void redisRefusesValuesOverItsLimitAndClampsTheLimit() {
    // With a 1 KB limit, a 2000-character string is over 1024 bytes.
    Driver driver = EPExStorageTest.driver("conf.epex.primaryDriver", "redis", "conf.epex.redis.valueSizeLimitKb", "1");
    DataProtocolKey key = DataProtocolKey.empty().setScope(UUID.randomUUID().toString()).setBase(new Id(Domain.PV, "big"));

    assertThrows(BindingValueSizeException.class, () -> driver.upsert(key, Type.STRING, "x".repeat(2000)));
    // The refused upsert leaves nothing stored under the key.
    assertTrue(driver.select(key, Type.STRING).isEmpty());
    // Limits are clamped: 0 KB becomes 1024 bytes and 500 KB becomes 100 KB.
    assertEquals(1024L, EPExStorageTest.driver("conf.epex.primaryDriver", "redis", "conf.epex.redis.valueSizeLimitKb", "0")
        .getValueSizeLimitBytes(key));
    assertEquals(100 * 1024L, EPExStorageTest.driver("conf.epex.primaryDriver", "redis", "conf.epex.redis.valueSizeLimitKb", "500")
        .getValueSizeLimitBytes(key));
  }

  @Test
  void redisInsertUpdateAndCountersCheckExistence() {
    Driver driver = EPExStorageTest.driver("conf.epex.primaryDriver", "redis");
    String scope = UUID.randomUUID().toString();
    DataProtocolKey key = DataProtocolKey.empty().setScope(scope).setBase(new Id(Domain.PV, "x"));
    DataProtocolKey counter = DataProtocolKey.empty().setScope(scope).setBase(new Id(Domain.PP, "count")).setAtomicCounter(true);

    // Update needs an existing key, and insert needs an absent one.
    assertThrows(ScopeStoreRuntimeException.class, () -> driver.update(key, Type.STRING, "a"));
    driver.insert(key, Type.STRING, "a");
    assertThrows(ScopeStoreRuntimeException.class, () -> driver.insert(key, Type.STRING, "b"));
    // addAndGet fails on a counter key that was never created, and fails differently on a key that
    // is not a counter at all.
    assertThrows(AtomicCounterNotPresentException.class, () -> driver.addAndGet(counter, 1));
    assertThrows(DataProtocolRuntimeException.class, () -> driver.addAndGet(key, 1));
    // Deletes the inserted key so the shared Redis keeps nothing from this test.
    driver.deleteKeys(new DataProtocolKey[] {key}, DeleteConfig.IMMEDIATELY);
  }

  @Test
  void concatOperatorAppendsToTheStoredValue() {
    Driver driver = EPExStorageTest.driver("conf.epex.primaryDriver", "redis", "conf.epex.useDriverCache", "false");
    DriverAccess access = new DriverAccessFactoryImpl(driver, DriverOperationResolverUtils.fromDriverType(driver,
        PrimaryDriverType.REDIS), ConfigurationFactory.getConfiguration(EPExConfiguration.class)).create(false, true);
    DataProtocolKey key = DataProtocolKey.empty().setScope(UUID.randomUUID().toString()).setBase(new Id(Domain.PV, "log"));

    access.insertValue(key, Type.LIST_OF_INTEGER, Type.LIST_OF_INTEGER.valueOf(new Integer[] {1}), AnnotationList.valueOf());
    // Concat of 2 onto [1] stores [1,2], which prints as "1; 2".
    access.updateValueByBinaryOperator(key, Type.LIST_OF_INTEGER, Type.INTEGER.valueOf(2), AnnotationList.valueOf(),
        Lex.Token.ASSIGN_CONCAT, DefaultSession.getDefaultSession());
    assertEquals("1; 2", Type.LIST_OF_INTEGER.valueOf(driver.select(key, Type.LIST_OF_INTEGER).open()).toString());
    // Plain ASSIGN is refused as a binary-operator update.
    assertThrows(AutoscaledProcessIllegalArgumentRuntimeException.class, () -> access.updateValueByBinaryOperator(key,
        Type.LIST_OF_INTEGER, Type.INTEGER.valueOf(3), AnnotationList.valueOf(), Lex.Token.ASSIGN, DefaultSession.getDefaultSession()));
    driver.deleteKeys(new DataProtocolKey[] {key}, DeleteConfig.IMMEDIATELY);
  }

  @Test
  void controlSignalsReadBackFromTheirEncoding() throws Exception {
    // A filter with several states, a null field and timestamps, so the encoding must carry each
    // of these forms.
    ControlFilter filter = new ControlFilter(Timestamp.from(Instant.ofEpochSecond(100)), "", List.of(ProcessState.ACTIVE,
        ProcessState.STOPPED), null, Timestamp.from(Instant.EPOCH), Timestamp.from(Instant.ofEpochSecond(200)), "admin", "f-1");
    ControlSignal bulk = ControlSignal.forBulkCancel("model", filter);

    // A bulk cancel signal must equal itself after serialize and deserialize.
    assertEquals(bulk, ControlSignalSerializationUtils.deserialize(ControlSignalSerializationUtils.serialize(bulk)));
    ControlSignal stop = ControlSignal.forProcessStop("process");
    // A single-process stop signal round-trips the same way.
    assertEquals(stop, ControlSignalSerializationUtils.deserialize(ControlSignalSerializationUtils.serialize(stop)));
  }
}
