// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.query.cdt;

import com.appian.dl.query.AggregationColumn;
import com.appian.dl.query.SortInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A query of records: the criteria they all meet, the aggregation columns (none: the records
 * themselves), the sorts of the results and how many results at most (-1: all).
 */
public final class CdtQuery {
  private final List<CdtCriteria> criteria;
  private final List<AggregationColumn> aggregations;
  private final List<SortInfo> sorts;
  private final int batchSize;

  private CdtQuery(Builder builder) {
    this.criteria = List.copyOf(builder.criteria);
    this.aggregations = List.copyOf(builder.aggregations);
    this.sorts = List.copyOf(builder.sorts);
    this.batchSize = builder.batchSize;
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<CdtCriteria> getCriteria() {
    return criteria;
  }

  public List<AggregationColumn> getAggregations() {
    return aggregations;
  }

  public List<SortInfo> getSorts() {
    return sorts;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public static final class Builder {
    private final List<CdtCriteria> criteria = new ArrayList<>();
    private final List<AggregationColumn> aggregations = new ArrayList<>();
    private final List<SortInfo> sorts = new ArrayList<>();
    private int batchSize = -1;

    private Builder() {
    }

    /** Adds a criteria, which records must meet as well as those added before. */
    public Builder criteria(CdtCriteria criteria) {
      this.criteria.add(criteria);
      return this;
    }

    /** All results, in no particular order. */
    public Builder allUnsorted() {
      this.sorts.clear();
      this.batchSize = -1;
      return this;
    }

    /** The first result only. */
    public Builder singleResult() {
      this.batchSize = 1;
      return this;
    }

    public Builder groupBy(String field) {
      this.aggregations.add(AggregationColumn.groupBy(field));
      return this;
    }

    public Builder aggregate(AggregationColumn column) {
      this.aggregations.add(column);
      return this;
    }

    public Builder sortBy(SortInfo sort) {
      this.sorts.add(sort);
      return this;
    }

    public CdtQuery build() {
      return new CdtQuery(this);
    }
  }
}
