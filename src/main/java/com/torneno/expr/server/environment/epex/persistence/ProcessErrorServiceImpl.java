/*
 * Transactional service over the error and process properties DAOs. Creating an error saves its
 * process properties first and then the error. A read by UUID is checked against the caller's
 * right to view the process model. A filtered search has security applied to its query builder
 * before the DAO runs it.
 */
package com.torneno.expr.server.environment.epex.persistence;

import com.torneno.expr.server.environment.epex.security.ProcessAction;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.security.auth.SecurityContextProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

public class ProcessErrorServiceImpl implements ProcessErrorService {

    private final ProcessErrorDao processErrorDao;
    private final ProcessPropertiesDao processPropertiesDao;
    private final ProcessAuthorizer authorizer;
    private final SecurityContextProvider scp;

    public ProcessErrorServiceImpl(ProcessErrorDao processErrorDao, ProcessPropertiesDao processPropertiesDao,
          ProcessAuthorizer authorizer, SecurityContextProvider scp) {
        this.processErrorDao = processErrorDao;
        this.processPropertiesDao = processPropertiesDao;
        this.authorizer = authorizer;
        this.scp = scp;
    }

    @Override
    @Transactional
    public List<String> createAll(List<ProcessErrorEntity> processErrorList) {
       // Every error is stored inside the one transaction opened for createAll. The returned UUIDs
       // follow the input order, and an exception on any element stops the rest.
       return processErrorList.stream().map(this::createErrorAndProcessProperties)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public String create(ProcessErrorEntity error) {
        return createErrorAndProcessProperties(error);
    }

    @Override
    @Transactional
    public ProcessErrorEntity get(String errorUuid) {
        final ProcessErrorEntity entity = processErrorDao.get(errorUuid);
        // NOTE: Paths which do not have an error object in the result set will not reach this authz check
        if (entity != null) {
            this.authorizer.verifyAuthorizationGivenProcessModelUuid(
                    scp.get(),
                    ProcessAction.VIEW,
                    entity.getOuterDefinitionUuidString()
            );
        }
        return entity;
    }

    @Override
    @Transactional
    public void delete(String errorUuid) {
        processErrorDao.delete(errorUuid);
    }

    @Override
    @Transactional
    public void deleteAll() {
        this.processErrorDao.deleteAll();
    }

    @Override
    @Transactional
    public Long count() {
        return processErrorDao.count();
    }

    @Override
    @Transactional
    public void deleteExcessErrors() {
        processErrorDao.deleteExcessErrors();
    }

    private String createErrorAndProcessProperties(ProcessErrorEntity error) {
        final ProcessPropertiesEntity pp = error.getProcessProperties();
        // Properties are written before the error, and createOrUpdate lets a second error from an
        // already stored process update its properties instead of inserting them again.
        this.processPropertiesDao.createOrUpdate(pp);
        return processErrorDao.create(error);
    }

    @Override
    @Transactional
    public PaginatedProcessErrorsQueryResult getErrorsWithFilters(ProcessErrorsQueryCriteriaBuilder qb) {
        // Changes the caller's builder by adding restrictions taken from the current security
        // context. It has to run before the DAO builds both the paged and the count criteria, so
        // the total matches only what the caller may see.
        qb.applySecurity(authorizer, scp.get());
        return processErrorDao.getErrorsWithFilters(qb);
    }
}
