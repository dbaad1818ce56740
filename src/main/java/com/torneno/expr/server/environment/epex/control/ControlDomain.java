/*
 * Identifies what a control signal targets as an immutable, serializable value. The constructor
 * and the forProcess and forBulk factories fix the type and scope and attach a filter only where
 * one is given. Equality and hashing cover all three fields, so two domains built from the same
 * process uuid match. toString joins the type, the scope and any filter uuid with dots.
 */
package com.torneno.expr.server.environment.epex.control;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

/** The target of a control signal: its type, its scope (a process or model uuid, or the system) and, for bulk signals, the filter. */
public final class ControlDomain implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final ControlDomain DEFAULT_SYSTEM_DOMAIN = new ControlDomain(ControlType.SYSTEM, "system", null);

  private final ControlType controlType;
  private final String scope;
  private final ControlFilter controlFilter;

  public ControlDomain(ControlType controlType, String scope, ControlFilter controlFilter) {
    // A null type or scope throws NullPointerException here, so forProcess(null) fails at once;
    // only the filter may be null.
    this.controlType = Objects.requireNonNull(controlType);
    this.scope = Objects.requireNonNull(scope);
    this.controlFilter = controlFilter;
  }

  public static ControlDomain forProcess(String processUuid) {
    return new ControlDomain(ControlType.PROCESS, processUuid, null);
  }

  /** The processes of the model that the filter selects. */
  public static ControlDomain forBulk(String processModelUuid, ControlFilter controlFilter) {
    return new ControlDomain(ControlType.BULK_PROCESS, processModelUuid, controlFilter);
  }

  public ControlType getControlType() {
    return controlType;
  }

  public String getScope() {
    return scope;
  }

  public Optional<ControlFilter> getControlFilter() {
    return Optional.ofNullable(controlFilter);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ControlDomain other && other.controlType == controlType && other.scope.equals(scope)
        && Objects.equals(other.controlFilter, controlFilter);
  }

  @Override
  public int hashCode() {
    return Objects.hash(controlType, scope, controlFilter);
  }

  @Override
  public String toString() {
    // Example: a bulk domain for model m with filter uuid f prints BULK_PROCESS.m.f, and a process
    // domain for p prints PROCESS.p.
    return controlType + "." + scope + (controlFilter == null ? "" : "." + controlFilter.filterUuid());
  }
}
