package com.torneno.suiteapi.common;

/**
 * A service's results for a list of items asked, one per item in the same order, each with a
 * result code: 1 when the item was found, 0 when not (its result is then null).
 */
public class ResultList {
  private final Object[] results;
  private final Integer[] resultCodes;

  /**
   * Both arrays are kept as given. Index i of each array belongs to the i-th item asked.
   */
  public ResultList(Object[] results, Integer[] resultCodes) {
    this.results = results;
    this.resultCodes = resultCodes;
  }

  /** The results, in an array of their own class. */
  public Object[] getResults() {
    return results;
  }

  public Integer[] getResultCodes() {
    return resultCodes;
  }
}
