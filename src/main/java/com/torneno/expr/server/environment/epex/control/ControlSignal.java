/*
 * Pairs a domain with an action as an immutable, serializable value whose equality covers both.
 * Every instance, whether from the stop factories or from the Builder, goes through the private
 * constructor, which rejects null parts. asValue turns a signal into a nested map value of
 * strings, so expression code can read it. In that map the filter's timestamps pass through
 * timestamp and its states become their enum names.
 */
package com.torneno.expr.server.environment.epex.control;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

/** A signal that asks the executors to take an action on a domain, such as stopping a process. */
public final class ControlSignal implements Serializable {
  private static final long serialVersionUID = 1L;

  private final ControlDomain domain;
  private final ControlAction action;

  private ControlSignal(ControlDomain domain, ControlAction action) {
    // Builder.build also reaches this constructor, so a builder with no domain or no action throws
    // NullPointerException at build time rather than yielding a half-made signal.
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

  /**
   * The signal as a map value: its {@code controlType}, {@code scope} and {@code action}, and its
   * {@code filter} (a map of the filter's fields, or null when it has none).
   */
  public Value<ImmutableDictionary> asValue() {
    ControlFilter filter = domain.getControlFilter().orElse(null);
    // Each value is listed in the same order as the names array, so a key and its value share a
    // position. A null states list is passed on as null rather than as an empty array. A signal
    // without a filter gets the map type's null value under the filter key.
    Value<?> filterValue = filter == null ? Type.MAP.nullValue() : Type.MAP.valueOf(new ImmutableDictionary(
        new String[] {"requestTime", "processName", "states", "errorStateFilter", "startRange", "endRange",
            "requesterUuid", "filterUuid"},
        new Value[] {timestamp(filter.requestTime()), Type.STRING.valueOf(filter.processName()),
            Type.LIST_OF_STRING.valueOf(filter.states() == null ? null
                : filter.states().stream().map(ProcessState::name).toArray(String[]::new)),
            Type.INTEGER.valueOf(filter.errorStateFilter()), timestamp(filter.startRange()),
            timestamp(filter.endRange()), Type.STRING.valueOf(filter.requesterUuid()),
            Type.STRING.valueOf(filter.filterUuid())}));
    return Type.MAP.valueOf(new ImmutableDictionary(new String[] {"controlType", "scope", "action", "filter"},
        new Value[] {Type.STRING.valueOf(domain.getControlType().name()), Type.STRING.valueOf(domain.getScope()),
            Type.STRING.valueOf(action.name()), filterValue}));
  }

  private static Value<Double> timestamp(Timestamp timestamp) {
    // Converts the epoch milliseconds with Cast.toKTimestamp, the form that Type.TIMESTAMP takes
    // here as a Double; a null timestamp is passed to valueOf as null.
    return Type.TIMESTAMP.valueOf(timestamp == null ? null : Cast.toKTimestamp(timestamp.getTime()));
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
    // Prints the action and then the domain, so forProcessStop("p") prints STOP PROCESS.p.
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
