/*
 * Evaluates people functions on one server that runs as the settings' user, and compares the
 * printed results, including error messages returned as text. Lists print joined by "; ", and
 * paged results print their paging info, total count and identifiers. The last test starts its own
 * servers as alice and then as bob, to show that a private group's members are visible only to its
 * members.
 */
package com.torneno.expr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The people functions from the start, on the shipped people directory: group types 1 Department
 * and 2 Team; groups 1 "Sales" (alice), 2 "West Coast" nested in 1 (bob, carol; private) and
 * 3 "Sales" (carol, administrator); the settings' user is administrator.
 */
class PeopleFunctionsTest {
  /**
   * Includes its own quotes so it can be pasted in as a text literal. The results below (alice and
   * bob true, administrator false) match group 1 together with its nested group 2.
   */
  private static final String SALES_UUID = "\"0b7e5a7c-1c1e-4c52-9a51-5a1e5d0c0001\"";
  private static ExpressionServerMain server;

  @BeforeAll
  static void start() throws Exception {
    server = new ExpressionServerMain(ExpressionServerMain.loadSettings(null));
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void groupsByNameFindsGroupsOfTheName() {
    // Two groups share the name Sales, so both ids come back.
    assertEquals("1; 3", server.evaluate("groupsByName(\"Sales\")"));
    // A name with no match gives an empty result, not an error.
    assertEquals("", server.evaluate("groupsByName(\"Marketing\")"));
    // The trailing asterisk matches names by prefix.
    assertEquals("2", server.evaluate("groupsByName(\"West*\")"));
    assertEquals("groupsByName takes one group name, but was given 2", server.evaluate("groupsByName({\"a\", \"b\"})"));
  }

  @Test
  void groupsByTypePagesTheGroupsOfTheType() {
    // Defaults are start 1, batch 1000, groupName ascending. "Sales" sorts before "West Coast", so
    // 3 comes before 2.
    assertEquals("[startIndex=1, batchSize=1000, sort=[field=groupName, ascending=true], totalCount=2, data=3; 2, "
        + "identifiers=3; 2]", server.evaluate("groupsByType(2)"));
    // Descending, the order is 2, 3. Starting at index 2 with a batch of 1 leaves only 3, while
    // totalCount stays 2.
    assertEquals("[startIndex=2, batchSize=1, sort=[field=groupName, ascending=false], totalCount=2, data=3, "
        + "identifiers=3]", server.evaluate("groupsByType(2, a!pagingInfo(2, 1, a!sortInfo(\"groupName\", false)))"));
    assertEquals("groupsByType: the group type 9 does not exist", server.evaluate("groupsByType(9)"));
  }

  @Test
  void groupMembersListsDirectAndNestedMembers() {
    // Groups sort before users. The nested group 2 counts as a member, and its users bob and carol
    // are listed beside alice, for a total of 4.
    assertEquals("[startIndex=1, batchSize=100, sort=[field=groupName, ascending=true]; [field=username, ascending=true], "
        + "totalCount=4, data=2; alice; bob; carol, identifiers=2; alice; bob; carol]", server.evaluate("groupMembers(1)"));
    // With true and USER, only alice remains, the one user placed directly in group 1.
    assertEquals("[startIndex=1, batchSize=100, sort=[field=username, ascending=true], totalCount=1, data=alice, "
        + "identifiers=alice]", server.evaluate("groupMembers(1, true, \"USER\")"));
    assertEquals("groupMembers: the group 99 does not exist", server.evaluate("groupMembers(99)"));
  }

  @Test
  void groupMembersPagesThroughGroupsThenUsers() {
    // Over the full order 2, alice, bob, carol, starting at index 2 with a batch of 2 gives alice
    // and bob.
    assertEquals("[startIndex=2, batchSize=2, sort=[field=groupName, ascending=true]; [field=username, ascending=true], "
        + "totalCount=4, data=alice; bob, identifiers=alice; bob]", server.evaluate("groupMembers(1, false, \"ALL\", a!pagingInfo(2, 2))"));
    assertEquals("groupMembers: there is no field nothing to sort group members by",
        server.evaluate("groupMembers(1, pagingInfo: a!pagingInfo(sort: a!sortInfo(\"nothing\")))"));
    assertEquals("The startIndex of the pagingInfo must be 1 or more, but was 0",
        server.evaluate("groupMembers(1, pagingInfo: a!pagingInfo(0, 5))"));
  }

  @Test
  void isUserMemberOfGroupCountsNestedGroups() {
    // bob belongs to group 1 only through group 2, which is nested in it.
    assertEquals("true", server.evaluate("isUserMemberOfGroup(\"bob\", 1)"));
    assertEquals("false", server.evaluate("isUserMemberOfGroup(\"alice\", 2)"));
    // false, although alice is in group 1, because she is not in group 3.
    assertEquals("false", server.evaluate("isUserMemberOfGroup(\"alice\", {1, 3}, true)"));
    assertEquals("false", server.evaluate("isUserMemberOfGroup(\"bob\", {-1}, true)"));
    // An unknown user gives false, not an error.
    assertEquals("false", server.evaluate("isUserMemberOfGroup(\"nobody\", 1)"));
    assertEquals("isUserMemberOfGroup: the username parameter must be a User or text, but was of type Number (Integer)",
        server.evaluate("isUserMemberOfGroup(5, 1)"));
  }

  @Test
  void doesGroupExistTellsExistingGroups() {
    assertEquals("true", server.evaluate("doesGroupExist(2)"));
    // A list of ids gives one answer per id.
    assertEquals("true; false", server.evaluate("doesGroupExist({3, 99})"));
    assertEquals("doesGroupExist: the groupId parameter must be a Group or a number, but was of type Text",
        server.evaluate("doesGroupExist(\"two\")"));
  }

  @Test
  void groupsForUserAsksForOthersAndReadsTheCurrentUsersCredentials() {
    // carol is placed in 2 and 3. Group 1 appears because 2 is nested in it.
    assertEquals("1; 2; 3", server.evaluate("groupsForUser(\"carol\")"));
    // Both of carol's direct groups are of type 2.
    assertEquals("2; 3", server.evaluate("groupsForUser(\"carol\", false, 2)"));
    assertEquals("2; 3", server.evaluate("groupsForUser(username: \"carol\", groupTypes: 2)"));
    // With true, only bob's direct group 2 is returned, not group 1, which contains it.
    assertEquals("2", server.evaluate("groupsForUser(\"bob\", true)"));
    assertEquals("3", server.evaluate("groupsForUser(\"administrator\", true)"));
    assertEquals("Invalid user: nobody", server.evaluate("groupsForUser(\"nobody\")"));
    assertEquals("groupsForUser: the groupTypes parameter holds a group type that does not exist",
        server.evaluate("groupsForUser(\"carol\", false, 7)"));
  }

  @Test
  void areUsersMembersOfGroupAnswersForEachUser() {
    assertEquals("true; true; false", server.evaluate("areUsersMembersOfGroup({\"alice\", \"bob\", \"administrator\"}, " + SALES_UUID + ")"));
    // One unknown name makes the whole call fail, rather than giving false for that user.
    assertEquals("Exception while trying to determine bulk group membership.Null or invalid usernames are not supported.",
        server.evaluate("areUsersMembersOfGroup({\"alice\", \"nobody\"}, " + SALES_UUID + ")"));
  }

  @Test
  void membersOfAPrivateGroupAreSeenOnlyByItsMembers() throws Exception {
    Properties settings = ExpressionServerMain.loadSettings(null);
    // Each server is closed by its try-with-resources before the next one starts, running as bob.
    settings.setProperty("user.name", "alice");
    try (ExpressionServerMain asAlice = new ExpressionServerMain(settings)) {
      // alice is not in the private group 2.
      assertEquals("groupMembers: insufficient privileges to see the members of the group 2",
          asAlice.evaluate("groupMembers(2)"));
      assertEquals("1", asAlice.evaluate("groupsForUser(\"alice\")"));
    }
    settings.setProperty("user.name", "bob");
    try (ExpressionServerMain asBob = new ExpressionServerMain(settings)) {
      // bob is a member of group 2, so the same call succeeds for him.
      assertEquals("[startIndex=1, batchSize=100, sort=[field=username, ascending=true], totalCount=2, data=bob; carol, "
          + "identifiers=bob; carol]", asBob.evaluate("groupMembers(2, memberType: \"USER\")"));
    }
  }
}
