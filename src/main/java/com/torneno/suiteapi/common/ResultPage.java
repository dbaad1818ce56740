package com.torneno.suiteapi.common;

/** A page of a service's results, and how many results there are in all. */
public class ResultPage {
  private final Object[] results;
  private final long availableItems;

  public ResultPage(Object[] results, long availableItems) {
    this.results = results;
    this.availableItems = availableItems;
  }

  /** The page's results, in an array of their own class. */
  public Object[] getResults() {
    return results;
  }

  /**
   * The size of this page only. A page of 25 out of 120 results gives 25 here and 120 from
   * getAvailableItems.
   */
  public int getNumResults() {
    return results.length;
  }

  /** The number of results of all pages. */
  public long getAvailableItems() {
    return availableItems;
  }
}
