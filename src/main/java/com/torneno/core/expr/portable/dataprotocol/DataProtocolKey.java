package com.torneno.core.expr.portable.dataprotocol;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The key under which a binding is stored: the scope (the runtime uuid of the outer actor), an
 * optional inner scope and query prefix, the base (the binding's name, such as {@code pv!total}),
 * the indices into the value, and whether the key holds an atomic counter. Immutable: each setter
 * returns a new key. Its text form, read back by {@link #fromString}, is
 * {@code <scope>[queryPrefix]base(innerScope){index}...#}, each part present only when set and
 * {@code #} marking an atomic counter; keys that share a query prefix, or a base, are read together by it.
 */
public final class DataProtocolKey implements Comparable<DataProtocolKey>, Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * EMPTY has no base, so it is not valid. Its indices are an empty array rather than null, so
   * clone and copyOf work on it.
   */
  private static final DataProtocolKey EMPTY = new DataProtocolKey(null, null, null, null, new Value<?>[0], false);
  private static final char ATOMIC_COUNTER = '#';

  private final String scope;
  private final String innerScope;
  private final String queryPrefix;
  private final String base;
  private final Value<?>[] indices;
  private final boolean atomicCounter;

  private DataProtocolKey(String scope, String innerScope, String queryPrefix, String base, Value<?>[] indices,
      boolean atomicCounter) {
    this.scope = scope;
    this.innerScope = innerScope;
    this.queryPrefix = queryPrefix;
    this.base = base;
    this.indices = indices;
    this.atomicCounter = atomicCounter;
  }

  /** The key of the text form. */
  public DataProtocolKey(String keyAsString) {
    // Null text throws NullPointerException. A part left unclosed ('<' without '>', '[' without
    // ']', '(' without ')' or '{' without '}') throws StringIndexOutOfBoundsException.
    DataProtocolKey parsed = parse(keyAsString);
    this.scope = parsed.scope;
    this.innerScope = parsed.innerScope;
    this.queryPrefix = parsed.queryPrefix;
    this.base = parsed.base;
    this.indices = parsed.indices;
    this.atomicCounter = parsed.atomicCounter;
  }

  public static DataProtocolKey empty() {
    return EMPTY;
  }

  public static DataProtocolKey fromString(String keyAsString) {
    return parse(keyAsString);
  }

  private static DataProtocolKey parse(String text) {
    String rest = text;
    String scope = null;
    String innerScope = null;
    String queryPrefix = null;
    // Parts are read in the order toString writes them: scope, query prefix, base with inner
    // scope, indices, counter mark.
    if (rest.startsWith("<")) {
      int end = rest.indexOf('>');
      scope = rest.substring(1, end);
      rest = rest.substring(end + 1);
    }
    if (rest.startsWith("[")) {
      int end = rest.indexOf(']');
      queryPrefix = rest.substring(1, end);
      rest = rest.substring(end + 1);
    }
    int paren = rest.indexOf('(');
    int firstBrace = rest.indexOf('{');
    // Only a parenthesis before the first brace opens the inner scope. In "a{x(1)}" the text
    // "x(1)" stays an index.
    if (paren >= 0 && (firstBrace < 0 || paren < firstBrace)) {
      int end = rest.indexOf(')', paren);
      innerScope = rest.substring(paren + 1, end);
      rest = rest.substring(0, paren) + rest.substring(end + 1);
    }
    // The mark is taken off before the base is cut, so "total#" gives base "total" rather than
    // "total#".
    boolean atomicCounter = rest.endsWith(String.valueOf(ATOMIC_COUNTER));
    if (atomicCounter) {
      rest = rest.substring(0, rest.length() - 1);
    }
    List<Value<?>> indices = new ArrayList<>();
    int brace = rest.indexOf('{');
    String base = brace < 0 ? rest : rest.substring(0, brace);
    while (brace >= 0) {
      int end = rest.indexOf('}', brace);
      indices.add(indexValue(rest.substring(brace + 1, end)));
      brace = rest.indexOf('{', end);
    }
    // An empty base is kept as null, so a key of only a scope is not valid.
    return new DataProtocolKey(scope, innerScope, queryPrefix, base.isEmpty() ? null : base,
        indices.toArray(new Value<?>[0]), atomicCounter);
  }

  private static Value<?> indexValue(String text) {
    try {
      // "{3}" gives the integer 3. "{name}", "{1.5}" and numbers beyond int range stay text.
      return Type.INTEGER.valueOf(Integer.parseInt(text));
    } catch (NumberFormatException e) {
      return Type.STRING.valueOf(text);
    }
  }

  public DataProtocolKey setScope(String scope) {
    return new DataProtocolKey(scope, innerScope, queryPrefix, base, indices, atomicCounter);
  }

  public DataProtocolKey setScope(UUID scope) {
    return setScope(scope.toString());
  }

  public DataProtocolKey setInnerScope(String innerScope) {
    return new DataProtocolKey(scope, innerScope, queryPrefix, base, indices, atomicCounter);
  }

  public DataProtocolKey setQueryPrefix(String queryPrefix) {
    return new DataProtocolKey(scope, innerScope, queryPrefix, base, indices, atomicCounter);
  }

  public DataProtocolKey setBase(String base) {
    return new DataProtocolKey(scope, innerScope, queryPrefix, base, indices, atomicCounter);
  }

  public DataProtocolKey setBase(Id id) {
    return setBase(id.toString());
  }

  public DataProtocolKey setIndices(Value<?>... indices) {
    // The caller's array is cloned, so changing it afterwards cannot change this key.
    return new DataProtocolKey(scope, innerScope, queryPrefix, base, indices.clone(), atomicCounter);
  }

  /** The key of the item of this key's value at the index (the index appended to this key's indices). */
  public DataProtocolKey appendRequested(com.torneno.core.expr.tree.Select.SelectIndex index) {
    // A new array is built and this key is left as it was. For example, indices {1} with index 2
    // appended give {1}{2}.
    Value<?>[] appended = java.util.Arrays.copyOf(indices, indices.length + 1);
    appended[indices.length] = index.getIndexValue();
    return new DataProtocolKey(scope, innerScope, queryPrefix, base, appended, atomicCounter);
  }

  public DataProtocolKey setAtomicCounter(boolean atomicCounter) {
    return new DataProtocolKey(scope, innerScope, queryPrefix, base, indices, atomicCounter);
  }

  public String getScope() {
    return scope;
  }

  public boolean hasScope() {
    return scope != null && !scope.isEmpty();
  }

  public String getInnerScope() {
    return innerScope;
  }

  public boolean hasInnerScope() {
    return innerScope != null && !innerScope.isEmpty();
  }

  public String getQueryPrefix() {
    return queryPrefix;
  }

  public boolean hasQueryPrefix() {
    return queryPrefix != null && !queryPrefix.isEmpty();
  }

  public String getBase() {
    return base;
  }

  public boolean hasBase() {
    return base != null && !base.isEmpty();
  }

  /** The binding's name: {@code domain!name} read into its domain, or a name of the default domain. */
  public Id getId() {
    // bang > 0, so a base starting with '!' has no domain. An unknown domain also falls through,
    // and the whole base, '!' included, becomes the name.
    int bang = base == null ? -1 : base.indexOf('!');
    if (bang > 0) {
      Domain domain = Domain.getDomain(base.substring(0, bang));
      if (domain != null) {
        return new Id(domain, base.substring(bang + 1));
      }
    }
    // A missing base gives an empty name, not null.
    return new Id(Domain.DEFAULT, base == null ? "" : base);
  }

  public Value<?>[] getIndicesAsValues() {
    return indices.clone();
  }

  /** This key without its indices: the key under which the whole value is stored. */
  public DataProtocolKey getRootKey() {
    // The atomic counter flag is kept. A key that already has no indices is returned as is.
    return indices.length == 0 ? this : new DataProtocolKey(scope, innerScope, queryPrefix, base, new Value<?>[0],
        atomicCounter);
  }

  public boolean isAtomicCounter() {
    return atomicCounter;
  }

  public boolean isValid() {
    return hasBase();
  }

  /** Throws when the key has no base, as nothing can be stored under it. */
  public void validate() {
    if (!isValid()) {
      throw new DataProtocolRuntimeException("Data protocol key has no base: " + this);
    }
  }

  public void validateAtomicCounterKey() {
    if (!atomicCounter) {
      throw new DataProtocolRuntimeException("Data protocol key is not an atomic counter: " + this);
    }
  }

  public String getKeyAsString() {
    return toString();
  }

  public String getKeyAsStringWithoutScope() {
    StringBuilder sb = new StringBuilder();
    // Empty parts are left out just like null ones, so two keys that differ only in that respect
    // have the same text and are equal.
    if (hasQueryPrefix()) {
      sb.append('[').append(queryPrefix).append(']');
    }
    if (base != null) {
      sb.append(base);
    }
    if (hasInnerScope()) {
      // The inner scope goes after the base and before any brace, the only place parse reads it
      // from.
      sb.append('(').append(innerScope).append(')');
    }
    for (Value<?> index : indices) {
      sb.append('{').append(index).append('}');
    }
    if (atomicCounter) {
      sb.append(ATOMIC_COUNTER);
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return (hasScope() ? "<" + scope + ">" : "") + getKeyAsStringWithoutScope();
  }

  @Override
  public int compareTo(DataProtocolKey other) {
    // Order, equality and hash all use the same normalized text, so they agree with one another.
    return normalized().compareTo(other.normalized());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DataProtocolKey other && other.normalized().equals(normalized());
  }

  @Override
  public int hashCode() {
    return normalized().hashCode();
  }

  /** The text form with the base in lower case: a binding's name matches in any case, as an {@link Id} does. */
  private String normalized() {
    // Only the base is lower-cased: "<s>PV!Total" equals "<s>pv!total", but scopes, prefixes and
    // indices still compare by case. Locale.ROOT keeps the result the same under any default
    // locale.
    return base == null ? toString() : setBase(base.toLowerCase(Locale.ROOT)).toString();
  }
}
