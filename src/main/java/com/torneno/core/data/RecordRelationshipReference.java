package com.torneno.core.data;

/** A relationship of a record type, used as an index into a record's data. */
public interface RecordRelationshipReference {
  RecordRelationshipData getRecordRelationshipData();

  /** What is known of the relationship: its type (see {@code RecordRelationshipType}). */
  interface RecordRelationshipData {
    /**
     * The type is given as a name, not as an enum constant.
     */
    String getRelationshipType();
  }
}
