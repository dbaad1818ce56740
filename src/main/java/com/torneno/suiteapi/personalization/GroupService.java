package com.torneno.suiteapi.personalization;

import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

/** The personalization engine's service of groups, as the product's API offers it. */
public interface GroupService {
  /** The roles a user can have in a group. */
  int USER_ROLE_MEMBER = 0;
  /**
   * Role codes are plain ints, 0 and 1, so any int compiles where a role is expected; only these
   * two are defined here.
   */
  int USER_ROLE_ADMINISTRATOR = 1;

  /**
   * For each user, whether the user is a member of each group (directly or through a group nested
   * in it): result[user][group].
   */
  boolean[][] areUsersMembersOfGroups(String[] usernames, String[] groupUuids)
      throws InvalidUserException, InvalidGroupException;
}
