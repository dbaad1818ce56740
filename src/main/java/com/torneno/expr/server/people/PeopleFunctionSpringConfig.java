/*
 * Spring configuration that builds each people function with the group services it needs and
 * registers them all in one FunctionSupplier keyed by function id.
 */
package com.torneno.expr.server.people;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedGroupTypeService;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.suiteapi.personalization.GroupService;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Importing AgSpringConfig brings its bean definitions into this context, and the group services
 * injected below are resolved from that context.
 */
@Configuration
@Import(AgSpringConfig.class)
public class PeopleFunctionSpringConfig {
  
  /**
   * Each function bean from the methods below is registered under its own FN_ID; Guava's
   * ImmutableMap builder fails at build time if two entries share an id, so each new function
   * needs a distinct id as well as an entry here.
   */
  @Bean
  FunctionSupplier peopleFunctions(
      GroupsByName groupsByName,
      GroupsByType groupsByType,
      GroupMembers groupMembers,
      IsUserMemberOfGroupFunction isUserMemberOfGroup,
      DoesGroupExist doesGroupExist,
      GroupsForUser groupsForUserSupportAMoment,
      AreUsersMembersOfGroup areUsersMembersOfGroup) {
    // Because the map is immutable, the set of people functions is fixed once the supplier is
    // created.
    ImmutableMap<Id, Function> functions =
    ImmutableMap.<Id, Function>builder()
    .put(GroupsByName.FN_ID, groupsByName)
    .put(GroupsByType.FN_ID, groupsByType)
    .put(GroupMembers.FN_ID, groupMembers)
    .put(IsUserMemberOfGroupFunction.FN_ID, isUserMemberOfGroup)
    .put(DoesGroupExist.FN_ID, doesGroupExist)
    .put(GroupsForUser.FN_ID, groupsForUserSupportAMoment)
    .put(AreUsersMembersOfGroup.FN_ID, areUsersMembersOfGroup)
    .build();
    return new FunctionSupplier(functions);
  }
  
  @Bean
  public GroupsByName groupsByName(final ExtendedGroupService egs) {
    return new GroupsByName(egs);
  }
  
  @Bean
  public GroupsByType groupsByType(final ExtendedGroupService egs) {
    return new GroupsByType(egs);
  }
  
  @Bean
  public GroupMembers groupMembers(final ExtendedGroupService egs) {
    return new GroupMembers(egs);
  }
  
  @Bean
  public IsUserMemberOfGroupFunction isUserMemberOfGroup(final ExtendedGroupService egs) {
    return new IsUserMemberOfGroupFunction(egs);
  }
  
  @Bean
  public DoesGroupExist doesGroupExist(final ExtendedGroupService egs) {
    return new DoesGroupExist(egs);
  }
  
  /**
   * The only function here that also gets the group type service, which it uses to validate
   * groupTypes arguments.
   */
  @Bean
  public GroupsForUser groupsForUser(final ExtendedGroupService egs, final ExtendedGroupTypeService egts) {
    return new GroupsForUser(egs, egts);
    }
  
  /**
   * Takes the plain GroupService rather than the extended service used by the other functions.
   */
  @Bean
  public AreUsersMembersOfGroup areUsersMembersOfGroup(GroupService gs) {
    return new AreUsersMembersOfGroup(gs);
    }
}
