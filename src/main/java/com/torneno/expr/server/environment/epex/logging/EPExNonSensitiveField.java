package com.torneno.expr.server.environment.epex.logging;

/** The fields that EPEx's non-sensitive log lines may show: identifiers and positions, never data. */
public enum EPExNonSensitiveField {
  PROCESS_MODEL_UUID("processModelUuid"),
  PROCESS_RUNTIME_UUID("processRuntimeUuid"),
  PARENT_DEFINITION_UUID("parentDefinitionUuid"),
  PARENT_RUNTIME_UUID("parentRuntimeUuid"),
  CONTINUE_AT("continueAt"),
  PROCESS_MODEL_ID("processModelId");

  /**
   * The name as it appears in log lines, for example processRuntimeUuid.
   */
  private final String fieldName;

  EPExNonSensitiveField(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }
}
