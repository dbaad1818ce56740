package com.torneno.suiteapi.common.paging;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * The record type of a page of results in expressions: the page's startIndex, batchSize and sort,
 * the totalCount of all pages, and the page's data and their identifiers.
 */
public final class DataSubset {
  static final String NAMESPACE = "urn:com:torneno:types";
  public static final QName QNAME = new QName(NAMESPACE, "DataSubset");

  static {
    // Runs when the class loads. Reading SortInfo.QNAME loads SortInfo and runs its recordType
    // call first, so the sort type exists before getType looks it up.
    Type.recordType(142, QNAME,
        new String[] {"startIndex", "batchSize", "sort", "totalCount", "data", "identifiers"},
        new Type<?>[] {Type.INTEGER, Type.INTEGER, Type.getType(SortInfo.QNAME).listOf(), Type.INTEGER,
            Type.LIST_OF_VARIANT, Type.LIST_OF_VARIANT});
  }

  private DataSubset() {}
}
