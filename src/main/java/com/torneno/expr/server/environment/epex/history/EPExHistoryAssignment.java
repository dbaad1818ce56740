package com.torneno.expr.server.environment.epex.history;

import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Objects;

/**
 * One assignment recorded in a history event: the value assigned to a variable (or a part of it, at
 * the indices) by the operator (a {@code Lex.Token} by name), with the variable's declared type and the
 * node whose evaluation made it; or, when dropped, only that the variable was assigned.
 */
public final class EPExHistoryAssignment {
  /**
   * Null on a dropped assignment as the builders here make it, which sets no operator.
   */
  private final String operator;
  private final Value val;
  private final Value[] indices;
  private final String nodeRuntimeUuid;
  private final long declaredTypeId;
  private final boolean processVariableAssignment;
  private final boolean dropped;

  private EPExHistoryAssignment(Builder builder) {
    this.operator = builder.operator;
    this.val = builder.val;
    this.indices = builder.indices;
    this.nodeRuntimeUuid = builder.nodeRuntimeUuid;
    this.declaredTypeId = builder.declaredTypeId;
    this.processVariableAssignment = builder.processVariableAssignment;
    this.dropped = builder.dropped;
  }

  public static Builder getBuilder() {
    return new Builder();
  }

  public String getOperator() {
    return operator;
  }

  public Value getVal() {
    return val;
  }

  /** The indices of the part assigned, or null when the whole variable is. */
  public Value[] getIndices() {
    return indices;
  }

  public String getNodeRuntimeUuid() {
    return nodeRuntimeUuid;
  }

  public long getDeclaredTypeId() {
    return declaredTypeId;
  }

  public boolean isDropped() {
    return dropped;
  }

  /** This assignment as made by the node, when it does not name its node yet. */
  EPExHistoryAssignment ofNode(String nodeUuid) {
    if (nodeRuntimeUuid != null || nodeUuid == null) {
      return this;
    }
    Builder builder = toBuilder();
    builder.nodeRuntimeUuid = nodeUuid;
    return builder.build();
  }

  private Builder toBuilder() {
    // Carries every field, so a field added to the class must be added here too or ofNode will
    // lose it.
    return getBuilder().operator(operator).val(val).indices(indices).nodeRuntimeUuid(nodeRuntimeUuid)
        .declaredTypeId(declaredTypeId).processVariableAssignment(processVariableAssignment).setIsDropped(dropped);
  }

  @Override
  public boolean equals(Object o) {
    // Indices are compared by content with Arrays.equals, so two whole-variable assignments (null
    // indices) match.
    return o instanceof EPExHistoryAssignment other && Objects.equals(operator, other.operator)
        && Objects.equals(val, other.val) && Arrays.equals(indices, other.indices)
        && Objects.equals(nodeRuntimeUuid, other.nodeRuntimeUuid) && declaredTypeId == other.declaredTypeId
        && processVariableAssignment == other.processVariableAssignment && dropped == other.dropped;
  }

  @Override
  public int hashCode() {
    // Leaves out processVariableAssignment, which equals does compare; equal objects still hash
    // alike.
    return Objects.hash(operator, val, Arrays.hashCode(indices), nodeRuntimeUuid, declaredTypeId, dropped);
  }

  @Override
  public String toString() {
    // A dropped assignment prints only "dropped", since it carries no operator or value.
    return dropped ? "dropped" : operator + (indices == null ? "" : Arrays.toString(indices)) + " " + val
        + " by " + nodeRuntimeUuid;
  }

  public static final class Builder {
    private String operator;
    private Value val;
    private Value[] indices;
    private String nodeRuntimeUuid;
    private long declaredTypeId;
    private boolean processVariableAssignment;
    private boolean dropped;

    private Builder() {}

    public Builder operator(String operator) {
      this.operator = operator;
      return this;
    }

    public Builder val(Value val) {
      this.val = val;
      return this;
    }

    public Builder indices(Value[] indices) {
      this.indices = indices;
      return this;
    }

    public Builder nodeRuntimeUuid(String nodeRuntimeUuid) {
      this.nodeRuntimeUuid = nodeRuntimeUuid;
      return this;
    }

    public Builder declaredTypeId(long declaredTypeId) {
      this.declaredTypeId = declaredTypeId;
      return this;
    }

    public Builder processVariableAssignment(boolean processVariableAssignment) {
      this.processVariableAssignment = processVariableAssignment;
      return this;
    }

    public Builder setIsDropped(boolean dropped) {
      this.dropped = dropped;
      return this;
    }

    /**
     * Checks nothing: a field left unset stays null, zero or false.
     */
    public EPExHistoryAssignment build() {
      return new EPExHistoryAssignment(this);
    }
  }
}
