package com.torneno.ag;

import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ResultPage;

/**
 * The personalization engine's service of users, with what the server uses beyond the public API.
 * Users are named by username and by uuid.
 */
public interface ExtendedUserService {

  /** The uuid of the user, or null when there is no such user. */
  String getUuidByUsername(String username);

  /** For each uuid, the username of its user and whether there is one. */
  UsernamesValidity getUsernamesValidityByUuid(String[] userUuids);

  /** For each uuid, its user's {@code UserProfile} with result code 1, or null with result code 0 when there is none. */
  ResultList getUsersListFromUuidsSafe(String[] userUuids);

  /**
   * The active system administrators, as {@code UserProfile}s, paged like
   * {@link ExtendedGroupService}'s members; service accounts only when asked for.
   */
  ResultPage findActiveSystemAdminsPaging(boolean includeServiceAccounts, int startIndex, int batchSize,
      Integer sortField, Integer sortOrder);
}
