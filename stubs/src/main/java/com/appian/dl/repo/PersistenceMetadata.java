// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo;

/** How a repo stores an entity's records: the field that identifies a record, and how long a record is kept. */
public interface PersistenceMetadata {
  String getIdPropertyName();

  /** How long after its last write a record is deleted, in milliseconds; null when it is kept. */
  Long getTtlMsBeforeDeletion();
}
