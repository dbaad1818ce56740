// Stand-in for the personalization engine's user service (com.torneno.ag.ExtendedUserService):
// answers from the in-memory PeopleDirectory.
package com.torneno.stubs.personalization;

import com.torneno.ag.ExtendedUserService;
import com.torneno.ag.UsernamesValidity;
import com.torneno.stubs.personalization.PeopleDirectory.UserEntry;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.personalization.UserProfile;

import java.util.List;
import java.util.stream.Collectors;

/** The user service of the people directory. The directory holds no service accounts. */
public class InMemoryUserService implements ExtendedUserService {
  private final PeopleDirectory directory;

  public InMemoryUserService(PeopleDirectory directory) {
    this.directory = directory;
  }

  @Override
  public String getUuidByUsername(String username) {
    UserEntry user = directory.user(username);
    return user == null || user.uuid.isEmpty() ? null : user.uuid;
  }

  @Override
  public UsernamesValidity getUsernamesValidityByUuid(String[] userUuids) {
    String[] usernames = new String[userUuids.length];
    boolean[] validity = new boolean[userUuids.length];
    for (int i = 0; i < userUuids.length; i++) {
      UserEntry user = directory.userByUuid(userUuids[i]);
      usernames[i] = user == null ? null : user.username;
      validity[i] = user != null;
    }
    return new UsernamesValidity(usernames, validity);
  }

  @Override
  public ResultList getUsersListFromUuidsSafe(String[] userUuids) {
    UserProfile[] profiles = new UserProfile[userUuids.length];
    Integer[] codes = new Integer[userUuids.length];
    for (int i = 0; i < userUuids.length; i++) {
      UserEntry user = directory.userByUuid(userUuids[i]);
      profiles[i] = user == null ? null : new UserProfile(user.username, user.uuid);
      codes[i] = user == null ? 0 : 1;
    }
    return new ResultList(profiles, codes);
  }

  @Override
  public ResultPage findActiveSystemAdminsPaging(boolean includeServiceAccounts, int startIndex, int batchSize,
      Integer sortField, Integer sortOrder) {
    List<String> admins = directory.users().stream().filter(u -> u.sysAdmin && u.active)
        .map(u -> u.username).collect(Collectors.toList());
    return InMemoryGroupService.userPage(directory, admins, startIndex, batchSize, sortField, sortOrder);
  }
}
