package com.torneno.expr.server.environment.epex.binding;

import com.torneno.expr.server.environment.epex.metadata.ActorErrorInformation;
import com.torneno.process.execution.service.ElasticNodeStatus;
import com.torneno.suiteapi.common.LocaleString;

/** Access to the task (node instance) properties of the current actor. */
public interface TaskBindingsAccess {
  /** The node instance's display name, or null. */
  LocaleString getActorDisplayName();

  /** Records the node instance's error. */
  void setNodeError(ActorErrorInformation actorError);

  /** Sets the node instance's status and counts it in the process's node statuses. */
  void setNodeStatus(ElasticNodeStatus status);

  /** Records the runtime uuid of the node instance that came before. */
  void setPreviousNodeRuntimeUuid(String incomingUuid);

  /** The code of the node instance's status, or null. */
  Integer getNodeStatus();
}
