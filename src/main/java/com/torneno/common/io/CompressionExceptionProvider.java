package com.torneno.common.io;

/** The exception to throw when compressed data would not fit a size limit. */
public interface CompressionExceptionProvider {
  /**
   * Given the limit and the compressed length, both in bytes. The caller throws the exception that
   * is returned.
   */
  RuntimeException getException(Integer sizeLimit, Integer length);
}
