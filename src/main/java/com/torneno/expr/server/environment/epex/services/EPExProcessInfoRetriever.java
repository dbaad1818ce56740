/*
 * Builds one PROCESS_INFO record of three dictionaries: model, process properties and output
 * variables. The properties and variables come from the bindings given, and the model name comes
 * from the actor definition's NAME annotation.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.services.ServiceContext;
import com.torneno.type.ExtendedTypeService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * What a finished process tells the process that started it of itself (its {@code ProcessInfo}): its
 * model (id, uuid, name), its own properties (uuid, name, initiator, start and end), and, when the
 * user may view the model, the variables it outputs.
 */
public class EPExProcessInfoRetriever {
  private final ServiceContext serviceContext;
  private final ExtendedTypeService typeService;
  private final EPExBindings bindings;
  private final ActorDefinition actorDefinition;

  public EPExProcessInfoRetriever(ServiceContext serviceContext, ExtendedTypeService typeService, EPExBindings bindings,
      ActorDefinition actorDefinition) {
    this.serviceContext = serviceContext;
    this.typeService = typeService;
    this.bindings = bindings;
    this.actorDefinition = actorDefinition;
  }

  /**
   * LinkedHashMaps keep keys in insertion order. A missing model name or property becomes a null
   * string instead of being left out, so the model dictionary always has id, uuid and name, and
   * the property dictionary always has uuid, name, initiator, startTime and endTime.
   */
  public Value<Record> retrieveAsRecord(long processModelId, String processModelUuid, String processUuid,
      boolean canViewProcessInfo) {
    Map<String, Value> pm = new LinkedHashMap<>();
    // The long id is narrowed to int to make an INTEGER value.
    pm.put("id", Type.INTEGER.valueOf((int) processModelId));
    pm.put("uuid", Type.STRING.valueOf(processModelUuid));
    pm.put("name", modelName());

    Map<String, Value> pp = new LinkedHashMap<>();
    pp.put("uuid", Type.STRING.valueOf(processUuid));
    pp.put("name", valueOrNull(StaticScope.PP_NAME));
    pp.put("initiator", valueOrNull(StaticScope.PP_INITIATOR));
    pp.put("startTime", valueOrNull(StaticScope.PP_START_TIME));
    pp.put("endTime", valueOrNull(StaticScope.PP_END_TIME));

    Map<String, Value> pv = new LinkedHashMap<>();
    // Without permission the variables dictionary stays empty but is still placed in the record,
    // so the record always has three parts.
    if (canViewProcessInfo) {
      // PP_OUT is read through getLocal and used only when it is a non-null list of id references.
      // Any other type leaves the variables dictionary empty.
      Value out = bindings.getLocal(StaticScope.PP_OUT, false);
      if (out != null && !out.isNull() && Type.LIST_OF_ID_REFERENCE.equals(out.getType())) {
        // Each listed id becomes a key by its original key. Its value is put as getLocal returns
        // it, without the null-string default that properties get.
        for (Id id : (Id[]) out.getValue()) {
          pv.put(id.getOriginalKey(), bindings.getLocal(id, false));
        }
      }
    }
    return Type.PROCESS_INFO.valueOf(new Record(Type.PROCESS_INFO,
        new Object[] {ImmutableDictionary.of(pm), ImmutableDictionary.of(pp), ImmutableDictionary.of(pv)}));
  }

  /**
   * Falls back to a null string when there is no actor definition or it has no NAME annotation.
   */
  private Value modelName() {
    if (actorDefinition != null) {
      Optional<Value> name = actorDefinition.getAnnotationValue(ActorAnnotation.NAME);
      if (name.isPresent()) {
        return name.get();
      }
    }
    return Type.STRING.valueOf(null);
  }

  /**
   * Reads through get, not getLocal as the output variables do, and turns a missing binding into a
   * null string.
   */
  private Value valueOrNull(Id id) {
    Value value = bindings.get(id);
    return value != null ? value : Type.STRING.valueOf(null);
  }
}
