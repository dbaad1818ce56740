package com.torneno.core.expr.portable;

/** Settings of a {@link JsonContext}. */
public class JsonContextBuilder {
  /**
   * Null map entries are left out unless this is set to false.
   */
  private boolean skipNullField = true;

  /** Whether map entries whose value is null are left out of the JSON. */
  public JsonContextBuilder setSkipNullField(boolean skipNullField) {
    this.skipNullField = skipNullField;
    return this;
  }

  boolean isSkipNullField() {
    return skipNullField;
  }
}
