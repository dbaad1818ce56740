/*
 * Converts ControlSignal objects to and from ControlSignalPb bytes. serialize writes the action
 * and control type as enum names and the scope as a string. An optional filter becomes a single
 * repeated entry carrying process info, a time range and UUIDs. deserialize reverses this,
 * upper-casing names before valueOf and rebuilding at most one filter. Timestamps pass through
 * ProtobufUtils in both directions.
 */
package com.torneno.expr.server.environment.epex.control;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.epex.kafka.protobuf.ProtobufUtils;
import com.torneno.epex.signals.protobuf.ControlActionPb;
import com.torneno.epex.signals.protobuf.ControlDomainPb;
import com.torneno.epex.signals.protobuf.ControlFilterPb;
import com.torneno.epex.signals.protobuf.ControlScopePb;
import com.torneno.epex.signals.protobuf.ControlSignalPb;
import com.torneno.epex.signals.protobuf.ControlTypePb;
import com.torneno.epex.signals.protobuf.ProcessErrorStatePb;
import com.torneno.epex.signals.protobuf.ProcessFilterPb;
import com.torneno.epex.signals.protobuf.ProcessInfoPb;
import com.torneno.epex.signals.protobuf.ProcessStatePb;
import com.torneno.epex.signals.protobuf.TimeFilterPb;
import com.torneno.expr.server.environment.epex.exceptions.ScopeStoreRuntimeException;
import com.google.protobuf.InvalidProtocolBufferException;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

/**
 * Utilities that convert ControlSignal Pojos to protos and vice versa
 *
 */
public final class ControlSignalSerializationUtils {

  private ControlSignalSerializationUtils() {}

  public static byte[] serialize(final ControlSignal controlSignal) {
    final ControlSignalPb.Builder builder = ControlSignalPb.newBuilder();

    // Enums travel by name, so renaming a constant breaks reading signals already stored under the
    // old name.
    builder.setAction(toControlActionPb(controlSignal.getAction()));
    builder.setDomain(toControlDomainPb(controlSignal.getDomain()));
    return builder.build().toByteArray();
  }

  private static ControlActionPb toControlActionPb(ControlAction controlAction) {
    return ControlActionPb.newBuilder()
        .setActionName(controlAction.name()).build();
  }

  private static ControlDomainPb toControlDomainPb(ControlDomain controlDomain) {
    final ControlDomainPb.Builder controlDomainBuilder = ControlDomainPb.newBuilder();
    final Optional<ControlFilter> controlFilter = controlDomain.getControlFilter();

    // The filter is a repeated field holding zero or one element; toControlFilter rejects more
    // than one.
    controlFilter.ifPresent(filter -> controlDomainBuilder.addControlFilter(toControlFilterPb(filter)));

    return controlDomainBuilder.setControlScope(toControlScopePb(controlDomain.getScope()))
        .setControlType(toControlTypePb(controlDomain.getControlType()))
        .build();
  }

  private static ControlScopePb toControlScopePb(String scope) {
    return ControlScopePb.newBuilder().setScope(scope).build();
  }

  private static ControlTypePb toControlTypePb(ControlType controlType) {
    return ControlTypePb.newBuilder().setTypeName(controlType.name()).build();
  }

  private static ControlFilterPb toControlFilterPb(ControlFilter controlFilter) {
    final ControlFilterPb.Builder filterBuilder = ControlFilterPb.newBuilder();

    return filterBuilder.setProcessInfo(toProcessInfoPb(controlFilter))
        .setFilter(toProcessFilterPb(controlFilter))
        .setFilterUuid(controlFilter.filterUuid())
        .build();
  }

  private static ProcessInfoPb toProcessInfoPb(ControlFilter filter) {
    final ProcessInfoPb.Builder processInfoBuilder = ProcessInfoPb.newBuilder();

    // Protobuf setters reject null, so these optional fields are set only when non-null.
    Optional.ofNullable(filter.processName())
        .ifPresent(processInfoBuilder::setProcessName);
    Optional.ofNullable(filter.errorStateFilter())
        .ifPresent(state -> processInfoBuilder.setProcessErrors(toProcessErrorStatePb(state)));

    // requesterUuid and states are used without a null check, so both must be non-null.
    return processInfoBuilder.setRequesterUuid(filter.requesterUuid())
        .setRequestTime(ProtobufUtils.toProtoTimestampBuilder(filter.requestTime()))
        .addAllProcessStates(toProcessStatesPb(filter.states()))
        .build();
  }

  private static ProcessFilterPb toProcessFilterPb(ControlFilter filter) {
    final ProcessFilterPb.Builder processFilterBuilder = ProcessFilterPb.newBuilder();

    return processFilterBuilder.setTimeFilter(toTimeFilterPb(filter.startRange(), filter.endRange()))
        .build();
  }

  private static TimeFilterPb toTimeFilterPb(Timestamp startRange, Timestamp endRange) {
    final TimeFilterPb.Builder timeFilterBuilder = TimeFilterPb.newBuilder();

    return timeFilterBuilder.setStartRange(ProtobufUtils.toProtoTimestampBuilder(startRange))
        .setEndRange(ProtobufUtils.toProtoTimestampBuilder(endRange))
        .build();
  }

  private static List<ProcessStatePb> toProcessStatesPb(List<ProcessState> processStates) {
    if (processStates.isEmpty()) {
      return List.of();
    }
    return processStates.stream()
                        .map(ControlSignalSerializationUtils::toProcessStatePb)
                        .toList();
  }

  /**
   * A state is stored by its code; deserialize maps it back through ProcessState.getProcessState.
   */
  public static ProcessStatePb toProcessStatePb(ProcessState state) {
    return ProcessStatePb.newBuilder()
        .setState(state.getCode())
        .build();
  }

  public static ProcessErrorStatePb toProcessErrorStatePb(int state) {
    return ProcessErrorStatePb.newBuilder()
        .setErrorState(state)
        .build();
  }

  /**
   * Malformed bytes throw InvalidProtocolBufferException; an unknown type or action name throws
   * IllegalArgumentException from valueOf.
   */
  public static ControlSignal deserialize(byte[] bytes) throws InvalidProtocolBufferException {
    final ControlSignalPb controlSignalPb = ControlSignalPb.parseFrom(bytes);
    final ControlSignal.Builder builder = ControlSignal.builder();

    builder.withDomain(toControlDomain(controlSignalPb.getDomain()));
    builder.withAction(toControlAction(controlSignalPb.getAction()));
    return builder.build();
  }

  private static ControlDomain toControlDomain(ControlDomainPb controlDomainPb) {
    return new ControlDomain(toControlType(controlDomainPb.getControlType()),
        toControlScope(controlDomainPb.getControlScope()),
        toControlFilter(controlDomainPb.getControlFilterList()));
  }

  private static ControlType toControlType(ControlTypePb controlTypePb) {
    // Upper-casing lets, for example, "bulk_process" resolve to BULK_PROCESS.
    return ControlType.valueOf(controlTypePb.getTypeName().toUpperCase());
  }

  private static String toControlScope(ControlScopePb controlScopePb) {
    return controlScopePb.getScope();
  }

  private static ControlFilter toControlFilter(List<ControlFilterPb> controlFilterPbList) {
    // With no entries the filter is null, which is what ControlDomain receives for a domain
    // without one.
    if (controlFilterPbList.isEmpty()) {
      return null;
    } else if (controlFilterPbList.size() > 1) {
      throw new ScopeStoreRuntimeException("Unexpected size for control filters in deserialization");
    }

    ControlFilterPb controlFilterPb = controlFilterPbList.get(0);
    // Each timestamp goes from protobuf Timestamp to Instant to java.sql.Timestamp.
    Timestamp requestTime = Timestamp.from(ProtobufUtils.protoToInstant(
        controlFilterPb.getProcessInfo().getRequestTime()));

    Timestamp startRange = Timestamp.from(ProtobufUtils.protoToInstant(
        controlFilterPb.getFilter().getTimeFilter().getStartRange()));
    Timestamp endRange =
        Timestamp.from(ProtobufUtils.protoToInstant(controlFilterPb.getFilter().getTimeFilter().getEndRange()));
    List<ProcessState> processStates = controlFilterPb.getProcessInfo()
                                                      .getProcessStatesList()
                                                      .stream()
                                                      .map(ProcessStatePb::getState)
                                                      .map(ProcessState::getProcessState)
                                                      .toList();
    String processName = controlFilterPb.getProcessInfo().getProcessName();
    // Reading an unset message field returns a default sub-message whose text form is empty; any
    // empty text form maps to null.
    Integer errorStateFilter = controlFilterPb.getProcessInfo()
                                              .getProcessErrors()
                                              .toString()
                                              .isEmpty() ? null : controlFilterPb.getProcessInfo()
                                                                                 .getProcessErrors()
                                                                                 .getErrorState();
    return new ControlFilter(requestTime,
        processName.isEmpty() ? "" : processName,
        processStates,
        errorStateFilter,
        startRange,
        endRange,
        controlFilterPb.getProcessInfo().getRequesterUuid(),
        controlFilterPb.getFilterUuid());
  }

  private static ControlAction toControlAction(ControlActionPb controlActionPb) {
    return ControlAction.valueOf(controlActionPb.getActionName().toUpperCase());
  }
}
