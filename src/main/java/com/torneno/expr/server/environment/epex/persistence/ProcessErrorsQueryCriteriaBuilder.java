/*
 * Builds process error queries by reusing the generic process metadata filters and pointing each
 * one at the joined process properties through the alias p, plus a range on when the error
 * occurred. The overridden filter setters only narrow the return type so that calls can be
 * chained. buildWithoutPagination creates the alias that the inherited property paths depend on.
 */
package com.torneno.expr.server.environment.epex.persistence;

import java.sql.Timestamp;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

public class ProcessErrorsQueryCriteriaBuilder extends ProcessMetadataQueryCriteriaBuilder {
  private static final String OCCURRED_TS_PROP = "occurredTimestampLong";
  private static final String PROCESS_PROPERTIES_PROP = "processProperties";
  private static final String ALIAS = "p";

  private Timestamp occurredFrom;
  private Timestamp occurredTo;

  /**
   * Each base filter path gets the p. prefix; for example, the name filter becomes p.name, which
   * resolves only once the processProperties alias exists.
   */
  public ProcessErrorsQueryCriteriaBuilder(ProcessMetadataSearchMode searchMode, Integer startIndex, Integer batchSize) {
    super(
            searchMode,
      ALIAS + ".uuidString", ALIAS + ".name", ALIAS + ".errorCount", ALIAS + ".state",
            ALIAS + ".definitionUuidString", ALIAS + ".initiatorUuid", startIndex, batchSize
    );
  }
  /**
   * Uses the inherited default start index and batch size.
   */
  public ProcessErrorsQueryCriteriaBuilder(ProcessMetadataSearchMode searchMode) {
    this(searchMode, DEFAULT_START_INDEX, DEFAULT_BATCH_SIZE);
  }

  @Override
  public ProcessErrorsQueryCriteriaBuilder searchValue(String searchValue) {
    super.searchValue(searchValue);
    return this;
  }

  @Override
  public ProcessErrorsQueryCriteriaBuilder statuses(Integer[] statuses) {
    super.statuses(statuses);
    return this;
  }

  @Override
  public ProcessErrorsQueryCriteriaBuilder modelUuids(String[] modelUuids) {
    super.modelUuids(modelUuids);
    return this;
  }

  @Override
  public ProcessErrorsQueryCriteriaBuilder initiatorUuids(String[] initiatorUuids) {
    super.initiatorUuids(initiatorUuids);
    return this;
  }

  public ProcessErrorsQueryCriteriaBuilder occurredTimeRange(Timestamp begin, Timestamp end) {
    this.occurredFrom = clone(begin);
    this.occurredTo = clone(end);
    return this;
  }

  @Override
  public Criteria buildWithoutPagination(Session s, String entityName) {
    Criteria criteria = super.buildWithoutPagination(s, entityName);
    // The alias is added after the base criteria are built, on every unpaged build; the DAO's
    // count query depends on it because it filters on p. paths.
    criteria.createAlias(PROCESS_PROPERTIES_PROP, ALIAS);
    return criteria;
  }

  @Override
  protected List<Criterion> getCriterionList() {
    List<Criterion> criterionList = super.getCriterionList();
    // The range applies to occurredTimestampLong, the same property ProcessErrorDaoImpl sorts by
    // when it prunes old errors.
    addTimestampRestrictionIfNotAllNull(criterionList, OCCURRED_TS_PROP, occurredFrom, occurredTo);
    return criterionList;
  }
}
