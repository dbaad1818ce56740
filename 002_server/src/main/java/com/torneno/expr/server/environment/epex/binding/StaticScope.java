package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

/** The names that EPEx itself defines in every process: process, task and model properties. */
public final class StaticScope {
  public static final Id PP_ID = new Id(Domain.PP, "id");
  public static final Id PP_NAME = new Id(Domain.PP, "name");
  public static final Id PP_DESCRIPTION = new Id(Domain.PP, "description");
  public static final Id PP_TIMEZONE = new Id(Domain.PP, "timezone");
  public static final Id PP_PRIORITY = new Id(Domain.PP, "priority");
  public static final Id PP_INITIATOR = new Id(Domain.PP, "initiator");
  public static final Id PP_DESIGNER = new Id(Domain.PP, "designer");
  public static final Id PP_START_TIME = new Id(Domain.PP, "startTime");
  public static final Id PP_DEADLINE = new Id(Domain.PP, "deadline");
  public static final Id PP_OUT = new Id(Domain.PP, "out");
  public static final Id PP_OUT_TYPE = new Id(Domain.PP, "out-type");
  public static final Id PP_STATE = new Id(Domain.PP, "state");
  public static final Id PP_INSTANCE_UUID = new Id(Domain.PP, "instanceUuid");
  public static final Id PP_ENVIRONMENT = new Id(Domain.PP, "environment");
  public static final Id PP_END_TIME = new Id(Domain.PP, "endTime");
  public static final Id PP_NODE_TIME = new Id(Domain.PP, "node_time");
  public static final Id PP_ERROR_COUNT = new Id(Domain.PP, "errorCount");
  public static final Id PP_ACTIVE_COUNT = new Id(Domain.PP, "activeCount");
  public static final Id PP_ENQUEUE_TIME = new Id(Domain.PP, "enqueueTime");
  public static final Id PP_PARTITION = new Id(Domain.PP, "partition");
  public static final Id PP_TRAVERSED_FLOWS = new Id(Domain.PP, "traversedFlows");
  public static final Id PP_NODE_STATUSES = new Id(Domain.PP, "nodeStatuses");
  public static final Id PP_DEBUG = new Id(Domain.PP, "debug");
  public static final Id PP_INDEX = new Id(Domain.PP, "index");
  public static final Id PP_EVENT_BUCKET_TIMESTAMPS = new Id(Domain.PP, "eventBucketTimestamps");
  public static final Id PP_MODEL_VERSION = new Id(Domain.PP, "modelVersion");
  public static final Id PP_CANCELED_BY = new Id(Domain.PP, "canceledBy");
  public static final Id PP_CANCELED_TIME = new Id(Domain.PP, "canceledTime");
  public static final Id PP_OUTER_ACTOR_END_TIME = new Id(Domain.PP, "outerActorEndTime");
  public static final Id PP_BULK_FILTER_ALLOWLIST = new Id(Domain.PP, "bulkFilterAllowlist");
  public static final Id PP_DATA_TYPE_EVOLUTION_MAP = new Id(Domain.PP, "dataTypeEvolutionMap");
  public static final Id TP_ID = new Id(Domain.TP, "id");
  public static final Id TP_START_TIME = new Id(Domain.TP, "startTime");
  public static final Id TP_OWNER = new Id(Domain.TP, "owner");
  public static final Id TP_NAME = new Id(Domain.TP, "name");
  public static final Id TP_DISPLAY_NAME = new Id(Domain.TP, "display");
  public static final Id TP_DESCRIPTION = new Id(Domain.TP, "description");
  public static final Id TP_PRIORITY = new Id(Domain.TP, "priority");
  public static final Id TP_ASSIGNEES = new Id(Domain.TP, "assignees");
  public static final Id TP_DEADLINE = new Id(Domain.TP, "deadline");
  public static final Id TP_INSTANCE_INDEX = new Id(Domain.TP, "instanceIndex");
  public static final Id TP_UUID = new Id(Domain.TP, "uuid");
  public static final Id TP_END_TIME = new Id(Domain.TP, "endTime");
  public static final Id TP_INSTANCE_UUID = new Id(Domain.TP, "instanceUuid");
  public static final Id TP_INCOMING_DEFINITION = new Id(Domain.TP, "incomingDefinition");
  public static final Id TP_INCOMING = new Id(Domain.TP, "incoming");
  public static final Id TP_STATUS = new Id(Domain.TP, "status");
  public static final Id TP_SUBPROCESS_UUID = new Id(Domain.TP, "subprocessUuid");
  public static final Id PM_ID = new Id(Domain.PM, "id");
  public static final Id PM_UUID = new Id(Domain.PM, "uuid");
  public static final Id PM_VERSION = new Id(Domain.PM, "version");
  public static final Id EP_NODE_ERROR = new Id(Domain.EP, "nodeError");

  private StaticScope() {}
}
