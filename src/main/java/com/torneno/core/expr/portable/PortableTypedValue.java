package com.torneno.core.expr.portable;

/** A value as the product's engines exchange it: its type id and its storage. */
public record PortableTypedValue(Long instanceType, Object value) {
  /**
   * Bean-style getters that return the same fields as the record's accessors.
   */
  public Object getValue() {
    return value;
  }

  public Long getInstanceType() {
    return instanceType;
  }
}
