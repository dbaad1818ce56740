/*
 * Evaluates groupsForUser: eval validates the username, the optional admin flag and the optional
 * group-type list, then gets the user's group ids in one of two ways. When the caller asks about
 * themselves it reads the service's cached credentials; otherwise it calls the service for the
 * chosen role. If valid group types were given, the ids are narrowed to groups of those types,
 * converted to integers, sorted ascending and returned as a list of groups. Service exceptions are
 * rethrown as AppianRuntimeException with function-specific error codes, and each successful call
 * records usage metrics for path, role and counts.
 */
package com.torneno.expr.server.people;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedGroupTypeService;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.common.Credentials;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.UnsupportedRoleException;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupType;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of the function groupsForUser(username, isGroupAdministrator, groupTypes)
 */
public class GroupsForUser extends PublicFunction {
    public static final String FN_NAME = "groupsForUser";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final long serialVersionUID = 1L;
    /**
     * Keyword order fixes the positional indexes below: username at 0, isGroupAdministrator at 1,
     * groupTypes at 2.
     */
    private static final String[] KEYWORDS = { "username", "isGroupAdministrator", "groupTypes" };
    private static final int IS_GROUP_ADMINISTRATOR_INDEX = 1;
    private static final int GROUP_TYPES_INDEX = 2;
    private static final String METRIC_KEY_BASE = "peopleFunction.groupsForUser.";
    private static final String METRIC_KEY_CHECK_SELF_MEMBERSHIP = METRIC_KEY_BASE + "checkSelfMembership";
    private static final String METRIC_KEY_ADMIN_RELATIONSHIP_TYPE = METRIC_KEY_BASE + "isGroupAdministrator.true";
    private static final String METRIC_KEY_MEMBER_RELATIONSHIP_TYPE = METRIC_KEY_BASE + "isGroupAdministrator.false";
    /**
     * The group-types count and returned-groups count are appended to these prefixes, so a call
     * filtering by two types records "peopleFunction.groupsForUser.groupTypesCount.2".
     */
    private static final String METRIC_KEY_GROUP_TYPES_COUNT = METRIC_KEY_BASE + "groupTypesCount.";
    private static final String METRIC_KEY_RETURNED_GROUPS_COUNT = METRIC_KEY_BASE + "groupsReturnedCount.";
    private static final String INVALID_PERMISSIONS_ERROR_MESSAGE = "Incorrect privileges to get groups for user. [User Context: %s]";
    private static final String INVALID_USER_ERROR_MESSAGE = "Invalid user: %s";
    /**
     * A single integer or group type is accepted as well as a list, and all of these are cast to a
     * list of group types before use.
     */
    private static final Type[] SUPPORTED_GROUP_TYPES_DATATYPES = new Type[] {
            Type.LIST_OF_INTEGER,
            Type.LIST_OF_GROUP_TYPE,
            Type.INTEGER,
            Type.GROUP_TYPE };

    /**
     * Both services are transient, so Java serialization leaves them out; being final, they are
     * set only by the constructor.
     */
    private final transient ExtendedGroupService egs;
    private final transient ExtendedGroupTypeService egts;

    public GroupsForUser(ExtendedGroupService egs, ExtendedGroupTypeService egts) {
        super();
        this.egs = egs;
        this.egts = egts;
        setKeywords(KEYWORDS);
    }

    @Override
    public boolean supportsVariants() {
        return false;
    }

    @Override
    public ResourceBoundCategory getResourceBoundCategory() {
        return ResourceBoundCategory.K_ENGINE;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Requires between one and three arguments; the username is mandatory and the other two
        // may be omitted.
        check(value, 1, 3);

        String username = validateUserName(value[0], context);
        boolean isGroupAdministrator = validateIsGroupAdministrator(value, context);
        // An empty array here means no type filtering, whether groupTypes was omitted, null, or
        // validated down to no types.
        Long[] groupTypes = validateGroupTypes(value, context);
        int groupTypesLength = groupTypes.length;
        boolean shouldFilterByGroupType = groupTypesLength > 0;

        // Asking about the evaluating user reads the cached credentials instead of calling the
        // service; String.equals is case-sensitive, so a name differing only in case takes the
        // service-call path.
        boolean shouldUseCache = context.getEffectiveUsername().equals(username);
        // The role is only passed to the service call; the cached path picks admin or member
        // groups from the flag directly.
        int role = isGroupAdministrator ? GroupService.USER_ROLE_ADMINISTRATOR : GroupService.USER_ROLE_MEMBER;
        Long[] groupIds;
        try {
            groupIds = shouldUseCache
                    ? getCachedGroupIdsByRole(isGroupAdministrator)
                    : egs.getGroupIdsForUserByRole(username, role);
            if (shouldFilterByGroupType) {
                groupIds = filterGroupsByTypes(groupIds, groupTypes);
            }
        } catch (UnsupportedRoleException e) {
            throw new AppianRuntimeException(ErrorCode.GROUPS_FOR_USER_INVALID_RELATIONSHIP_TYPE, role, e);
        } catch (PrivilegeException e) {
            throw new AppianRuntimeException(ErrorCode.INSUFFICIENT_PRIVILEGES, String.format(INVALID_PERMISSIONS_ERROR_MESSAGE,
                    context.getServiceContext().getName()), e);
        } catch (InvalidGroupException e) {
            throw new AppianRuntimeException(ErrorCode.GROUPS_FOR_USER_INVALID_GROUP, e);
        } catch (InvalidUserException e) {
            throw new AppianRuntimeException(ErrorCode.INVALID_USER, String.format(INVALID_USER_ERROR_MESSAGE, username), e);
        }

        // Sorting gives a stable order whichever source was used, since cached ids come from a Set
        // with no defined order; e.g. ids {42, 7, 19} are returned as [7, 19, 42].
        Integer[] returnGroups = Arrays.stream(groupIds).map(Long::intValue).sorted().toArray(Integer[]::new);
        // Metrics are recorded only after a successful lookup, because any exception above leaves
        // eval before this point.
        logMetrics(shouldUseCache, isGroupAdministrator, returnGroups.length, groupTypesLength);
        return Type.LIST_OF_GROUP.valueOf(returnGroups);
    }

    private Long[] getCachedGroupIdsByRole(boolean isGroupAdministrator) {
        // The credentials hold the evaluating user's admin and member group sets, and only the
        // flag decides which one is returned.
        Credentials cachedGroupMembership = egs.getCachedCredentials();
        Set<Long> groups = isGroupAdministrator
                ? cachedGroupMembership.getAdminGroups()
                : cachedGroupMembership.getMemberGroups();
        return groups.toArray(new Long[0]);
    }

    private Long[] filterGroupsByTypes(Long[] groupIds, Long[] groupTypesToLookFor) throws InvalidGroupException {
        // Relies on the returned type array being index-aligned with groupIds, so groupTypes[i] is
        // the type of groupIds[i]. Example: ids [10, 11, 12] with types [1, 2, 1] and wanted types
        // {1} keep 10 and 12. The results go through a HashSet, so duplicates collapse and order
        // is lost until eval sorts them.
        Long[] groupTypes = egs.getGroupTypeForGroup(groupIds);
        Set<Long> permittedGroupTypes = Sets.newHashSet(groupTypesToLookFor);
        Set<Long> filteredSet = new HashSet<>();
        for (int i = 0; i < groupIds.length; i++) {
            if (permittedGroupTypes.contains(groupTypes[i])) {
                filteredSet.add(groupIds[i]);
            }
        }
        return filteredSet.toArray(new Long[0]);
    }

    private String validateUserName(Value value, AppianScriptContext context) {
        try {
            // A list of more than one username is rejected before casting; a single value or
            // one-element list passes on to the cast.
            checkNumberOfNames(value.getLength());
            // A value that cannot be cast to a username is reported with its display type name in
            // the evaluator's locale.
            return (String) Type.USERNAME.castStorage(value, context);
        } catch (TypeCastException e) {
            throw new AppianRuntimeException(ErrorCode.GROUPS_FOR_USER_INVALID_USER_PARAMETER_TYPE,
                    TypenameForDisplay.typeToString(value.getType(), context.getLocale()), e);
        }
    }

    private void checkNumberOfNames(int length) {
        if (length > 1) {
            throw new AppianRuntimeException(ErrorCode.GROUPS_FOR_USER_TOO_MANY_USERNAMES, length);
        }
    }

    private boolean validateIsGroupAdministrator(Value[] values, AppianScriptContext context) {
        if (values.length > IS_GROUP_ADMINISTRATOR_INDEX) {
            Value isGroupAdministratorValue = values[IS_GROUP_ADMINISTRATOR_INDEX];
            Type isGroupAdministratorType = isGroupAdministratorValue.getType();
            // Null counts as not administrator, the same as omitting the argument.
            if (Value.isNull(isGroupAdministratorValue)) {
                return false;
            }
            // Only a boolean is accepted; other types such as integers are rejected rather than
            // coerced.
            if (Type.isOneOf(isGroupAdministratorType, Type.BOOLEAN)) {
                return isGroupAdministratorValue.booleanValue();
            }
            throw new AppianRuntimeException(ErrorCode.GROUPS_FOR_USER_INVALID_RELATIONSHIP_TYPE_DATATYPE,
                    TypenameForDisplay.typeToString(isGroupAdministratorType, context.getLocale()));
        }
        return false;
    }

    private Long[] validateGroupTypes(Value[] values, AppianScriptContext context) {
        if (values.length == GROUP_TYPES_INDEX + 1) {
            if (Value.isNull(values[GROUP_TYPES_INDEX])) {
                return new Long[0];
            }
            if (Type.isOneOf(values[GROUP_TYPES_INDEX].getType(), SUPPORTED_GROUP_TYPES_DATATYPES)) {
                // Null and non-positive ids are dropped and duplicates removed before validation,
                // e.g. [3, null, 3, -1, 0] becomes [3].
                Long[] unvalidatedGroupTypeIds = Arrays.stream((Integer[]) Type.LIST_OF_GROUP_TYPE.castStorage(values[GROUP_TYPES_INDEX], context))
                        .filter(i -> i != null && i > 0)
                        .mapToLong(i -> (long) i)
                        .distinct()
                        .boxed()
                        .toArray(Long[]::new);
                try {
                    // The filter uses the ids of the group types returned by the type service, not
                    // the raw input; a rejected id surfaces as InvalidGroupTypeException.
                    GroupType[] validatedGroupTypes = egts.getGroupTypes(unvalidatedGroupTypeIds);
                    return Arrays.stream(validatedGroupTypes)
                            .mapToLong(GroupType::getId)
                            .boxed()
                            .toArray(Long[]::new);
                } catch (InvalidGroupTypeException e) {
                    throw new AppianRuntimeException(ErrorCode.GROUPS_FOR_USER_INVALID_CUSTOM_GROUP_TYPES, e);
                }
            }
            // Reached for any groupTypes argument whose type is not in the supported list.
            throw new AppianRuntimeException(ErrorCode.GROUPS_FOR_USER_INVALID_CUSTOM_GROUP_TYPES_DATATYPE,
                    TypenameForDisplay.typeToString(values[2].getType(), context.getLocale()));
        }
        return new Long[0];
    }

    private void logMetrics(boolean shouldUseCache, boolean isGroupAdministrator, int groupsReturnedLength, int groupTypesLength) {
        // The self-membership counter is bumped only on the cached path, while the role and count
        // counters are recorded on every successful call.
        if (shouldUseCache) {
            ProductMetricsAggregatedDataCollector.recordData(METRIC_KEY_CHECK_SELF_MEMBERSHIP);
        }
        ProductMetricsAggregatedDataCollector
                .recordData(isGroupAdministrator ? METRIC_KEY_ADMIN_RELATIONSHIP_TYPE : METRIC_KEY_MEMBER_RELATIONSHIP_TYPE);
        ProductMetricsAggregatedDataCollector.recordData(METRIC_KEY_GROUP_TYPES_COUNT + groupTypesLength);
        ProductMetricsAggregatedDataCollector.recordData(METRIC_KEY_RETURNED_GROUPS_COUNT + groupsReturnedLength);
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.UNSUPPORTED_IN_PORTALS;
    }
}
