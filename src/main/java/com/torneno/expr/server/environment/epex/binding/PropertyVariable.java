/*
 * Gives each property a fixed name, which callers reach through getId; most constants reuse
 * StaticScope's Id of the same name, so both refer to the same Id object.
 */
package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

/** Process and model properties that EPEx keeps for each process, by their names. */
public enum PropertyVariable {
  PP_NAME(StaticScope.PP_NAME),
  PP_INITIATOR(StaticScope.PP_INITIATOR),
  PP_START_TIME(StaticScope.PP_START_TIME),
  PP_END_TIME(StaticScope.PP_END_TIME),
  PP_STATE(StaticScope.PP_STATE),
  PP_INSTANCE_UUID(StaticScope.PP_INSTANCE_UUID),
  PP_ERROR_COUNT(StaticScope.PP_ERROR_COUNT),
  PP_NODE_STATUSES(StaticScope.PP_NODE_STATUSES),
  PP_EVENT_BUCKET_TIMESTAMPS(StaticScope.PP_EVENT_BUCKET_TIMESTAMPS),
  PP_MODEL_VERSION(StaticScope.PP_MODEL_VERSION),
  PP_CANCELED_BY(StaticScope.PP_CANCELED_BY),
  PP_CANCELED_TIME(StaticScope.PP_CANCELED_TIME),
  PP_BULK_FILTER_ALLOWLIST(StaticScope.PP_BULK_FILTER_ALLOWLIST),
  PP_DATA_TYPE_EVOLUTION_MAP(StaticScope.PP_DATA_TYPE_EVOLUTION_MAP),
  /**
   * The names from here to PP_ASYNC_CHILD_PROCESS_UUID have no StaticScope constant, so they are
   * built here in the PP domain.
   */
  PP_EVENT_COUNT(new Id(Domain.PP, "eventCount")),
  PP_PARENT_PROCESS_UUID(new Id(Domain.PP, "parentProcessUuid")),
  PP_PARENT_NODE_RUNTIME_UUID(new Id(Domain.PP, "parentNodeRuntimeUuid")),
  PP_IS_SYNC(new Id(Domain.PP, "isSync")),
  PP_SYNC_CHILD_PROCESS_UUID(new Id(Domain.PP, "syncChildProcessUuid")),
  PP_ASYNC_CHILD_PROCESS_UUID(new Id(Domain.PP, "asyncChildProcessUuid")),
  PM_ID(StaticScope.PM_ID),
  /**
   * PM_NAME through PM_CREATOR are built here in the PM domain, since StaticScope declares only
   * PM_ID, PM_UUID and PM_VERSION.
   */
  PM_NAME(new Id(Domain.PM, "name")),
  PM_DESCRIPTION(new Id(Domain.PM, "description")),
  PM_TIMEZONE(new Id(Domain.PM, "timezone")),
  PM_CREATOR(new Id(Domain.PM, "creator")),
  PM_UUID(StaticScope.PM_UUID),
  PM_VERSION(StaticScope.PM_VERSION);

  private final Id id;

  PropertyVariable(Id id) {
    this.id = id;
  }

  /**
   * EPExBindingsUtil reads PM_UUID's name through this method to find the model uuid a process
   * keeps.
   */
  public Id getId() {
    return id;
  }
}
