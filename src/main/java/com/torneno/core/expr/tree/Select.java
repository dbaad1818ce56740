package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Value;

/** Selection of items of a value by index: {@code value[index]} or {@code value.field}. */
public final class Select {
  private Select() {}

  /** One index of a selection and how it was written. */
  public static final class SelectIndex {
    /** How an index is written. */
    public enum IndexType {
      /**
       * Written value[index].
       */
      SQUARE_BRACKETS,
      /**
       * Written value.field.
       */
      DOT
    }

    private final IndexType indexType;
    private final Value index;

    public SelectIndex(IndexType indexType, Value index) {
      this.indexType = indexType;
      this.index = index;
    }

    public IndexType getIndexType() {
      return indexType;
    }

    public Value getIndex() {
      return index;
    }

    /** The index's value, as the value it selects from reads it. */
    public Value getIndexValue() {
      // A null index gives null instead of throwing. Otherwise the index's runtime value is what
      // the selection is looked up by.
      return index == null ? null : index.getRuntimeValue();
    }
  }
}
