package com.torneno.suiteapi.common.paging;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/** A field to sort by and its order; also the record type of such values in expressions. */
public class SortInfo {
  public static final QName QNAME = new QName(DataSubset.NAMESPACE, "SortInfo");

  static {
    // Runs when the class first loads. PagingInfo and DataSubset read QNAME in their own
    // registration, and that read triggers this block first.
    Type.recordType(140, QNAME, new String[] {"field", "ascending"}, new Type<?>[] {Type.STRING, Type.BOOLEAN});
  }

  private final String field;
  /**
   * A primitive, so a SortInfo always has an order, ascending or not.
   */
  private final boolean ascending;

  public SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }
}
