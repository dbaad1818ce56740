package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The names an evaluation sees and their values; a name written without a domain is looked for in
 * the bindings' default domain.
 */
public class AppianBindings implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Domain defaultDomain;
  private final Map<Id, Value> values = new HashMap<>();

  public AppianBindings(Domain defaultDomain) {
    // A null domain falls back to Domain.DEFAULT, so the default domain is never null.
    this.defaultDomain = defaultDomain == null ? Domain.DEFAULT : defaultDomain;
  }

  public Domain getDefaultDomain() {
    return defaultDomain;
  }

  public boolean containsKey(Id key) {
    return values.containsKey(key);
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  public Set keySet() {
    return values.keySet();
  }

  public Value get(Id key) {
    return getLocal(key, false);
  }

  public Value put(Id key, Value value) {
    return values.put(key, value);
  }

  public void putAll(Map<Id, Value> map) {
    values.putAll(map);
  }

  public Value set(Id key, Value value) {
    return put(key, value);
  }

  /** The name as bound: itself, or in the default domain when written without one. */
  public Id getBoundKey(Id key, Domain defaultDomain) {
    // Rewrites only a domainless name that is not bound as written; a name bound as written takes
    // precedence.
    if (key.isDefaultDomain() && defaultDomain != null && !values.containsKey(key)) {
      return new Id(defaultDomain, key.getOriginalKey());
    }
    return key;
  }

  /** The value bound to the name, or null when it is unbound. */
  public Value getLocal(Object key, boolean crossedContextBoundary) {
    // Other keys become an Id from their text, so a null key becomes an Id built from "null".
    Id id = key instanceof Id ? (Id) key : new Id(String.valueOf(key));
    Value value = values.get(id);
    // Looks the name up as written first, then in the default domain.
    return value != null ? value : values.get(getBoundKey(id, defaultDomain));
  }

  /**
   * The locale is not used; the lookup is the same as without it.
   */
  public Value getLocal(Object key, boolean crossedContextBoundary, Locale locale) {
    return getLocal(key, crossedContextBoundary);
  }

  @Override
  public String toString() {
    return values.toString();
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // Default domains are compared by identity, not equals.
    return o instanceof AppianBindings other && other.values.equals(values) && other.defaultDomain == defaultDomain;
  }
}
