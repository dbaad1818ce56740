package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedTypeService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Computes and applies data type evolution (DTE) for process models
 */
public class EPExDataTypeEvolutionHandlerImpl implements EPExDataTypeEvolutionHandler {

  public static final String DTE_KEY = "dteMap";
  private static final Logger LOG = Logger.getLogger(EPExDataTypeEvolutionHandlerImpl.class);
  private static final Long[] EMPTY_LONGS = new Long[0];

  private final ExtendedTypeService typeService;

  public EPExDataTypeEvolutionHandlerImpl(ExtendedTypeService typeService) {
    this.typeService = typeService;
  }


  /**
   * Take the previously computed dteMap value (which are the evolved types to be used by the actor) and
   * set it on the process driver
   */
  @Override
  public void bindEvolvedTypesForProcess(EPExBindings bindings, Map<String, Value> dteMap) {
    // An empty map is stored as null, so getEvolvedTypeForProcess treats a process with nothing to
    // evolve like one without a map.
    if (dteMap == null || dteMap.isEmpty()) {
      bindings.getProcessBindingsAccess().setDataTypeEvolutionMap(null);
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Setting DTE map: " + dteMap);
      }
      bindings.getProcessBindingsAccess().setDataTypeEvolutionMap(dteMap);
    }
  }

  /**
   * Missing referencedTypeIds gives an empty array, which makes computeDataTypeEvolutionMap return
   * null.
   */
  private Long[] getReferencedTypeIds(ActorDefinition actorDefinition) {
    Value<Integer[]> referencedTypeIdsValue = actorDefinition.getMap().get("referencedTypeIds");
    if (referencedTypeIdsValue == null) {
      LOG.warn("Referenced type ids not available for actor definition [" + actorDefinition.getUuid() + "]");
      return EMPTY_LONGS;
    } else {
      return toLongArray(referencedTypeIdsValue.getValue());
    }
  }

  /**
   * For each entity datatype referenced by this process model, find out the latest evolved
   * datatype id (if any)
   *
   * @return the computed value of dteMap
   */
  @Override
  public Map<String, Value> computeDataTypeEvolutionMap(ActorDefinition outerActorDefinition) {

    Long[] referencedTypeIds = getReferencedTypeIds(outerActorDefinition);
    if (referencedTypeIds.length == 0) {
      return null;
    }

    Datatype[] latestTypes = getLastVersionOfTypes(referencedTypeIds);
    Map<String, Value> dteMap = new HashMap<>();

    // latestTypes is matched to referencedTypeIds by position, so the type service must return one
    // entry per id, in the order given.
    for (int i = 0; i < latestTypes.length; i++) {
      Datatype latestType = latestTypes[i];
      // An entry is kept only for a non-system type with latest-version mode on for process models
      // whose latest id differs from the referenced one. Example: referenced 12 with latest 15
      // gives "12" -> 15.
      if (latestType != null && !latestType.isSystemType() && latestType.isLatestVersionModeOnForProcessModels() &&
        !referencedTypeIds[i].equals(latestType.getId())) {
        // The key is the type id as text and the value an integer Value, the form
        // getEvolvedTypeForProcess looks up.
        String key = String.valueOf(referencedTypeIds[i]);
        Value<Integer> value = Type.INTEGER.valueOf(latestType.getId().intValue());
        dteMap.put(key, value);
      }
    }
    return dteMap;
  }

  /**
   * Given a type, find out the latest evolved type to use.
   * @return the latest type or the given type if the latest type does not exist
   */

  @Override
  public Type<?> getLatestEvolvedType(Type<?> type) {

    if (type.isSystemType()) {
      return type;
    }
    // One id is passed, so entry 0 is this type's latest version, or null when there is none.
    Datatype latestDatatype = getLastVersionOfTypes((long) type.getTypeId())[0];
    return latestDatatype != null && latestDatatype.isLatestVersionModeOnForProcessModels()
      ? Type.getType(latestDatatype.getId())
      : type;
  }

  private Datatype[] getLastVersionOfTypes(final Long... typeIds) {
    return typeService.getLastVersionOfTypes(typeIds);
  }

  /**
   * Given a declared type and an {@link EPExBindings} instance, give the actual type that
   * should be used to do work for any expression functions in process design. This method
   * assumes that the {@link EPExBindings} instance has been properly set up with its data
   * type evolution map.
   */
  @Override
  public Type<?> getEvolvedTypeForProcess(EPExBindings bindings, IdScopeInfo idScopeInfo) {

    // The type as declared; system types are never evolved.
    Type<?> declaredType = idScopeInfo.getDeclaredTypeWithoutDTE();

    if (declaredType.isSystemType()) {
      return declaredType;
    }

    Map<String, Value> dteMap = bindings.getProcessBindingsAccess().getDataTypeEvolutionMap();
    if (dteMap == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("DTE map not present. Keeping up-to-date declared type [" + toString(declaredType)
          + "] for [" + idScopeInfo.getFullyQualifiedId() + "]");
      }
      return declaredType;
    }

    // Looked up by the declared type id as text, matching the keys computeDataTypeEvolutionMap
    // writes.
    Value<Integer> newerTypeIdValue = dteMap.get(String.valueOf(declaredType.getTypeId()));
    if (newerTypeIdValue == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Keeping up-to-date declared type [" + toString(declaredType)
          + "] for [" + idScopeInfo.getFullyQualifiedId() + "]");
      }
      return declaredType;
    }

    Long newerTypeId = newerTypeIdValue.getValue().longValue();
    Type<?> newerType = Type.getType(newerTypeId);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Using type [" + toString(newerType) + "] in place of type [" + toString(declaredType)
        + "] for [" + idScopeInfo.getFullyQualifiedId() + "]");
    }
    return newerType;
  }

  private String toString(Type<?> type) {
    return type.getTypeId() + ":" + type.getQName().getLocalPart();
  }

  private static Long[] toLongArray(Integer[] integers) {
    Long[] longs = new Long[integers.length];
    for (int i = 0; i < integers.length; i++) {
      longs[i] = (long) integers[i];
    }
    return longs;
  }
}
