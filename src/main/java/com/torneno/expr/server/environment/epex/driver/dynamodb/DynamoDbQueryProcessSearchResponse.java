/*
 * Holds one page of a DynamoDB-backed process search: the result rows, a resume cursor for each
 * partition, the query parameters that produced the page, and the read capacity consumed, which is
 * passed to the parent. When both cursors and paging info are present, construction derives a
 * cutoff timestamp from the GSI1SK values of the partitions that are not yet finished.
 * mergePartitions combines two pages with a two-way merge on GSI1SK and takes the union of their
 * cursors. asValue turns the response into a portable map value, and fromImmutableDictionary reads
 * such a map back, rebuilding cursors only when the page was not flagged as the last.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.expr.server.environment.epex.PrimaryDriverType;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessSearchResponse;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public final class DynamoDbQueryProcessSearchResponse
        extends AbstractDynamoDbProcessSearchResponse
{
    /**
     * Key under which asValue writes the cursor map and getLastEvaluatedKeysByPartitionOrThrow
     * reads it back, so both sides must keep using this one constant.
     */
    private static final String                                                               LAST_EVALUATED_KEYS_BY_PARTITION_MAP_KEY = "lastEvaluatedKeysByPartition";
    // PartitionID -> (AttributeName -> AttributeValue).  This dictionary is a map of map. Note that there could be
    // an entry value with empty dictionary which represents the end of that partition.
    private final Map<String, Map<String, AttributeValue>> lastEvaluatedKeysByPartition;
    private final String[]                                                                    derivedStates;
    private final Integer                                                                     errorStateCode;
    private final Instant                                                                     startInclusiveTimestamp;
    private final Instant                                                                     endExclusiveTimestamp;
    /**
     * Null when the cursors or the paging info were null at construction, or when no unfinished
     * partition carries a GSI1SK; asValue emits it only when it is non-null.
     */
    private final Instant                                                                     searchCutoffTimestamp;
    private final String                                                                      nameSearchQuery;

    public DynamoDbQueryProcessSearchResponse(
            Map<String, Map<String, AttributeValue>> lastEvaluatedKeysByPartition,
            List<ImmutableDictionary> searchResult,
            String modelUuid,
            String[] derivedStates,
            Integer errorStateCode,
            Instant startInclusiveTimestamp,
            Instant endExclusiveTimestamp,
            String nameSearchQuery,
            Double queryConsumedRCU,
            PagingInfo pagingInfo)
    {
        super(searchResult, modelUuid, queryConsumedRCU);
        this.lastEvaluatedKeysByPartition = lastEvaluatedKeysByPartition;
        this.derivedStates = derivedStates;
        this.errorStateCode = errorStateCode;
        this.startInclusiveTimestamp = startInclusiveTimestamp;
        this.endExclusiveTimestamp = endExclusiveTimestamp;
        this.nameSearchQuery = nameSearchQuery;
        // Assigned last so that the calculation reads the cursor field already set above; a null
        // cursor map or null paging info skips it entirely.
        this.searchCutoffTimestamp = ((lastEvaluatedKeysByPartition == null) || (pagingInfo == null))
                ? null
                : calculateSearchCutoffTimestamp(this.lastEvaluatedKeysByPartition, pagingInfo);
    }

    /**
     * Among partitions with a non-empty cursor, keeps the GSI1SK that is least advanced in the
     * sort direction: the smallest when ascending, the largest when descending. For cursors with
     * keys a < b, ascending yields a and descending yields b. The chosen text is then parsed as an
     * Instant.
     */
    private static Instant calculateSearchCutoffTimestamp(Map<String, Map<String, AttributeValue>> lastEvaluatedKeysByPartition, PagingInfo pagingInfo)
    {
        List<SortInfo> sortInfo = pagingInfo.getSort();
        // A missing or empty sort list is treated as descending, the same default mergePartitions
        // uses.
        boolean isAscending = ((sortInfo == null) || sortInfo.isEmpty()) ? false : sortInfo.get(0).isAscending();
        String finalSortKey = null;

        for (Map.Entry<String, Map<String, AttributeValue>> lastEvaluatedKey : lastEvaluatedKeysByPartition.entrySet())
        {
            // an empty map marks a partition whose results are already exhausted
            if (lastEvaluatedKey.getValue().isEmpty())
            {
                continue;
            }

            // Cursors without a GSI1SK attribute are skipped, so if none has one the method
            // returns null.
            if (lastEvaluatedKey.getValue().get("GSI1SK") != null)
            {
                String sortKey = lastEvaluatedKey.getValue().get("GSI1SK").s();
                // remove time delimiters around the timestamp
                sortKey = sortKey.replace("T!", "");
                sortKey = sortKey.replace("!", "");

                // The first usable key seeds the running choice, since there is nothing yet to
                // compare it with.
                if (finalSortKey == null)
                {
                    finalSortKey = sortKey;
                    continue;
                }

                int compared = isAscending
                        ? sortKey.compareTo(finalSortKey)
                        : finalSortKey.compareTo(sortKey);

                // On a tie the candidate replaces the current choice, which leaves the same string
                // in place.
                if (compared <= 0)
                {
                    finalSortKey = sortKey;
                }
            }
        }

        // Instant.parse throws DateTimeParseException if the stripped key is not ISO-8601 instant
        // text.
        return (finalSortKey == null)
                ? null
                : Instant.parse(finalSortKey);
    }

    /**
     * Same as the main constructor, but records zero consumed RCU; fromImmutableDictionary builds
     * through this one.
     */
    public DynamoDbQueryProcessSearchResponse(
            Map<String, Map<String, AttributeValue>> lastEvaluatedKeysByPartition,
            List<ImmutableDictionary> searchResult,
            String modelUuid,
            String[] derivedStates,
            Integer errorStateCode,
            Instant startInclusiveTimestamp,
            Instant endExclusiveTimestamp,
            String nameSearchQuery,
            PagingInfo pagingInfo)
    {
        this(lastEvaluatedKeysByPartition, searchResult, modelUuid, derivedStates, errorStateCode, startInclusiveTimestamp, endExclusiveTimestamp, nameSearchQuery, 0.0, pagingInfo);
    }

    /**
     * Merges the two given paged search responses given the paging info that produced them
     */
    public static DynamoDbQueryProcessSearchResponse mergePartitions(
            DynamoDbQueryProcessSearchResponse priorResults,
            DynamoDbQueryProcessSearchResponse newResults,
            PagingInfo pagingInfo)
    {
        // Simple case: there are no priorResults to merge
        if(priorResults == null)
        {
            // With no earlier page, the new page is returned unchanged and pagingInfo is not read.
            return newResults;
        }

        List<SortInfo> sortInfo = pagingInfo.getSort();
        // The direction must match the one used for the query, because the merge assumes both
        // lists are already ordered that way on GSI1SK.
        boolean isAscending = ((sortInfo == null) || sortInfo.isEmpty()) ? false : sortInfo.get(0).isAscending();

        // the merged results will be sorted
        int mergedSize = priorResults.searchResult.size();
        int partitionSize = newResults.searchResult.size();
        int finalSize = mergedSize + partitionSize;
        // Sized for every row of both pages, which is exactly what the merge and the appends below
        // add.
        List<ImmutableDictionary> mergedData = new ArrayList<>(finalSize);

        int priorResultsIndex = 0;
        int newResultsIndex = 0;

        // Two-pointer merge that stops once either list runs out; i counts rows added, so it can
        // reach finalSize only when both lists are used up.
        for (int i = 0; i < finalSize && priorResultsIndex < mergedSize && newResultsIndex < partitionSize; i++)
        {
            ImmutableDictionary nextPriorResult = priorResults.searchResult.get(priorResultsIndex);
            ImmutableDictionary nextNewResult = newResults.searchResult.get(newResultsIndex);

            // For descending order the operands are swapped, so a negative result always means the
            // prior row comes first. For example, ascending prior [1,3] and new [2,3] give 1, then
            // 2, then 3 and 3.
            int compared = isAscending
                    ? nextPriorResult.get("GSI1SK").compareTo(nextNewResult.get("GSI1SK"))
                    : nextNewResult.get("GSI1SK").compareTo(nextPriorResult.get("GSI1SK"));

            // equal sort keys: take both entries
            if (compared == 0)
            {
                priorResultsIndex++;
                newResultsIndex++;
                // Equal keys add two rows in one pass, so the row counter is advanced a second
                // time here.
                i++;
                mergedData.add(nextPriorResult);
                mergedData.add(nextNewResult);
            }
            else if (compared < 0)
            {
                priorResultsIndex++;
                mergedData.add(nextPriorResult);
            }
            else
            {
                newResultsIndex++;
                mergedData.add(nextNewResult);
            }
        }

        // The loop ends when at least one list is exhausted, so at most one of these two appends
        // adds rows, and their order does not change the result.
        if (newResultsIndex != partitionSize)
        {
            mergedData.addAll(newResults.getSearchResult().subList(newResultsIndex, partitionSize));
        }

        if (priorResultsIndex != mergedSize)
        {
            mergedData.addAll(priorResults.searchResult.subList(priorResultsIndex, mergedSize));
        }

        Map<String, Map<String, AttributeValue>> mergedCursors = new HashMap<>();
        // New cursors are put after the prior ones, so for a partition present in both, the newer
        // cursor wins, including an empty map marking that partition as finished.
        mergedCursors.putAll(priorResults.lastEvaluatedKeysByPartition);
        mergedCursors.putAll(newResults.lastEvaluatedKeysByPartition);

        // Query metadata comes from the newer page and RCU is summed, while the constructor
        // recomputes the cutoff from the merged cursors.
        return new DynamoDbQueryProcessSearchResponse(mergedCursors, mergedData, newResults.modelUuid, newResults.derivedStates, newResults.errorStateCode, newResults.startInclusiveTimestamp, newResults.endExclusiveTimestamp, newResults.nameSearchQuery, priorResults.queryConsumedRCU + newResults.queryConsumedRCU, pagingInfo);
    }

    public Map<String, Map<String, AttributeValue>> getLastEvaluatedKeysByPartition()
    {
        // Returns the stored map itself rather than a copy.
        return this.lastEvaluatedKeysByPartition;
    }

    public static String createMapKeyForLastEvaluatedKey(String state, int partitionHashNum)
    {
        // Joins the two parts with a hyphen, for example state "A" with partition 3 gives "A-3".
        return state + "-" + partitionHashNum;
    }

    /**
     * Serializes the page as a string-keyed map value, localizing each row's PP_NAME for the given
     * locale and recording whether every partition is finished.
     */
    @Override
    public Value<ImmutableDictionary> asValue(Locale locale)
    {
        Map<String, Value> searchResponseMap = new HashMap<>();

        // localization of PP_NAME field
        String ppNameKey = PropertyVariable.PP_NAME.getId().getKey();
        // Builds the localized rows by calling set on each row with the localized PP_NAME value
        // from EPExBindingsUtil.
        ImmutableDictionary[] localizedSearchResult = this.searchResult.stream()
            .map(imDict -> imDict.set(ppNameKey, EPExBindingsUtil.localize(locale, imDict.get(ppNameKey))))
            .toArray(ImmutableDictionary[]::new);
        searchResponseMap.put("driverType", Type.STRING.valueOf(PrimaryDriverType.DYNAMODB.getName()));
        searchResponseMap.put("searchResult", Type.LIST_OF_MAP.valueOf(localizedSearchResult));
        Map<String, Value> lastEvaluatedKeyMap = Maps.newHashMap();
        // Starts true and is cleared by any partition whose cursor is not empty, so it stays true
        // when there are no partitions. For example {p1: {}, p2: {GSI1SK: ...}} gives false.
        boolean isLastPageRetrieved = true;
        for(Map.Entry<String, Map<String, AttributeValue>> partitionMap : this.lastEvaluatedKeysByPartition.entrySet()) {
            String ptn = String.valueOf(partitionMap.getKey());
            // Each cursor attribute is carried as its string form from s(), which is the form
            // fromImmutableDictionary turns back into attributes.
            Map<String, Value> lastEvaluatedKeyForPartition = partitionMap.getValue().entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> Type.STRING.valueOf(e.getValue().s())));
            isLastPageRetrieved &= (lastEvaluatedKeyForPartition == null || lastEvaluatedKeyForPartition.isEmpty());
            lastEvaluatedKeyMap.put(ptn, Type.MAP.valueOf(ImmutableDictionary.of(lastEvaluatedKeyForPartition)));
        }
        ImmutableDictionary lastEvaluatedKeyDict = ImmutableDictionary.of(lastEvaluatedKeyMap);
        searchResponseMap.put(LAST_EVALUATED_KEYS_BY_PARTITION_MAP_KEY, Type.MAP.valueOf(lastEvaluatedKeyDict));
        searchResponseMap.put("isLastPageRetrieved", Type.BOOLEAN.valueOf(isLastPageRetrieved ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
        searchResponseMap.put("modelUuid", Type.STRING.valueOf(this.modelUuid));
        searchResponseMap.put("derivedStates", Type.LIST_OF_STRING.valueOf(this.derivedStates));
        searchResponseMap.put("errorStateCode", Type.INTEGER.valueOf(this.errorStateCode));
        // Both window bounds must be set, since toEpochMilli is called on them; they are passed
        // through epoch milliseconds into the portable timestamp type.
        searchResponseMap.put("startInclusiveTimestamp", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(this.startInclusiveTimestamp.toEpochMilli())));
        searchResponseMap.put("endExclusiveTimestamp", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(this.endExclusiveTimestamp.toEpochMilli())));
        searchResponseMap.put("nameSearchQuery", Type.STRING.valueOf(this.nameSearchQuery));
        // The key is left out when no cutoff exists, rather than written as a null value.
        if(searchCutoffTimestamp!= null) searchResponseMap.put("searchCutoffTimestamp", Type.TIMESTAMP.valueOf(Cast.toKTimestamp(this.searchCutoffTimestamp.toEpochMilli())));
        return Type.MAP.valueOf(ImmutableDictionary.of(searchResponseMap));
    }

    private static ImmutableDictionary getLastEvaluatedKeysByPartitionOrThrow(ImmutableDictionary processSearchResponseDict)
    {
        // Looks up the shared cursor key through ProcessSearchResponse and unwraps the runtime
        // value, casting it to a dictionary.
        return (ImmutableDictionary)ProcessSearchResponse.getValueFromResponseOrThrowIfMissing(processSearchResponseDict, DynamoDbQueryProcessSearchResponse.LAST_EVALUATED_KEYS_BY_PARTITION_MAP_KEY).getRuntimeValue().getValue();
    }

    /**
     * Inverse of asValue: null input gives null, and a driver type other than DynamoDB's name
     * raises IllegalArgumentException.
     */
    public static DynamoDbQueryProcessSearchResponse fromImmutableDictionary(ImmutableDictionary processSearchResponseDict, PagingInfo pagingInfo)
    {
        if (processSearchResponseDict == null)
        {
            return null;
        }

        String driverTypeString = ProcessSearchResponse.getDriverTypeFromResponseOrThrow(processSearchResponseDict);
        String ddbDriverName = PrimaryDriverType.DYNAMODB.getName();
        if (!ddbDriverName.equals(driverTypeString))
        {
            throw new IllegalArgumentException(String.format("Search response dictionary did not originate from the proper driver. Expected '%s' but recieved '%s'", ddbDriverName, driverTypeString));
        }

        // Arrays.asList gives a fixed-size list backed by the returned array.
        List<ImmutableDictionary> data = Arrays.asList(ProcessSearchResponse.getSearchResultOrThrow(processSearchResponseDict));
        boolean isLastPageRetrieved = ProcessSearchResponse.getIsLastPageRetrievedOrThrow(processSearchResponseDict);
        Map<String, Map<String, AttributeValue>> lastEvaluatedKeysByPartition = Maps.newHashMap();
        // Cursors are rebuilt only for an unfinished page. For a finished page the map stays
        // empty, and asValue on the result again reports the last page as retrieved.
        if (!isLastPageRetrieved)
        {
            ImmutableDictionary lastEvaluatedKeysByPartitionDict = getLastEvaluatedKeysByPartitionOrThrow(processSearchResponseDict);
            for (Map.Entry<String, Value> singlePartitionEntry : lastEvaluatedKeysByPartitionDict.entrySet())
            {
                // Each string attribute value is wrapped back into an AttributeValue through
                // DynamoDbAttributeUtils.attributeValue.
                Map<String, AttributeValue> singlePartitionLastEvaluatedKeyInternal = ((ImmutableDictionary)singlePartitionEntry.getValue().getValue()).entrySet()
                        .stream()
                        .collect(Collectors.toMap(e -> e.getKey(), e -> DynamoDbAttributeUtils.attributeValue((String)((Value)e.getValue()).getValue())));
                lastEvaluatedKeysByPartition.put(singlePartitionEntry.getKey(), singlePartitionLastEvaluatedKeyInternal);
            }
        }

        String modelUuid = ProcessSearchResponse.getModelUuidOrThrow(processSearchResponseDict);
        String[] derivedState = ProcessSearchResponse.getDerivedStateOrThrow(processSearchResponseDict);
        Integer errorStateCode = ProcessSearchResponse.getErrorStateCode(processSearchResponseDict);
        Instant start = ProcessSearchResponse.getStartTimeOrThrow(processSearchResponseDict);
        Instant end = ProcessSearchResponse.getEndTimeOrThrow(processSearchResponseDict);
        String nameSearchQuery = ProcessSearchResponse.getNameSearchQueryOrThrow(processSearchResponseDict);

        // No RCU is restored, and the cutoff timestamp is recomputed from the rebuilt cursors and
        // the given paging info rather than read from the dictionary.
        return new DynamoDbQueryProcessSearchResponse(lastEvaluatedKeysByPartition, data, modelUuid, derivedState, errorStateCode, start, end, nameSearchQuery, pagingInfo);
    }

    /**
     * Window bounds are compared by epoch milliseconds, so instants that differ below one
     * millisecond count as equal; derivedStates is compared by array content.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (this.getClass() != o.getClass()))
        {
            return false;
        }
        DynamoDbQueryProcessSearchResponse that = (DynamoDbQueryProcessSearchResponse)o;
        return (Objects.equals(this.searchResult, that.searchResult))
                && (Objects.equals(this.lastEvaluatedKeysByPartition, that.lastEvaluatedKeysByPartition))
                && (Objects.equals(this.modelUuid, that.modelUuid))
                && (Arrays.equals(this.derivedStates, that.derivedStates))
                && (Objects.equals(this.startInclusiveTimestamp.toEpochMilli(), that.startInclusiveTimestamp.toEpochMilli()))
                && (Objects.equals(this.endExclusiveTimestamp.toEpochMilli(), that.endExclusiveTimestamp.toEpochMilli()))
                && (Objects.equals(this.nameSearchQuery, that.nameSearchQuery))
                && (Objects.equals(this.queryConsumedRCU, that.queryConsumedRCU))
                && (Objects.equals(this.searchCutoffTimestamp, that.searchCutoffTimestamp));
    }

    @Override
    public int hashCode()
    {
        // Arrays.hashCode hashes derivedStates by content, in line with the Arrays.equals
        // comparison in equals.
        return Objects.hash(searchResult, lastEvaluatedKeysByPartition, modelUuid, Arrays.hashCode(derivedStates), this.startInclusiveTimestamp, this.endExclusiveTimestamp, this.nameSearchQuery, queryConsumedRCU, searchCutoffTimestamp);
    }
}
