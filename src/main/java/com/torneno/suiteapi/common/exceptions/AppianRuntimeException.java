package com.torneno.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * An error of a known {@link ErrorCode}; its message is the code's text filled with the arguments.
 * Numbers are written plainly; a last argument that is a throwable is also the error's cause.
 */
public class AppianRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final ErrorCode errorCode;

  public AppianRuntimeException(ErrorCode errorCode, Object... args) {
    // Doubling quotes makes an apostrophe in the code's text print as itself instead of opening a
    // quoted section in MessageFormat.
    super(MessageFormat.format(errorCode.getMessage().replace("'", "''"),
        Arrays.stream(args).map(arg -> arg instanceof Number ? arg.toString() : arg).toArray()));
    this.errorCode = errorCode;
    if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
      initCause((Throwable) args[args.length - 1]);
    }
  }

  public AppianRuntimeException(ErrorCode errorCode, LocaleFormatter formatter, Object... args) {
    super(errorCode.getMessage(formatter, Arrays.stream(args).map(arg -> arg instanceof Number ? arg.toString() : arg).toArray()));
    this.errorCode = errorCode;
  }

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... args) {
    this(errorCode, args);
    // The arguments may already have set the cause, and initCause may be called only once.
    if (getCause() == null) {
      initCause(cause);
    }
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
