/*
 * Extends the base bindings with a map of fallback scope info per Id, which callers fill through
 * override. The base lookup in the default domain is tried first, and the map is used only when
 * that lookup returns null. Equality and hashing both include the map.
 */
package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressFBWarnings("SE_BAD_FIELD")
public class EPExBindingsWithOverriddenIdScopeOrInfo extends EPExBindingsImpl {

  /**
   * Keyed by Id, so a second override for the same Id replaces the first.
   */
  private Map<Id, IdScopeInfo> overrides = new HashMap<>();

  public EPExBindingsWithOverriddenIdScopeOrInfo(
          DriverAccess driverAccess,
          EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
          Locale locale,
          Domain defaultMapDomain,
          List<String> runtimeUuids) {
    super(driverAccess, dataTypeEvolutionHandler, locale, defaultMapDomain, runtimeUuids);
  }

  public void override(Id id, IdScopeInfo idScopeInfo) {
    overrides.put(id, idScopeInfo);
  }

  @Override
  public IdScopeInfo idScopeInfoOrNull(Id id) {
    // An override never shadows an Id that the base lookup resolves.
    IdScopeInfo idScopeInfo = idScopeInfoOrNull(id, getDefaultDomain(), true);
    if (idScopeInfo != null) {
      return idScopeInfo;
    } else {
      return overrides.get(id);
    }
  }

  @Override
  protected boolean previouslyInsertedId(Id key, int statementIndex) {
    // Ignores the key: every statement after the first counts as previously inserted, and index 0
    // never does.
    return statementIndex > 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null) {
      return false;
    }
    // Requires an exact class match, so a subclass instance is never equal to this one.
    if (o.getClass() != this.getClass()) {
      return false;
    }
    EPExBindingsWithOverriddenIdScopeOrInfo other = (EPExBindingsWithOverriddenIdScopeOrInfo) o;
    if (!equalsEPExBindings(other)) {
      return false;
    }
    return overrides.equals(other.overrides);
  }

  @Override
  public int hashCode() {
    // Adds the scaled map hash to the base hash, which matches equals comparing both the base
    // bindings and the map.
    return super.hashCode() + 31 * overrides.hashCode();
  }

}
