/*
 * Evaluates an expression function that takes a list of usernames and one group UUID, and returns
 * one boolean per username saying whether that user belongs to the group. The lookup goes through
 * the injected group service's bulk call, passing a single-element group array. Any exception from
 * that call is logged at debug level with the inputs and rethrown as an
 * UnsupportedOperationException.
 */
package com.torneno.expr.server.people;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.personalization.GroupService;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class AreUsersMembersOfGroup extends Function {

  public static final String FN_NAME = "areUsersMembersOfGroup";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final GroupService groupService;

  private static final Logger LOG = Logger.getLogger(AreUsersMembersOfGroup.class);

  public AreUsersMembersOfGroup(GroupService groupService) {
    this.groupService = groupService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {

    // Passing 2 as both bounds to check pins the call to exactly two arguments, so the reads of
    // values[0] and values[1] below are in range.
    check(values, 2, 2);

    String[] usernames = Type.LIST_OF_STRING.castStorage(values[0], context);
    String groupUuid = Type.STRING.castStorage(values[1], context);

    boolean[][] listOfUsersWithGroupMembershipInfo;
    try {
      // Because only one group UUID is sent, each row of the returned matrix has one column, which
      // is why the mapping below reads index 0.
      listOfUsersWithGroupMembershipInfo = groupService.areUsersMembersOfGroups(usernames, new String[] { groupUuid });
    } catch(Exception e) {
      if(LOG.isDebugEnabled()) {
        LOG.debug(String.format("Exception while trying to determine bulk group membership. [usernames: %s; groupUuid: %s]", Arrays.toString(usernames), groupUuid), e);
      }

      throw new UnsupportedOperationException("Exception while trying to determine bulk group membership."
          + "Null or invalid usernames are not supported.", e);
    }

    // Rows keep the order the service returned, and each becomes the integer boolean form the list
    // type stores; for example rows [[true],[false]] for usernames [a, b] give [TRUE, FALSE].
    Integer[] userMembershipsForRequestedGroup = Arrays.stream(listOfUsersWithGroupMembershipInfo)
     .map(groupMembershipInfo -> groupMembershipInfo[0] ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE)
     .toArray(Integer[]::new);

    return Type.LIST_OF_BOOLEAN.valueOf(userMembershipsForRequestedGroup);
  }
}
