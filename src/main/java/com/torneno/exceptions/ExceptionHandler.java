package com.torneno.exceptions;

/** Handles the exceptions it can handle. */
public interface ExceptionHandler {
  /**
   * Whether this handler takes the exception. handle is for the ones it takes.
   */
  boolean canHandle(Throwable e);

  void handle(Throwable e);
}
