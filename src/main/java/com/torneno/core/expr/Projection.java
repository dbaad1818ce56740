package com.torneno.core.expr;

/** A value that projects (defers) a computation: it cannot be stored as process data. */
public interface Projection {
}
