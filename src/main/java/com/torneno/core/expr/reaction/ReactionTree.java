package com.torneno.core.expr.reaction;

/** A reaction's call, as a value: it cannot be stored as process data. */
public interface ReactionTree {
}
