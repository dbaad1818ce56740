package com.torneno.suiteapi.type;

import java.io.Serializable;

/** A value of the server's Expression API: the id of its type and its value. */
public class TypedValue implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Long instanceType;
  private final Object value;

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public Object getValue() {
    return value;
  }
}
