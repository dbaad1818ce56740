package com.torneno.core.data;

/** A field of a record type, used as an index into a record's data. */
public interface RecordField {
  /**
   * This tells what is known of the field, including its one-to-many reach.
   */
  RecordFieldData getRecordFieldData();

  /** What is known of the field: whether it reaches a one-to-many relationship. */
  interface RecordFieldData {
    boolean hasOneToManyRelationship();
  }
}
