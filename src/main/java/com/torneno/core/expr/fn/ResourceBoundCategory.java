package com.torneno.core.expr.fn;

/** The resources a function's work may be bound by. */
public enum ResourceBoundCategory {
  /** The product's engines, such as the personalization engine of users and groups. */
  K_ENGINE
}
