// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.cdt;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/** Builds a record datatype: its id, qualified name and fields in order. */
public final class DatatypeBuilder {
  private final long id;
  private final List<NamedTypedValue> fields = new ArrayList<>();
  private QName qName;

  private DatatypeBuilder(long id) {
    this.id = id;
  }

  public static DatatypeBuilder recordBuilder(long id) {
    return new DatatypeBuilder(id);
  }

  public DatatypeBuilder addFields(List<NamedTypedValue> fields) {
    this.fields.addAll(fields);
    return this;
  }

  public DatatypeBuilder qName(QName qName) {
    this.qName = qName;
    return this;
  }

  /** The record datatype: not a system type, its latest-version mode off. */
  public Datatype build() {
    return new Datatype(id, qName, fields.toArray(new NamedTypedValue[0]), false, false);
  }
}
