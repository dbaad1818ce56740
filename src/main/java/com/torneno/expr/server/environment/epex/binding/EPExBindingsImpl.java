/*
 * Resolves expression variable ids either to entries in the inherited AppianBindings map or to
 * variables declared on a stack of actor definitions, whose values are read and written through
 * DriverAccess. Every public constructor funnels into the private one through an
 * EPExBindingsInitializer, which supplies two parallel lists: actor definitions and runtime scope
 * UUIDs, where index i of one belongs to index i of the other. idScopeInfoOrNull decides where an
 * id lives. Reads and writes then branch on that result: map-level ids go to the superclass map,
 * while actor-level ids go to the driver with a DataProtocolKey, a type from the evolution handler
 * and a username/UUID transform. setValue chooses between insert and update from the statement
 * index.
 */
package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.Data;
import com.torneno.core.data.Actor;
import com.torneno.core.data.ActorFactory;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.frame.ActorFrame;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.services.NotImplementedRuntimeException;
import com.torneno.expr.server.environment.epex.systemprocess.Cleanup;
import com.torneno.ix.functions.ReferenceFunction;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Suppresses the FindBugs warning about a serializable class holding fields whose types are not
 * serializable.
 */
@SuppressFBWarnings("SE_BAD_FIELD")
public class EPExBindingsImpl extends AppianBindings implements EPExBindings {
  private static final long serialVersionUID = 1L;
  /**
   * Level marker for ids held in the inherited map. Actor levels are indexes into actorDefinitions
   * and so are 0 or greater, which keeps -1 distinct from every frame level.
   */
  public static final int MAP_LEVEL = -1;
  /**
   * Shared null-typed value that plainValue returns for a null or untyped input.
   */
  private static final Value NULL_VALUE = Type.NULL.valueOf(null);

  /**
   * Transient fields are skipped by default Java serialization.
   */
  private final transient DriverAccess driverAccess;
  private final EPExDataTypeEvolutionHandler dataTypeEvolutionHandler;
  /**
   * Parallel to runtimeScopes: the definition at index i runs in the runtime scope at index i.
   * Index 0 is treated as the current level.
   */
  private final transient List<ActorDefinition> actorDefinitions;
  private final List<String> runtimeScopes;
  private final transient ActorDefinition currentActorDefinition;
  private final String currentRuntimeScope;

  private final UserUuidTransformationHelper usernameToUuidTransformerHelper;
  private final Locale locale;

  private final Set<Id> parametersPassed = new HashSet<>();

  private final String outerActorDefinitionUuid;
  private final UUID outerActorRuntimeUuid;
  private final ProcessBindingsAccess processBindingsAccess;

  private final TaskBindingsAccess taskBindingsAccess;

  private static final List<Id> MONITORING_MODE_REQUIRED_VARS = List.of(
      StaticScope.TP_STATUS,
      StaticScope.TP_DISPLAY_NAME,
      StaticScope.TP_START_TIME
  );

  private final FeatureToggleConfiguration featureToggleConfiguration = 
		     (FeatureToggleConfiguration) ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);

  /**
   * Builds the bindings from the data frame scopes that the frame stack exports.
   */
  public EPExBindingsImpl(
      DriverAccess driverAccess,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Locale locale,
      ActorFrameStack actorFrameStack,
      Domain defaultMapDomain) {
    this(driverAccess, dataTypeEvolutionHandler, locale, actorFrameStack.exportedDataFrameScopes(), defaultMapDomain);
  }

  /**
   * The initializer derives both the definitions and the runtime scopes from the given frames.
   */
  public EPExBindingsImpl(
      DriverAccess driverAccess,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Locale locale,
      List<ActorFrame> dataFrameScopes,
      Domain defaultMapDomain) {
    this(
        driverAccess,
        dataTypeEvolutionHandler,
        locale,
        new EPExBindingsInitializer(dataFrameScopes),
        defaultMapDomain);
  }

  /**
   * The initializer resolves the given runtime UUIDs through driverAccess.
   */
  public EPExBindingsImpl(
      DriverAccess driverAccess,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Locale locale,
      Domain defaultMapDomain,
      List<String> runtimeUuids) {
    this(
        driverAccess,
        dataTypeEvolutionHandler,
        locale,
        new EPExBindingsInitializer(driverAccess, runtimeUuids),
        defaultMapDomain);
  }

  /**
   * Each constructor in this group differs only in which EPExBindingsInitializer constructor it
   * picks, here one keyed by process runtime, model and version.
   */
  public EPExBindingsImpl(
      DriverAccess driverAccess,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Locale locale,
      Domain defaultMapDomain,
      String processRuntimeUuid,
      String modelUuid,
      String version) {
    this(
        driverAccess,
        dataTypeEvolutionHandler,
        locale,
        new EPExBindingsInitializer(processRuntimeUuid, modelUuid, version),
        defaultMapDomain);
  }

  public EPExBindingsImpl(
      DriverAccess driverAccess,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Locale locale,
      Domain defaultMapDomain,
      String processRuntimeUuid,
      String modelUuid) {
    this(
        driverAccess,
        dataTypeEvolutionHandler,
        locale,
        new EPExBindingsInitializer(processRuntimeUuid, modelUuid),
        defaultMapDomain);
  }

  public EPExBindingsImpl(
      DriverAccess driverAccess,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Locale locale,
      Domain defaultMapDomain,
      String processRuntimeUuid) {
    this(
        driverAccess,
        dataTypeEvolutionHandler,
        locale,
        new EPExBindingsInitializer(driverAccess, processRuntimeUuid),
        defaultMapDomain);
  }

  /**
   * Seeds PP_ID and TP_ID as null integers, plus the environment bindings. The constructor copies
   * the result with putAll, so this unmodifiable map is only a source.
   */
  private static Map<Id, Value> initialMap() {
    Map<Id, Value> map = new HashMap<>();
    map.put(StaticScope.PP_ID, Type.INTEGER.nullValue());
    map.put(StaticScope.TP_ID, Type.INTEGER.nullValue());
    map.putAll(getEnvironmentBindings());
    return Collections.unmodifiableMap(map);
  }

  /**
   * Holds a single binding, BINDING_ALLOW_MISSING_REFERENCES, whose value is a dictionary keyed by
   * the canonical name of String.
   */
  private static Map<Id, Value> getEnvironmentBindings() {
    Map<Id, Value> map = new HashMap<>();
    map.put(
        ReferenceFunction.BINDING_ALLOW_MISSING_REFERENCES,
        FluentDictionary.create().put(String.class.getCanonicalName(), Type.STRING.valueOf("")).toValue());

    return map;
  }

  /**
   * Builds a fresh map on each call, so the returned key set is detached from any bindings
   * instance.
   */
  public static Set<Id> getEnvironmentBindingIds() {
    return getEnvironmentBindings().keySet();
  }

  private EPExBindingsImpl(
      DriverAccess driverAccess,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Locale locale,
      EPExBindingsInitializer initializer,
      Domain defaultMapDomain) {
    super(defaultMapDomain);
    // Checked before anything else so that a missing driver fails construction instead of failing
    // a later read or write.
    EPExPreconditions.requireNonNullEPEx(driverAccess, "driverAccess");
    this.locale = locale;
    this.driverAccess = driverAccess;
    this.dataTypeEvolutionHandler = dataTypeEvolutionHandler;
    this.usernameToUuidTransformerHelper = new UserUuidTransformationHelper();
    this.runtimeScopes = initializer.getRuntimeScopes();
    this.actorDefinitions = initializer.getActorDefinitions();
    this.currentActorDefinition = initializer.getCurrentActorDefinition();
    this.currentRuntimeScope = initializer.getCurrentRuntimeScope();
    // The outer actor is the first definition with no parent. Its runtime UUID is the scope string
    // at the same index. For example, definitions [child, A] with only A parentless and scopes
    // ["u1", "u2"] give (A's uuid, UUID of "u2"). UUID.fromString throws if that string is not in
    // UUID form.
    Pair<String, UUID> outerActorDefinitionAndRuntimeUUID = null;
    for (int i = 0, length = actorDefinitions.size(); i < length; i++) {
      ActorDefinition actorDefinition = actorDefinitions.get(i);
      if (actorDefinition.getParentActorDefinitionUuid() == null) {
        outerActorDefinitionAndRuntimeUUID = Pair.of(actorDefinition.getUuid(), UUID.fromString(runtimeScopes.get(i)));
        break;
      }
    }
    // With no parentless definition, no outer UUID can be derived, and both access helpers and
    // cleanup depend on it.
    if (outerActorDefinitionAndRuntimeUUID == null) {
      throw new AutoscaledProcessIllegalStateRuntimeException("Cannot find the outer actor of actorUuid ["
          + this.currentActorDefinition.getUuid() + "] runtimeScope[" + this.currentRuntimeScope + "]");
    }
    this.outerActorDefinitionUuid = outerActorDefinitionAndRuntimeUUID.getLeft();
    this.outerActorRuntimeUuid = outerActorDefinitionAndRuntimeUUID.getRight();
    // Both helpers need outerActorRuntimeUuid, so they must be built after it is assigned. They
    // receive this bindings object itself.
    this.processBindingsAccess = new ProcessBindingsAccessImpl(this, this.outerActorRuntimeUuid);
    this.taskBindingsAccess = new TaskBindingsAccessImpl(this, this.outerActorRuntimeUuid);
    // Map-level defaults go in last, after every field used by lookup has been set.
    putAll(initialMap());
  }

  @Override
  public ProcessBindingsAccess getProcessBindingsAccess() {
    return processBindingsAccess;
  }

  @Override
  public TaskBindingsAccess getTaskBindingsAccess() {
    return taskBindingsAccess;
  }

  @Override
  public Set<Id> getParametersPassed() {
    return parametersPassed;
  }

  public Locale getLocale() {
    return locale;
  }

  /**
   * Converts a string key to the id it is stored under. A resolvable key gets its fully qualified
   * id. An unresolvable default-domain key is moved into the map's default domain. Any other key
   * is kept as written. A null or empty key is rejected.
   */
  protected Id checkKey(String key) {
    EPExPreconditions.requireNonNullEPEx(key, "key can not be null");
    EPExPreconditions.checkArgument(key.length() > 0, "key can not be empty");
    IdScopeInfo idScopeInfo = idScopeInfoOrNullOfObject(key);
    if (idScopeInfo == null) {
      Id id = new Id(key);
      if (id.isDefaultDomain()) {
        // Convert any system vars no longer on the frame and any local map variables to the map domain.
        return new Id(getDefaultDomain(), id.getOriginalKey());
      } else {
        return id;
      }
    } else {
      return idScopeInfo.getFullyQualifiedId();
    }
  }

  /**
   * Non-Id keys are turned into an Id through String.valueOf. A null key yields null, meaning not
   * found.
   */
  private IdScopeInfo idScopeInfoOrNullOfObject(Object key) {
    if (key == null) {
      return null;
    }
    if (key instanceof Id) {
      return idScopeInfoOrNull((Id) key);
    } else {
      return idScopeInfoOrNull(new Id(String.valueOf(key)));
    }
  }

  @Override
  public IdScopeInfo idScopeInfoOrNull(Id id) {
    return idScopeInfoOrNull(id, getDefaultDomain(), true);
  }

  /**
   * Resolution order: a map entry first (when allowMap is set), then actor definitions from the
   * highest index down to 0. For EVENT and BIND ids, a further fallback follows. A null result
   * means the id is not bound.
   */
  protected IdScopeInfo idScopeInfoOrNull(Id id, Domain defaultDomain, boolean allowMap) {
    if (id == null) {
      return null;
    }
    // An unqualified id is qualified separately for each candidate: with the map's default domain,
    // then with each actor's own default domain. For example, if definitions 0 and 1 both declare
    // x and no map entry exists, level 1 wins and currentLevel is false.
    if (id.isDefaultDomain()) {
      // try bindings first in case a bound map object overrides a system var
      if (allowMap) {
        Id mapDomainKey = new Id(defaultDomain, id.getOriginalKey());
        if (super.containsKey(mapDomainKey)) {
          // A map hit carries the current actor definition for context, but it is marked MAP_LEVEL
          // and never the current level.
          return new IdScopeInfoBuilder(mapDomainKey, MAP_LEVEL)
              .actorDefinition(currentActorDefinition)
              .currentLevel(false)
              .build();
        }
      }
      for (int i = actorDefinitions.size() - 1; i >= 0; i--) {
        ActorDefinition actorDefinition = actorDefinitions.get(i);
        Id fullyQualifiedId = new Id(actorDefinition.getDefaultDomain(), id.getOriginalKey());
        if (actorDefinition.getStaticScope().containsKey(fullyQualifiedId)) {
          return new IdScopeInfoBuilder(fullyQualifiedId, i)
              .actorDefinition(actorDefinition)
              .outerActorUuid(outerActorRuntimeUuid.toString())
              .runtimeScope(runtimeScopes.get(i))
              .currentLevel(i == 0)
              .build();
        }
      }
    } else {
      // A qualified id is matched as written, with no per-actor domain substitution.
      if (allowMap && super.containsKey(id)) {
        // map variables are not on the actor frames
        return new IdScopeInfoBuilder(id, MAP_LEVEL)
            .currentLevel(false)
            .build();
      }
      for (int i = actorDefinitions.size() - 1; i >= 0; i--) {
        ActorDefinition actorDefinition = actorDefinitions.get(i);
        if (actorDefinition.getStaticScope().containsKey(id)) {
          return new IdScopeInfoBuilder(id, i)
              .actorDefinition(actorDefinition)
              .outerActorUuid(outerActorRuntimeUuid.toString())
              .runtimeScope(runtimeScopes.get(i))
              .currentLevel(i == 0)
              .build();
        }
      }
      // An EVENT id that is not declared anywhere binds to the highest-index actor annotated
      // EVENT_RECEIVER. Unlike the static-scope hits, the result has no outerActorUuid.
      if (id.isDomain(Domain.EVENT)) {
        for (int i = actorDefinitions.size() - 1; i >= 0; i--) {
          ActorDefinition actorDefinition = actorDefinitions.get(i);
          if (actorDefinition.hasAnnotation(ActorAnnotation.EVENT_RECEIVER)) {
            return new IdScopeInfoBuilder(id, i)
                .actorDefinition(actorDefinition)
                .runtimeScope(runtimeScopes.get(i))
                .currentLevel(i == 0)
                .build();
          }
        }
      } else if (id.isDomain(Domain.BIND)) {
        // A BIND id that is not declared binds to the highest-index actor whenever at least one
        // definition exists.
        int i = actorDefinitions.size() - 1;
        if (i >= 0) {
          ActorDefinition actorDefinition = actorDefinitions.get(i);
          return new IdScopeInfoBuilder(id, i)
              .actorDefinition(actorDefinition)
              .runtimeScope(runtimeScopes.get(i))
              .currentLevel(i == 0)
              .build();
        }
      }
    }

    return null;
  }

  /**
   * Actual size may be different since the static scope IDs are always present, but if undeclared, have null values
   */
  public int size() {
    // Counts the union of map keys and declared ids, so an id present in both places is counted
    // once.
    return keySet().size();
  }

  /**
   * the bindings may have some static scopes with null values to indicate variables that have not yet been declared
   */
  @Override
  public boolean isEmpty() {
    // Returns true only when the map is empty and every static scope has no keys.
    if (!super.isEmpty()) {
      return false;
    } else {
      for (ActorDefinition actorDefinition : actorDefinitions) {
        if (!actorDefinition.getStaticScope().keys().isEmpty()) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Resolves the key instead of checking stored values. A declared but unset variable therefore
   * counts as contained.
   */
  public boolean containsKey(Object key) {
    if (key instanceof Id) {
      return idScopeInfoOrNull((Id) key) != null;
    } else {
      Id id = new Id(String.valueOf(key));
      return idScopeInfoOrNull(id) != null;
    }
  }

  @Override
  public boolean containsKey(Id key) {
    return idScopeInfoOrNull(key) != null;
  }

  @Override
  public Set keySet() {
    Set<Id> keys = new HashSet<>();
    keys.addAll(super.keySet());
    for (ActorDefinition actorDefinition : actorDefinitions) {
      keys.addAll(actorDefinition.getStaticScope().keys());
    }
    return keys;
  }

  public boolean containsValue(Object value) {
    return containsValueInternal(value);
  }

  public boolean containsValue(Value value) {
    return containsValueInternal(value);
  }

  /**
   * Lookup by value is rejected in every case. A null value fails the precondition, a non-Value
   * fails with its class name, and a Value fails as unsupported.
   */
  private boolean containsValueInternal(Object value) {
    EPExPreconditions.requireNonNullEPEx(value, "value");
    if (!(value instanceof Value)) {
      throw new NotImplementedRuntimeException(
          "EPExBindings containsValue(" + value.getClass().getSimpleName() + ") not supported.");
    }
    throw new NotImplementedRuntimeException("EPExBindings containsValue(Value) not supported");
  }

  public Collection<Object> values() {
    throw new NotImplementedRuntimeException("EPExBindings values not supported");
  }

  public Set<Map.Entry<String, Object>> entrySet() {
    throw new NotImplementedRuntimeException("EPExBindings entrySet not supported");
  }

  /**
   * Check if key is a local var
   *
   * @return id of the bound key
   */
  @Override
  public Id getBoundKey(Id key, Domain defaultDomain) {
    // Falls back to the superclass rule only when neither the map nor any actor frame resolves the
    // key.
    IdScopeInfo idScopeInfo = idScopeInfoOrNull(key, defaultDomain, true);
    return idScopeInfo != null ? idScopeInfo.getFullyQualifiedId() : super.getBoundKey(key, defaultDomain);
  }

  @Override
  public Value getLocal(Object key, boolean crossedContextBoundary) {
    return getLocal(key, crossedContextBoundary, locale);
  }

  @Override
  public Value getLocal(Object key, boolean crossedContextBoundary, Locale locale) {
    // An unresolved key returns null instead of a null-typed value, which lets callers tell "not
    // bound" from "bound to null".
    IdScopeInfo idScopeInfo = idScopeInfoOrNullOfObject(key);
    if (idScopeInfo == null) {
      return null;
    }
    if (idScopeInfo.getLevel() == MAP_LEVEL) {
      return localize((Value) super.getLocal(idScopeInfo.getFullyQualifiedId(), crossedContextBoundary));
    }
    // The frame path fetches through the driver using the evolved type, turns stored UUIDs back
    // into usernames, then localizes with this bindings' locale field.
    Type declaredType = getType(idScopeInfo);
    return localize(usernameToUuidTransformerHelper.transformValueToUsername(driverAccess.selectValue(declaredType,
        idScopeInfo.getDataProtocolKey())));
  }

  public void updateValue(Id key, Value.Assignment value) {
    // Resolves the key's scope now and writes under the default session.
    updateValue(key, idScopeInfoOrNull(key), value, DefaultSession.getDefaultSession());
  }

  private void updateValue(Id key, IdScopeInfo idScopeInfo, Value.Assignment value, Session session) {
    AnnotationList annotations = value.getAnnotations();
    if (skipDefault(annotations, key)) {
      // do not update @DEFAULT values that have been passed in
      return;
    }
    Value[] indices = value.getIndices();
    // Writes stay in the map when the id is unresolved, is map-level, or carries @LOCAL. An @LOCAL
    // assignment therefore never reaches the driver, even for a variable declared on a frame.
    if (idScopeInfo == null || idScopeInfo.getLevel() == MAP_LEVEL || isLocal(annotations)) {
      // local var or map var
      Value valueToUpdate = value.getType().valueOf(value.getValue());
      if (indices == null || indices.length == 0) {
        put(key, valueToUpdate);
      } else {
        // An indexed write updates only part of the current value. A missing value is replaced by
        // a null value first, so Data.update always has a base to write into. The whole result is
        // then put back.
        Value currentValue = (Value) get(key);
        if (currentValue == null) {
          currentValue = Type.NULL.valueOf(null);
        }
        Value valueUpdatedAtIndices =
            Data.update(currentValue, indices, valueToUpdate, DefaultSession.getDefaultSession());
        put(key, valueUpdatedAtIndices);
      }
    } else {
      Type declaredType = getType(idScopeInfo);
      DataProtocolKey dataProtocolKey = idScopeInfo.getDataProtocolKey();
      // Each index becomes a square-bracket select on the key, so the driver addresses only that
      // element. For example, indices [a, b] turn key into key[a][b].
      if (indices != null && indices.length > 0) {
        for (Value index : indices) {
          dataProtocolKey = dataProtocolKey.appendRequested(
              new Select.SelectIndex(Select.SelectIndex.IndexType.SQUARE_BRACKETS, index));
        }
      }
      Value valueAfterTransform = value;
      // Values declared as STRING or LIST_OF_STRING skip the username-to-UUID transform and are
      // stored as given.
      if (declaredType != Type.STRING && declaredType != Type.LIST_OF_STRING) {
        valueAfterTransform = usernameToUuidTransformerHelper.transformValueToUuid(value);
      }
      Lex.Token operator = value.getOperator();
      // A plain ASSIGN is a direct write. Any other operator is passed to the driver's
      // binary-operator update together with the value.
      if (operator == Lex.Token.ASSIGN) {
        driverAccess.updateValue(dataProtocolKey, declaredType, valueAfterTransform, annotations, session);
      } else {
        driverAccess.updateValueByBinaryOperator(
            dataProtocolKey,
            declaredType,
            valueAfterTransform,
            annotations,
            operator,
            session);
      }
    }
  }

  private boolean skipDefault(AnnotationList annotations, Id id) {
    // An @DEFAULT assignment is skipped when its id was passed as a parameter. It is also skipped
    // for PP_OUT, PP_OUT_TYPE and PP_TIMEZONE, whether passed or not.
    return annotations.hasAnnotation(ActorAnnotation.DEFAULT.getKey())
        && (parametersPassed.contains(id) || StaticScope.PP_OUT.equals(id) || StaticScope.PP_OUT_TYPE.equals(id)
            || StaticScope.PP_TIMEZONE.equals(id));
  }

  private boolean isLocal(AnnotationList annotations) {
    return annotations.hasAnnotation(ActorAnnotation.LOCAL.getKey());
  }

  @Override
  public EPExDataTypeEvolutionHandler getDataTypeEvolutionHandler() {
    return dataTypeEvolutionHandler;
  }

  @Override
  public Type<?> getType(IdScopeInfo idScopeInfo) {
    // The type comes from the evolution handler, which receives these bindings and the scope info,
    // rather than from the static declaration alone.
    return dataTypeEvolutionHandler.getEvolvedTypeForProcess(this, idScopeInfo);
  }

  @Override
  public UUID outerActorRuntimeUuid() {
    return outerActorRuntimeUuid;
  }

  @Override
  public String getOuterActorDefinitionUuid() {
    return outerActorDefinitionUuid;
  }

  @Override
  public void recordParameterAsPassed(Id id) {
    parametersPassed.add(id);
  }

  @Override
  public void updateValue(Id key, Value value) {
    updateValue(key, idScopeInfoOrNull(key), value, DefaultSession.getDefaultSession(), true);
  }

  @Override
  public void updateValue(Id key, Value value, boolean transformUsernameToUuid) {
    updateValue(key, idScopeInfoOrNull(key), value, DefaultSession.getDefaultSession(), transformUsernameToUuid);
  }

  private void updateValue(Id key, IdScopeInfo idScopeInfo, Value value, Session session,
      boolean transformUsernameToUuid) {
    // A null input becomes a null-typed value, so the write stores a null value.
    if (value == null) {
      value = Type.NULL.valueOf(null);
    }
    if (value instanceof Value.Assignment) {
      // Assignments go to the annotation-aware overload, which applies its own transform rule, so
      // transformUsernameToUuid has no effect on them.
      updateValue(key, idScopeInfo, ((Value.Assignment) value), session);
    } else if (idScopeInfo == null || idScopeInfo.getLevel() == MAP_LEVEL) {
      put(key, value);
    } else {
      Type declaredType = getType(idScopeInfo);
      Value valueAfterTransform = value;
      if (transformUsernameToUuid && declaredType != Type.STRING && declaredType != Type.LIST_OF_STRING) {
        valueAfterTransform = usernameToUuidTransformerHelper.transformValueToUuid(value);
      }
      // Writes of plain values to a frame carry an empty annotation list.
      driverAccess.updateValue(
          idScopeInfo.getDataProtocolKey(),
          declaredType,
          valueAfterTransform,
          AnnotationList.valueOf(),
          session);
    }
  }

  private void insertValue(Id key, IdScopeInfo idScopeInfo, Value.Assignment value, Session session) {
    Lex.Token operator = value.getOperator();
    // Only plain assignment can create a value. A compound operator fails this precondition before
    // anything is written.
    EPExPreconditions.checkArgument(operator == Lex.Token.ASSIGN, "Operator [" + operator + "] not yet supported");
    AnnotationList annotations = value.getAnnotations();
    if (skipDefault(annotations, key)) {
      // do not insert @DEFAULT values that have been passed in
      return;
    }
    Value[] indices = value.getIndices();
    // The plain value is built before branching, so the map path and the driver path both use the
    // unwrapped value, and the driver path transforms this value rather than the assignment.
    Value valueToInsert = value.getType().valueOf(value.getValue());
    if (idScopeInfo == null || idScopeInfo.getLevel() == MAP_LEVEL || isLocal(annotations)) {
      // local var or map var
      if (indices == null || indices.length == 0) {
        put(key, valueToInsert);
      } else {
        Value currentValue = (Value) get(key);
        if (currentValue == null) {
          currentValue = Type.NULL.valueOf(null);
        }
        Value valueUpdatedAtIndices =
            Data.update(currentValue, indices, valueToInsert, DefaultSession.getDefaultSession());
        put(key, valueUpdatedAtIndices);
      }
    } else {
      Type declaredType = getType(idScopeInfo);
      DataProtocolKey dataProtocolKey = idScopeInfo.getDataProtocolKey();
      if (indices != null && indices.length > 0) {
        for (Value index : indices) {
          dataProtocolKey = dataProtocolKey.appendRequested(
              new Select.SelectIndex(Select.SelectIndex.IndexType.SQUARE_BRACKETS, index));
        }
      }
      Value valueAfterTransform = valueToInsert;
      if (declaredType != Type.STRING && declaredType != Type.LIST_OF_STRING) {
        valueAfterTransform = usernameToUuidTransformerHelper.transformValueToUuid(valueToInsert);
      }
      driverAccess.insertValue(dataProtocolKey, declaredType, valueAfterTransform, annotations, session);
    }
  }

  /**
   * Unwraps an assignment into a typed value. A null input, or an assignment with no type, becomes
   * NULL_VALUE. Any other value is returned unchanged.
   */
  private static Value plainValue(Value value) {
    if (value == null) {
      return NULL_VALUE;
    }
    if (value instanceof Value.Assignment) {
      Value.Assignment valueAssignment = (Value.Assignment) value;
      Type type = valueAssignment.getType();
      if (type == null) {
        return NULL_VALUE;
      }
      return type.valueOf(valueAssignment.getValue());
    }
    return value;
  }

  @Override
  public void insertValue(Id key, Value value) {
    // Unwrapping first means the annotations and indices of an assignment are dropped on this
    // path.
    value = plainValue(value);
    IdScopeInfo idScopeInfo = idScopeInfoOrNull(key);
    if (idScopeInfo == null || idScopeInfo.getLevel() == MAP_LEVEL) {
      // map variables are not on the actor frames
      put(key, value);
    } else {
      Type declaredType = getType(idScopeInfo);
      Value valueAfterTransform = value;
      if (declaredType != Type.STRING && declaredType != Type.LIST_OF_STRING) {
        valueAfterTransform = usernameToUuidTransformerHelper.transformValueToUuid(value);
      }
      // Called without a session argument, unlike the annotation-aware insert.
      driverAccess.insertValue(idScopeInfo.getDataProtocolKey(), declaredType, valueAfterTransform,
          AnnotationList.valueOf());
    }
  }

  protected boolean previouslyInsertedId(Id key, int statementIndex) {
    // Asks the current level's static scope whether a statement before statementIndex defines the
    // key. For example, statementIndex 5 passes 4, and statementIndex 0 passes -1.
    return actorDefinitions.get(0).getStaticScope().isIdDefinedBy(key, statementIndex - 1);
  }

  @Override
  public void setValue(Id key, Value value, int statementIndex) {
    value = plainValue(value);
    IdScopeInfo idScopeInfo = idScopeInfoOrNull(key);
    if (idScopeInfo == null
        || idScopeInfo.getLevel() == MAP_LEVEL
        || idScopeInfo.isNotCurrentLevel()
        || previouslyInsertedId(key, statementIndex)) {
      updateValue(key, idScopeInfo, value, DefaultSession.getDefaultSession(), true);
    } else {
      insertValue(key, value);
    }
  }

  private void setValue(Id key, Value.Assignment value, int statementIndex, IdScopeInfo idScopeInfo,
      Session session) {
    // The @DEFAULT check comes before the insert-or-update choice, so a skipped default reaches
    // neither path.
    if (skipDefault(value.getAnnotations(), key)) {
      // do not insert @DEFAULT values that have been passed in
      return;
    }
    if (idScopeInfo == null
        || idScopeInfo.getLevel() == MAP_LEVEL
        || idScopeInfo.isNotCurrentLevel()
        || previouslyInsertedId(key, statementIndex)) {
      updateValue(key, idScopeInfo, value, session);
    } else {
      insertValue(key, idScopeInfo, value, session);
    }
  }

  @Override
  public void setValue(Value.Assignment value, int statementIndex, Session session)
      throws InsufficientPrivilegesException {
    // The target id is taken from the assignment itself.
    setValue(value.getId(), value, statementIndex, idScopeInfoOrNull(value.getId()), session);
  }

  @Override
  public void setSnapshot(List<SnapshotElement> snapshotElements, String currentSnapshot, Session session)
      throws InsufficientPrivilegesException {
    // Elements are replayed in list order. Each one goes through the insert-or-update choice,
    // which uses that element's own statement index.
    for (SnapshotElement snapshotElement : snapshotElements) {
      setValue(snapshotElement.getValue(), snapshotElement.getStatementIndex(), session);
    }
  }

  @Override
  public ImmutableDictionary prepareCleanupParameters(DeleteConfig deleteConfig) {
    // Fails on a null config before any dictionary is built.
    Objects.requireNonNull(deleteConfig);
    // Produces the three cleanup parameters, keyed by the Cleanup ids' original keys: the outer
    // runtime UUID, the outer definition UUID and the delete config.
    return ImmutableDictionary.of(
        Cleanup.RUNTIME_UUID.getOriginalKey(),
        Type.STRING.valueOf(outerActorRuntimeUuid.toString()),
        Cleanup.DEF_UUID.getOriginalKey(),
        Type.STRING.valueOf(outerActorDefinitionUuid.toString()),
        Cleanup.DELETE_CONFIG.getOriginalKey(),
        deleteConfig.asValue());
  }

  @Override
  public Value getValueAtIndices(
      Object key,
      boolean crossedContextBoundary,
      Select.SelectIndex[] indices,
      Session session,
      boolean isInsideSysRule) {
    IdScopeInfo idScopeInfo = idScopeInfoOrNullOfObject(key);
    // An unresolved key returns null, as getLocal does.
    if (idScopeInfo == null) {
      return null;
    }
    return getValueAtIndicesInternal(idScopeInfo, crossedContextBoundary, indices);
  }

  private Value getValueAtIndicesInternal(IdScopeInfo idScopeInfo, boolean crossedContextBoundary,
      Select.SelectIndex[] indices) {
    // Map values are selected in memory. Value.getNull() is passed as the default to Data.select.
    if (idScopeInfo.getLevel() == MAP_LEVEL) {
      Value localValue = (Value) super.getLocal(idScopeInfo.getFullyQualifiedId(), crossedContextBoundary);
      if (indices == null || indices.length == 0) {
        return localValue;
      }
      int length = indices.length;
      Value[] indexValues = new Value[length];
      for (int i = 0; i < length; i++) {
        indexValues[i] = indices[i].getIndexValue();
      }
      return Data.select(localValue, indexValues, Value.getNull(), DefaultSession.getDefaultSession());
    }
    Type declaredType = getType(idScopeInfo);
    DataProtocolKey dataProtocolKey = idScopeInfo.getDataProtocolKey();
    // Frame values carry the indices on the key, so the driver returns only the selected part.
    // That part is transformed from UUIDs to usernames and localized, as in getLocal.
    if (indices != null && indices.length > 0) {
      for (Select.SelectIndex index : indices) {
        dataProtocolKey = dataProtocolKey.appendRequested(index);
      }
    }
    return localize(usernameToUuidTransformerHelper.transformValueToUsername(driverAccess.selectValue(declaredType,
        dataProtocolKey)));
  }

  private Value localize(Value value) {
    return EPExBindingsUtil.localize(locale, value);
  }

  /**
   * Returns the runtime scopes as a list of actors, one actor per runtime scope UUID.
   */
  @Override
  public Value getContext() {
    // A null list of runtime scopes yields an empty list of actors. Otherwise each scope UUID
    // becomes one actor, in the same order.
    String[] runtimeScopeUuids = runtimeScopes != null ? runtimeScopes.toArray(new String[0]) : new String[0];
    int length = runtimeScopeUuids.length;
    Actor[] actors = new Actor[length];
    for (int i = 0; i < length; i++) {
      actors[i] = ActorFactory.fromUuid(runtimeScopeUuids[i]);
    }
    return Type.LIST_OF_ACTOR.valueOf(actors);
  }

  public void clear() {
    throw new NotImplementedRuntimeException("Cannot clear EPExBindings");
  }

  @Override
  public String getCurrentRuntimeScope() {
    return currentRuntimeScope;
  }

  @Override
  public UUID getOuterActorRuntimeUuid() {
    return outerActorRuntimeUuid;
  }

  @Override
  public ActorDefinition getCurrentActorDefinition() {
    return currentActorDefinition;
  }

  @Override
  public String toString() {
    return "[EPExBindings: " + super.toString() + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null) {
      return false;
    }
    // The class must match exactly, so an instance of a subclass never equals an instance of this
    // class.
    if (o.getClass() != this.getClass()) {
      return false;
    }
    return equalsEPExBindings((EPExBindingsImpl) o);
  }

  protected boolean equalsEPExBindings(EPExBindingsImpl other) {
    return Objects.equals(currentActorDefinition, other.currentActorDefinition)
        && Objects.equals(currentRuntimeScope, other.currentRuntimeScope)
        && Objects.equals(runtimeScopes, other.runtimeScopes)
        && Objects.equals(actorDefinitions, other.actorDefinitions)
        && Objects.equals(driverAccess, other.driverAccess);
  }

  @Override
  public int hashCode() {
    return super.hashCode() + 7 * Arrays.hashCode(new Object[] {
      currentActorDefinition,
      currentRuntimeScope,
      runtimeScopes,
      actorDefinitions,
      driverAccess
    });
  }

  public List<StaticScope> getStaticScopes() {
    // Returns a new list holding the static scopes in the same order as actorDefinitions.
    List<StaticScope> staticScopes = new ArrayList<>();
    for (ActorDefinition actorDefinition : actorDefinitions) {
      staticScopes.add(actorDefinition.getStaticScope());
    }
    return staticScopes;
  }

  @Override
  public DriverAccess getDriverAccess() {
    return driverAccess;
  }

  @Override
  public int getFinalStatementIndex() {
    // The last valid statement index of the current actor. For example, 10 statements give 9, and
    // 0 statements give -1.
    return getCurrentActorDefinition().getStaticScope().getStatementCount() - 1;
  }

  @Override
  public AppianBindings toAppianBindings() {
    // No conversion is needed because this class already extends AppianBindings.
    return this;
  }

}
