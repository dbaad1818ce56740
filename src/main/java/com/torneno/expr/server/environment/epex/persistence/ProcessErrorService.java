package com.torneno.expr.server.environment.epex.persistence;

import java.util.List;

/**
 * create and createAll also save or update each error's process properties before saving the error
 * itself.
 */
public interface ProcessErrorService {

    /**
     * Saves a list of ProcessError objects in the error database.
     *
     * @param processErrorList list of Process Errors to save
     *
     * @return A list of uuids which resulted from the saving operation.
     */
    public List<String> createAll(List<ProcessErrorEntity> processErrorList);

  /**
   * Saves a ProcessError object in the Appian DB so that it can be retrieved later
   *
   * @param processError Value object to transform and persist in the DB
   *
   * @return The UUID that corresponds to the creation (e.g. the primary key of the new ProcessError object)
   */
  public String create(ProcessErrorEntity processError);

  /**
   * Obtains the ProcessError contained in the Appian DB that corresponds with the given uuid parameter.
   *
   * @param errorUuid String of the uuid used to fetch the ProcessError object.
   *
   * @return ProcessError corresponding to the uuid passed in
   */
  public ProcessErrorEntity get(String errorUuid);

  /**
   *  Deletes the ProcessError contained in the Appian DB that corresponds with the given errorUuid parameter.
   * @param errorUuid uuid of the ProcessError to delete
   */
  public void delete(String errorUuid);

  /**
   * Deletes all errors in the error database.
   */
  public void deleteAll();

  /**
   * Gets the number of ProcessError objects in the error database
   */
  public Long count();

  /**
   * Delete all but the latest {@code EPExConfiguration#getCountStoredErrorsPerProcess()} errors worth storing
   * per process.
   */
  public void deleteExcessErrors();
  /**
   * The implementation applies the caller's security to the builder before querying, so it shapes
   * both the page and totalCount.
   */
  public PaginatedProcessErrorsQueryResult getErrorsWithFilters(ProcessErrorsQueryCriteriaBuilder builder);
}
