package com.torneno.ag;

import com.torneno.suiteapi.common.Credentials;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.UnsupportedRoleException;
import com.torneno.suiteapi.personalization.GroupService;

/**
 * The personalization engine's service of groups, with what the server uses beyond the public API.
 * Membership counts groups nested in a group: a member of a nested group is a member of the group.
 * Paged members take a 0-based start index, a batch size (-1 for all), a field to sort by (a
 * {@code Group.SORT_BY_*} or {@code User.SORT_BY_*}) and a {@code Constants.SORT_ORDER_*}; their
 * pages hold {@code Group}s or {@code UserProfile}s.
 */
public interface ExtendedGroupService extends GroupService {

  /** For each name, the ids of the groups of that name; * and ? are wildcards, [c] matches c. */
  Long[][] getGroupsByName(String[] groupNames);

  /**
   * The groups of the type, paged with the same arguments as the members: a 0-based start index, a
   * batch size (-1 for all), a sort field and a sort order. A type id that is not valid gives
   * InvalidGroupTypeException.
   */
  ResultPage getGroupsOfTypePaging(Long groupTypeId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupTypeException;

  /** The groups whose parent is the group. */
  ResultPage getMemberGroupsDirectPaging(Long groupId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupException, PrivilegeException;

  /** The groups nested in the group, at any depth. */
  ResultPage getMemberGroupsPaging(Long groupId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupException, PrivilegeException;

  /** The users who are members of the group itself. */
  ResultPage getMemberUsersDirectPaging(Long groupId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupException, PrivilegeException;

  /** The users who are members of the group or of a group nested in it. */
  ResultPage getMemberUsersPaging(Long groupId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupException, PrivilegeException;

  /**
   * Whether a group has the id. Unlike the paging calls, this declares no exception, so a missing
   * group gives false rather than InvalidGroupException.
   */
  boolean doesGroupExist(Long groupId);

  /** For each uuid, the id of its group, or null when there is none. */
  Long[] getGroupIdsByUuids(String[] groupUuids);

  /**
   * The usernames of the members of the groups and of the groups nested in them, at any depth: one
   * array per group, or, flattened, one array of them all (each username once).
   */
  String[][] getMemberUsernamesUnlimitedFlatten(Long[] groupIds, boolean flatten)
      throws InvalidGroupException, PrivilegeException;

  /** For each group, whether the user is a member of it. */
  boolean[] isUserMemberOfGroups(String username, Long[] groupIds) throws InvalidUserException;

  /** The ids of the groups in which the user has the role ({@code GroupService.USER_ROLE_*}). */
  Long[] getGroupIdsForUserByRole(String username, int role)
      throws UnsupportedRoleException, PrivilegeException, InvalidUserException;

  /** The groups of the current user. */
  Credentials getCachedCredentials();

  /** For each group, the id of its type. */
  Long[] getGroupTypeForGroup(Long[] groupIds) throws InvalidGroupException;
}
