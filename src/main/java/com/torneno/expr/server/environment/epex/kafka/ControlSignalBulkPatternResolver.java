/*
 * Decides whether a process falls under a control filter by combining name, state, start-time and
 * error-state checks. Only when all of them match does it confirm that the filter's user may stop
 * or pause the process model, and an authorization refusal turns the match into false.
 */
package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.control.ControlFilter;
import com.torneno.expr.server.environment.epex.control.ProcessErrorStateFilter;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessAuthorizationException;
import com.torneno.expr.server.environment.epex.security.ProcessAction;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.CancelAutoscaleProcessUtils;
import com.torneno.security.auth.SecurityContext;
import com.torneno.services.ServiceContext;

import java.sql.Timestamp;

/**
 * Resolves to true given a bulk cancel process pattern, a process name, a process state, and a process start time
 */
public final class ControlSignalBulkPatternResolver {

  private final UserUuidTransformationHelper userTransformer;
  private final ProcessAuthorizer processAuthorizer;

  public ControlSignalBulkPatternResolver(
      final UserUuidTransformationHelper userTransformer,
      final ProcessAuthorizer processAuthorizer) {
    this.userTransformer = userTransformer;
    this.processAuthorizer = processAuthorizer;
  }

  /**
   * A missing error filter, an unknown error status or the ALL_PROCESSES code counts as a match;
   * HAS_ERRORS and NO_ERRORS compare against hasError, and any other filter value matches.
   */
  private boolean errorCodeMatched(
      ControlFilter cancelSpec, Boolean hasError) {
    if (cancelSpec.errorStateFilter() == null
        || hasError == null
        || cancelSpec.errorStateFilter().intValue()
            == ProcessErrorStateFilter.ALL_PROCESSES.getCode()) {
      return true;
    }

    ProcessErrorStateFilter processErrorStateFilter =
        ProcessErrorStateFilter.getProcessErrorStateFilter(cancelSpec.errorStateFilter().intValue());
    return switch (processErrorStateFilter) {
      case HAS_ERRORS -> hasError;
      case NO_ERRORS -> !hasError;
      default -> true;
    };
  }

  public boolean resolve(
      final ControlFilter cancelSpec,
      final String processName,
      final ProcessState state,
      final Timestamp startTime,
      final String pmUuid,
      final Boolean hasError) {
    if (cancelSpec == null) return false;

    boolean patternMatch = true;

    // The name check is a substring test, e.g. filter name "Invoice" matches "Invoice Approval";
    // it is skipped and counts as matched when either name is null or the filter name is empty.
    if (cancelSpec.processName() != null && !cancelSpec.processName().isEmpty() && processName != null)
      patternMatch = processName.contains(cancelSpec.processName());
    patternMatch &= cancelSpec.states().contains(state);
    // Both range ends are exclusive, so a start time equal to startRange or endRange fails, and a
    // null start time never matches.
    patternMatch &=
        startTime != null
            && cancelSpec.startRange().before(startTime)
            && cancelSpec.endRange().after(startTime);
    patternMatch &= errorCodeMatched(cancelSpec, hasError);

    // The authorization check runs only for matches, so non-matching processes never reach the
    // authorizer.
    if (patternMatch) {
      try {
        final ServiceContext userContext =
            CancelAutoscaleProcessUtils.getContextFromFilters(cancelSpec, this.userTransformer);
        this.processAuthorizer.verifyAuthorizationGivenProcessModelUuid(
            (SecurityContext) userContext, ProcessAction.STOP_AND_PAUSE, pmUuid);
      } catch (final AutoscaledProcessAuthorizationException authException) {
        return false;
      }
    }

    return patternMatch;
  }
}
