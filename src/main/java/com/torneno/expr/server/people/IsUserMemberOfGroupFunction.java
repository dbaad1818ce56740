/*
 * Evaluates isUserMemberOfGroup: eval casts the username and the group argument and returns false
 * at once for a blank name, no groups, or no usable ids. Otherwise it asks the group service for
 * one membership flag per distinct group id. The flags are combined with all-of when
 * matchAllGroups is true and any-of otherwise, and an unknown user yields false rather than an
 * error.
 */
package com.torneno.expr.server.people;

import com.torneno.ag.ExtendedGroupService;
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
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.google.common.primitives.Booleans;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the function
 * <code>	isUserMemberOfGroup(username,groups, matchAllGroups)
 * </code>
 * 
 */
public class IsUserMemberOfGroupFunction extends PublicFunction {
	public static final String FN_NAME = "isUserMemberOfGroup";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

	private static final long serialVersionUID = 1L;
	private static final String[] KEYWORDS = { "username", "groups", "matchAllGroups" };

	private final transient ExtendedGroupService egs;

	public IsUserMemberOfGroupFunction(final ExtendedGroupService egs) {
		super();
		setKeywords(KEYWORDS);
		this.egs = egs;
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
	public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
		// Username and groups are required; matchAllGroups is optional and defaults to false when
		// omitted.
		check(value, 2, 3);
		final String username = validateUserName(value[0], context);
		final Integer[] groupIds = validateGroups(value[1], context);
		final boolean matchAllGroups = value.length < 3 ? false : value[2].booleanValue();

		// These short-circuits mean a blank username never reaches the service and gives false
		// instead of an invalid-user error.
		if (StringUtils.isBlank(username) || groupIds == null || groupIds.length == 0) {
			return Value.FALSE;
		}

		// Filtering can leave nothing, e.g. [null, -4] gives an empty array, which is answered
		// false here without a service call.
		final Long[] uniqueGroupIds = getUniqueGroupIds(groupIds);
		if (uniqueGroupIds.length == 0) {
			return Value.FALSE;
		}

		Stream<Boolean> memberships;
		try {
			// Assumes the service returns one flag per id in uniqueGroupIds; streaming the flags
			// lets allMatch and anyMatch stop at the first value that decides the result.
			memberships = Booleans.asList(egs.isUserMemberOfGroups(username, uniqueGroupIds)).stream();
		} catch (InvalidUserException e) {
			// an unknown user is treated as a member of no group
			return Value.FALSE;
		}
		// With ids [5, 8] and flags [true, false], matchAllGroups true gives false and false gives
		// true.
		boolean returnValue = matchAllGroups ? memberships.allMatch(isMember -> isMember) : memberships.anyMatch(isMember -> isMember);

		return returnValue ? Value.TRUE : Value.FALSE;
	}

	/**
	 * Will accept a singleton list with one value to be used as a username.
	 * 
	 * @param value
	 *            - an array with one value that the function was called with
	 * @param context
	 *            - the application context
	 * @return the username from the list
	 */
	private String validateUserName(final Value value, final AppianScriptContext context) {
		try {
			// The count is checked before the cast, so a two-name list fails with the
			// too-many-usernames code rather than a type error.
			checkNumberOfNames(value.getLength());
			final String username = (String) Type.USERNAME.castStorage(value, context);
			return username;
		} catch (final TypeCastException e) {
			throw new AppianRuntimeException(ErrorCode.IS_USER_MEMBER_OF_GROUP_INVALID_USER_PARAMETER_TYPE,
			        TypenameForDisplay.typeToString(value.getType(), context.getLocale()));
		}
	}

	private void checkNumberOfNames(final int length) {
		if (length > 1) {
			throw new AppianRuntimeException(ErrorCode.IS_USER_MEMBER_OF_GROUP_TOO_MANY_USERNAMES, length);
		}
	}

	private Integer[] validateGroups(final Value value, final AppianScriptContext context) {
		try {
			// A value that cannot be cast to a list of groups is reported with its display type
			// name in the evaluator's locale.
			final Integer[] groupIds = (Integer[]) Type.LIST_OF_GROUP.castStorage(value, context);
			return groupIds;
		} catch (final TypeCastException e) {
			throw new AppianRuntimeException(ErrorCode.IS_USER_MEMBER_OF_GROUP_INVALID_GROUP_PARAMETER_TYPE,
			        TypenameForDisplay.typeToString(value.getType(), context.getLocale()));
		}
	}

	/**
	 * @param providedGroupIds
	 * @return a list of unique group IDs which are non-negative, non-null
	 */
	private Long[] getUniqueGroupIds(final Integer[] providedGroupIds) {
		// Zero is kept while negatives and nulls are dropped; e.g. [5, null, 5, -2, 0] becomes [5,
		// 0], keeping first-occurrence order.
		return Arrays.stream(providedGroupIds)
				.filter(x -> x != null && x >= 0)
				.distinct()
				.map(Integer::longValue)
				.toArray(Long[]::new);
	}

	@Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.UNSUPPORTED_IN_PORTALS;
	}

}
