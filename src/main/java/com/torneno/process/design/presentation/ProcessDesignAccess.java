package com.torneno.process.design.presentation;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.suiteapi.applications.Application;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

/** What the design pages show of process models: the application a model belongs to, and links to it. */
public final class ProcessDesignAccess {
  private static final String DESIGN_LINK_BASE = "/suite/design/";

  private ProcessDesignAccess() {}

  /** The uuid of the application that holds the process model (of the lowest id when several do), if any. */
  public static Optional<String> getApplicationUuidForProcessModel(String processModelUuid) {
    // The bean is fetched on each call; no containing application gives an empty Optional, several
    // give the lowest id's.
    return Arrays.stream(ApplicationContextHolder.getBean(ExtendedApplicationService.class)
            .getApplicationsContainingObject(processModelUuid))
        .min(Comparator.comparing(Application::getId))
        .map(Application::getUuid);
  }

  /** The link to the application's page in the design environment. */
  public static String getApplicationEditLink(String applicationUuid) {
    // The uuid is appended as is: "abc" gives "/suite/design/abc".
    return DESIGN_LINK_BASE + applicationUuid;
  }
}
