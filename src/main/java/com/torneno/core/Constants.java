package com.torneno.core;

/** Constants of the expression language's core. */
public final class Constants {
  private Constants() {}

  /** The storage of the booleans true and false. */
  public static final Integer BOOLEAN_TRUE = 1;
  /**
   * Boxed, so they can stand wherever the storage takes an Integer object.
   */
  public static final Integer BOOLEAN_FALSE = 0;
}
