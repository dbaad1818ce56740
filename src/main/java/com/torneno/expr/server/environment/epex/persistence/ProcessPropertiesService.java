/*
 * Service operations over process properties: bulk save, lookup, row-limit trimming, deletion,
 * counting and the filtered paged query.
 */
package com.torneno.expr.server.environment.epex.persistence;

import java.util.List;

public interface ProcessPropertiesService {
    List<ProcessPropertiesEntity> createOrUpdate(List<ProcessPropertiesEntity> ppList);
    ProcessPropertiesEntity get(String processUuid);
    void deleteExcessProcesses();
    void delete(String processUuid);
    void deleteAll();
    Long count();
    PaginatedProcessPropertiesQueryResult getProcessPropertiesWithFilters(ProcessPropertiesQueryCriteriaBuilder qb);
}
