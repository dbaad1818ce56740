package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

/** The application engine's public service. */
public interface ApplicationService {
  /** The application of the uuid; throws when there is none. */
  Application getApplicationByUuid(String uuid) throws AppianException;

  /** The roles of the application of the id; throws when there is none. */
  ApplicationRoleMap getRoleMap(Long applicationId) throws AppianException;
}
