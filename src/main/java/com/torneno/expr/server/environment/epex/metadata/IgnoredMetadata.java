package com.torneno.expr.server.environment.epex.metadata;

/** A record of the metadata topic that its readers skip: a process event without the fields a history event needs. */
public enum IgnoredMetadata implements ProcessMetadata {
  /**
   * This is the single shared value, so it can be compared with ==.
   */
  INSTANCE
}
