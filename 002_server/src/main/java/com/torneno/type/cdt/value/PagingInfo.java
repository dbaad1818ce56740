package com.torneno.type.cdt.value;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A paging info given to a function as a value (a PagingInfo record or a map with the same fields):
 * startIndex, batchSize and sort (a list of field and ascending).
 */
public class PagingInfo {
  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort = new ArrayList<>();

  public PagingInfo(Value value) {
    Value pagingInfo = Devariant.devariant(value);
    startIndex = Type.INTEGER.castStorage(field(pagingInfo, "startIndex"), DefaultSession.getDefaultSession());
    batchSize = Type.INTEGER.castStorage(field(pagingInfo, "batchSize"), DefaultSession.getDefaultSession());
    Value sortValue = Devariant.devariant(field(pagingInfo, "sort"));
    if (!Value.isNull(sortValue)) {
      List<Value> items = new ArrayList<>();
      if (sortValue.getType().isListType()) {
        for (int i = 0; i < sortValue.getLength(); i++) {
          items.add(Devariant.devariant(sortValue.getType().elementValue(sortValue.getValue(), i)));
        }
      } else {
        items.add(sortValue);
      }
      for (Value item : items) {
        Integer ascending = Type.BOOLEAN.castStorage(field(item, "ascending"), DefaultSession.getDefaultSession());
        sort.add(new SortInfo(Type.STRING.castStorage(field(item, "field"), DefaultSession.getDefaultSession()),
            ascending != null && ascending != 0));
      }
    }
  }

  private static Value field(Value value, String name) {
    Object holder = value.getValue();
    Value field = holder instanceof Record record ? record.getValue(name)
        : holder instanceof ImmutableDictionary dictionary ? dictionary.getValue(name) : null;
    return field == null ? Type.NULL.nullValue() : field;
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
