// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo;

import java.util.List;

/** The entities that a repo stores. */
public interface Schema<T> {
  List<Entity<T>> getEntities();
}
