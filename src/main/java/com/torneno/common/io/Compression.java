package com.torneno.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** GZIP compression of byte arrays within a size limit; compressed data is told by the GZIP magic number. */
public final class Compression {
  private Compression() {}

  /** Size limits, in bytes. */
  public enum Limit {
    FIVE_MB(5 * 1024 * 1024);

    private final int bytes;

    Limit(int bytes) {
      this.bytes = bytes;
    }

    public int getBytes() {
      return bytes;
    }
  }

  public static boolean isCompressed(byte[] input) {
    // Every GZIP stream opens with 0x1f 0x8b. The & 0xff makes Java's signed bytes comparable to
    // those values, and input shorter than 2 bytes is never taken as compressed.
    return input.length >= 2 && (input[0] & 0xff) == 0x1f && (input[1] & 0xff) == 0x8b;
  }

  /** The input compressed; the provider's exception when the result is larger than the limit. */
  public static byte[] compressWithLimit(byte[] input, Limit limit, CompressionExceptionProvider provider) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      // The whole input is compressed in memory before the limit is checked.
      gzip.write(input);
    }
    byte[] compressed = out.toByteArray();
    // The limit applies to the compressed size, not to the input's size.
    if (compressed.length > limit.getBytes()) {
      throw provider.getException(limit.getBytes(), compressed.length);
    }
    return compressed;
  }

  /** The input decompressed; an IOException when the result would be larger than the limit. */
  public static byte[] decompressWithLimit(byte[] input, Limit limit) throws IOException {
    try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(input))) {
      // Reads one byte past the limit, to tell "exactly the limit" from "more" without inflating
      // the rest. For FIVE_MB, up to 5,242,881 bytes are read, and getting all of them means the
      // data is too large.
      byte[] result = gzip.readNBytes(limit.getBytes() + 1);
      if (result.length > limit.getBytes()) {
        throw new IOException("Decompressed data exceeds " + limit.getBytes() + " bytes");
      }
      return result;
    }
  }
}
