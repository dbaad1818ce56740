// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.query.cdt;

import java.util.function.Function;

/** A condition on the fields of a record that a query selects. */
public interface CdtCriteria {
  /** Whether the record, whose field values the function gives by field name, meets the condition. */
  boolean matches(Function<String, Object> fieldValues);
}
