package com.torneno.suiteapi.type;

/** A typed value with a name, such as a field of a record datatype (its type, without a value). */
public class NamedTypedValue extends TypedValue {
  private static final long serialVersionUID = 1L;

  private final String name;

  public NamedTypedValue(String name, Long instanceType) {
    // The value is always null. equals ignores the name, so two fields of the same type are equal.
    super(instanceType, null);
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
