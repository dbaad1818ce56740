// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.query;

/**
 * A column of an aggregation query: a field that results are grouped by (its values, or the weeks
 * its timestamps fall in), or a sum of a field over each group, named by an alias.
 */
public final class AggregationColumn {
  /** What a column does with its field. */
  public enum Function {
    /** Groups by the field's value. */
    GROUP_BY,
    /** Groups by the week (from Monday, in the query's time zone) of the field's timestamp. */
    WEEK,
    /** Sums the field's numbers over a group. */
    SUM
  }

  private final Function function;
  private final String field;
  private final String alias;

  private AggregationColumn(Function function, String field, String alias) {
    this.function = function;
    this.field = field;
    this.alias = alias;
  }

  public static AggregationColumn groupBy(String field) {
    return new AggregationColumn(Function.GROUP_BY, field, field);
  }

  public static AggregationColumn week(String field) {
    return new AggregationColumn(Function.WEEK, field, field);
  }

  public static AggregationColumn sum(String field, String alias) {
    return new AggregationColumn(Function.SUM, field, alias);
  }

  public Function getFunction() {
    return function;
  }

  public String getField() {
    return field;
  }

  public String getAlias() {
    return alias;
  }

  public boolean isGrouping() {
    return function != Function.SUM;
  }
}
