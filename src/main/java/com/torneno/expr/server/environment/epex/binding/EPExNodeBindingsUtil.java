package com.torneno.expr.server.environment.epex.binding;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.metrics.NodeMetricData;

import java.util.HashMap;
import java.util.Map;

public final class EPExNodeBindingsUtil {

  /**
   * One map per outer actor runtime; all nodes of that actor share it, keyed by node UUID plus
   * suffixes.
   */
  private static final DataProtocolKey PP_NODE_TIME_BASE =
      DataProtocolKey.empty().setBase(StaticScope.PP_NODE_TIME);
  private static final Value<Double> VALUE_ZERO_AS_DOUBLE = Type.DOUBLE.valueOf(0.0);

  private EPExBindings bindings;

  private EPExNodeBindingsUtil(EPExBindings bindings) {
    this.bindings = EPExPreconditions.requireNonNullEPEx(bindings, "Bindings cannot be null.");
  }

  public static EPExNodeBindingsUtil of(EPExBindings bindings) {
    return new EPExNodeBindingsUtil(bindings);
  }

  /**
   * Given a node's uuid and how long it queued, set the node's timing in the bindings.
   *
   * The 'pp!node_time' map contains a key for its processing duration using the uuid, a
   * key for its queue time by appending 'qt' to its uuid and a key for its overhead
   * time by appending 'oh' to its uuid.
   */
  public void setNodeActorCompleted(String actorUuid, long queueTimeMs, Stopwatch overheadStopwatch, long processingTimeMs) {
    DataProtocolKey dataProtocolKey = PP_NODE_TIME_BASE.setScope(bindings.outerActorRuntimeUuid());
    Map<String, Value> nodeTimeMap = new HashMap<>();
    boolean mapExists = populateTimingMapFromBindings(dataProtocolKey, nodeTimeMap);

    // Times accumulate across completions; for example, a stored 120 plus processingTimeMs 30
    // gives 150.
    double processDouble = getValueDouble(nodeTimeMap, actorUuid) + processingTimeMs;
    Value<Double> processValueNew = Type.DOUBLE.valueOf(processDouble);
    nodeTimeMap.put(actorUuid, processValueNew);

    String queueKey = getNodeActorQueueTimeKey(actorUuid);
    double queueDouble = getValueDouble(nodeTimeMap, queueKey) + queueTimeMs;
    Value<Double> queueValueNew = Type.DOUBLE.valueOf(queueDouble);
    nodeTimeMap.put(queueKey, queueValueNew);

    String overheadKey = getNodeActorOverheadTimeKey(actorUuid);
    // Overhead is the stopwatch total minus processing time; for example, 200 − 150 adds 50. It
    // goes negative if the stopwatch reads less than the processing time.
    double overheadDouble = getValueDouble(nodeTimeMap, overheadKey) + (overheadStopwatch.measureMillis() - processingTimeMs);
    Value<Double> overheadValueNew = Type.DOUBLE.valueOf(overheadDouble);
    nodeTimeMap.put(overheadKey, overheadValueNew);

    // Update only when a map was read back; otherwise it is inserted as a new value.
    if (mapExists) {
      bindings.getDriverAccess().updateValue(dataProtocolKey, Type.MAP, Type.MAP.valueOf(ImmutableDictionary.of(nodeTimeMap)), AnnotationList.valueOf());
    } else {
      bindings.getDriverAccess().insertValue(dataProtocolKey, Type.MAP, Type.MAP.valueOf(ImmutableDictionary.of(nodeTimeMap)), AnnotationList.valueOf());
    }
  }

  /**
   * Given a node's uuid, remove the node's timing items from the bindings and return them.
   *
   * The 'pp!node_time' map contains a key for its processing duration using the uuid, a
   * key for its queue time by appending 'qt' to its uuid and a key for its overhead
   * time by appending 'oh' to its uuid.
   */
  public NodeMetricData setNodeCompleted(String actorUuid) {
    DataProtocolKey dataProtocolKey = PP_NODE_TIME_BASE.setScope(bindings.outerActorRuntimeUuid());
    Map<String, Value> nodeTimeMap = new HashMap<>();
    boolean mapExists = populateTimingMapFromBindings(dataProtocolKey, nodeTimeMap);

    double processDouble = getValueDouble(nodeTimeMap, actorUuid);
    String queueKey = getNodeActorQueueTimeKey(actorUuid);
    double queueDouble = getValueDouble(nodeTimeMap, queueKey);
    String overheadKey = getNodeActorOverheadTimeKey(actorUuid);
    double overheadDouble = getValueDouble(nodeTimeMap, overheadKey);

    // The entries are read first, then removed, and the remaining map is written back even if it
    // is now empty.
    nodeTimeMap.remove(actorUuid);
    nodeTimeMap.remove(queueKey);
    nodeTimeMap.remove(overheadKey);

    if (mapExists) {
      bindings.getDriverAccess().updateValue(dataProtocolKey, Type.MAP,
          Type.MAP.valueOf(ImmutableDictionary.of(nodeTimeMap)), AnnotationList.valueOf());
    } else {
      // If no map existed, an empty map is inserted.
      bindings.getDriverAccess().insertValue(dataProtocolKey, Type.MAP,
          Type.MAP.valueOf(ImmutableDictionary.of(nodeTimeMap)), AnnotationList.valueOf());
    }

    // longValue truncates any fractional milliseconds.
    return new NodeMetricData(Double.valueOf(queueDouble).longValue(), Double.valueOf(overheadDouble).longValue(), Double.valueOf(processDouble).longValue());
  }

  /**
   * Returns whether a stored map was found. A missing key, signalled by an exception, and a null
   * value both count as absent.
   */
  private boolean populateTimingMapFromBindings(DataProtocolKey dataProtocolKey, Map<String, Value> nodeTimeMap) {
    try {
      Map<String, Value> map = (Map) bindings.getDriverAccess().selectValue(Type.MAP, dataProtocolKey).getValue();
      if (map == null) {
        return false;
      }
      nodeTimeMap.putAll(map);
      return true;
    } catch (DataProtocolRuntimeException e) {
      // pp!node_time is not present yet
      return false;
    }
  }

  private String getNodeActorQueueTimeKey(String actorUuid) {
    // For example, "abc" gives "abcqt"; these keys share the map with the plain UUID keys.
    return actorUuid + "qt";
  }

  private String getNodeActorOverheadTimeKey(String actorUuid) {
    return actorUuid + "oh";
  }

  private double getValueDouble(Map<String, Value> nodeTime, String key) {
    // A missing key or a null value reads as 0.
    Value value = nodeTime.getOrDefault(key, VALUE_ZERO_AS_DOUBLE);
    return value.getValue() == null ? 0 : value.doubleValue();
  }
}
