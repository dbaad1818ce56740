package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The bindings of a running actor: its names' values, those its definitions declare kept through its
 * driver access, the others (map variables) in the bindings themselves.
 */
public interface EPExBindings {
  /** The value of the name as the actor sees it, or null when unbound. */
  Value getLocal(Object key, boolean crossedContextBoundary);

  /** The value of the name as the actor sees it, texts in several locales shown in the locale given. */
  Value getLocal(Object key, boolean crossedContextBoundary, Locale locale);

  Value get(Id key);

  /** The value of the name written as text ({@code domain!name}), or null when unbound. */
  default Value get(String key) {
    // A text key goes through getLocal with no context boundary crossed and no locale.
    return getLocal(key, false);
  }

  /** Binds the name to the value in the bindings themselves (a map variable). */
  Value set(Id key, Value value);

  /** Where the name lives, or null when no definition declares it and it is not bound. */
  IdScopeInfo idScopeInfoOrNull(Id id);

  /** Inserts the value of a name, which has none yet. */
  void insertValue(Id id, Value value);

  void updateValue(Id key, Value value);

  void updateValue(Id key, Value value, boolean transformUsernameToUuid);

  /** Inserts or updates the value of the name, as the statement of the index assigns it. */
  void setValue(Id key, Value value, int statementIndex);

  /**
   * Throws InsufficientPrivilegesException when the session lacks the privileges the assignment
   * needs.
   */
  void setValue(Value.Assignment value, int statementIndex, Session session) throws InsufficientPrivilegesException;

  /** Applies the assignments of a snapshot. */
  void setSnapshot(List<SnapshotElement> snapshotElements, String currentSnapshot, Session session)
      throws InsufficientPrivilegesException;

  /** The item of the value of the name at the indices, or null when the name is unbound. */
  Value getValueAtIndices(Object key, boolean crossedContextBoundary, Select.SelectIndex[] indices, Session session,
      boolean isInsideSysRule);

  /**
   * ProcessBindingsAccessImpl reads and writes every process property through this driver access.
   */
  DriverAccess getDriverAccess();

  ProcessBindingsAccess getProcessBindingsAccess();

  TaskBindingsAccess getTaskBindingsAccess();

  EPExDataTypeEvolutionHandler getDataTypeEvolutionHandler();

  /** The type of the name's values, its declared type evolved as the process's data type evolution map says. */
  Type<?> getType(IdScopeInfo idScopeInfo);

  /** The runtime uuid of the outer actor (the process). */
  UUID outerActorRuntimeUuid();

  UUID getOuterActorRuntimeUuid();

  String getOuterActorDefinitionUuid();

  /**
   * A runtime scope may be written runtimeUuid:definitionUuid; see
   * EPExBindingsUtil.getDefinitionViaRuntimeScope.
   */
  String getCurrentRuntimeScope();

  ActorDefinition getCurrentActorDefinition();

  /** The formal parameters that were passed to the actor. */
  Set<Id> getParametersPassed();

  /**
   * Marks a formal parameter as passed, so it is returned by getParametersPassed.
   */
  void recordParameterAsPassed(Id id);

  /** The parameters of the cleanup system process that deletes this process's data as the configuration says. */
  ImmutableDictionary prepareCleanupParameters(DeleteConfig deleteConfig);

  /** The runtime scopes of the bindings, as a list of actors. */
  Value getContext();

  /** The index of the current actor definition's last statement. */
  int getFinalStatementIndex();

  /** The bindings as an evaluation sees them. */
  AppianBindings toAppianBindings();
}
