package com.torneno.core.expr.fn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the resource that a function's work is bound by. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResourceBound {
  /**
   * Runtime retention lets getResourceBoundCategory read it by reflection; subclasses do not
   * inherit it.
   */
  ResourceBoundCategory value();
}
