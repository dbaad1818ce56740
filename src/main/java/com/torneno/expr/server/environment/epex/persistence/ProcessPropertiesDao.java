/*
 * Declares the Spring DAO for process property entities keyed by string. The interface-level role
 * list is empty with sysadmins allowed, while the filtered query names the designer role, again
 * allowing sysadmins.
 */
package com.torneno.expr.server.environment.epex.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface ProcessPropertiesDao extends SpringDao<ProcessPropertiesEntity, String> {
    void deleteExcessProcesses();
    @RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
    PaginatedProcessPropertiesQueryResult getProcessPropertiesWithFilters(ProcessPropertiesQueryCriteriaBuilder queryCriteria);
}
