// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo.cdt;

import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records to write: each replaces the stored record of its id, or is added. */
public final class CdtPersistRequest {
  private final List<TypedValue> upserts;

  private CdtPersistRequest(List<TypedValue> upserts) {
    this.upserts = List.copyOf(upserts);
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<TypedValue> getUpserts() {
    return upserts;
  }

  public static final class Builder {
    private final List<TypedValue> upserts = new ArrayList<>();

    private Builder() {
    }

    public Builder upsert(TypedValue... records) {
      upserts.addAll(Arrays.asList(records));
      return this;
    }

    public CdtPersistRequest build() {
      return new CdtPersistRequest(upserts);
    }
  }
}
