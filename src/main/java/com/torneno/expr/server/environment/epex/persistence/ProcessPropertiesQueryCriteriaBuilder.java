/*
 * Extends the metadata builder with filters only process properties have: an errors-only flag and
 * ranges on start and end timestamps. The inherited setters are overridden solely to return this
 * subtype, so one chain can mix base and subclass setters. getCriterionList takes the base
 * restrictions and appends the new ones, so the base class's build and buildWithoutPagination
 * include them.
 */
package com.torneno.expr.server.environment.epex.persistence;

import java.sql.Timestamp;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Builder for generating the hibernate criteria to query ProcessProperties with.
 */
public class ProcessPropertiesQueryCriteriaBuilder extends ProcessMetadataQueryCriteriaBuilder {
    /**
     * Entity properties for start and end times, compared against Timestamp.getTime millisecond
     * values.
     */
    private static final String START_TS_PROP = "startTimestampLong";
    private static final String END_TS_PROP = "endTimestampLong";

    // non-final
    private boolean errorsOnly;
    /**
     * A bound left null is open on that side; with both bounds of a range null, that range adds no
     * restriction.
     */
    private Timestamp startedFrom;
    private Timestamp startedTo;
    private Timestamp endedFrom;
    private Timestamp endedTo;

    public ProcessPropertiesQueryCriteriaBuilder(ProcessMetadataSearchMode searchMode, Integer startIndex, Integer batchSize) {
        super(searchMode, startIndex, batchSize);
    }

    /**************************************
     * Setter Methods for optional fields
     **************************************/
    @Override
    public ProcessPropertiesQueryCriteriaBuilder searchValue(String searchValue) {
        super.searchValue(searchValue);
        return this;
    }

    @Override
    public ProcessPropertiesQueryCriteriaBuilder statuses(Integer[] statuses) {
        super.statuses(statuses);
        return this;
    }

    @Override
    public ProcessPropertiesQueryCriteriaBuilder modelUuids(String[] modelUuids) {
        super.modelUuids(modelUuids);
        return this;
    }

    @Override
    public ProcessPropertiesQueryCriteriaBuilder initiatorUuids(String[] initiatorUuids) {
        super.initiatorUuids(initiatorUuids);
        return this;
    }

    /**************************************
     * Setter Methods for optional fields specific to Process Properties
     **************************************/
    public ProcessPropertiesQueryCriteriaBuilder errorsOnly(boolean errorsOnly) {
        this.errorsOnly = errorsOnly;
        return this;
    }

    public ProcessPropertiesQueryCriteriaBuilder startTimeRange(Timestamp begin, Timestamp end) {
        // Each bound is copied, so changing the caller's Timestamp afterwards doesn't move the
        // range; either bound may be null, and calling again replaces both.
        startedFrom = clone(begin);
        startedTo = clone(end);
        return this;
    }

    public ProcessPropertiesQueryCriteriaBuilder endTimeRange(Timestamp begin, Timestamp end) {
        endedFrom = clone(begin);
        endedTo = clone(end);
        return this;
    }

    @Override
    protected List<Criterion> getCriterionList() {
        List<Criterion> criterionList = super.getCriterionList();
        if (errorsOnly) {
            // Keeps only rows whose error count is above zero; when the flag is false, rows with
            // and without errors both match.
            criterionList.add(Restrictions.gt(errorCountPropertyName, 0));
        }

        addTimestampRestrictionIfNotAllNull(criterionList, START_TS_PROP, startedFrom, startedTo);
        addTimestampRestrictionIfNotAllNull(criterionList, END_TS_PROP, endedFrom, endedTo);
        return criterionList;
    }
}
