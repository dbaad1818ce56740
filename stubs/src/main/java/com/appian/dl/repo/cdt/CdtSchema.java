// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo.cdt;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.Schema;
import com.torneno.suiteapi.type.Datatype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A schema of record datatype entities. */
public final class CdtSchema implements Schema<Datatype> {
  private final List<Entity<Datatype>> entities;

  private CdtSchema(List<Entity<Datatype>> entities) {
    this.entities = List.copyOf(entities);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public List<Entity<Datatype>> getEntities() {
    return entities;
  }

  public static final class Builder {
    private final List<Entity<Datatype>> entities = new ArrayList<>();

    private Builder() {
    }

    @SafeVarargs
    public final Builder addEntities(Entity<Datatype>... entities) {
      this.entities.addAll(Arrays.asList(entities));
      return this;
    }

    public CdtSchema build() {
      return new CdtSchema(entities);
    }
  }
}
