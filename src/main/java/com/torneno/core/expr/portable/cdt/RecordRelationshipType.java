package com.torneno.core.expr.portable.cdt;

/** The kinds of relationship between record types. */
public enum RecordRelationshipType {
  ONE_TO_ONE("ONE_TO_ONE"),
  ONE_TO_MANY("ONE_TO_MANY"),
  MANY_TO_ONE("MANY_TO_ONE");

  /**
   * The text form of each kind, spelled the same as the constant's name.
   */
  private final String value;

  RecordRelationshipType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }
}
