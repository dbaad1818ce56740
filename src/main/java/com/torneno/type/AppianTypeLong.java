package com.torneno.type;

/** The ids of the product's types, as the services' typed values carry them (those of {@code Type}). */
public final class AppianTypeLong {
  private AppianTypeLong() {}

  /**
   * These ids are boxed Longs, so compare them with equals: 196 lies outside Long's cache.
   */
  public static final Long INTEGER = 1L;
  public static final Long STRING = 3L;
  public static final Long TIMESTAMP = 9L;
  public static final Long PROCESS_MODEL = 13L;
  public static final Long LIST_OF_STRING = 103L;
  public static final Long MAP = 196L;
}
