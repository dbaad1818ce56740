package com.torneno.expr.server.environment.epex.driverprotocol;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.sql.Timestamp;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;

/** When deleted keys go: at once, or once a time has passed (the driver keeps them until then). */
public final class DeleteConfig {
  /**
   * A null timestamp means immediate deletion, so isDeleted() returns true for this config.
   */
  public static final DeleteConfig IMMEDIATELY = new DeleteConfig(null);

  private final Timestamp deleteAfter;

  /**
   * The constructor accepts null, which means immediately; fromTimestamp rejects null.
   */
  public DeleteConfig(Timestamp deleteAfter) {
    this.deleteAfter = deleteAfter;
  }

  public static DeleteConfig fromTimestamp(Timestamp deleteAfter) {
    return new DeleteConfig(Objects.requireNonNull(deleteAfter));
  }

  /**
   * When the data of the process of the bindings goes once it ends: after the days EPEx keeps an
   * errored process, or a completed one; empty (kept) when those days are negative or there are no bindings.
   */
  public static Optional<DeleteConfig> forActorUsingEPExDataRetentionConfig(long nowMs, EPExBindings bindings) {
    if (bindings == null) {
      return Optional.empty();
    }
    EPExConfiguration config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    // A process counts as errored when its error count is above zero.
    boolean errored = bindings.getProcessBindingsAccess().getErrorCount() > 0;
    int days = errored ? config.getErroredProcessStorageTime() : config.getCompletedProcessStorageTime();
    // Negative days keep the data with no deletion time. Zero days is not empty: the deletion time
    // is then nowMs itself.
    if (days < 0) {
      return Optional.empty();
    }
    // With 7 days, the deletion time is nowMs + 604,800,000 ms.
    return Optional.of(fromTimestamp(new Timestamp(nowMs + TimeUnit.DAYS.toMillis(days))));
  }

  /** The config that {@link #asValue()} wrote: a timestamp, or null for immediate deletion. */
  public static DeleteConfig fromValue(Value<?> value) {
    // A null value is read back as IMMEDIATELY, the counterpart of asValue() writing null for it.
    if (Value.isNull(value)) {
      return IMMEDIATELY;
    }
    return fromTimestamp(new Timestamp(Cast.toJavaTimestamp(Type.TIMESTAMP.castStorage(value, DefaultSession.getDefaultSession()))));
  }

  public Value<Double> asValue() {
    // An immediate config is written as a null timestamp so that fromValue restores it.
    return Type.TIMESTAMP.valueOf(deleteAfter == null ? null : Cast.toKTimestamp(deleteAfter.getTime()));
  }

  /** Whether the keys go at once, rather than after a time. */
  public boolean isDeleted() {
    return deleteAfter == null;
  }

  public Optional<Timestamp> getDeleteAfterTimestamp() {
    return Optional.ofNullable(deleteAfter);
  }

  /** The time after which the keys go, in epoch milliseconds; empty when they go at once. */
  public OptionalLong getDeleteAfterTimestampEpochMilli() {
    return deleteAfter == null ? OptionalLong.empty() : OptionalLong.of(deleteAfter.getTime());
  }

  @Override
  public boolean equals(Object o) {
    // Two configs are equal exactly when their timestamps are equal; all immediate configs are
    // equal to one another.
    return o instanceof DeleteConfig other && Objects.equals(other.deleteAfter, deleteAfter);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(deleteAfter);
  }

  @Override
  public String toString() {
    return deleteAfter == null ? "DeleteConfig[immediately]" : "DeleteConfig[after " + deleteAfter + "]";
  }
}
