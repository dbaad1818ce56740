package com.torneno.core.expr.portable.dataprotocol;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.box.Box;

/** A reference to a value kept elsewhere: its text form, and the value it points at. */
public interface DataPointer {
  <T> Box<T> fetch(Type<T> type);

  /**
   * The pointer's own text form. fetch reads the value it points at.
   */
  String value();
}
