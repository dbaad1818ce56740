// Stand-in for the personalization engine (the product's server of users, groups and group
// types): its directory, kept in memory and loaded from a data file named in the settings.
package com.torneno.stubs.personalization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Users, groups and group types, read from a properties file:
 * <pre>
 * groupType.ID = name
 * user.USERNAME.uuid / .firstName / .middleName / .lastName / .email, .sysAdmin = true for system
 *   administrators, .active = false for a deactivated user
 * group.ID.name / .uuid / .type (a group type id) / .parent (a group id; none for a top group)
 *   / .members and .admins (usernames, separated by commas)
 *   / .security = PUBLIC, or PRIVATE: members seen only by the group's members, its administrators
 *     and system administrators
 * </pre>
 * A group's member groups are the groups whose parent it is.
 */
public class PeopleDirectory {

  /** A user of the directory. */
  public static final class UserEntry {
    final String username;
    final String uuid;
    final String firstName;
    final String middleName;
    final String lastName;
    final String email;
    final boolean sysAdmin;
    final boolean active;

    UserEntry(String username, Properties data) {
      String prefix = "user." + username + ".";
      this.username = username;
      this.uuid = data.getProperty(prefix + "uuid", "").trim();
      this.firstName = data.getProperty(prefix + "firstName", "");
      this.middleName = data.getProperty(prefix + "middleName", "");
      this.lastName = data.getProperty(prefix + "lastName", "");
      this.email = data.getProperty(prefix + "email", "");
      this.sysAdmin = Boolean.parseBoolean(data.getProperty(prefix + "sysAdmin"));
      this.active = !"false".equalsIgnoreCase(data.getProperty(prefix + "active", "true").trim());
    }

    String displayName() {
      return (firstName + " " + lastName).trim();
    }
  }

  /** A group of the directory. */
  public static final class GroupEntry {
    final long id;
    final String uuid;
    final String name;
    final long typeId;
    final Long parentId;
    final Set<String> members;
    final Set<String> admins;
    final boolean restricted;

    GroupEntry(long id, Properties data) {
      String prefix = "group." + id + ".";
      String parent = data.getProperty(prefix + "parent", "").trim();
      this.id = id;
      this.uuid = data.getProperty(prefix + "uuid", "").trim();
      this.name = data.getProperty(prefix + "name", "").trim();
      this.typeId = Long.parseLong(data.getProperty(prefix + "type", "").trim());
      this.parentId = parent.isEmpty() ? null : Long.valueOf(parent);
      this.members = names(data.getProperty(prefix + "members"));
      this.admins = names(data.getProperty(prefix + "admins"));
      this.restricted = "PRIVATE".equalsIgnoreCase(data.getProperty(prefix + "security", "PUBLIC").trim());
    }

    private static Set<String> names(String list) {
      Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      if (list != null) {
        Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(names::add);
      }
      return names;
    }
  }

  private final Map<Long, String> groupTypes = new TreeMap<>();
  private final Map<String, UserEntry> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Map<Long, GroupEntry> groups = new TreeMap<>();

  PeopleDirectory(Properties data) {
    for (String key : data.stringPropertyNames()) {
      String[] parts = key.split("\\.");
      if (parts[0].equals("groupType") && parts.length == 2) {
        groupTypes.put(Long.valueOf(parts[1]), data.getProperty(key).trim());
      } else if (parts[0].equals("user") && parts.length >= 3) {
        String username = key.substring("user.".length(), key.lastIndexOf('.'));
        users.computeIfAbsent(username, u -> new UserEntry(u, data));
      } else if (parts[0].equals("group") && parts.length == 3) {
        groups.computeIfAbsent(Long.valueOf(parts[1]), id -> new GroupEntry(id, data));
      }
    }
    for (GroupEntry group : groups.values()) {
      check(groupTypes.containsKey(group.typeId), group, "type " + group.typeId);
      check(group.parentId == null || groups.containsKey(group.parentId), group, "parent " + group.parentId);
      for (String username : union(group.members, group.admins)) {
        check(users.containsKey(username), group, "user " + username);
      }
    }
  }

  /** The directory of the data file at the location: a file path, else a resource on the class path. */
  public static PeopleDirectory load(String location) throws IOException {
    Properties data = new Properties();
    Path path = Path.of(location);
    try (InputStream in = Files.isRegularFile(path)
        ? Files.newInputStream(path) : PeopleDirectory.class.getClassLoader().getResourceAsStream(location)) {
      if (in == null) {
        throw new IOException("No people directory data file at " + location);
      }
      data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    return new PeopleDirectory(data);
  }

  private static void check(boolean known, GroupEntry group, String what) {
    if (!known) {
      throw new IllegalStateException("The group " + group.id + " of the people directory names an unknown " + what);
    }
  }

  private static Set<String> union(Set<String> a, Set<String> b) {
    Set<String> union = new LinkedHashSet<>(a);
    union.addAll(b);
    return union;
  }

  UserEntry user(String username) {
    return username == null ? null : users.get(username);
  }

  UserEntry userByUuid(String uuid) {
    return users.values().stream().filter(u -> !u.uuid.isEmpty() && u.uuid.equals(uuid)).findFirst().orElse(null);
  }

  Collection<UserEntry> users() {
    return users.values();
  }

  GroupEntry group(Long id) {
    return id == null ? null : groups.get(id);
  }

  GroupEntry groupByUuid(String uuid) {
    return groups.values().stream().filter(g -> g.uuid.equals(uuid)).findFirst().orElse(null);
  }

  Collection<GroupEntry> groups() {
    return groups.values();
  }

  String groupTypeName(Long typeId) {
    return groupTypes.get(typeId);
  }

  /** The groups whose parent is the group. */
  List<GroupEntry> childGroups(long groupId) {
    return groups.values().stream()
        .filter(g -> g.parentId != null && g.parentId == groupId).collect(Collectors.toList());
  }

  /** The groups nested in the group, at any depth. */
  List<GroupEntry> nestedGroups(long groupId) {
    List<GroupEntry> nested = new ArrayList<>();
    for (GroupEntry child : childGroups(groupId)) {
      nested.add(child);
      nested.addAll(nestedGroups(child.id));
    }
    return nested;
  }

  /** The usernames of the members of the group and of the groups nested in it; none for no such group. */
  public Set<String> memberUsernames(Long groupId) {
    Set<String> usernames = new LinkedHashSet<>();
    GroupEntry group = group(groupId);
    if (group != null) {
      usernames.addAll(group.members);
      nestedGroups(group.id).forEach(g -> usernames.addAll(g.members));
    }
    return usernames;
  }

  /** The e-mail address of the user, or null when there is no such user. */
  public String email(String username) {
    UserEntry user = user(username);
    return user == null ? null : user.email;
  }

  /** The ids of the groups the user is a member of: directly, or through a group nested in them. */
  Set<Long> memberGroupIds(String username) {
    Set<Long> ids = new TreeSet<>();
    for (GroupEntry group : groups.values()) {
      // the group, and the groups it is nested in
      for (GroupEntry g = group.members.contains(username) ? group : null; g != null && ids.add(g.id); ) {
        g = group(g.parentId);
      }
    }
    return ids;
  }

  /** The ids of the groups the user administers. */
  Set<Long> adminGroupIds(String username) {
    return groups.values().stream().filter(g -> g.admins.contains(username))
        .map(g -> g.id).collect(Collectors.toCollection(TreeSet::new));
  }
}
