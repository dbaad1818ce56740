package com.torneno.expr.server.environment.epex.driver;

import com.torneno.common.io.Compression;
import com.torneno.common.io.CompressionExceptionProvider;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessCompressionException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessDecompressionException;
import com.torneno.expr.server.environment.epex.metrics.CompressionOperation;
import com.torneno.expr.server.environment.epex.metrics.DataCompressionMetricsRecorder;
import com.torneno.expr.server.environment.epex.metrics.MetricRecorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Handles all utility operations for compressing and decompressing portable
 * values internally for EPEx storage.
 *
 */
public final class DriverByteValueTransformer {

    /**
     * Passed to compressWithLimit to build the exception for an over-limit result; it holds no
     * state, so one shared instance serves every call.
     */
    private static final CompressionExceptionProvider compressionExceptionProvider  = new DriverCompressionExceptionProvider();

    private DriverByteValueTransformer () {}

    /**
     * Compresses the input {@link String} into a {@code byte[]}.
     * @param input the {@link String} to compress
     * @return a compressed representation of the {@literal String} input as a {@code byte[]}.
     * @throws AutoscaledProcessCompressionException
     * @throws NullPointerException
     */
    public static byte[] compressString(String input) throws AutoscaledProcessCompressionException, NullPointerException {
        // Fails on null before a metrics recorder is opened.
        Objects.requireNonNull(input);
        try {
            // The recorder closes before an IOException reaches the outer catch, where it is
            // rethrown as AutoscaledProcessCompressionException.
            try (DataCompressionMetricsRecorder r = new DataCompressionMetricsRecorder(CompressionOperation.COMPRESS)) {
                byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
                // The input is measured in UTF-8 bytes, not chars, and the same FIVE_MB limit is
                // used by decompress.
                byte[] compressed = Compression.compressWithLimit(inputBytes, Compression.Limit.FIVE_MB, compressionExceptionProvider);
                // Records bytes saved, not the compressed size: 1000 input bytes compressed to 300
                // records 700. It is negative when compression makes the value larger.
                r.captureCompressedBytes(inputBytes.length - compressed.length);
                return compressed;
            }
        } catch (IOException e) {
            throw new AutoscaledProcessCompressionException(e);
        }
    }

    /**
     * Decompresses the input {@code byte[]} into a {@link String}.
     * @param input the {@code byte[]} to decompress into a {@link String}
     * @return the {@link String} that was represented by the compressed
     *         {@code byte[]} input
     * @throws AutoscaledProcessDecompressionException
     * @throws NullPointerException
     */
    public static String decompressBytes(byte[] input) throws AutoscaledProcessDecompressionException, NullPointerException {
        Objects.requireNonNull(input);
        // Input that is not compressed is decoded as UTF-8 as is, through the pass-through in
        // decompress.
        return new String(decompress(input), StandardCharsets.UTF_8);
    }

    /**
     * Decompresses an input {@code byte[]} back into its original uncompressed forms.
     * Input that is not compressed is returned as is.
     * @param input the compressed {@code byte[]}
     * @return the decompressed {@code byte[]} representation
     * @throws AutoscaledProcessDecompressionException
     * @throws NullPointerException
     */
    public static byte[] decompress(byte[] input) throws AutoscaledProcessDecompressionException, NullPointerException {
        Objects.requireNonNull(input);
        // Returns the same array, not a copy, and records no metric, so uncompressed stored values
        // still read.
        if (!Compression.isCompressed(input)) {
            return input;
        }
        try {
            try (MetricRecorder r = new DataCompressionMetricsRecorder(CompressionOperation.DECOMPRESS)) {
                // Any IOException is rethrown as AutoscaledProcessDecompressionException after the
                // recorder closes.
                return Compression.decompressWithLimit(input, Compression.Limit.FIVE_MB);
            }
        } catch (IOException e) {
            throw new AutoscaledProcessDecompressionException(e);
        }
    }

    private static final class DriverCompressionExceptionProvider implements CompressionExceptionProvider {
        @Override
        public RuntimeException getException(Integer sizeLimit, Integer length) {
            return new AutoscaledProcessCompressionException("Attempted to compress value to some length of bytes less than " + sizeLimit + " bytes, but compressed to length of " + length);
        }
    }
}
