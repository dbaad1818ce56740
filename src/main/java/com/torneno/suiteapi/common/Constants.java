package com.torneno.suiteapi.common;

/** Constants of the product's service API. */
public final class Constants {
  private Constants() {}

  /** The orders in which paged services sort their results. */
  public static final Integer SORT_ORDER_ASCENDING = 0;
  /**
   * These are Integer objects: compare them with equals, not by reference.
   */
  public static final Integer SORT_ORDER_DESCENDING = 1;
}
