/*
 * Implements the groupMembers expression function. It takes up to four positional arguments
 * (group, direct flag, member type and paging info), checks each one, and returns one page of the
 * group's member groups and/or member users as a DataSubset value. eval checks the inputs in
 * argument order and settles on one sort for groups and one for users. It packs the result into
 * GroupMembersQueryInfo and hands it to queryGroupMembers, which calls the extended group service.
 * constructDataSubset then records product metrics, caches small batches of returned beans through
 * GroupFunction and UserFunction, and builds the record. When both member types are requested,
 * groups come first and users fill the rest of the page.
 */
package com.torneno.expr.server.people;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBound;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.FluentRecord;
import com.torneno.expr.server.scriptingfunctions.beanaccessorfunctions.GroupFunction;
import com.torneno.expr.server.scriptingfunctions.beanaccessorfunctions.UserFunction;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserProfile;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@ResourceBound(ResourceBoundCategory.K_ENGINE)
public class GroupMembers extends PublicFunction {

  private static final long serialVersionUID = 1L;
  public static final String FN_NAME = "groupMembers";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Metric keys: the no-paging key is used unless the caller sets startIndex or batchSize
   * explicitly; the total-count key always receives the summed available item counts.
   */
  public static final String METRICS_BASIC = "peopleFunction.groupMembers.noPaging";
  public static final String METRICS_BATCH = "peopleFunction.groupMembers.paging";
  public static final String METRICS_TOTAL_COUNT = "peopleFunction.groupMembers.totalCount";
  /**
   * Keyword order fixes the positional indices below (group 0, direct 1, memberType 2, pagingInfo
   * 3), and its length caps the argument count at four.
   */
  private static final String[] KEYWORDS = {"group", "direct", "memberType", "pagingInfo"};
  private static final String ALL = "ALL";
  private static final String GROUP = "GROUP";
  private static final String USER = "USER";
  private static final Set<String> SUPPORTED_MEMBER_TYPES = ImmutableSet.of(ALL, GROUP, USER);
  private static final int KEYWORDS_LENGTH = KEYWORDS.length;
  /**
   * Callers give a one-based start index, which is converted to zero-based before querying; batch
   * sizes from 0 to 10000 inclusive pass validation.
   */
  private static final int DEFAULT_START_INDEX = 1;
  private static final int MIN_START_INDEX = 1;
  private static final int DEFAULT_BATCH_SIZE = 100;
  private static final int MIN_BATCH_SIZE = 0;
  private static final int MAX_BATCH_SIZE = 10000;
  /**
   * Only batches of this size or smaller have their returned groups and users cached in the script
   * context.
   */
  private static final int MAX_CACHED_BATCH_SIZE = 100;
  private static final Integer GROUP_INDEX = 0;
  private static final Integer DIRECT_INDEX = 1;
  private static final Integer MEMBER_TYPE_INDEX = 2;
  private static final Integer PAGING_INFO_INDEX = 3;
  /**
   * Positions in the two-element sort list built by eval: the group sort is at 0 and the user sort
   * is at 1.
   */
  private static final Integer GROUP_SORT_INFO_INDEX = 0;
  private static final Integer USER_SORT_INFO_INDEX = 1;
  private static final Type SORT_INFO_TYPE = Type.getType(SortInfo.QNAME);
  private static final Type DATA_SUBSET_TYPE = Type.getType(DataSubset.QNAME);

  /**
   * Transient fields are skipped by Java serialization; egs supplies all membership data, and the
   * two bean functions are used here only to cache beans.
   */
  private final transient ExtendedGroupService egs;
  private final transient GroupFunction groupFunction;
  private final transient UserFunction userFunction;

  public GroupMembers(ExtendedGroupService egs) {
    super();
    this.egs = egs;
    this.groupFunction = new GroupFunction();
    this.userFunction = new UserFunction();
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Rejects zero or more than four arguments before any index is read, so value[GROUP_INDEX]
    // below is always present.
    validateInputValueSize(value);

    // Default one-based start of 1 becomes 0, the same zero-based form that validateStartIndex
    // returns.
    int startIndex = DEFAULT_START_INDEX - 1;
    int batchSize = DEFAULT_BATCH_SIZE;
    long groupId = validateGroup(value[GROUP_INDEX]);
    List<SortInfo> validSortInfo = null;
    boolean direct = validateDirect(value);
    String memberType = validateMemberType(value);
    Value pagingInfoValue = validatePagingInfo(value);
    String productMetricKey = METRICS_BASIC;
    // Without usable paging info the defaults stay: start 0, batch 100 and no sort list, so both
    // sorts fall back to name ascending.
    if (pagingInfoValue != null && !pagingInfoValue.isNull()) {
      startIndex = validateStartIndex(pagingInfoValue);
      batchSize = validateBatchSize(pagingInfoValue);
      validSortInfo = retrieveValidSortInfo(pagingInfoValue);
      // Paging info that carries only a sort, with startIndex and batchSize null, still reports
      // under the no-paging metric key.
      if (isEitherStartIndexOrBatchSizeNotNull(pagingInfoValue)) {
        productMetricKey = METRICS_BATCH;
      }
    }

    // The list always holds exactly two entries, group sort then user sort, because each getter
    // falls back to a name-ascending default when nothing matches.
    List<SortInfo> sortInfoList = new ArrayList<SortInfo>();
    sortInfoList.add(getFirstValidGroupSortInfo(validSortInfo));
    sortInfoList.add(getFirstValidUserSortInfo(validSortInfo));

    GroupMembersQueryInfo queryInfo = new GroupMembersQueryInfo();
    queryInfo.groupId = groupId;
    queryInfo.direct = direct;
    queryInfo.memberType = memberType;
    queryInfo.startIndex = startIndex;
    queryInfo.batchSize = batchSize;
    queryInfo.sortInfoList = sortInfoList;

    return queryGroupMembers(context, queryInfo, productMetricKey);
  }

  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    return ReevaluationMetrics.Kind.SYSTEM_RULE;
  }

  /**
   * The parameter count error reports the allowed range of 1 to KEYWORDS_LENGTH together with the
   * count actually received.
   */
  private void validateInputValueSize(Value[] inputValues) {
    if (inputValues.length == 0) {
      throw new AppianRuntimeException(ErrorCode.GROUP_MEMBERS_GROUP_PARAMETER_MISSING);
    }
    if (inputValues.length > KEYWORDS_LENGTH) {
      throw new ParameterCountException(1, KEYWORDS_LENGTH, inputValues.length);
    }
  }

  /**
   * Accepts a non-null group, an integer id, or a group list; a list holding more than one group
   * is rejected with its size, for example a list of 5 and 7 fails with 2.
   */
  private long validateGroup(Value groupValue) {
    Value value = Devariant.devariant(groupValue);
    Type type = value.getType();

    long groupId;
    if (type == Type.LIST_OF_GROUP && !value.isNull()) {
      Integer[] groupIds = (Integer[])value.getValue();
      groupId = groupIds[0];
      int numGroups = groupIds.length;
      if (numGroups > 1) {
        throw new AppianRuntimeException(ErrorCode.GROUPS_MEMBERS_TOO_MANY_GROUPS, numGroups);
      }
    } else if ((type == Type.GROUP || type == Type.INTEGER) && !value.isNull()) {
      groupId = ((Number)value.getValue()).longValue();
    } else if (type == Type.GROUP || type == Type.NULL || type == Type.LIST_OF_NULL) {
      throw new AppianRuntimeException(ErrorCode.GROUP_MEMBERS_GROUP_PARAMETER_NULL);
    } else {
      throw new AppianRuntimeException(ErrorCode.GROUPS_MEMBERS_GROUP_PARAMETER_WRONG_TYPE, type.toString());
    }
    return groupId;
  }

  /**
   * Missing or null means false, which selects the non-direct service calls; a Boolean is compared
   * against the integer 1, so only that stored value counts as true.
   */
  private boolean validateDirect(Value[] value) {
    if (value.length > DIRECT_INDEX && !Value.isNull(value[DIRECT_INDEX])) {
      Value directValue = Devariant.devariant(value[DIRECT_INDEX]);
      Type type = directValue.getType();
      if (type == Type.BOOLEAN) {
        return directValue.getValue().equals(1);
      } else {
        throw new AppianRuntimeException(ErrorCode.GROUPS_MEMBERS_DIRECT_PARAMETER_WRONG_TYPE, type.toString());
      }
    } else {
      return false;
    }
  }

  /**
   * Matching uses Set.contains on the raw string, so it is case sensitive: "USER" passes and
   * "user" raises the invalid-value error. A missing or null argument selects ALL.
   */
  private String validateMemberType(Value[] value) {
    if (value.length > MEMBER_TYPE_INDEX && !Value.isNull(value[MEMBER_TYPE_INDEX])) {
      Value memberTypeValue = Devariant.devariant(value[MEMBER_TYPE_INDEX]);
      Type type = memberTypeValue.getType();
      if (type == Type.STRING) {
        String memberType = memberTypeValue.getValue().toString();
        if (SUPPORTED_MEMBER_TYPES.contains(memberType)) {
          return memberType;
        } else {
          throw new AppianRuntimeException(ErrorCode.GROUPS_MEMBERS_MEMBERSHIP_TYPE_PARAMETER_INVALID_VALUE);
        }
      } else {
        throw new AppianRuntimeException(ErrorCode.GROUPS_MEMBERS_MEMBERSHIP_TYPE_PARAMETER_WRONG_TYPE, type.toString());
      }
    } else {
      return ALL;
    }
  }

  /**
   * Returns null when the argument is absent or null, which eval treats as "use defaults"; any
   * type other than PagingInfo is an error.
   */
  private Value validatePagingInfo(Value[] value) {
    if (value.length > PAGING_INFO_INDEX && !Value.isNull(value[PAGING_INFO_INDEX])) {
      Value pagingInfoValue = Devariant.devariant(value[PAGING_INFO_INDEX]);
      Type type = pagingInfoValue.getType();
      if (Objects.equals(type, Type.getType(PagingInfo.QNAME))) {
        return pagingInfoValue;
      } else {
        throw new AppianRuntimeException(ErrorCode.PEOPLE_FUNCTIONS_PAGING_INFO_PARAMETER_WRONG_TYPE, pagingInfoValue.getType().toString());
      }
    } else {
      return null;
    }
  }

  /**
   * Decides only the metric key; a set startIndex wins without looking at batchSize.
   */
  private boolean isEitherStartIndexOrBatchSizeNotNull(Value pagingInfoValue) {
    Value intValue = getValueFromPageInfo(pagingInfoValue, "startIndex");
    if (intValue != null && !intValue.isNull()) {
      return true;
    }
    intValue = getValueFromPageInfo(pagingInfoValue, "batchSize");
    return intValue != null && !intValue.isNull();
  }

  /**
   * A missing, null or non-integer field falls back to the default instead of failing, so a text
   * batchSize gives 100; only integer values are range-checked by the callers.
   */
  private int validateIntegerFieldInPagingInfo(Value value, String propertyName, int defaultValue) {
    Value intValue = getValueFromPageInfo(value, propertyName);
    if (intValue == null || intValue.isNull() || intValue.getType() != Type.INTEGER) {
      return defaultValue;
    } else {
      return (Integer)intValue.getValue();
    }
  }

  /**
   * The paging value is devariant-ed and read as a Record by property name.
   */
  private Value getValueFromPageInfo(Value value, String propertyName) {
    return ((Record)Devariant.devariant(value).getValue()).getValue(propertyName);
  }

  // save user input of startIndex and convert to zero-based indexing on backend.
  private int validateStartIndex(Value pagingInfoValue) {
    int startIndex = validateIntegerFieldInPagingInfo(pagingInfoValue, "startIndex", DEFAULT_START_INDEX);
    if (startIndex < MIN_START_INDEX) {
      throw new AppianRuntimeException(ErrorCode.PEOPLE_FUNCTIONS_START_INDEX_TOO_SMALL, startIndex);
    }
    // Converts to zero-based for the service: a caller start of 1 becomes 0 and 11 becomes 10,
    // while 0 or less fails above.
    return startIndex - 1;
  }

  /**
   * Zero is allowed and asks for an empty page; -1 fails as too small and 10001 fails as too
   * large.
   */
  private int validateBatchSize(Value pagingInfoValue) {
    int batchSize = validateIntegerFieldInPagingInfo(pagingInfoValue, "batchSize", DEFAULT_BATCH_SIZE);
    if (batchSize < MIN_BATCH_SIZE) {
      throw new AppianRuntimeException(ErrorCode.PEOPLE_FUNCTIONS_BATCH_SIZE_TOO_SMALL, batchSize);
    } else if (batchSize > MAX_BATCH_SIZE) {
      throw new AppianRuntimeException(ErrorCode.PEOPLE_FUNCTIONS_BATCH_SIZE_TOO_LARGE, batchSize);
    }
    return batchSize;
  }

  /**
   * count is the number of items returned on this page, and totalCount adds the available counts
   * of both pages; for example, 3 groups and 250 users available gives 253 whatever the batch
   * size.
   */
  private Value constructDataSubset(AppianScriptContext context, ResultPage groupResultsPage, ResultPage userResultsPage, String productMetricKey, int startIndex, int batchSize, Record[] sortInfoRecord) {
    Type dataSubsetType = Type.getType(DataSubset.QNAME);
    Group[] resultGroups = null;
    UserProfile[] resultUsers = null;
    int count = 0;
    long totalCount = 0;

    if (groupResultsPage != null) {
      resultGroups = ((Group[])groupResultsPage.getResults());
      count += resultGroups.length;
      totalCount += groupResultsPage.getAvailableItems();

      // Cache the retrieved groups for small batches
      if (batchSize <= MAX_CACHED_BATCH_SIZE) {
        for (Group group : resultGroups) {
          groupFunction.cacheBean(context, group.getId(), group);
        }
      }
    }

    if (userResultsPage != null) {
      resultUsers = ((UserProfile[])userResultsPage.getResults());
      count += resultUsers.length;
      totalCount += userResultsPage.getAvailableItems();

      // Cache the retrieved users for small batches
      if (batchSize <= MAX_CACHED_BATCH_SIZE) {
        for (UserProfile user : resultUsers) {
          userFunction.cacheBean(context, user.getUsername(), user);
        }
      }
    }

    // Under the paging key the requested batch size is recorded; under the basic key the number of
    // items actually returned is recorded.
    ProductMetricsAggregatedDataCollector.recordData(productMetricKey, METRICS_BATCH.equals(productMetricKey) ? (long)batchSize : (long)count);
    ProductMetricsAggregatedDataCollector.recordData(METRICS_TOTAL_COUNT, totalCount);
    Record dataSubsetRecord;
    // Both branches produce the same DataSubset shape; the empty one just carries zero-length data
    // and identifiers arrays.
    if (count > 0) {
      // startIndex + 1 reports the start back in the caller's one-based form.
      dataSubsetRecord = resultPageToDataSubsetField(resultGroups, resultUsers, startIndex + 1, batchSize, totalCount, sortInfoRecord);
    } else {
      dataSubsetRecord = emptyDataSubsetRecord(startIndex + 1, batchSize, totalCount, sortInfoRecord);
    }
    return dataSubsetType.valueOf(dataSubsetRecord);
  }

  /**
   * Builds one array with groups first and users after, for example 2 groups and 3 users give
   * positions 0-1 for groups and 2-4 for users; the same array fills both data and identifiers.
   */
  private Record resultPageToDataSubsetField(Group[] groups, User[] users, int startIndex, int batchSize, long totalCount, Record[] sortInfoRecords) {

    int groupsCount = (groups != null) ? groups.length : 0, usersCount = (users != null) ? users.length : 0;
    Variant[] objects = new Variant[groupsCount + usersCount];

    //create indexes for groups
    for (int i = 0; i < groupsCount; i++) {
      Group group = groups[i];
      Long groupId = group.getId();
      // Groups are returned as GROUP values of their id narrowed to int.
      objects[i] = new Variant(Type.GROUP.valueOf(groupId.intValue()));
    }

    //create indexes for users
    for (int i = 0; i < usersCount; i++) {
      User user = users[i];
      // Users are identified by username rather than by a numeric id.
      objects[groupsCount + i] = new Variant(Type.USERNAME.valueOf(user.getUsername()));
    }

    // setup ResultPage record for return value
    FluentRecord dataSubsetRecord =
        FluentRecord
            .create(DATA_SUBSET_TYPE)
            .put("startIndex", startIndex)
            .put("batchSize", batchSize)
            .put("sort", sortInfoRecords)
            .put("totalCount", totalCount)
            .put("data", objects)
            .put("identifiers", objects);

    return dataSubsetRecord.toRecord();
  }

  private Record emptyDataSubsetRecord(int startIndex, int batchSize, long totalCount, Record[] sortInfoRecords) {
    Variant[] objects = new Variant[0];
    // setup empty ResultPage record for return value
    FluentRecord emptyDataSubsetRecord =
        FluentRecord
            .create(DATA_SUBSET_TYPE)
            .put("startIndex", startIndex)
            .put("batchSize", batchSize)
            .put("sort", sortInfoRecords)
            .put("totalCount", totalCount)
            .put("data", objects)
            .put("identifiers", objects);

    return emptyDataSubsetRecord.toRecord();
  }

  /**
   * Echoes the applied sorts back to the caller, turning service order constants into 1 or 0. Only
   * the sort relevant to the member type is kept: GROUP returns one record, USER one, and ALL
   * returns two with the group record first.
   */
  private Record[] constructSortInfoRecord(String groupSortFieldName, int isAscendingForGroups, String userSortFieldName, int isAscendingForUsers, String memberType) {
    FluentRecord groupSortInfoRecord =
        FluentRecord
            .create(SORT_INFO_TYPE)
            .put("field", groupSortFieldName)
            .put("ascending", (isAscendingForGroups == Constants.SORT_ORDER_ASCENDING.intValue()) ? 1 : 0);
    FluentRecord userSortInfoRecord =
        FluentRecord
            .create(SORT_INFO_TYPE)
            .put("field", userSortFieldName)
            .put("ascending", (isAscendingForUsers == Constants.SORT_ORDER_ASCENDING.intValue()) ? 1 : 0);

    Record[] records;
    // remove sort fields from parameters if it an invalid field for searched member type
    if (GROUP.equals(memberType)) {
      records = new Record[] { groupSortInfoRecord.toRecord() };
    } else if (USER.equals(memberType)) {
      records = new Record[] { userSortInfoRecord.toRecord() };
    } else {
      records = new Record[] { groupSortInfoRecord.toRecord(), userSortInfoRecord.toRecord() };
    }
    return records;
  }

  /**
   * Accepts a single SortInfo, a list of SortInfo, or a list of variants that each hold a SortInfo
   * record; any other type is ignored and yields an empty list, so the default sorts apply.
   */
  private List<SortInfo> retrieveValidSortInfo(Value pagingInfoValue) {
    Value sortInfoListValue = getValueFromPageInfo(pagingInfoValue, "sort");
    List<SortInfo> returnSortInfo = new ArrayList<SortInfo>();

    if (sortInfoListValue != null && !sortInfoListValue.isNull()) {
      if (sortInfoListValue.getType() == Type.getType(SortInfo.QNAME)) {
        returnSortInfo.add(validateSortInfo((Record)sortInfoListValue.getValue()));
      } else if (sortInfoListValue.getType() == Type.getType(SortInfo.QNAME).listOf()) {
        Record[] sortInfoRecords = (Record[])sortInfoListValue.getValue();

        for (Record sortInfoRecord : sortInfoRecords) {
          SortInfo sortInfo = validateSortInfo(sortInfoRecord);
          if (sortInfo != null) {
            returnSortInfo.add(sortInfo);
          }
        }
      } else if (sortInfoListValue.getType() == Type.LIST_OF_VARIANT) {
        Value[] innerValues = (Value[])sortInfoListValue.getValue();

        for (Value innerValue : innerValues) {
          SortInfo sortInfo = validateSortInfo((Record)Devariant.devariant(innerValue).getValue());
          if (sortInfo != null) {
            returnSortInfo.add(sortInfo);
          }
        }
      }
    }
    return returnSortInfo;
  }


  /**
   * The field must name a group or a user sort field, or an error carrying the name is raised; a
   * null ascending value means descending, and only 1 counts as ascending.
   */
  private SortInfo validateSortInfo(Record sortInfoRecord) {
    if (sortInfoRecord != null) {
      String fieldName = (String)sortInfoRecord.getValue("field").getValue();
      if (GroupSortField.get(fieldName) == null && UserSortField.get(fieldName) == null) {
        throw new AppianRuntimeException(ErrorCode.GROUP_MEMBERS_SORT_FIELD_DOES_NOT_EXIST, fieldName);
      }
      Integer ascending = (Integer)sortInfoRecord.getValue("ascending").getValue();
      return new SortInfo(fieldName, ascending == null ? false : ascending.intValue() == 1);
    } else {
      return null;
    }
  }

  /**
   * The first entry whose field is a group sort field wins. For a sort of [email descending,
   * groupName ascending], groups sort by groupName ascending and users by email descending.
   */
  private SortInfo getFirstValidGroupSortInfo(List<SortInfo> sortInfoList) {
    if (sortInfoList != null) {
      for (SortInfo sortInfo : sortInfoList) {
        if (sortInfo != null && GroupSortField.get(sortInfo.getField()) != null) {
          return sortInfo;
        }
      }
    }
    // Default when no group sort matches: group name, ascending.
    SortInfo groupSortInfo = new SortInfo(GroupSortField.NAME.getFieldName(), true);
    return groupSortInfo;
  }

  /**
   * Same first-match rule as for groups, but checked against the user sort fields; the default is
   * username ascending.
   */
  private SortInfo getFirstValidUserSortInfo(List<SortInfo> sortInfoList) {
    if (sortInfoList != null) {
      for (SortInfo sortInfo : sortInfoList) {
        if (sortInfo != null && UserSortField.get(sortInfo.getField()) != null) {
          return sortInfo;
        }
      }
    }
    SortInfo userSortInfo = new SortInfo(UserSortField.NAME.getFieldName(), true);
    return userSortInfo;
  }

  /**
   * Maps the boolean to the service's order constants; null is treated as ascending.
   */
  private int validateSortInfoAscending(SortInfo sortInfo) {
    if (sortInfo != null) {
      return sortInfo.isAscending() ? Constants.SORT_ORDER_ASCENDING : Constants.SORT_ORDER_DESCENDING;
    }
    return Constants.SORT_ORDER_ASCENDING;
  }

  /**
   * Holder carried from eval to queryGroupMembers; startIndex is already zero-based here and
   * sortInfoList has the two-entry layout.
   */
  private static class GroupMembersQueryInfo {
    long groupId;
    boolean direct;
    String memberType;
    int startIndex;
    int batchSize;
    List<SortInfo> sortInfoList;
  }

  // Queries the group's members through the extended group service
  private Value queryGroupMembers(AppianScriptContext context, GroupMembersQueryInfo q, String productMetricKey) {
    SortInfo groupSortInfo = q.sortInfoList.get(GROUP_SORT_INFO_INDEX);
    SortInfo userSortInfo = q.sortInfoList.get(USER_SORT_INFO_INDEX);

    // Both lookups find a match, since every entry in the list either matched the corresponding
    // map or is the NAME default.
    GroupSortField groupSortField = GroupSortField.get(groupSortInfo.getField());
    UserSortField userSortField = UserSortField.get(userSortInfo.getField());

    int groupSortFieldIndex = groupSortField.getFieldSort();
    int userSortFieldIndex = userSortField.getFieldSort();

    int isAscendingForGroups = validateSortInfoAscending(groupSortInfo);
    int isAscendingForUsers = validateSortInfoAscending(userSortInfo);

    ResultPage groupResultsPage = null;
    ResultPage userResultsPage = null;

    try {
      if (q.direct) { // get direct group members

        if (q.memberType.equals(USER)) {
          userResultsPage = egs.getMemberUsersDirectPaging(q.groupId, q.startIndex, q.batchSize, userSortFieldIndex, isAscendingForUsers);

        } else if (q.memberType.equals(GROUP)) {
          groupResultsPage = egs.getMemberGroupsDirectPaging(q.groupId, q.startIndex, q.batchSize, groupSortFieldIndex, isAscendingForGroups);

        } else { // both group and user types
          // For ALL, groups and users form one combined list with groups first; the group page is
          // fetched with the full start and batch.
          groupResultsPage = egs.getMemberGroupsDirectPaging(q.groupId, q.startIndex, q.batchSize, groupSortFieldIndex, isAscendingForGroups);
          // Despite its name, this is the total number of member groups available, not the page
          // size; it shifts the user start below.
          int groupBatchSize = (int)groupResultsPage.getAvailableItems();
          int currentGroupBatchSize = groupResultsPage.getNumResults();
          // Users fill whatever the group page left. Example: 30 groups, start 20, batch 25 gives
          // 10 groups, then users with batch 15 starting at max(20-30, 0) = 0. For start 45, 0
          // groups are returned, and users get batch 25 starting at 15.
          int usersBatchSize = q.batchSize > currentGroupBatchSize ? q.batchSize - currentGroupBatchSize : 0;

          int userStartIndex = Math.max(q.startIndex - groupBatchSize, 0);
          // This call still runs when usersBatchSize is 0, and its available count is still added
          // to totalCount in constructDataSubset.
          userResultsPage = egs.getMemberUsersDirectPaging(q.groupId, userStartIndex, usersBatchSize, userSortFieldIndex, isAscendingForUsers);
        }

      } else { // get indirect group members

        if (q.memberType.equals(USER)) {
          userResultsPage = egs.getMemberUsersPaging(q.groupId, q.startIndex, q.batchSize, userSortFieldIndex, isAscendingForUsers);

        } else if (q.memberType.equals(GROUP)) {
          groupResultsPage = egs.getMemberGroupsPaging(q.groupId, q.startIndex, q.batchSize, groupSortFieldIndex, isAscendingForGroups);

        } else { // both group and user types
          // Same groups-then-users arithmetic as the direct case, but through the service calls
          // used when direct is false.
          groupResultsPage = egs.getMemberGroupsPaging(q.groupId, q.startIndex, q.batchSize, groupSortFieldIndex, isAscendingForGroups);

          int groupBatchSize = (int)groupResultsPage.getAvailableItems();
          int currentGroupBatchSize = groupResultsPage.getNumResults();
          int usersBatchSize = q.batchSize > currentGroupBatchSize ? q.batchSize - currentGroupBatchSize : 0;
          int userStartIndex = Math.max(q.startIndex - groupBatchSize, 0);

          userResultsPage = egs.getMemberUsersPaging(q.groupId, userStartIndex, usersBatchSize, userSortFieldIndex, isAscendingForUsers);
        }
      }

      // Each branch assigns at least one page, so both are null only if the service returned null;
      // that case is reported as a missing group.
      if ((groupResultsPage == null) && (userResultsPage == null)) {
        throw new AppianRuntimeException(ErrorCode.GROUP_MEMBERS_GROUP_DOES_NOT_EXIST, q.groupId);
      }

      Record[] sortInfoRecord = constructSortInfoRecord(groupSortField.getFieldName(), isAscendingForGroups, userSortField.getFieldName(), isAscendingForUsers, q.memberType);
      return constructDataSubset(context, groupResultsPage, userResultsPage, productMetricKey, q.startIndex, q.batchSize, sortInfoRecord);

    } catch (InvalidGroupException e) {
      throw new AppianRuntimeException(ErrorCode.GROUP_MEMBERS_GROUP_DOES_NOT_EXIST, q.groupId);

    } catch (PrivilegeException e) {
      throw new AppianRuntimeException(ErrorCode.GROUP_MEMBERS_GROUP_INSUFFICIENT_PERMISSION, q.groupId);
    }
  }


  /////////////////////////////////////////////
  //                                         //
  // Public Enumeration Definitions          //
  //                                         //
  /////////////////////////////////////////////

  public enum GroupSortField {
    /**
     * Each constant pairs the public sort name accepted in paging info with the Group sort code
     * passed to the service; NAME is the default group sort.
     */
    NAME("groupName", Group.SORT_BY_GROUP_NAME),
    PARENT_NAME("parentName", Group.SORT_BY_PARENT_NAME),
    CREATOR("creator", Group.SORT_BY_CREATOR),
    CREATED("created", Group.SORT_BY_CREATED),
    LAST_MODIFIED("lastModified", Group.SORT_BY_LAST_MODIFIED),
    GROUP_TYPE_NAME("groupTypeName", Group.SORT_BY_GROUPTYPE_NAME),
    ID("id", Group.SORT_BY_ID),
    DESCRIPTION("description", Group.SORT_BY_DESCRIPTION),
    PARENT_ID("parentId", Group.SORT_BY_PARENT_ID),
    SECURITY_MAP_NAME("securityMapName", Group.SORT_BY_SECURITY_MAP_NAME),
    MEMBER_POLICY_NAME("memberPolicyName", Group.SORT_BY_MEMBER_POLICY_NAME),
    VIEWING_POLICY_NAME("viewingPolicyName", Group.SORT_BY_VIEWING_POLICY_NAME);

    private final String groupFieldName;
    private final Integer groupFieldSort;
    /**
     * Name-to-constant lookup built once in the static block; get returns null for unknown names,
     * and callers use that null as their validity test.
     */
    private static final Map<String, GroupSortField> GROUP_ENUM_MAP;

    static {
      Map<String, GroupSortField> map = new HashMap<String, GroupSortField>();
      for (GroupSortField field : GroupSortField.values()) {
        map.put(field.getFieldName(), field);
      }
      GROUP_ENUM_MAP = Collections.unmodifiableMap(map);
    }

    private GroupSortField(String fieldName, Integer fieldSort) {
      this.groupFieldName = fieldName;
      this.groupFieldSort = fieldSort;
    }

    public String getFieldName() {
      return groupFieldName;
    }

    public Integer getFieldSort() {
      return groupFieldSort;
    }

    public static GroupSortField get(final String name) {
      return GROUP_ENUM_MAP.get(name);
    }

  }

  /**
   * Each constant pairs a public user sort name with the User sort code for the service; no name
   * overlaps a group sort name, so a field can match only one enum.
   */
  public enum UserSortField {
    NAME("username", User.SORT_BY_USERNAME),
    DISPLAY_NAME("displayName", User.SORT_BY_DISPLAYNAME),
    FIRST_NAME("firstName", User.SORT_BY_FIRSTNAME),
    LAST_NAME("lastName", User.SORT_BY_LASTNAME),
    MIDDLE_NAME("middleName", User.SORT_BY_MIDDLENAME),
    EMAIL("email", User.SORT_BY_EMAIL);

    private final String userFieldName;
    private final Integer userFieldSort;
    private static final Map<String, UserSortField> USER_ENUM_MAP;

    static {
      Map<String, UserSortField> map = new HashMap<String, UserSortField>();
      for (UserSortField field : UserSortField.values()) {
        map.put(field.getFieldName(), field);
      }
      USER_ENUM_MAP = Collections.unmodifiableMap(map);
    }

    private UserSortField(String fieldName, Integer fieldSort) {
      this.userFieldName = fieldName;
      this.userFieldSort = fieldSort;
    }

    public String getFieldName() {
      return userFieldName;
    }

    public Integer getFieldSort() {
      return userFieldSort;
    }

    public static UserSortField get(final String name) {
      return USER_ENUM_MAP.get(name);
    }
  }

  @Override
  public List<String> getEnumSuggestionsForRuleInput(String keyword) {
    // Only the memberType keyword gets suggestions, matched ignoring case; every other keyword
    // gets an empty list.
    if ("membertype".equalsIgnoreCase(keyword)) {
      return Arrays.asList(ALL, GROUP, USER);
    } else {
      return Collections.<String>emptyList();
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_PORTALS;
  }
}
