package com.torneno.core.expr.portable;

/** The keys of dictionaries that all have the same keys, in order, made once and shared by them. */
public final class KeysOptimized {
  /** How a dictionary's keys are looked up. */
  public enum KeyConfig {
    CASE_SENSITIVE
  }

  private final String[] keys;

  private KeysOptimized(String[] keys) {
    // Cloned on the way in and out, so no caller's array can change the keys that dictionaries
    // share.
    this.keys = keys.clone();
  }

  public static KeysOptimized of(String[] keys, KeyConfig keyConfig) {
    return new KeysOptimized(keys);
  }

  public String[] getKeys() {
    return keys.clone();
  }
}
