package com.torneno.expr.server.fn;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;

import java.sql.Timestamp;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * This class provides utility methods for deserializing Values passed to elastic process metadata functions to be used in backend calls.
 */
public final class ElasticProcessMetadataFunctionUtilities {
  private static final String[] EMPTY_PM_ARRAY = new String[0];

  /**
   * Maps usernames to user UUIDs. Returns null rather than an empty array when no usernames are
   * given.
   */
  @Nullable
  public static String[] getInitiatorUuids(Value initiatorValues, ExtendedUserService eus) {
    String[] initiators = (String[]) initiatorValues.getValue();
    initiators = (initiators == null || initiators.length == 0)
        ? null
        : Arrays.stream(initiators)
            .map(username -> eus.getUuidByUsername(username))
            .toArray(String[]::new);
    return initiators;
  }

  /*
   * Returns the UUIDs of the given pmIds when any are given.
   * Otherwise returns an empty array if an app id is given, or null if not.
   */
  @Nullable
  public static String[] getPmUuids(Value pmIdValues, Value appIdValue, ExtendedProcessDesignService epds) {
    // Each id is resolved on its own. An unknown id aborts the whole lookup with a
    // FunctionException.
    Integer[] pmIds = (Integer[]) pmIdValues.getValue();
    if (pmIds != null && pmIds.length != 0) {
      return Arrays.stream(pmIds)
          .map(pmid -> {
            try {
              return epds.getProcessModelUuidById(pmid.longValue());
            } catch (InvalidProcessModelException e) {
              throw new FunctionException(e);
            }
          }).toArray(String[]::new);
    }
    return appIdValue.isNull() ? null : EMPTY_PM_ARRAY;
  }

  /**
   * Null stays null. Otherwise the value must hold a double, which Cast.toTimestamp converts.
   */
  public static Timestamp valueToTimestamp(Value v) {
    return v.isNull() ? null : Cast.toTimestamp((double) v.getValue());
  }

  private ElasticProcessMetadataFunctionUtilities() { }
}
