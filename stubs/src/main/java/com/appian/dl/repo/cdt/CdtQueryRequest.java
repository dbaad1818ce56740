// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo.cdt;

import com.appian.dl.query.cdt.CdtQuery;
import com.torneno.suiteapi.type.Datatype;

import java.util.TimeZone;

/** A query of an entity's records, and the time zone that dates are grouped in (GMT unless given). */
public final class CdtQueryRequest {
  private final Datatype datatype;
  private final CdtQuery query;
  private final TimeZone timeZone;

  private CdtQueryRequest(Builder builder) {
    this.datatype = builder.datatype;
    this.query = builder.query;
    this.timeZone = builder.timeZone;
  }

  public static Builder request(Datatype datatype, CdtQuery query) {
    return new Builder(datatype, query);
  }

  public Datatype getDatatype() {
    return datatype;
  }

  public CdtQuery getQuery() {
    return query;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public static final class Builder {
    private final Datatype datatype;
    private final CdtQuery query;
    private TimeZone timeZone = TimeZone.getTimeZone("GMT");

    private Builder(Datatype datatype, CdtQuery query) {
      this.datatype = datatype;
      this.query = query;
    }

    public Builder timeZone(TimeZone timeZone) {
      this.timeZone = timeZone;
      return this;
    }

    public CdtQueryRequest build() {
      return new CdtQueryRequest(this);
    }
  }
}
