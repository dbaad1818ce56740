package com.torneno.expr.server.environment.epex.email;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.ag.UsernamesValidity;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.expr.server.environment.epex.security.Authorizer;
import com.torneno.expr.server.environment.epex.security.Role;
import com.torneno.expr.server.environment.epex.security.RoleMembers;
import com.torneno.object.query.converter.UserGroupConverterToUuid;
import com.torneno.object.query.converter.UserGroupConverterToUuidImpl;
import com.torneno.process.design.presentation.ProcessDesignAccess;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.applications.ApplicationRoleMap;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidNotificationTypeException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.portal.PortalNotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Builds the error digest email for one process model and sends it through the portal notification
 * service. Recipients are the model's admin/owner members, or the system admins when none resolve.
 */
public class EmailService {

  private static final Logger LOG = Logger.getLogger(EmailService.class);
  private static final ProductMetricsRecorder recorder = ProductMetricsAggregatedDataCollector.getCollector();
  private static final String PRODUCT_METRIC_EMAIL_NOTIFICATION_SENT = "epex.errorEmail.sent";
  private static final String PRODUCT_METRIC_SYSTEM_ADMIN_FALLBACK = "epex.errorEmail.sentToSysAdmins";

  static final String AUTOSCALE_APPLICATION = "EPEx";
  static final String AUTOSCALE_RUNTIME_EXCEPTION_BATCHED_TYPE = "EPEX_RUNTIME_EXCEPTION_BATCHED";
  private static final String DEFAULT_APA_LINK_BASE = "/design";

  protected static final int MAX_NAME_LENGTH = 150;
  protected static final int MAX_ERROR_MESSAGE_LENGTH = 200;

  protected static final String TRUNCATION_SUFFIX = "...";

  //Parameters passed to the alert template.
  private static final String PROCESS_MODEL_NAME = "processModelName";
  private static final String PROCESS_MODEL_UUID = "processModelUuid";
  private static final String PROCESS_NAME = "processName";
  private static final String PROCESS_UUID = "processUuid";
  private static final String NODE_NAME = "nodeName";
  private static final String ERROR_MESSAGE = "errorMessage";
  private static final String COUNT = "count";
  private static final String TOTAL_COUNT = "totalCount";

  private static final String DISPLAY_MODE = "displayMode";
  private static final String ACTIVITY_LINK = "activityLink";

  private final EmailQueryService emailQueryService;

  public EmailService(EmailQueryService emailQueryService) {
    this.emailQueryService = emailQueryService;
  }

  /**
   * Sends the error report email to the admins/owners of the process model, falling back to the system admins
   * @param digestEmailData - error information to send in the email
   * @throws InvalidGroupException - invalid email recipient
   * @throws PrivilegeException - no permission to send to the email recipient
   * @throws InvalidNotificationTypeException - invalid notification type for email send
   */
  public void sendProcessModelErrorReportEmail(DigestEmailData digestEmailData) throws InvalidGroupException, PrivilegeException, InvalidNotificationTypeException {
    String processModelUuid = digestEmailData.getProcessModelUuid();

    Map<Role, RoleMembers> map = Authorizer.getOuterActorDefinitionRoleMap(processModelUuid);
    ServiceContext serviceContext = ServiceContextFactory.getAdministratorServiceContext();
    ExtendedUserService extendedUserService = (ExtendedUserService) ServiceLocator.getService(serviceContext,
        "personalization-extended-user-service");

    // Only members of the ADMIN_OWNER role are considered. A null entry means nobody holds that
    // role, which leads to the system admin fallback below.
    RoleMembers members = map.get(Role.ADMIN_OWNER);

    List<String> usernames = new ArrayList<>();
    // A user listed directly and also through a group is added twice, because this list is not
    // deduplicated.
    if (members != null) {
      usernames.addAll(List.of(getUsernamesFromUserUuids(extendedUserService, members.getUserUuids())));
      usernames.addAll(List.of(getUsernamesFromGroupUuids(serviceContext, members.getGroupUuids())));
    }

    // If the user uuids and group uuids are both empty we send to the system admins
    if (usernames.isEmpty()) {
      usernames.addAll(List.of(getSysAdminUsernames(extendedUserService)));
      // The fallback metric is recorded even if the system admin lookup itself returns no
      // usernames.
      recorder.recordProductMetric(PRODUCT_METRIC_SYSTEM_ADMIN_FALLBACK);
    }

    // The link is chosen from the final recipient list, so with the system admin fallback the app
    // link is used only if the system admins can view the app.
    String activityLink = getAutoscaledActivityLink(digestEmailData.getProcessModelUuid(), usernames, serviceContext);

    // Logging happens before sending, so the debug entry is written even if the notify call
    // throws.
    writeToLog(usernames, digestEmailData, extendedUserService);

    PortalNotificationService pns = ServiceLocator.getPortalNotificationService(serviceContext);

    sendEmailNotification(pns, usernames.toArray(new String[0]), digestEmailData, activityLink);

    // Recorded only when notify returns without throwing.
    recorder.recordProductMetric(PRODUCT_METRIC_EMAIL_NOTIFICATION_SENT);
  }

  /**
   * Gets the activity link for the "view all in activity" component in the template.
   * If not all users have view access to the application, the default design link is used instead.
   * @param modelUuid - UUID for the process model.
   * @param usernames - Usernames of users to send emails to.
   * @param serviceContext ServiceContext for user calling function (likely system admin)
   * @return The link to view the process model/application that is being emailed about
   *         in the context of the autoscaled activity tab
   */
  public String getAutoscaledActivityLink(String modelUuid, List<String> usernames, ServiceContext serviceContext) {
    Optional<String> applicationUuid = ProcessDesignAccess.getApplicationUuidForProcessModel(modelUuid);
    if (applicationUuid.isEmpty()) {
      return formatAutoscaledActivityLink(DEFAULT_APA_LINK_BASE, modelUuid);
    }
    try {
      ApplicationService applicationService = ServiceLocator.getApplicationService(serviceContext);
      // Any failure in the lookup, the permission check or link formatting is logged and falls
      // back to the default design link instead of stopping the email.
      ApplicationRoleMap roleMap = applicationService.getRoleMap(applicationService.getApplicationByUuid(applicationUuid.get()).getId());
      if (canAllUsersViewApp(usernames, roleMap, serviceContext)) {
        // Only the last path segment of this edit link survives formatAutoscaledActivityLink.
        return formatAutoscaledActivityLink(SpringSecurityContextHelper.runAsAdmin(() -> ProcessDesignAccess.getApplicationEditLink(applicationUuid.get())), modelUuid);
      }
    } catch (Exception e) {
      LOG.error("Could not obtain email activity link in context of application.", e);
    }
    return formatAutoscaledActivityLink(DEFAULT_APA_LINK_BASE, modelUuid);
  }

  /**
   * Gets the uri for the autoscale activity page for a model
   * @param base base uri for the activity link
   * @param modelUuid The process model UUID
   * @return autoscaled-process-activity link for the model
   */
  public String formatAutoscaledActivityLink(String base, String modelUuid) {
    // Example: "/x/design/app/abc" keeps "/abc" and becomes "/design/app/abc". A base with no "/"
    // makes substring(-1) throw StringIndexOutOfBoundsException.
    if (!base.equals(DEFAULT_APA_LINK_BASE)) {
      //Keep the last path segment of the application link and place it under the design app path
      String defaultTool = "/design/app";
      base = defaultTool + base.substring(base.lastIndexOf("/"));
    }
    // Example for the default base:
    // "/design/monitoring/autoscaled-process-activity?modeluuid=M&statusindex=1" where M is the
    // model uuid.
    return base + "/monitoring/autoscaled-process-activity?modeluuid=" + modelUuid + "&statusindex=1";
  }


  /**
   * Checks if all usernames can view the app. Users with view to subsuming groups but being denied membership are treated as not
   * having access for simplicity.
   * @param usernamesToSendEmail The usernames to send an email to.
   * @param roleMap Role map of the application in question.
   * @param serviceContext ServiceContext for user calling function (likely system admin)
   * @throws InvalidGroupException If one of the designated groups is invalid
   * @throws PrivilegeException If the service account does not have privilege to view the group
   */
  private static boolean canAllUsersViewApp(List<String> usernamesToSendEmail, ApplicationRoleMap roleMap,
                                            ServiceContext serviceContext) throws InvalidGroupException, PrivilegeException {
    // Returns true for an empty recipient list, because noneMatch holds on an empty stream. A user
    // must appear among viewers and must not appear among the denied.
    ExtendedGroupService extendedGroupService = (ExtendedGroupService) ServiceLocator.getService(serviceContext,
        "personalization-extended-group-service");
    // Administrator and editor groups count as viewing groups, together with viewer groups.
    Set<Long> groupsThatCanView = Stream.of(roleMap.getAdministratorGroups(), roleMap.getEditorGroups(), roleMap.getViewerGroups()).flatMap(Arrays::stream).collect(
        Collectors.toSet());
    //Get usernames of users who can view the app by flattening groups and adding the members of the role map
    Set<String> viewerUsernames = Stream.concat(Arrays.stream(extendedGroupService.getMemberUsernamesUnlimitedFlatten(groupsThatCanView.toArray(new Long[0]), true)[0]),
        Stream.of(roleMap.getAdministrators(), roleMap.getEditors(), roleMap.getViewers()).flatMap(Arrays::stream)).collect(
        Collectors.toSet());
    //Get usernames of users who are denied by flattening groups and adding members of the deny role
    Set<String> denyUsernames = Stream.concat(Arrays.stream(extendedGroupService.getMemberUsernamesUnlimitedFlatten(roleMap.getDenyGroups(), true)[0]),
            Arrays.stream(roleMap.getDeny()))
        .collect(
            Collectors.toSet());
    //If no usernames are either denied or lack view then all users can view the app
    return usernamesToSendEmail.stream().noneMatch((u -> denyUsernames.contains(u) || !viewerUsernames.contains(u)));
  }


  /**
   * Returns and array of the usernames of the passed in list of user uuids
   * @param extendedUserService service used to resolve the user uuids
   * @param userUuids Uuids of the users you want to get the usernames from.
   * @return Array of usernames. Uuids that are not valid are skipped.
   */
  public static String[] getUsernamesFromUserUuids(ExtendedUserService extendedUserService, Set<String> userUuids) {
    // Usernames and validity come back as parallel arrays, so index i of one matches index i of
    // the other.
    UsernamesValidity usernamesValidity = extendedUserService.getUsernamesValidityByUuid(userUuids.toArray(new String[0]));
    String[] usernameResults = usernamesValidity.getUsernames();
    boolean[] usernameValidity = usernamesValidity.getValidity();
    return IntStream.range(0, usernameResults.length)
        .filter(i -> usernameValidity[i])
        .mapToObj(i -> usernameResults[i]).toArray(String[]::new);
  }

  /**
   * Returns a String[] containing the usernames of the user group uuuids provided,
   * ignores groups that are not successfully resolved (empty, invalid, etc)..
   * @param serviceContext ServiceContext for user calling function (likely system admin)
   * @param groupUuids groupUuids to get the usernames from
   * @return String[] containing the usernames of the user group uuuids provided.
   * @throws InvalidGroupException If one of the designated groups is invalid
   * @throws PrivilegeException If the service account does not have privilege to view the group
   */
  public static String[] getUsernamesFromGroupUuids(ServiceContext serviceContext, Set<String> groupUuids)
      throws InvalidGroupException, PrivilegeException {
    ExtendedGroupService extendedGroupService = (ExtendedGroupService) ServiceLocator.getService(
        serviceContext, "personalization-extended-group-service");
    UserGroupConverterToUuid userGroupConverterToUuid = new UserGroupConverterToUuidImpl(() -> serviceContext);
    // Group uuids that do not convert to an id are absent from the key set and are skipped.
    Collection<Long> groupIds = userGroupConverterToUuid.getGroupIdsFromUuids(groupUuids).keySet();
    return extendedGroupService.getMemberUsernamesUnlimitedFlatten(groupIds.toArray(new Long[0]), true)[0];
  }

  /**
   * @param extendedUserService ExtendedUserService needed to get system admins
   * @return usernames of all active system admins
   */
  private static String[] getSysAdminUsernames(ExtendedUserService extendedUserService) {
    // A null page yields no usernames, which can leave the recipient list empty.
    ResultPage sysAdminUsersResultPage = extendedUserService.findActiveSystemAdminsPaging(false, 0, -1, User.SORT_BY_ID, Constants.SORT_ORDER_ASCENDING);
    if (sysAdminUsersResultPage == null) {
      return new String[0];
    } else {
      return Arrays.stream(sysAdminUsersResultPage.getResults()).map((user -> ((User)user).getUsername())).toArray(String[]::new);
    }
  }

  /**
   * Sends the alert email through PNS (portal notification service)
   * Truncates long process model/activity names to a reasonable preset max length as the email alert templates
   * generally accept a fixed max line length. Using lower # bytes in case of multi-byte characters.
   * @param pns notification service used to send the email
   * @param usernames Usernames of users to send emails to.
   * @param digestEmailData list of error objects
   * @param activityLink Link pointing to the "view all in activity" section
   * @throws InvalidNotificationTypeException
   */
  public void sendEmailNotification(PortalNotificationService pns,
                                    String[] usernames,
                                    DigestEmailData digestEmailData,
                                    String activityLink) throws InvalidNotificationTypeException {
    // The five lists below are filled in the same loop, so position i in each describes the same
    // map entry, in the map's iteration order.
    Map<ErrorAggregationKey, ErrorAggregationValue> nodeErrorMap = digestEmailData.getNodeErrorAggregationMapForEmail();
    List<String> processUuids = new ArrayList<>();
    List<String> errorMessages = new ArrayList<>();
    List<Integer> errorCounts = new ArrayList<>();
    List<LocaleString> nodeNames = new ArrayList<>();
    List<LocaleString> processNames = new ArrayList<>();

    // Names are cut to MAX_NAME_LENGTH characters plus the suffix, so at most 153 characters.
    LocaleString processModelName = truncateLocaleString(emailQueryService.getActorDefinitionName(digestEmailData.getProcessModelUuid()), MAX_NAME_LENGTH);

    for (Map.Entry<ErrorAggregationKey, ErrorAggregationValue> entry: nodeErrorMap.entrySet()) {
      LocaleString nodeName = emailQueryService.getActorDefinitionName(entry.getKey().nodeDefinitionUuid());
      LocaleString processName = emailQueryService.getProcessName(entry.getValue().getProcessUuid());
      processUuids.add(entry.getValue().getProcessUuid());
      errorCounts.add(entry.getValue().getErrorCount());
      // Messages are cut to 200 characters plus "...", giving at most 203 characters.
      errorMessages.add(truncate(entry.getKey().errorMessage(), MAX_ERROR_MESSAGE_LENGTH));
      nodeNames.add(truncateLocaleString(nodeName, MAX_NAME_LENGTH));
      processNames.add(truncateLocaleString(processName, MAX_NAME_LENGTH));
    }

    Map<String, Object> notificationAttributes = new HashMap<>();
    notificationAttributes.put(PROCESS_MODEL_NAME, processModelName);
    notificationAttributes.put(PROCESS_MODEL_UUID, digestEmailData.getProcessModelUuid());
    notificationAttributes.put(PROCESS_NAME, processNames);
    notificationAttributes.put(PROCESS_UUID, processUuids);
    notificationAttributes.put(NODE_NAME, nodeNames);
    notificationAttributes.put(ERROR_MESSAGE, errorMessages);
    notificationAttributes.put(COUNT, errorCounts);
    notificationAttributes.put(TOTAL_COUNT, digestEmailData.getTotalErrorCount());
    // Start of defer mode gives ENTERING_DIGEST_MODE, later deferred digests give DIGEST_MODE, and
    // otherwise NORMAL_MODE is used.
    int emailDisplayMode = digestEmailData.isInDeferMode() ?
        (digestEmailData.isStartOfDeferMode() ? EmailDisplayMode.ENTERING_DIGEST_MODE.getCode() : EmailDisplayMode.DIGEST_MODE.getCode()) :
            EmailDisplayMode.NORMAL_MODE.getCode();
    notificationAttributes.put(DISPLAY_MODE, emailDisplayMode);
    notificationAttributes.put(ACTIVITY_LINK, activityLink);

    // No group ids are passed, because groups were already expanded into usernames.
    pns.notify(
        usernames,
        new Long[0],
        AUTOSCALE_APPLICATION,
        AUTOSCALE_RUNTIME_EXCEPTION_BATCHED_TYPE,
        notificationAttributes
    );
  }

  /**
   * Null-or-empty values are returned as the same instance. Otherwise a new LocaleString is built,
   * with each locale's text truncated separately. A value without locales is truncated as a single
   * string.
   */
  private static LocaleString truncateLocaleString(LocaleString localeString, int maxLength) {
    if (localeString.isNullOrEmpty()) {
      return localeString;
    }
    LocaleString truncatedLocaleString = new LocaleString();
    if (localeString.getLocales().isEmpty()) {
      truncatedLocaleString.put(truncate(localeString.toString(), maxLength));
    } else {
      localeString.getLocales().forEach(locale -> truncatedLocaleString.put(locale, truncate(localeString.get(locale), maxLength)));
    }
    return truncatedLocaleString;
  }

  /**
   * Length is counted in Java chars. Null and strings of maxLength or less pass through unchanged.
   * Example: 205 chars with max 200 become 200 chars plus "...".
   */
  private static String truncate(String input, int maxLength) {
    if (input == null || input.length() <= maxLength) {
      return input;
    }
    return input.substring(0, maxLength) + TRUNCATION_SUFFIX;
  }

  /**
   * Writes a human-friendly format of the email to the log if debugging is enabled at the debug level
   * @param usernamesToSendEmail The usernames to send an email to.
   * @param digestEmailData alert email data which is sent to the user
   * @param extendedUserService to be used for getting the user uuids
   */
  private void writeToLog(List<String> usernamesToSendEmail, DigestEmailData digestEmailData, ExtendedUserService extendedUserService) {
    // Both lookups run even when debug logging is off.
    String processModelUuid = digestEmailData.getProcessModelUuid();
    Map<ErrorAggregationKey, ErrorAggregationValue>  errors = digestEmailData.getNodeErrorAggregationMapForEmail();
    if (LOG.isDebugEnabled()) {
      StringBuilder logMessage = new StringBuilder("\n\n"); // For better readability
      logMessage.append("Sending Autoscale Alert email. \n");
      logMessage.append("Users emailed: ");
      // Usernames are logged as user uuids by looking each one up.
      logMessage.append(
          usernamesToSendEmail.stream().map(extendedUserService::getUuidByUsername).collect(Collectors.joining(", ")));
      logMessage.append("\n");

      if (digestEmailData.isInDeferMode()) {
        logMessage.append(" **** Emails currently being deferred. Showing errors").append(
            getAggregationPeriodString(digestEmailData)).append(" **** \n");
      }
      logMessage.append("Process Model: ").append(processModelUuid).append("\n");
      logMessage.append("Total Errors : ").append(String.format("%8d", digestEmailData.getTotalErrorCount())).append(
          "\n\n");
  
      // Columns are padded to a minimum width only. Longer uuids and the full, untruncated error
      // messages widen their rows.
      String header = String.format("%-40s || %6s || %-60s", "Node Definition UUID", "Errors", "Error Message");
      logMessage.append(header).append("\n");
      logMessage.append("=".repeat(header.length())).append("\n");
  
      // Build table rows
      for (Map.Entry<ErrorAggregationKey, ErrorAggregationValue> error : errors.entrySet()) {
        String row = String.format("%-40s || %6d || %-60s",
            error.getKey().nodeDefinitionUuid(),
            error.getValue().getErrorCount(),
            error.getKey().errorMessage());
        logMessage.append(row).append("\n");
      }
      logMessage.append("End of email.\n");

      LOG.debug(logMessage.toString());
    }
  }

  /**
   * Uses interval notation "(from,until]": the start is exclusive and the end is inclusive. Equal
   * bounds are shown as a single instant.
   */
  private String getAggregationPeriodString(DigestEmailData digestEmailData) {
    if (!digestEmailData.isInDeferMode()) {
      return "";
    }

    if (digestEmailData.getActualDeferFromExclusive().equals(digestEmailData.getActualDeferUntil())) {
      return " aggregated at " + digestEmailData.getActualDeferUntil();
    }

    return " aggregated between " +
        "(" + digestEmailData.getActualDeferFromExclusive() +
        "," + digestEmailData.getActualDeferUntil() + "]";
  }
}
