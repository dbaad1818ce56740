// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo;

/** A type of records that a repo stores, and how it stores them. */
public interface Entity<T> {
  T getType();

  PersistenceMetadata getPersistenceMetadata();
}
