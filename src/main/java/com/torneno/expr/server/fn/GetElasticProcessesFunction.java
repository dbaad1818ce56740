/*
 * Implements a keyword-argument expression function that searches stored process metadata and
 * returns one page of matching processes along with the total match count. eval reads the keyword
 * parameters and resolves initiator and process-model arguments to UUIDs through services looked
 * up from the script context. It converts the time bounds to timestamps and hands the assembled
 * query criteria to ProcessPropertiesService. processPropertiesToImmutableDictionary turns each
 * returned entity into a map keyed by RESULT_KEYS, and eval wraps the list of maps and the total
 * count in a map with the keys totalCount and data.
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
import com.torneno.expr.server.environment.epex.persistence.PaginatedProcessPropertiesQueryResult;
import com.torneno.expr.server.environment.epex.persistence.ProcessMetadataSearchMode;
import com.torneno.expr.server.environment.epex.persistence.ProcessPropertiesEntity;
import com.torneno.expr.server.environment.epex.persistence.ProcessPropertiesQueryCriteriaBuilder;
import com.torneno.expr.server.environment.epex.persistence.ProcessPropertiesService;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suiteapi.common.ServiceLocator;

import java.sql.Timestamp;

import org.jetbrains.annotations.NotNull;

public class GetElasticProcessesFunction extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "get_elastic_processes";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * The values array in processPropertiesToImmutableDictionary is paired with these keys by
   * position, so reordering either list without the other mislabels every field.
   */
  private static final String[] RESULT_KEYS = {
    "status",
    "name",
    "processUuid",
    "modelUuid",
    "version",
    "errorCount",
    "errors",
    "initiatorUuid",
    "startTime",
    "endTime"
  };

  /**
   * Both fields are transient, so they are excluded from the serialized form of the function.
   */
  private final transient ProcessPropertiesService processPropertiesService;
  private final transient KeywordedFunctionHelper keywordHelper;

  public GetElasticProcessesFunction(ProcessPropertiesService processPropertiesService) {
    this.processPropertiesService = processPropertiesService;
    // searchMode and pagingInfo must be given and be non-null, and filterToProcessesWithErrors
    // must be given but may be null; every other keyword can be omitted.
    this.keywordHelper =
        KeywordedFunctionHelper.builder()
            .requiredNotNull("searchMode")
            .optional("searchValue")
            .requiredNullable("filterToProcessesWithErrors")
            .optional("withStatuses")
            .optional("initiators")
            .optional("processModels")
            .optional("startTimeBegin")
            .optional("startTimeEnd")
            .optional("endTimeBegin")
            .optional("endTimeEnd")
            .requiredNotNull("pagingInfo")
            .build(this);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
    // Positional or keyword arguments are matched against the names declared in the constructor's
    // helper.
    KeywordedFunctionHelper.KeywordedParamMap params = keywordHelper.toKeywordedMap(args);

    // Both services are looked up again on each call from the context's service context. They are
    // used only to turn the initiators and processModels arguments into UUID arrays.
    ExtendedProcessDesignService epds =
        (ExtendedProcessDesignService)
            ServiceLocator.getService(context.getServiceContext(), "extended-process-design-service");
    ExtendedUserService eus =
        (ExtendedUserService)
            ServiceLocator.getService(
                context.getServiceContext(), "personalization-extended-user-service");

    ProcessMetadataSearchMode searchMode =
        ProcessMetadataSearchMode.fromString(params.getString("searchMode"));
    String searchValue = params.getString("searchValue");
    boolean errorsOnly =
        params.getValue("filterToProcessesWithErrors").booleanValue();
    // The cast relies on the withStatuses value holding an Integer array.
    Integer[] statuses = (Integer[]) params.getValue("withStatuses").getValue();
    String[] initiators =
        ElasticProcessMetadataFunctionUtilities.getInitiatorUuids(params.getValue("initiators"), eus);
    String[] pmUuids =
        ElasticProcessMetadataFunctionUtilities.getPmUuids(params.getValue("processModels"), epds);
    Timestamp startedFrom =
        ElasticProcessMetadataFunctionUtilities.valueToTimestamp(params.getValue("startTimeBegin"));
    Timestamp startedTo =
        ElasticProcessMetadataFunctionUtilities.valueToTimestamp(params.getValue("startTimeEnd"));
    Timestamp endedFrom =
        ElasticProcessMetadataFunctionUtilities.valueToTimestamp(params.getValue("endTimeBegin"));
    Timestamp endedTo =
        ElasticProcessMetadataFunctionUtilities.valueToTimestamp(params.getValue("endTimeEnd"));

    Record pagingInfo = (Record) params.getValue("pagingInfo").getValue();
    // For example, startIndex 11 with batchSize 10 becomes offset 10, which is the second page;
    // startIndex 1 becomes offset 0.
    Integer startIndex = ((Integer) pagingInfo.getValue("startIndex").getValue()) - 1; // paging info is one based, the query is zero based
    Integer batchSize = (Integer) pagingInfo.getValue("batchSize").getValue();

    // Search mode and paging go to the constructor, and each filter is set through a chained
    // builder call before the criteria reach the service.
    ProcessPropertiesQueryCriteriaBuilder queryCriteriaBuilder =
        new ProcessPropertiesQueryCriteriaBuilder(searchMode, startIndex, batchSize)
            .searchValue(searchValue)
            .errorsOnly(errorsOnly)
            .statuses(statuses)
            .modelUuids(pmUuids)
            .initiatorUuids(initiators)
            .startTimeRange(startedFrom, startedTo)
            .endTimeRange(endedFrom, endedTo);

    // result holds only the requested page of entities, while totalCount counts every match across
    // all pages.
    PaginatedProcessPropertiesQueryResult resultAndTotalCount =
        processPropertiesService.getProcessPropertiesWithFilters(queryCriteriaBuilder);

    ImmutableDictionary[] paginatedResult = resultAndTotalCount.result.stream()
        .map(GetElasticProcessesFunction::processPropertiesToImmutableDictionary)
        .toArray(ImmutableDictionary[]::new);

    // totalCount is narrowed to an int through intValue before it is wrapped as an expression
    // integer.
    Value<Integer> totalCountValue = Type.INTEGER.valueOf(resultAndTotalCount.totalCount.intValue());
    Value<ImmutableDictionary[]> dataValue = Type.LIST_OF_MAP.valueOf(paginatedResult);

    // With batchSize 10 and 42 matches, this yields a map whose totalCount is 42 and whose data
    // holds up to 10 process maps.
    return Type.MAP.valueOf(new ImmutableDictionary(
            new String[] {"totalCount", "data"}, new Value[] {totalCountValue, dataValue}));
  }

  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    // Calls to this function are counted as a system rule in reevaluation metrics.
    return ReevaluationMetrics.Kind.SYSTEM_RULE;
  }

  @NotNull
  static ImmutableDictionary processPropertiesToImmutableDictionary(ProcessPropertiesEntity pp) {
    // Each entry lines up with RESULT_KEYS. status comes from getState, and errors is a nested
    // list of maps built by GetElasticProcessErrorsFunction's converter. Start and end times are
    // converted with Cast.toKTimestamp before being wrapped as timestamps.
    Value<?>[] values = {
      Type.INTEGER.valueOf(pp.getState()),
      Type.STRING.valueOf(pp.getName()),
      Type.STRING.valueOf(pp.getUuidString()),
      Type.STRING.valueOf(pp.getDefinitionUuidString()),
      Type.STRING.valueOf(pp.getVersion()),
      Type.INTEGER.valueOf(pp.getErrorCount()),
      Type.LIST_OF_MAP.valueOf(
          pp.getProcessErrors().stream()
              .map(GetElasticProcessErrorsFunction::processErrorToImmutableDictionary)
              .toArray(ImmutableDictionary[]::new)),
      Type.STRING.valueOf(pp.getInitiatorUuid()),
      Type.TIMESTAMP.valueOf(Cast.toKTimestamp(pp.getStartTimestamp())),
      Type.TIMESTAMP.valueOf(Cast.toKTimestamp(pp.getEndTimestamp()))
    };
    ImmutableDictionary processErrorDict = new ImmutableDictionary(RESULT_KEYS, values);
    return processErrorDict;
  }
}
