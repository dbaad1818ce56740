package com.torneno.expr.server.environment.epex.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

@AuthzTargetInterface
@RequiresRole(allowForSysAdmins = true, value = {})
public interface ProcessErrorDao extends SpringDao<ProcessErrorEntity, String> {

  /**
   * Deletes errors that exceed the number of errors allowed by the Appian configuration per process.
   */
  public void deleteExcessErrors();

  // The rest of this interface lists no roles beyond the sys-admin allowance. This method also
  // admits DESIGNER.
  @RequiresRole(allowForSysAdmins = true, value = SystemRole.DESIGNER)
  public PaginatedProcessErrorsQueryResult getErrorsWithFilters(ProcessErrorsQueryCriteriaBuilder builder);
}
