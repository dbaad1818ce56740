/*
 * Holds the return type and the keyword names shared by the elastic process metadata rules in this
 * package. Callers read these values to declare and look up rule parameters by name.
 */
package com.torneno.expr.server.fn;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.paging.DataSubset;

/**
 * Collection of constants that are shared by the elastic process metadata functions
 */
public final class ElasticProcessMetadataFunctionConstants {
  // Return data type
  static final Type DATA_SUBSET_TYPE = Type.getType(DataSubset.QNAME);

  // Parameter names
  static final String SEARCH_MODE = "searchMode";
  static final String SEARCH_VALUE = "searchValue";
  static final String FILTER_TO_PROCESSES_WITH_ERRORS = "filterToProcessesWithErrors";
  static final String WITH_STATUSES = "withStatuses";
  static final String PROCESS_MODELS = "processModels";
  static final String INITIATORS = "initiators";
  static final String OCCURRED_BEGIN = "occurredBegin";
  static final String OCCURRED_END = "occurredEnd";
  static final String START_TIME_BEGIN = "startTimeBegin";
  static final String START_TIME_END = "startTimeEnd";

  static final String END_TIME_BEGIN = "endTimeBegin";
  static final String END_TIME_END = "endTimeEnd";
  /**
   * pagingInfo is a record argument, and startIndex and batchSize name fields inside it rather
   * than top-level parameters; GetElasticProcessErrorsFunction treats startIndex as one-based and
   * subtracts one.
   */
  static final String PAGING_INFO = "pagingInfo";
  static final String START_INDEX = "startIndex";
  static final String BATCH_SIZE = "batchSize";
  static final String SORT_INFO = "sortInfo";

  private ElasticProcessMetadataFunctionConstants () {
    //restrict instantiation
  }

}
