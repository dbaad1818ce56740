package com.torneno.expr.server.environment.epex.persistence;

import java.util.List;

/**
 * Value object for a paginated query result.  In other words, a list of objects plus the total count of
 * all the objects if the pagination criteria was not applied.
 *
 */
final public class PaginatedProcessPropertiesQueryResult {

  /**
   * Holds one page of rows. totalCount is the match count before the start index and batch size
   * are applied.
   */
  final public List<ProcessPropertiesEntity> result;

  final public Long totalCount;

  public PaginatedProcessPropertiesQueryResult(List<ProcessPropertiesEntity> result, Long totalCount) {
    this.result = result;
    this.totalCount = totalCount;
  }

}
