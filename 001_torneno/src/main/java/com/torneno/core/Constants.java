package com.torneno.core;

/** Constants of the language's core: booleans as they are stored. */
public final class Constants {
  public static final Integer BOOLEAN_TRUE = 1;
  public static final Integer BOOLEAN_FALSE = 0;

  private Constants() {}
}
