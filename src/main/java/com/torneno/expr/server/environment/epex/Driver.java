/*
 * Declares the store operations that process code relies on, beyond the base driver protocol and
 * query service it extends. These are typed reads and writes of values under data protocol keys,
 * integer counters set, read and changed by key, listings of keys and values by scope or for the
 * whole store, and process searches by criteria or by uuid.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.binding.ChildProcessQueryType;
import com.torneno.expr.server.environment.epex.driverprotocol.BaseDriverProtocol;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchRequest;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;
import com.torneno.expr.server.environment.epex.driverprotocol.QueryService;

import java.util.Map;
import java.util.Set;

/** The store of process data (process state, variables, properties, atomic counters and the index). */
public interface Driver extends BaseDriverProtocol, QueryService {
  <T> Map<DataProtocolKey, T> selectMultiple(Type<T> type, DataProtocolKey... keys);

  <T> void insert(DataProtocolKey key, Type<T> type, T value);

  <T> void update(DataProtocolKey key, Type<T> type, T value);

  boolean containsKey(DataProtocolKey key);

  /**
   * Changes the counter under the key by delta and returns an int; delta may be negative.
   */
  int addAndGet(DataProtocolKey key, int delta);

  void setAtomicCounter(DataProtocolKey key, int value);

  /**
   * Sets the counter like setAtomicCounter, but also passes a delete config along with the value.
   */
  void setAtomicCounterWithExpiration(DataProtocolKey key, int value, DeleteConfig deleteConfig);

  int getAtomicCounter(DataProtocolKey key);

  /** The values stored in the scope, of the domains given (all domains when none is). */
  Map<DataProtocolKey, Variant> getKeyValuePairs(String scope, Domain... domain);

  /**
   * The lowLevel flag is passed through, along with the node definition uuid, to select within the
   * scope.
   */
  Map<DataProtocolKey, Variant> getKeyValuePairsForNodeDefinition(String scope, String nodeDefinitionUuid, boolean lowLevel);

  Map<DataProtocolKey, Variant> queryChildProcesses(String scope, ChildProcessQueryType queryType);

  Set<DataProtocolKey> queryAllKeys();

  /**
   * maxItemCount caps the keys returned; ServerActorDefinitionStore passes Integer.MAX_VALUE so
   * that every definition key comes back.
   */
  Set<DataProtocolKey> queryAllKeysInScope(String scope, int maxItemCount);

  Map<DataProtocolKey, String> getAllKeyValuePairs();

  /** Indexes the process whose properties the main key holds, so that searches find it. */
  void indexProcessProperties(DataProtocolKey main, ProcessPropertiesIndexKey indexKey);

  /**
   * A search request in, a search response out; getProcessByUuid answers with the same response
   * type.
   */
  ProcessSearchResponse getProcessesBySearchCriteria(ProcessSearchRequest processSearchRequest);

  ProcessSearchResponse getProcessByUuid(String processUuid);
}
