package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

/** A dictionary value's storage: text keys to values. */
public interface Dictionary {
  /**
   * Keys match exactly as given. ImmutableDictionary returns null for a missing key.
   */
  Value get(String key);

  boolean containsKey(String key);
}
