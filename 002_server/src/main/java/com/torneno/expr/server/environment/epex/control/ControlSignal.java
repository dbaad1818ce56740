package com.torneno.expr.server.environment.epex.control;

import java.io.Serializable;
import java.util.Objects;

/** A signal that asks the executors to take an action on a domain, such as stopping a process. */
public final class ControlSignal implements Serializable {
  private static final long serialVersionUID = 1L;

  private final ControlDomain domain;
  private final ControlAction action;

  private ControlSignal(ControlDomain domain, ControlAction action) {
    this.domain = Objects.requireNonNull(domain);
    this.action = Objects.requireNonNull(action);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static ControlSignal forProcessStop(String processUuid) {
    return new ControlSignal(ControlDomain.forProcess(processUuid), ControlAction.STOP);
  }

  /** Stops the processes of the model that the filter selects. */
  public static ControlSignal forBulkCancel(String processModelUuid, ControlFilter controlFilter) {
    return new ControlSignal(ControlDomain.forBulk(processModelUuid, controlFilter), ControlAction.STOP);
  }

  public ControlDomain getDomain() {
    return domain;
  }

  public ControlAction getAction() {
    return action;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ControlSignal other && other.domain.equals(domain) && other.action == action;
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, action);
  }

  @Override
  public String toString() {
    return action + " " + domain;
  }

  /** Builds a signal from its domain and action. */
  public static final class Builder {
    private ControlDomain domain;
    private ControlAction action;

    public Builder withDomain(ControlDomain domain) {
      this.domain = domain;
      return this;
    }

    public Builder withAction(ControlAction action) {
      this.action = action;
      return this;
    }

    public ControlSignal build() {
      return new ControlSignal(domain, action);
    }
  }
}
