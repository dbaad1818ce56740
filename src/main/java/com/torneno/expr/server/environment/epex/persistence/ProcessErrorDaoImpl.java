/*
 * Hibernate DAO for stored process errors that joins each error to its process properties under
 * the alias p. deleteExcessErrors finds the processes whose recorded error count is above the
 * configured cap and deletes the oldest stored errors of each. getErrorsWithFilters runs a
 * builder's criteria twice, once paged for the rows and once unpaged for the total.
 */
package com.torneno.expr.server.environment.epex.persistence;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.HashSet;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class ProcessErrorDaoImpl extends GenericDaoHbImpl<ProcessErrorEntity, String> implements ProcessErrorDao {

  /**
   * Read once when the class loads, so configuration changes made after that are not seen here.
   */
  private final static int MAX_ERRORS_PER_PROCESS = ConfigurationFactory.getConfiguration(EPExConfiguration.class)
      .getCountStoredErrorsPerProcess();

  public ProcessErrorDaoImpl(DaoContext ctx) {
    super(ctx);
  }

  public Class<ProcessErrorEntity> getEntityClass() {
    return ProcessErrorEntity.class;
  }

  @Override
  public void deleteExcessErrors() {
    Criteria criteria = getSession().createCriteria(getEntityName()).createAlias("processProperties", "p");
    // Filters on the errorCount stored with the process properties, not on a count of error rows;
    // grouping by process UUID returns each matching process once.
    criteria.add(Restrictions.gt("p.errorCount", MAX_ERRORS_PER_PROCESS));
    ProjectionList p = Projections.projectionList()
        .add(Projections.groupProperty("p.uuidString"));
    criteria.setProjection(p);
    List<String> processUuids = criteria.list();
    for (String uuid : processUuids) {
      deleteErrorsOfProcess(uuid);
    }
  }

  private void deleteErrorsOfProcess(String processUuid) {
    Criteria criteria = getSession().createCriteria(getEntityName()).createAlias("processProperties", "p");
    criteria.add(Restrictions.eq("p.uuidString", processUuid));
    criteria.addOrder(Order.asc("occurredTimestampLong")); // This sorts them earliest to latest
    criteria.setProjection(Projections.property("errorUuidString"));
    List<String> errorUuids = criteria.list();
    // If we have 60 errors and only want 50 of them, we delete the 10 earliest ones
    int numRowsToDelete = errorUuids.size() - MAX_ERRORS_PER_PROCESS;
    if (numRowsToDelete > 0) {
      List<String> errorUuidsToDelete = errorUuids.subList(0, numRowsToDelete);
      delete(new HashSet<>(errorUuidsToDelete));
    }
  }

  @Override
  public PaginatedProcessErrorsQueryResult getErrorsWithFilters(ProcessErrorsQueryCriteriaBuilder qb) {
    Criteria query = qb.build(getSession(), getEntityName());
    // The total comes from a separate criteria without pagination, so it counts every match and
    // not only the current page.
    Long totalCount = (Long)qb.buildWithoutPagination(getSession(), getEntityName()).setProjection(Projections.rowCount()).uniqueResult();
    return new PaginatedProcessErrorsQueryResult(query.list(), totalCount);
  }
}
