/*
 * Hibernate implementation of the process properties DAO. It trims the table to a configured row
 * limit by deleting the oldest rows. It answers filtered queries with one page of rows plus the
 * total match count.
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
import org.hibernate.criterion.Projections;

public class ProcessPropertiesDaoImpl extends GenericDaoHbImpl<ProcessPropertiesEntity, String> implements ProcessPropertiesDao {
    /**
     * Read once during class initialization, so later configuration changes are not seen by this
     * class.
     */
    private static final int METADATA_ROW_COUNT_LIMIT
            = ConfigurationFactory.getConfiguration(EPExConfiguration.class).getCountStoredMetadataRows();

    public ProcessPropertiesDaoImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public Class<ProcessPropertiesEntity> getEntityClass() {
        return ProcessPropertiesEntity.class;
    }

    @Override
    public void deleteExcessProcesses() {
        Long currMetadataRows = count();

        if (currMetadataRows > METADATA_ROW_COUNT_LIMIT) {
            // Example: a limit of 1000 and 1030 stored rows gives 30 deletions.
            Long numRowsToDelete = currMetadataRows - METADATA_ROW_COUNT_LIMIT;

            Criteria criteria = getSession().createCriteria(getEntityName());
            criteria.setProjection(Projections.property("uuidString"));
            // Ascending start time with a row limit selects the earliest-started processes, and
            // only their uuids are fetched to pass to delete.
            criteria.addOrder(Order.asc("startTimestampLong"));
            criteria.setMaxResults(numRowsToDelete.intValue());
            List<String> processUuids = criteria.list();

            delete(new HashSet<>(processUuids));
        }
    }

    public PaginatedProcessPropertiesQueryResult getProcessPropertiesWithFilters(ProcessPropertiesQueryCriteriaBuilder qb) {
        Criteria query = qb.build(getSession(), getEntityName());
        // A second, unpaged query with a row-count projection gives the total across all pages, so
        // 60 matches read with start 25 and batch 25 return 25 rows and a count of 60.
        Long totalCount = (Long)qb.buildWithoutPagination(getSession(), getEntityName())
                .setProjection(Projections.rowCount()).uniqueResult();
        return new PaginatedProcessPropertiesQueryResult(query.list(), totalCount);
    }
}
