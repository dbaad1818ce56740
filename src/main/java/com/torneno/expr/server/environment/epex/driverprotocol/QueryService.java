package com.torneno.expr.server.environment.epex.driverprotocol;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.binding.ChildProcessQueryType;

import java.util.Map;

/** The queries of process data that a driver answers: a process's values, its node instances, its children, searches. */
public interface QueryService {
  /** The values stored in the scope, of the domains given (all domains when none is). */
  Map<DataProtocolKey, Variant> getKeyValuePairs(String scope, Domain... domain);

  /**
   * The values of the scope that belong to one node definition.
   */
  Map<DataProtocolKey, Variant> getKeyValuePairsForNodeDefinition(String scope, String nodeDefinitionUuid, boolean lowLevel);

  /**
   * The child processes of the scope, selected by the query type.
   */
  Map<DataProtocolKey, Variant> queryChildProcesses(String scope, ChildProcessQueryType queryType);

  /**
   * A page of processes matching the request.
   */
  ProcessSearchResponse getProcessesBySearchCriteria(ProcessSearchRequest processSearchRequest);

  /**
   * The single process with this uuid, returned as a search response.
   */
  ProcessSearchResponse getProcessByUuid(String processUuid);
}
