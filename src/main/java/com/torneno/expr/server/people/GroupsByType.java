/*
 * Implements a script function that takes a group type and optional paging info, fetches one page
 * of groups of that type from ExtendedGroupService and returns the page as a DataSubset value.
 * eval checks the argument count and reads the start index, batch size and first recognised sort
 * from the paging info. It then resolves the group type from a scalar, a one-element list or a
 * one-element variant list, and maps the sort onto a GroupSortField whose service constant is
 * passed to the service. The resulting page, or an empty one, is wrapped in a DataSubset record
 * that echoes the effective paging and sort. It also records a product metric whose key depends on
 * whether paging was requested.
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
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBound;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.FluentRecord;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidGroupTypeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.personalization.Group;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@ResourceBound(ResourceBoundCategory.K_ENGINE)
public class GroupsByType extends PublicFunction {
    public static final String FN_NAME = "groupsByType";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * METRIC_ALL stays in effect when paging info is absent or has both startIndex and batchSize
     * null. METRIC_BATCH is used once either of those two fields is non-null.
     */
    public static final String METRIC_ALL = "peopleFunction.groupsByType.noPaging";
    public static final String METRIC_BATCH = "peopleFunction.groupsByType.paging";

    /**
     * Keyword order matches argument positions: args[0] is the group type and args[1] the paging
     * info, so KEYWORDS_LENGTH caps the call at two arguments.
     */
    private static final String[] KEYWORDS = {"groupType", "pagingInfo"};
    private static final int KEYWORDS_LENGTH = KEYWORDS.length;

    /**
     * Callers give a 1-based start index; validateStartIndex turns it into the 0-based index the
     * service receives.
     */
    private static final int DEFAULT_START_INDEX = 1;
    private static final int MIN_START_INDEX = 1;

    private static final int DEFAULT_BATCH_SIZE = 1000;
    /**
     * Both bounds are inclusive, so a batch size of 0 is accepted.
     */
    private static final int MIN_BATCH_SIZE = 0;
    private static final int MAX_BATCH_SIZE = 10000;

    private final static Type SORT_INFO_TYPE = Type.getType(SortInfo.QNAME);
    private final static Type DATA_SUBSET_TYPE = Type.getType(DataSubset.QNAME);

    private final ExtendedGroupService egs;

    public GroupsByType(ExtendedGroupService egs)  {
        this.egs = egs;
        // Registering the keywords lets callers pass the arguments by name as well as by position.
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
        // These defaults apply when paging info is omitted or null: first item (0-based), batch of
        // 1000 and, through the null sortInfo, group name ascending.
        String productMetricKey = METRIC_ALL;
        int startIndex = 0;
        int batchSize = DEFAULT_BATCH_SIZE;
        SortInfo sortInfo = null;

        // Runs before any use of args[0], so the rest of eval can rely on at least one argument.
        validateInputValueSize(args);

        // Validate page info
        if(args.length == 2) {
            // Unwrapping the variant lets the type check see the concrete type; a null paging
            // value is handled like an omitted one.
            Value pagingInfoValue = Devariant.devariant(args[1]);
            if(!pagingInfoValue.isNull()) {
                if(pagingInfoValue.getType() != Type.getType(PagingInfo.QNAME)) {
                    throw new AppianRuntimeException(ErrorCode.PEOPLE_FUNCTIONS_PAGING_INFO_PARAMETER_WRONG_TYPE,
                            pagingInfoValue.getType().toString());
                }
                else {
                    if (isEitherStartIndexOrBatchSizeNotNull(pagingInfoValue)) {
                        productMetricKey = METRIC_BATCH;
                    }
                    // Example: startIndex 11 and batchSize 20 give a 0-based startIndex of 10 and
                    // a batchSize of 20; missing or non-integer fields fall back to the defaults.
                    startIndex = validateStartIndex(pagingInfoValue, productMetricKey);
                    batchSize = validateBatchSize(pagingInfoValue, productMetricKey);
                    sortInfo = retrieveFirstValidSortInfo(pagingInfoValue);
                }
            }
        }

        //Validate group type
        Integer groupTypeId = validateGroupType(args[0]);
        // validateGroupType yields null for a null scalar, an empty list, a single null variant or
        // Integer.MIN_VALUE, and all of these end here.
        if (groupTypeId == null) {
            throw new AppianRuntimeException(ErrorCode.GROUPS_BY_TYPE_GROUP_TYPE_PARAMETER_NULL);
        }

        // A non-null sortInfo only exists when its field matched a GroupSortField, so this lookup
        // finds an entry.
        GroupSortField sortField = validateSortInfoField(sortInfo);
        int sortFieldIndex = sortField.getFieldSort();
        int isAscending = validateSortInfoAscending(sortInfo);

        try {
            ResultPage resultPage = egs.getGroupsOfTypePaging(groupTypeId.longValue(), startIndex,
                    batchSize, sortFieldIndex, isAscending);
            if(resultPage == null) {
                // The service returning no page is reported as a group type that does not exist.
                throw new AppianRuntimeException(ErrorCode.GROUPS_BY_TYPE_GROUP_TYPE_DOES_NOT_EXIST, groupTypeId);
            }
            // The echoed sort reflects what was actually applied, including the groupName
            // ascending default when the caller gave no valid sort.
            Record[] sortInfoRecord = constructSortInfoRecord(sortField.getFieldName(), isAscending);
            return constructDataSubset(resultPage, productMetricKey, startIndex, batchSize, sortInfoRecord);
        } catch (InvalidGroupTypeException e) {
            // The service's invalid-type exception maps to the same error as a null page, so
            // callers see one error for unknown types.
            throw new AppianRuntimeException(ErrorCode.GROUPS_BY_TYPE_GROUP_TYPE_DOES_NOT_EXIST, groupTypeId);
        }
    }

    @Override
    public ReevaluationMetrics.Kind getMetricsKind() {
        return ReevaluationMetrics.Kind.SYSTEM_RULE;
    }

    private Value constructDataSubset(ResultPage resultPage, String productMetricKey,
            int startIndex, int batchSize, Record[] sortInfoRecord){
        Type dataSubsetType = Type.getType(DataSubset.QNAME);

        Group[] resultGroups = (Group[]) resultPage.getResults();
        int count = resultGroups.length;
        // For METRIC_ALL the metric counts the groups returned; for METRIC_BATCH it records the
        // requested batch size, e.g. batch 50 with 3 results records 50.
        ProductMetricsAggregatedDataCollector.recordData(productMetricKey,
                METRIC_ALL.equals(productMetricKey) ? count : batchSize);
        Record dataSubsetRecord;
        // Adding 1 restores the caller's 1-based start index, so startIndex 11 is reported back as
        // 11.
        if(count > 0) {
           dataSubsetRecord = resultPageToDataSubsetField(resultGroups, startIndex + 1,
                   batchSize, resultPage.getAvailableItems(), sortInfoRecord);
        } else {
            dataSubsetRecord = emptyDataSubsetRecord(startIndex + 1,
                    batchSize, resultPage.getAvailableItems(), sortInfoRecord);
        }
        return dataSubsetType.valueOf(dataSubsetRecord);
    }

    /**
     * Builds a DataSubset whose data and identifiers both hold the same array of group values, one
     * per returned group, built from each group's id.
     */
    private Record resultPageToDataSubsetField(Group[] groups, int startIndex, int batchSize, long totalCount
            , Record[] sortInfoRecords) {

        int count = groups.length;
        Variant[] objects = new Variant[count];
        for (int i = 0; i < count; i++) {
            Group group = groups[i];
            final Long groupId = group.getId();
            // The group id is narrowed to int because the group value is built from an int.
            objects[i] = new Variant(Type.GROUP.valueOf(groupId.intValue()));
        }

        FluentRecord dataSubsetRecord = FluentRecord.create(DATA_SUBSET_TYPE)
                .put("startIndex", startIndex)
                .put("batchSize", batchSize)
                .put("sort", (Object) sortInfoRecords)
                .put("totalCount", totalCount)
                .put("data", (Object)objects)
                .put("identifiers", objects);

        return dataSubsetRecord.toRecord();
    }

    /**
     * Produces the same DataSubset shape as resultPageToDataSubsetField with empty data and
     * identifiers, keeping totalCount from the service.
     */
    private Record emptyDataSubsetRecord(int startIndex, int batchSize, long totalCount
            , Record[] sortInfoRecords) {
        Variant[] objects = new Variant[0];

        FluentRecord emptyDataSubsetRecord = FluentRecord.create(DATA_SUBSET_TYPE)
                .put("startIndex", startIndex)
                .put("batchSize", batchSize)
                .put("sort", (Object)sortInfoRecords)
                .put("totalCount", totalCount)
                .put("data", (Object)objects)
                .put("identifiers", (Object)objects);

        return emptyDataSubsetRecord.toRecord();

    }

    /**
     * Builds the one-element sort list for the result, turning the service's order constant into 1
     * for ascending and 0 for anything else.
     */
    private Record[] constructSortInfoRecord(String sortFieldName, int ascending){
        FluentRecord sortInfoRecord = FluentRecord.create(SORT_INFO_TYPE)
                .put("field", sortFieldName)
                .put("ascending", ascending == Constants.SORT_ORDER_ASCENDING.intValue() ? 1 : 0);
        return new Record[]{sortInfoRecord.toRecord()};
    }

    private void validateInputValueSize(Value[] inputValues) {
        // No arguments is reported as a missing group type rather than as a count error.
        if (inputValues.length == 0) {
            throw new AppianRuntimeException(ErrorCode.GROUPS_BY_TYPE_GROUP_TYPE_PARAMETER_MISSING);
        }

        if (inputValues.length > KEYWORDS_LENGTH) {
            // More than two arguments raises a count error stating a minimum of 1 and a maximum of
            // KEYWORDS_LENGTH.
            throw new ParameterCountException(1, KEYWORDS_LENGTH, inputValues.length);
        }
    }

    private Integer validateGroupType(Value rawValue) {
        Value value = Devariant.devariant(rawValue);

        Type type = value.getType();
        Integer groupTypeId = null;

        // List forms must hold one element: one gives that id, an empty list leaves null, and two
        // or more raise the too-many-types error with the count.
        if (type == Type.LIST_OF_GROUP_TYPE || type == Type.LIST_OF_INTEGER) {
            Integer[] groupTypeIds = (Integer[])value.getValue();
            final int numGroupTypes = groupTypeIds.length;
            if (numGroupTypes == 1) {
                groupTypeId = groupTypeIds[0];
            } else if (numGroupTypes > 1) {
                throw new AppianRuntimeException(ErrorCode.GROUPS_BY_TYPE_TOO_MANY_GROUP_TYPE, numGroupTypes);
            }
        } else if (type == Type.GROUP_TYPE || type == Type.INTEGER){
            // A scalar group type or integer gives its id, or null when the value is null.
            groupTypeId = value.isNull() ? null : (Integer)value.getValue();
        } else if (type == Type.LIST_OF_VARIANT){
           groupTypeId = validateGroupTypeInnerValues((Value[]) value.getValue());
        } else if (type == Type.NULL || type == Type.LIST_OF_NULL) {
            // A null or a list of nulls is rejected here directly instead of returning null to the
            // caller.
            throw new AppianRuntimeException(ErrorCode.GROUPS_BY_TYPE_GROUP_TYPE_PARAMETER_NULL);
        } else {
            throw new AppianRuntimeException(ErrorCode.GROUPS_BY_TYPE_GROUP_TYPE_PARAMETER_WRONG_TYPE, type.toString());
        }

        // Integer.MIN_VALUE is treated the same as a null group type, so eval reports the
        // null-parameter error for it.
        if (groupTypeId != null && Integer.MIN_VALUE == groupTypeId){
            groupTypeId = null;
        }

        return groupTypeId;
    }

    /**
     * A variant list must hold at most one element; its unwrapped value must be a group type, an
     * integer or null, and any null inner value gives null whatever its type.
     */
    private Integer validateGroupTypeInnerValues(Value[] innerValues){
        Integer groupTypeId = null;
        final int numVariant = innerValues.length;
        if (numVariant == 1) {
            final Value innerValue = Devariant.devariant(innerValues[0]);
            final Type innerValueType = innerValue.getType();
            if (innerValueType == Type.GROUP_TYPE || innerValueType == Type.INTEGER) {
                groupTypeId = innerValue.isNull() ? null : (Integer) innerValue.getValue();
            } else if (!innerValue.isNull()) {
                throw new AppianRuntimeException(ErrorCode.GROUPS_BY_TYPE_GROUP_TYPE_PARAMETER_WRONG_TYPE,
                        innerValueType.toString());
            }
        } else if (numVariant > 1) {
            throw new AppianRuntimeException(ErrorCode.GROUPS_BY_TYPE_TOO_MANY_GROUP_TYPE, numVariant);
        }
        return groupTypeId;
    }

    /**
     * Returns a 0-based index: a missing or non-integer startIndex defaults to 1 and becomes 0,
     * while 0 or a negative value raises the too-small error.
     */
    private int validateStartIndex(Value pagingInfoValue, String productMetricKey) {
        int startIndex = validateIntegerFieldInPagingInfo(pagingInfoValue,
                "startIndex", DEFAULT_START_INDEX);
        if (startIndex < MIN_START_INDEX) {
            throw new AppianRuntimeException(ErrorCode.PEOPLE_FUNCTIONS_START_INDEX_TOO_SMALL,
                    startIndex);
        }
        return startIndex - 1;
    }

    /**
     * Accepts 0 through 10000 inclusive; a missing or non-integer batchSize becomes 1000.
     */
    private int validateBatchSize(Value pagingInfoValue, String productMetricKey) {
        int batchSize = validateIntegerFieldInPagingInfo(pagingInfoValue,
                "batchSize", DEFAULT_BATCH_SIZE);
        if (batchSize < MIN_BATCH_SIZE) {
            throw new AppianRuntimeException(ErrorCode.PEOPLE_FUNCTIONS_BATCH_SIZE_TOO_SMALL,
                    batchSize);
        }
        if (batchSize > MAX_BATCH_SIZE) {
            throw new AppianRuntimeException(ErrorCode.PEOPLE_FUNCTIONS_BATCH_SIZE_TOO_LARGE,
                    batchSize);
        }
        return batchSize;
    }

    private int validateIntegerFieldInPagingInfo(Value value, String propertyName, int defaultValue) {
        Value intValue = getValueFromPageInfo(value, propertyName);
        // Only INTEGER-typed fields are read; a field of any other type silently falls back to the
        // default.
        if (intValue != null && !intValue.isNull() && intValue.getType() == Type.INTEGER) {
            return (Integer) intValue.getValue();
        }
        return defaultValue;
    }

    /**
     * Any non-null value counts here, regardless of type, so a non-integer startIndex still
     * switches the metric to METRIC_BATCH even though its value is replaced by the default.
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
     * Accepts a single SortInfo, a list of SortInfo or a variant list, and returns the first entry
     * whose field names a GroupSortField; earlier invalid entries are skipped and null means no
     * usable sort.
     */
    private SortInfo retrieveFirstValidSortInfo(Value pagingInfoValue) {
        Value sortInfoListValue = getValueFromPageInfo(pagingInfoValue, "sort");
        SortInfo returnSortInfo = null;
        if (sortInfoListValue != null && !sortInfoListValue.isNull()) {
            if(sortInfoListValue.getType() ==  Type.getType(SortInfo.QNAME)) {
                // A single SortInfo is returned as validated, so an unknown field yields null and
                // the default sort.
                return validateSortInfo((Record)sortInfoListValue.getValue());
            }
            else if(sortInfoListValue.getType() == Type.getType(SortInfo.QNAME).listOf()) {
                Record[] sortInfoRecords = (Record[]) sortInfoListValue.getValue();
                for (Record sortInfoRecord : sortInfoRecords) {
                    SortInfo sortInfo = validateSortInfo(sortInfoRecord);
                    if (sortInfo != null) {
                        returnSortInfo = sortInfo;
                        break;
                    }
                }
            }
            else if(sortInfoListValue.getType() == Type.LIST_OF_VARIANT) {
                Value[] innerValues = (Value[]) sortInfoListValue.getValue();
                for (Value innerValue : innerValues) {
                    // Each variant element is unwrapped and its value used as a SortInfo record.
                    SortInfo sortInfo = validateSortInfo((Record)Devariant.devariant(innerValue).getValue());
                    if (sortInfo != null) {
                        returnSortInfo = sortInfo;
                        break;
                    }
                }
            }
        }
        return returnSortInfo;
    }

    /**
     * The field must match a GroupSortField name exactly, case included; ascending equal to 1
     * means ascending, and any other integer means descending.
     */
    private SortInfo validateSortInfo(Record sortInfoRecord) {
        if (sortInfoRecord != null) {
            String fieldName = (String) sortInfoRecord.getValue("field").getValue();
            if (GroupSortField.get(fieldName) != null) {
                Integer ascending = ((Integer) sortInfoRecord.getValue("ascending").getValue());
                return new SortInfo(fieldName, ascending == 1);
            }
        }
        return null;
    }

    private GroupSortField validateSortInfoField(SortInfo sortInfo) {
        if (sortInfo == null) {
            // With no usable sort the page is ordered by group name.
            return GroupSortField.NAME;
        } else {
            return GroupSortField.get(sortInfo.getField());
        }
    }

    private int validateSortInfoAscending(SortInfo sortInfo) {
        if (sortInfo != null){
            return sortInfo.isAscending() ? Constants.SORT_ORDER_ASCENDING : Constants.SORT_ORDER_DESCENDING;
        } else {
            // With no usable sort the order is ascending.
            return Constants.SORT_ORDER_ASCENDING;
        }
    }

    private Value getValueFromPageInfo(Value value, String propertyName) {
        // Unwraps the paging value and reads one named field from its record; callers check the
        // result for null.
        return ((Record) Devariant.devariant(value).getValue()).getValue(propertyName);
    }

    /**
     * Maps each public sort field name to the sort constant the group service expects.
     */
    public enum GroupSortField {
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

        private final String fieldName;
        private final Integer fieldSort;

        /**
         * Keyed by the public field name, not the constant name, so "groupName" resolves to NAME
         * and "NAME" resolves to null.
         */
        private static final Map<String, GroupSortField> ENUM_MAP;

        static {
            // Build an immutable map of String name to enum pairs.

            Map<String, GroupSortField> map = new HashMap<>();
            for (GroupSortField dto : values()) {
                map.put(dto.getFieldName(), dto);
            }
            ENUM_MAP = Collections.unmodifiableMap(map);
        }

        GroupSortField(String fieldName, Integer fieldSort) {
            this.fieldName = fieldName;
            this.fieldSort = fieldSort;
        }

        public String getFieldName() {
            return fieldName;
        }

        public Integer getFieldSort() {
            return fieldSort;
        }

        public static GroupSortField get (String name) {
            return ENUM_MAP.get(name);
        }
    }

    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        // The function is not offered in portal evaluation environments.
        return EvaluationEnvironmentType.UNSUPPORTED_IN_PORTALS;
    }
}
