/*
 * Delegates each operation to the process properties DAO inside a Spring transaction, adding
 * authorization where users read data. A single lookup is checked against view permission on the
 * process's model after loading. A filtered query has its model uuids narrowed by the current
 * security context before the DAO builds any criteria.
 */
package com.torneno.expr.server.environment.epex.persistence;

import com.torneno.expr.server.environment.epex.security.ProcessAction;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.security.auth.SecurityContextProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

public class ProcessPropertiesServiceImpl implements ProcessPropertiesService {
    private final ProcessPropertiesDao processPropertiesDao;
    private final ProcessAuthorizer authorizer;
    private final SecurityContextProvider scp;

    public ProcessPropertiesServiceImpl(ProcessPropertiesDao processPropertiesDao, ProcessAuthorizer authorizer,
                                        SecurityContextProvider scp) {
        this.processPropertiesDao = processPropertiesDao;
        this.authorizer = authorizer;
        this.scp = scp;
    }

    @Override
    @Transactional
    public List<ProcessPropertiesEntity> createOrUpdate(List<ProcessPropertiesEntity> ppList) {
        // Saves in list order and returns the DAO's results in the same order, within one
        // transaction.
        return ppList.stream().map(processPropertiesDao::createOrUpdate).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public ProcessPropertiesEntity get(String processUuid) {
        ProcessPropertiesEntity entity = processPropertiesDao.get(processUuid);
        // The view check needs the model uuid of a loaded entity, so an unknown uuid returns null
        // without a check.
        if (entity != null) {
            authorizer.verifyAuthorizationGivenProcessModelUuid(scp.get(), ProcessAction.VIEW, entity.getDefinitionUuidString());
        }
        return entity;
    }

    @Override
    @Transactional
    public void deleteExcessProcesses() {
        processPropertiesDao.deleteExcessProcesses();
    }

    @Override
    @Transactional
    public void delete(String processUuid) {
        processPropertiesDao.delete(processUuid);
    }

    @Override
    @Transactional
    public void deleteAll() {
        processPropertiesDao.deleteAll();
    }

    @Override
    @Transactional
    public Long count() {
        return processPropertiesDao.count();
    }

    @Override
    @Transactional
    public PaginatedProcessPropertiesQueryResult getProcessPropertiesWithFilters(ProcessPropertiesQueryCriteriaBuilder qb) {
        // applySecurity changes the builder in place, so both the page and its total count are
        // limited to viewable models; a builder reused later keeps the narrowed list.
        qb.applySecurity(authorizer, scp.get());
        return processPropertiesDao.getProcessPropertiesWithFilters(qb);
    }
}
