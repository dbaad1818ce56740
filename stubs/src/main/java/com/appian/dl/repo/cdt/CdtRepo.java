// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Schema;
import com.torneno.suiteapi.type.Datatype;

/**
 * A repo of records of record datatypes in the search server. Records are typed values whose value
 * holds the datatype's fields in order.
 */
public interface CdtRepo {
  /** Sets up the repo's index for the schema's entities; the repo then stores and queries them. */
  void initialize(Schema<Datatype> schema);

  /** Writes the records, each to the entity of its type. */
  void persist(CdtPersistRequest request);

  CdtQueryResult query(CdtQueryRequest request);

  /** The number of records stored, of all entities. */
  long count();

  /** Deletes all records. */
  void deleteData();
}
