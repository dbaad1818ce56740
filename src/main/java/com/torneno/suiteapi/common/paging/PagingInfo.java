package com.torneno.suiteapi.common.paging;

import com.torneno.core.expr.portable.Type;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Which page of results to return: the index of its first item, its size (-1 for all) and the
 * sort; also the record type of such values in expressions, whose startIndex counts from 1.
 */
public class PagingInfo {
  public static final QName QNAME = new QName(DataSubset.NAMESPACE, "PagingInfo");

  static {
    // Reading SortInfo.QNAME here loads SortInfo, so its recordType call runs before this one
    // looks the type up.
    Type.recordType(141, QNAME, new String[] {"startIndex", "batchSize", "sort"},
        new Type<?>[] {Type.INTEGER, Type.INTEGER, Type.getType(SortInfo.QNAME).listOf()});
  }

  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;

  public PagingInfo(int startIndex, int batchSize) {
    // With no sort given, the sort is an empty, unmodifiable list, never null.
    this(startIndex, batchSize, List.of());
  }

  public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    // The list is kept as given, not copied.
    this.sort = sort;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public List<SortInfo> getSort() {
    return sort;
  }
}
