/*
 * Runs the system rule get_elastic_process_errors. eval reads keyword arguments through a
 * KeywordedFunctionHelper and turns initiators and process models into UUID arrays using the user
 * and process design services. It then feeds these filters and the paging values into a
 * ProcessErrorsQueryCriteriaBuilder. ProcessErrorService runs the query, and
 * processErrorToImmutableDictionary turns each returned ProcessErrorEntity into a dictionary for
 * the data list.
 */
package com.torneno.expr.server.fn;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.persistence.PaginatedProcessErrorsQueryResult;
import com.torneno.expr.server.environment.epex.persistence.ProcessErrorEntity;
import com.torneno.expr.server.environment.epex.persistence.ProcessErrorService;
import com.torneno.expr.server.environment.epex.persistence.ProcessErrorsQueryCriteriaBuilder;
import com.torneno.expr.server.environment.epex.persistence.ProcessMetadataSearchMode;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suiteapi.common.ServiceLocator;

import java.sql.Timestamp;

import org.jetbrains.annotations.NotNull;

/**
 * This rule searches for process errors. It produces a paginated return: a dictionary
 * with the total count and a list of error dictionaries.
 */
public class GetElasticProcessErrorsFunction extends Function {
  private static final long serialVersionUID = 1L;
 
  private static final String FN_NAME = "get_elastic_process_errors";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  
  // error dictionary keys
  private static final String[] RESULT_KEYS = new String[] {
      "status",
      "name",
      "errorUuid",
      "processUuid",
      "modelUuid",
      "version",
      "innerRuntimeUuid",
      "innerDefinitionUuid",
      "initiatorUuid",
      "stackTrace",
      "error",
      "resolved",
      "occurredTimestamp",
      "resolvedTimestamp",
      "nodeName"
  };

  /**
   * Both fields are transient, so Java serialization of this function leaves them out; only the
   * constructor sets them.
   */
  private final transient ProcessErrorService processErrorService;
  
  private final transient KeywordedFunctionHelper keywordHelper;
  
  public GetElasticProcessErrorsFunction(ProcessErrorService processErrorService) {
    this.processErrorService = processErrorService;
    // Declares the accepted keywords: searchMode and pagingInfo must be given and not null, while
    // the other filters may be left out.
    keywordHelper = KeywordedFunctionHelper.builder()
        .requiredNotNull(ElasticProcessMetadataFunctionConstants.SEARCH_MODE)
        .optional(ElasticProcessMetadataFunctionConstants.SEARCH_VALUE)
        .optional(ElasticProcessMetadataFunctionConstants.WITH_STATUSES)
        .optional(ElasticProcessMetadataFunctionConstants.INITIATORS)
        .optional(ElasticProcessMetadataFunctionConstants.PROCESS_MODELS)
        .optional(ElasticProcessMetadataFunctionConstants.OCCURRED_BEGIN)
        .optional(ElasticProcessMetadataFunctionConstants.OCCURRED_END)
        .requiredNotNull(ElasticProcessMetadataFunctionConstants.PAGING_INFO)
        .build(this);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {

    // Turns the argument array into a lookup by parameter name, following the keyword declaration
    // built in the constructor.
    KeywordedFunctionHelper.KeywordedParamMap params = keywordHelper.toKeywordedMap(value);

    // Both services are looked up by registered name on each call from the script context, and
    // they are used only to turn initiators and process models into UUID arrays.
    ExtendedProcessDesignService epds = (ExtendedProcessDesignService) ServiceLocator.getService(context.getServiceContext(), "extended-process-design-service");
    ExtendedUserService eus = (ExtendedUserService) ServiceLocator.getService(context.getServiceContext(), "personalization-extended-user-service");
    
    // get all rule parameters:
    ProcessMetadataSearchMode searchMode = ProcessMetadataSearchMode.fromString(params.getString(ElasticProcessMetadataFunctionConstants.SEARCH_MODE));
    String searchValue = params.getString(ElasticProcessMetadataFunctionConstants.SEARCH_VALUE);
    // withStatuses is cast to an integer array whose elements go straight to the criteria builder
    // as status filters.
    Integer[] statuses = (Integer[]) params.getValue(ElasticProcessMetadataFunctionConstants.WITH_STATUSES).getValue();
    String[] initiators = ElasticProcessMetadataFunctionUtilities.getInitiatorUuids(params.getValue(ElasticProcessMetadataFunctionConstants.INITIATORS), eus);
    String[] pmUuids = ElasticProcessMetadataFunctionUtilities.getPmUuids(params.getValue(ElasticProcessMetadataFunctionConstants.PROCESS_MODELS), epds);
    // The two occurred bounds are converted separately and passed together to the builder as one
    // time range.
    Timestamp occurredBegin = ElasticProcessMetadataFunctionUtilities.valueToTimestamp(params.getValue(ElasticProcessMetadataFunctionConstants.OCCURRED_BEGIN));
    Timestamp occurredEnd = ElasticProcessMetadataFunctionUtilities.valueToTimestamp(params.getValue(ElasticProcessMetadataFunctionConstants.OCCURRED_END));
    Record pagingInfo = (Record) params.getValue(ElasticProcessMetadataFunctionConstants.PAGING_INFO).getValue();
    
    // pagingInfo.startIndex is one-based while the query takes a zero-based offset, so 1 becomes 0
    // and 51 becomes 50; batchSize passes through unchanged.
    Integer startIndex = ((Integer)pagingInfo.getValue(ElasticProcessMetadataFunctionConstants.START_INDEX).getValue())-1;
    Integer batchSize = (Integer) pagingInfo.getValue(ElasticProcessMetadataFunctionConstants.BATCH_SIZE).getValue();

    // perform the search:
    ProcessErrorsQueryCriteriaBuilder qb = new ProcessErrorsQueryCriteriaBuilder(searchMode, startIndex, batchSize)
        .searchValue(searchValue)
        .statuses(statuses)
        .modelUuids(pmUuids)
        .initiatorUuids(initiators)
        .occurredTimeRange(occurredBegin, occurredEnd);

    // One service call returns both the requested page and the total match count, so totalCount
    // can be larger than the number of dictionaries in data.
    PaginatedProcessErrorsQueryResult resultAndTotalCount = processErrorService.getErrorsWithFilters(qb);

    // return results

    ImmutableDictionary[] paginatedResult = 
        resultAndTotalCount.result
        .stream()
        .map(GetElasticProcessErrorsFunction::processErrorToImmutableDictionary)
        .toArray(ImmutableDictionary[]::new);

    // The total count is narrowed with intValue() to fill the integer result field.
    Value<Integer> totalCountValue = Type.INTEGER.valueOf(resultAndTotalCount.totalCount.intValue());
    Value<ImmutableDictionary[]> dataValue = Type.LIST_OF_MAP.valueOf(paginatedResult);
    return  Type.MAP.valueOf(new ImmutableDictionary(new String[]{"totalCount", "data"},
        new Value[]{totalCountValue, dataValue}));
  }
  
  
  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    // Reports evaluation metrics under the system-rule kind.
    return ReevaluationMetrics.Kind.SYSTEM_RULE;
  }
  
  @NotNull
  static ImmutableDictionary processErrorToImmutableDictionary(ProcessErrorEntity pe) {
    // Values follow the order of RESULT_KEYS, which ImmutableDictionary pairs with them by
    // position, so reordering or adding a field means changing both arrays together. The resolved
    // flag becomes 1 or 0 for the boolean type, and both timestamps go through Cast.toKTimestamp.
    Value<?>[] values = new Value<?>[] {
      Type.INTEGER.valueOf(pe.getProcessProperties().getState()),
      Type.STRING.valueOf(pe.getProcessProperties().getName()),
      Type.STRING.valueOf(pe.getErrorUuidString()),
      Type.STRING.valueOf(pe.getProcessProperties().getUuidString()),
      Type.STRING.valueOf(pe.getOuterDefinitionUuidString()),
      Type.STRING.valueOf(pe.getProcessProperties().getVersion()),
      Type.STRING.valueOf(pe.getInnerRuntimeUuidString()),
      Type.STRING.valueOf(pe.getInnerDefinitionUuidString()),
      Type.STRING.valueOf(pe.getProcessProperties().getInitiatorUuid()),
      Type.STRING.valueOf(pe.getStackTrace()),
      Type.STRING.valueOf(pe.getError()),
      Type.BOOLEAN.valueOf(pe.getResolved() ? 1 : 0),
      Type.TIMESTAMP.valueOf(Cast.toKTimestamp(pe.getOccurredTimestamp())),
      Type.TIMESTAMP.valueOf(Cast.toKTimestamp(pe.getResolvedTimestamp())),
      Type.STRING.valueOf(pe.getActorName()),
    };

    ImmutableDictionary processErrorDict = new ImmutableDictionary(RESULT_KEYS, (Value[])values);
    return processErrorDict;
  }
  
}
