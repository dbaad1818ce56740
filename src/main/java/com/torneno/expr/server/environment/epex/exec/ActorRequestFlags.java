package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * The flags of an actor request, kept in its map. The initiate flags (an int of bits) say how its
 * process was initiated: {@value #INVOKED_BY_FUNCTION} by an expression function (the outer actor then has
 * side effects), {@value #DEBUG} for debugging, {@value #SET_REQUESTED_STATUS} with the process's state set
 * to requested when it is queued. The map also says whether the actor has side effects and whether it
 * was yielded (put back on the queue unfinished).
 */
public final class ActorRequestFlags {
  /**
   * Powers of two, so they combine in one int: 1 | 4 = 5 means invoked by a function, with the
   * status to be set to requested.
   */
  public static final int INVOKED_BY_FUNCTION = 1;
  public static final int DEBUG = 2;
  public static final int SET_REQUESTED_STATUS = 4;

  /**
   * Maps already made are read back under these keys, so renaming a key loses the flags those maps
   * hold.
   */
  static final String INITIATE_FLAGS_KEY = "initiateFlags";
  static final String SIDE_EFFECTS_KEY = "sideEffects";
  static final String YIELDED_KEY = "yielded";
  /**
   * The position of the map among the fields of an actor request record; mapOf reads it by index
   * and withMap writes it by name.
   */
  private static final int MAP_INDEX = 7;

  private ActorRequestFlags() {}

  public static int addFlag(int flags, int flag) {
    // Example: addFlag(1, 4) = 5; adding a flag already set leaves the value as it was.
    return flags | flag;
  }

  public static int removeFlag(int flags, int flag) {
    // Example: removeFlag(5, 4) = 1; removing a flag that is not set leaves the value as it was.
    return flags & ~flag;
  }

  /** A map holding the initiate flags only. */
  public static ImmutableDictionary createFlagsMapByFlags(int flags) {
    return updateFlags(ImmutableDictionary.empty(), flags);
  }

  /** The map with its initiate flags set to those given. */
  public static ImmutableDictionary updateFlags(ImmutableDictionary map, int flags) {
    // Replaces any initiate flags already held rather than adding to them; a null map counts as
    // empty.
    return (map == null ? ImmutableDictionary.empty() : map).set(INITIATE_FLAGS_KEY, Type.INTEGER.valueOf(flags));
  }

  /** The initiate flags of the map; none when it has none. */
  public static int initiateFlagMasks(ImmutableDictionary map) {
    Value flags = map == null ? null : map.get(INITIATE_FLAGS_KEY);
    return Value.isNull(flags) ? 0 : flags.intValue();
  }

  public static boolean isInvokedByFunctionActor(ImmutableDictionary map) {
    // Tests its bit alone, so other flags set with it do not matter: 5 & 1 != 0.
    return (initiateFlagMasks(map) & INVOKED_BY_FUNCTION) != 0;
  }

  public static boolean isDebuggedActor(ImmutableDictionary map) {
    return (initiateFlagMasks(map) & DEBUG) != 0;
  }

  public static boolean needToSetRequestedStatus(ImmutableDictionary map) {
    return (initiateFlagMasks(map) & SET_REQUESTED_STATUS) != 0;
  }

  public static boolean isSideEffectsActor(ImmutableDictionary map) {
    // Unlike the initiate flags, this flag and the yielded one are booleans under keys of their
    // own; a null value reads as false.
    return isSet(map, SIDE_EFFECTS_KEY);
  }

  public static boolean isYieldedActor(ImmutableDictionary map) {
    return isSet(map, YIELDED_KEY);
  }

  public static ImmutableDictionary updateSideEffectsFlag(ImmutableDictionary map, boolean sideEffects) {
    return (map == null ? ImmutableDictionary.empty() : map).set(SIDE_EFFECTS_KEY, Type.getBooleanValue(sideEffects));
  }

  /** The actor request record with the side effects flag of its map set. */
  public static Record updateSideEffectsFlag(Record actorRequestEvaluable, boolean sideEffects) {
    return withMap(actorRequestEvaluable, updateSideEffectsFlag(mapOf(actorRequestEvaluable), sideEffects));
  }

  /** The actor request record with the yielded flag of its map set. */
  public static Record updateYieldedFlag(Record actorRequestEvaluable, boolean yielded) {
    // A record whose map field is null is treated as holding an empty map.
    return withMap(actorRequestEvaluable, mapOf(actorRequestEvaluable).set(YIELDED_KEY, Type.getBooleanValue(yielded)));
  }

  private static boolean isSet(ImmutableDictionary map, String key) {
    Value flag = map == null ? null : map.get(key);
    return !Value.isNull(flag) && flag.booleanValue();
  }

  private static ImmutableDictionary mapOf(Record actorRequestEvaluable) {
    // The cast fails if the field at MAP_INDEX holds anything but a dictionary.
    ImmutableDictionary map = (ImmutableDictionary) actorRequestEvaluable.getAtIndex(MAP_INDEX);
    return map == null ? ImmutableDictionary.empty() : map;
  }

  private static Record withMap(Record actorRequestEvaluable, ImmutableDictionary map) {
    // Written by field name, taken from the actor request type at MAP_INDEX, so the index must
    // match the type's field order.
    return actorRequestEvaluable.set(Type.ACTOR_REQUEST_EVAL.getFieldNames()[MAP_INDEX], Type.MAP.valueOf(map));
  }
}
