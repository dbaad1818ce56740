package com.torneno.applications;

import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.AppianException;

/** The application engine's service, with what the server uses beyond the public API. */
public interface ExtendedApplicationService extends ApplicationService {
  /** The application of the id; throws when there is none. */
  Application getApplication(long applicationId) throws AppianException;

  /** The applications that hold the design object of the uuid. */
  Application[] getApplicationsContainingObject(String objectUuid);
}
