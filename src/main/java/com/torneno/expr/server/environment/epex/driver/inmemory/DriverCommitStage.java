package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

import org.apache.log4j.Logger;

/**
 * The commit stages, buckets the keys for commit.
 * <ul>
 * <li>PV -- process variables </li>
 * <li>PM -- process metadata </li>
 * <li>PP -- process properties </li>
 * <li>INNER_ACTOR -- keys with an inner scope</li>
 * <li>EVENT -- events </li>
 * <li>OTHER -- Other </li>
 * </ul>
 */
public enum DriverCommitStage {
  /**
   * Declaration order is the iteration order of the EnumMap in RelatedBindingsMap. Reordering
   * these constants changes the order in which stages are walked.
   */
  PV, PM, PP, OTHER, INNER_ACTOR, EVENT;

  private static final Logger LOG = Logger.getLogger(DriverCommitStage.class);

  public static DriverCommitStage getDriverCommitStage(DataProtocolKey key) {
    // A key without a base is logged and bucketed as OTHER rather than rejected.
    if (!key.hasBase()) {
      LOG.warn("Tried to query key without base from driver cache: " + key);
      return OTHER;
    }
    // Inner scope is checked before domain, so an inner-scope key is INNER_ACTOR even when its
    // domain is PV.
    if (key.hasInnerScope()) {
      return DriverCommitStage.INNER_ACTOR;
    }
    return getDriverCommitStage(key.getId().getDomain());
  }

  public static DriverCommitStage getDriverCommitStage(Domain domain) {
    if (Domain.PV.isDomain(domain)) {
      return PV;
    } else if (Domain.PM.isDomain(domain)) {
      return PM;
    } else if (Domain.PP.isDomain(domain)) {
      return PP;
    } else if (Domain.EVENT.isDomain(domain)) {
      return EVENT;
    }
    return OTHER;
  }

}
