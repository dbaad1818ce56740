// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.PersistenceMetadata;
import com.torneno.suiteapi.type.Datatype;

/** An entity of records of a record datatype. */
public final class CdtEntity implements Entity<Datatype> {
  private final Datatype datatype;
  private final PersistenceMetadata persistenceMetadata;

  private CdtEntity(Datatype datatype, PersistenceMetadata persistenceMetadata) {
    this.datatype = datatype;
    this.persistenceMetadata = persistenceMetadata;
  }

  public static CdtEntity entity(Datatype datatype, PersistenceMetadata persistenceMetadata) {
    return new CdtEntity(datatype, persistenceMetadata);
  }

  @Override
  public Datatype getType() {
    return datatype;
  }

  @Override
  public PersistenceMetadata getPersistenceMetadata() {
    return persistenceMetadata;
  }
}
