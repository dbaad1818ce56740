package com.torneno.tracing.allow;

/** The text tags that spans may carry. */
public enum AllowedStringTags {
  /**
   * Each constant's name() is the tag key, so renaming a constant renames the tag.
   */
  epexProducerId,
  processRuntimeUuid,
  processModelUuid
}
