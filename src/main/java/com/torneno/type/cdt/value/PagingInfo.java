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
public class PagingInfo extends com.torneno.suiteapi.common.paging.PagingInfo {
  public PagingInfo(Value value) {
    // Each field is read through field, so a PagingInfo record and a map with the same keys read
    // alike.
    super(Type.INTEGER.castStorage(field(value, "startIndex"), DefaultSession.getDefaultSession()),
        Type.INTEGER.castStorage(field(value, "batchSize"), DefaultSession.getDefaultSession()), sort(field(value, "sort")));
  }

  private static List<SortInfo> sort(Value sortValue) {
    List<SortInfo> sort = new ArrayList<>();
    // A null sort gives an empty list.
    if (!Value.isNull(sortValue)) {
      List<Value> items = new ArrayList<>();
      // A single record or map counts as a sort list with one entry.
      if (sortValue.getType().isListType()) {
        for (int i = 0; i < sortValue.getLength(); i++) {
          // Each element is devariant, so a list of variants yields the records inside.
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
    return sort;
  }

  /** The field of the record or map (each devariant), else a null value. */
  private static Value field(Value value, String name) {
    Object holder = Devariant.devariant(value).getValue();
    // Any other value, an integer for example, has no fields, so every field reads as a null
    // value.
    Value field = holder instanceof Record record ? record.getValue(name)
        : holder instanceof ImmutableDictionary dictionary ? dictionary.getValue(name) : null;
    return field == null ? Type.NULL.nullValue() : Devariant.devariant(field);
  }
}
