// Stand-in for the personalization engine's group service (com.torneno.ag.ExtendedGroupService):
// answers from the in-memory PeopleDirectory, as the current user of the settings.
package com.torneno.stubs.personalization;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.stubs.personalization.PeopleDirectory.GroupEntry;
import com.torneno.stubs.personalization.PeopleDirectory.UserEntry;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.Credentials;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.UnsupportedRoleException;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The group service of the people directory, called by the settings' user. */
public class InMemoryGroupService implements ExtendedGroupService {
  private static final Comparator<String> TEXT = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

  private final PeopleDirectory directory;
  private final String currentUsername;

  public InMemoryGroupService(PeopleDirectory directory, String currentUsername) {
    this.directory = directory;
    this.currentUsername = currentUsername;
  }

  @Override
  public Long[][] getGroupsByName(String[] groupNames) {
    Long[][] ids = new Long[groupNames.length][];
    for (int i = 0; i < groupNames.length; i++) {
      Pattern pattern = namePattern(groupNames[i]);
      ids[i] = directory.groups().stream().filter(g -> pattern.matcher(g.name).matches())
          .map(g -> g.id).toArray(Long[]::new);
    }
    return ids;
  }

  /** The name as a pattern: * any text, ? any character, [..] one of the characters within. */
  private static Pattern namePattern(String name) {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      int close = c == '[' ? name.indexOf(']', i + 2) : -1;
      if (c == '*') {
        regex.append(".*");
      } else if (c == '?') {
        regex.append('.');
      } else if (close > 0) {
        regex.append('[');
        name.substring(i + 1, close).chars().forEach(ch -> regex.append('\\').append((char) ch));
        regex.append(']');
        i = close;
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
  }

  @Override
  public ResultPage getGroupsOfTypePaging(Long groupTypeId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupTypeException {
    if (directory.groupTypeName(groupTypeId) == null) {
      throw new InvalidGroupTypeException("No group type " + groupTypeId);
    }
    List<GroupEntry> groups = directory.groups().stream()
        .filter(g -> g.typeId == groupTypeId).collect(Collectors.toList());
    return groupPage(groups, startIndex, batchSize, sortField, sortOrder);
  }

  @Override
  public ResultPage getMemberGroupsDirectPaging(Long groupId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupException, PrivilegeException {
    return groupPage(directory.childGroups(visibleGroup(groupId).id), startIndex, batchSize, sortField, sortOrder);
  }

  @Override
  public ResultPage getMemberGroupsPaging(Long groupId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupException, PrivilegeException {
    return groupPage(directory.nestedGroups(visibleGroup(groupId).id), startIndex, batchSize, sortField, sortOrder);
  }

  @Override
  public ResultPage getMemberUsersDirectPaging(Long groupId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupException, PrivilegeException {
    return userPage(directory, visibleGroup(groupId).members, startIndex, batchSize, sortField, sortOrder);
  }

  @Override
  public ResultPage getMemberUsersPaging(Long groupId, int startIndex, int batchSize, int sortField, int sortOrder)
      throws InvalidGroupException, PrivilegeException {
    return userPage(directory, directory.memberUsernames(visibleGroup(groupId).id), startIndex, batchSize, sortField,
        sortOrder);
  }

  @Override
  public String[][] getMemberUsernamesUnlimitedFlatten(Long[] groupIds, boolean flatten)
      throws InvalidGroupException, PrivilegeException {
    List<Set<String>> members = new ArrayList<>();
    for (Long groupId : groupIds) {
      members.add(directory.memberUsernames(visibleGroup(groupId).id));
    }
    if (flatten) {
      Set<String> all = new LinkedHashSet<>();
      members.forEach(all::addAll);
      members = List.of(all);
    }
    return members.stream().map(m -> m.toArray(new String[0])).toArray(String[][]::new);
  }

  /** The group, when it exists and the current user may see its members. */
  private GroupEntry visibleGroup(Long groupId) throws InvalidGroupException, PrivilegeException {
    GroupEntry group = directory.group(groupId);
    if (group == null) {
      throw new InvalidGroupException("No group " + groupId);
    }
    UserEntry current = directory.user(currentUsername);
    if (group.restricted && !(current != null && (current.sysAdmin || group.admins.contains(current.username)
        || directory.memberGroupIds(current.username).contains(group.id)))) {
      throw new PrivilegeException("The members of the group " + groupId + " are private to " + currentUsername);
    }
    return group;
  }

  private ResultPage groupPage(List<GroupEntry> groups, int startIndex, int batchSize, int sortField, int sortOrder) {
    Function<GroupEntry, String> parentName = g -> g.parentId == null ? null : directory.group(g.parentId).name;
    Map<Integer, Comparator<GroupEntry>> sorts = Map.of(
        Group.SORT_BY_GROUP_NAME, Comparator.comparing(g -> g.name, TEXT),
        Group.SORT_BY_PARENT_NAME, Comparator.comparing(parentName, TEXT),
        Group.SORT_BY_GROUPTYPE_NAME, Comparator.comparing(g -> directory.groupTypeName(g.typeId), TEXT),
        Group.SORT_BY_ID, Comparator.comparing(g -> g.id),
        Group.SORT_BY_PARENT_ID, Comparator.comparing(g -> g.parentId, Comparator.nullsFirst(Comparator.naturalOrder())));
    List<GroupEntry> page = page(groups, sorts.get(sortField), sortField, sortOrder, startIndex, batchSize);
    return new ResultPage(page.stream().map(g -> new Group(g.id)).toArray(Group[]::new), groups.size());
  }

  /** The directory's users of the usernames, as a page of {@code UserProfile}s; a user's id is its username. */
  static ResultPage userPage(PeopleDirectory directory, Collection<String> usernames, int startIndex, int batchSize,
      int sortField, int sortOrder) {
    Map<Integer, Comparator<UserEntry>> sorts = Map.of(
        User.SORT_BY_USERNAME, Comparator.comparing(u -> u.username, TEXT),
        User.SORT_BY_ID, Comparator.comparing(u -> u.username, TEXT),
        User.SORT_BY_DISPLAYNAME, Comparator.comparing(UserEntry::displayName, TEXT),
        User.SORT_BY_FIRSTNAME, Comparator.comparing(u -> u.firstName, TEXT),
        User.SORT_BY_LASTNAME, Comparator.comparing(u -> u.lastName, TEXT),
        User.SORT_BY_MIDDLENAME, Comparator.comparing(u -> u.middleName, TEXT),
        User.SORT_BY_EMAIL, Comparator.comparing(u -> u.email, TEXT));
    List<UserEntry> users = usernames.stream().map(directory::user).collect(Collectors.toList());
    List<UserEntry> page = page(users, sorts.get(sortField), sortField, sortOrder, startIndex, batchSize);
    return new ResultPage(page.stream().map(u -> new UserProfile(u.username, u.uuid)).toArray(UserProfile[]::new), users.size());
  }

  /** The items sorted, from the 0-based start index, at most batch size of them (all when -1). */
  private static <T> List<T> page(List<T> items, Comparator<T> sort, int sortField, int sortOrder, int startIndex, int batchSize) {
    if (sort == null) {
      throw new UnsupportedOperationException("The people directory holds no field " + sortField + " to sort by");
    }
    int from = Math.min(startIndex, items.size());
    int to = batchSize < 0 ? items.size() : (int) Math.min(items.size(), (long) from + batchSize);
    return items.stream().sorted(sortOrder == Constants.SORT_ORDER_DESCENDING ? sort.reversed() : sort)
        .collect(Collectors.toList()).subList(from, to);
  }

  @Override
  public boolean doesGroupExist(Long groupId) {
    return directory.group(groupId) != null;
  }

  @Override
  public Long[] getGroupIdsByUuids(String[] groupUuids) {
    Long[] groupIds = new Long[groupUuids.length];
    for (int i = 0; i < groupUuids.length; i++) {
      GroupEntry group = directory.groupByUuid(groupUuids[i]);
      groupIds[i] = group == null ? null : group.id;
    }
    return groupIds;
  }

  @Override
  public boolean[] isUserMemberOfGroups(String username, Long[] groupIds) throws InvalidUserException {
    Set<Long> memberGroups = directory.memberGroupIds(existingUser(username).username);
    boolean[] isMember = new boolean[groupIds.length];
    for (int i = 0; i < groupIds.length; i++) {
      isMember[i] = memberGroups.contains(groupIds[i]);
    }
    return isMember;
  }

  @Override
  public boolean[][] areUsersMembersOfGroups(String[] usernames, String[] groupUuids)
      throws InvalidUserException, InvalidGroupException {
    if (usernames == null || groupUuids == null) {
      throw new InvalidUserException("No usernames or groups given");
    }
    Long[] groupIds = new Long[groupUuids.length];
    for (int i = 0; i < groupUuids.length; i++) {
      GroupEntry group = directory.groupByUuid(groupUuids[i]);
      if (group == null) {
        throw new InvalidGroupException("No group of uuid " + groupUuids[i]);
      }
      groupIds[i] = group.id;
    }
    boolean[][] isMember = new boolean[usernames.length][];
    for (int i = 0; i < usernames.length; i++) {
      isMember[i] = isUserMemberOfGroups(usernames[i], groupIds);
    }
    return isMember;
  }

  @Override
  public Long[] getGroupIdsForUserByRole(String username, int role)
      throws UnsupportedRoleException, InvalidUserException {
    UserEntry user = existingUser(username);
    if (role == USER_ROLE_MEMBER) {
      return directory.memberGroupIds(user.username).toArray(new Long[0]);
    } else if (role == USER_ROLE_ADMINISTRATOR) {
      return directory.adminGroupIds(user.username).toArray(new Long[0]);
    }
    throw new UnsupportedRoleException("No role " + role);
  }

  private UserEntry existingUser(String username) throws InvalidUserException {
    UserEntry user = directory.user(username);
    if (user == null) {
      throw new InvalidUserException("No user " + username);
    }
    return user;
  }

  @Override
  public Credentials getCachedCredentials() {
    return new Credentials(directory.memberGroupIds(currentUsername), directory.adminGroupIds(currentUsername));
  }

  @Override
  public Long[] getGroupTypeForGroup(Long[] groupIds) throws InvalidGroupException {
    Long[] typeIds = new Long[groupIds.length];
    for (int i = 0; i < groupIds.length; i++) {
      GroupEntry group = directory.group(groupIds[i]);
      if (group == null) {
        throw new InvalidGroupException("No group " + groupIds[i]);
      }
      typeIds[i] = group.typeId;
    }
    return typeIds;
  }
}
