/*
 * Collects optional filters for process metadata queries and turns them into Hibernate Criteria
 * restrictions that must all hold. A caller constructs it with a search mode and optional paging,
 * then chains the setters to supply a search value, states, model uuids and initiator uuids. It
 * may call applySecurity to narrow the model uuids to what the current user may view. It then
 * calls build or buildWithoutPagination, and both go through getCriterionList. Property names are
 * fixed at construction, so the same filters can target entities whose properties are named
 * differently.
 */
package com.torneno.expr.server.environment.epex.persistence;

import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.security.auth.SecurityContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * Utility class for building the criteria to query process metadata with.
 */
public class ProcessMetadataQueryCriteriaBuilder {
    /**
     * Default entity property names; the three-argument and one-argument constructors pass these
     * through, so a mapping that uses other names needs the full constructor.
     */
    static final String DEFAULT_UUID_PROPERTY_NAME = "uuidString";
    static final String DEFAULT_NAME_PROPERTY_NAME = "name";
    static final String DEFAULT_ERR_COUNT_PROPERTY_NAME = "errorCount";
    static final String DEFAULT_STATE_PROPERTY_NAME = "state";
    static final String DEFAULT_DEFINITION_UUID_PROPERTY_NAME = "definitionUuidString";
    static final String DEFAULT_INITIATOR_UUID_PROPERTY_NAME = "initiatorUuid";
    /**
     * With these defaults build returns matching rows 0 to 24, the first page of 25.
     */
    static final Integer DEFAULT_START_INDEX = 0;
    static final Integer DEFAULT_BATCH_SIZE = 25;

    // Final members
    final ProcessMetadataSearchMode searchMode;
    final String uuidPropertyName;
    final String namePropertyName;
    final String errorCountPropertyName;
    final String statePropertyName;
    final String definitionUuidPropertyName;
    final String initiatorUuidPropertyName;
    final Integer startIndex;
    final Integer batchSize;

    // Non final
    private String searchValue;
    /**
     * Each filter array stays null until its setter is called, and null means no restriction on
     * that property; for model uuids a non-null empty array means something different, see
     * getCriterionList.
     */
    private Integer[] statuses;
    private String[] modelUuids;
    private String[] initiatorUuids;

    ProcessMetadataQueryCriteriaBuilder(
            ProcessMetadataSearchMode searchMode,
            String uuidPropertyName,
            String namePropertyName,
            String errorCountPropertyName,
            String statePropertyName,
            String definitionUuidPropertyName,
            String initiatorUuidPropertyName,
            Integer startIndex,
            Integer batchSize
    ) {
        this.uuidPropertyName = uuidPropertyName;
        this.namePropertyName = namePropertyName;
        this.errorCountPropertyName = errorCountPropertyName;
        this.statePropertyName = statePropertyName;
        this.definitionUuidPropertyName = definitionUuidPropertyName;
        this.initiatorUuidPropertyName = initiatorUuidPropertyName;
        this.startIndex = startIndex;
        this.batchSize = batchSize;
        // Only name and uuid searches are accepted. A null mode also enters this branch and fails
        // with a NullPointerException when the message reads its field.
        if (searchMode != ProcessMetadataSearchMode.PROCESS_NAME && searchMode != ProcessMetadataSearchMode.PROCESS_UUID) {
            throw new IllegalArgumentException("Unsupported search mode: " + searchMode.searchMode);
        }
        this.searchMode = searchMode;
    }

    ProcessMetadataQueryCriteriaBuilder(
            ProcessMetadataSearchMode searchMode,
            Integer startIndex,
            Integer batchSize
    ) {
        this(
                searchMode,
                DEFAULT_UUID_PROPERTY_NAME,
                DEFAULT_NAME_PROPERTY_NAME,
                DEFAULT_ERR_COUNT_PROPERTY_NAME,
                DEFAULT_STATE_PROPERTY_NAME,
                DEFAULT_DEFINITION_UUID_PROPERTY_NAME,
                DEFAULT_INITIATOR_UUID_PROPERTY_NAME,
                startIndex,
                batchSize
        );
    }

    ProcessMetadataQueryCriteriaBuilder(
            ProcessMetadataSearchMode searchMode
    ) {
        this(
                searchMode,
                DEFAULT_UUID_PROPERTY_NAME,
                DEFAULT_NAME_PROPERTY_NAME,
                DEFAULT_ERR_COUNT_PROPERTY_NAME,
                DEFAULT_STATE_PROPERTY_NAME,
                DEFAULT_DEFINITION_UUID_PROPERTY_NAME,
                DEFAULT_INITIATOR_UUID_PROPERTY_NAME,
                DEFAULT_START_INDEX,
                DEFAULT_BATCH_SIZE
        );
    }

    /**************************************
     * Setter Methods for optional fields
     **************************************/
    public ProcessMetadataQueryCriteriaBuilder searchValue(String searchValue) {
        // An empty string is stored as null so that getCriterionList adds no name or uuid
        // restriction for it.
        this.searchValue = "".equals(searchValue) ? null : searchValue;
        return this;
    }

    public ProcessMetadataQueryCriteriaBuilder statuses(Integer[] statuses) {
        // ArrayUtils.clone returns null for null and a shallow copy otherwise, so later changes to
        // the caller's array don't alter the filter.
        this.statuses = ArrayUtils.clone(statuses);
        return this;
    }

    public ProcessMetadataQueryCriteriaBuilder modelUuids(String[] modelUuids) {
        this.modelUuids = ArrayUtils.clone(modelUuids);
        return this;
    }

    public ProcessMetadataQueryCriteriaBuilder initiatorUuids(String[] initiatorUuids) {
        this.initiatorUuids = ArrayUtils.clone(initiatorUuids);
        return this;
    }

    /**************************************
     * Batch-permission related method
     **************************************/
    public void applySecurity(ProcessAuthorizer authorizer, SecurityContext sc) {
        // No filtering required if user is sysadmin - return early
        if (sc.isSysAdmin()) {
            // A sysadmin keeps whatever model uuids were set, including null, so no model
            // restriction is added on their behalf.
            return;
        }

        // Restrict the model uuids to those whose processes the user may view
        Set<String> securedModelUuids = modelUuids == null ?
                authorizer.getUuidsOfAllProcessModelsWithViewableProcesses(sc) :
                authorizer.filterProcessModelUuidsForProcessViewPermission(sc, Arrays.asList(modelUuids));

        // The permitted set replaces the requested list, or stands in for all models when none
        // were requested, and the field is an array after this line. Example: a request for models
        // a and b by a user who may view only a leaves just a; if the user may view neither, the
        // array is empty and the query matches no rows. This must run before build to take effect.
        modelUuids = securedModelUuids.toArray(new String[0]);
    }

    /**************************************
     * Methods for building criteria
     **************************************/

    public Criteria buildWithoutPagination(Session s, String entityName) {
        // Each added restriction is combined with AND, so every filter that was set must hold for
        // a row to match; with no filters set, all rows of the entity match.
        Criteria criteria = s.createCriteria(entityName);
        for (Criterion c : getCriterionList()) {
            criteria.add(c);
        }
        return criteria;
    }

    public Criteria build(Session s, String entityName) {
        Criteria criteria = buildWithoutPagination(s, entityName);
        // startIndex and batchSize are unboxed here, so a null passed to the first or second
        // constructor fails with a NullPointerException. Example: start 50 and size 25 return
        // matching rows 50 to 74.
        criteria.setFirstResult(startIndex);
        criteria.setMaxResults(batchSize);
        return criteria;
    }

    /*************************************
     * Internal utility methods
     *************************************/
    protected List<Criterion> getCriterionList() {
        List<Criterion> criterionList = new ArrayList<>();
        if (searchValue != null) {
            if (searchMode == ProcessMetadataSearchMode.PROCESS_NAME) {
                // MatchMode.ANYWHERE matches the value as a substring, so a search for "inv"
                // matches a name such as "monthly invoice".
                criterionList.add(Restrictions.like(namePropertyName, searchValue, MatchMode.ANYWHERE));
            }

            if (searchMode == ProcessMetadataSearchMode.PROCESS_UUID) {
                // Uuid searches are exact, with no wildcard matching.
                criterionList.add(Restrictions.eq(uuidPropertyName, searchValue));
            }
        }

        if (null != statuses) {
            criterionList.add(Restrictions.in(statePropertyName, statuses));
        }

        if (null != modelUuids) {
            // An empty list becomes the always-false SQL restriction 1=0, so an empty model list,
            // as applySecurity can leave it, returns nothing instead of being dropped or producing
            // an empty IN clause.
            criterionList.add(modelUuids.length == 0 ?
                    Restrictions.sqlRestriction("1=0") :
                    Restrictions.in(definitionUuidPropertyName, modelUuids));
        }

        if (null != initiatorUuids) {
            criterionList.add(Restrictions.in(initiatorUuidPropertyName, initiatorUuids));
        }

        return criterionList;
    }

    /**
     * Copies a timestamp so the builder's bounds can't be changed through the caller's object;
     * null passes through as null.
     */
    protected Timestamp clone(Timestamp ts) {
        return ts == null ? null : (Timestamp)ts.clone();
    }

    void addTimestampRestrictionIfNotAllNull(List<Criterion> criterionList, String propertyName,
                                                     Timestamp begin, Timestamp end) {
        // Bounds are compared as epoch milliseconds. With both bounds, BETWEEN includes both ends;
        // with one bound the comparison is strict, so a row exactly at the begin time matches a
        // begin-and-end range but not begin alone. With both null nothing is added.
        if (null != begin && null != end) {
            criterionList.add(Restrictions.between(propertyName, begin.getTime(), end.getTime()));
        } else if (null != begin) {
            criterionList.add(Restrictions.gt(propertyName, begin.getTime()));
        } else if (null != end) {
            criterionList.add(Restrictions.lt(propertyName, end.getTime()));
        }
    }
}
