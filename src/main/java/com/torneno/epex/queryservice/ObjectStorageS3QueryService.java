package com.torneno.epex.queryservice;

import com.torneno.epex.queryservice.exceptions.QueryException;
import com.torneno.objectstorage.ObjectStorageClientManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Selects a process's events from the object of a bin in the history bucket: the object's lines (see
 * {@link StoredProcessEvent}) of the process that the filter keeps, in the order they were stored. A bin
 * whose object does not exist (yet) holds no events; one larger than the byte limit is not read.
 */
final class ObjectStorageS3QueryService implements S3QueryService {
  private final ObjectStorageClientManager bucket;
  private final long maxByteStreamSize;

  ObjectStorageS3QueryService(ObjectStorageClientManager bucket, long maxByteStreamSize) {
    this.bucket = Objects.requireNonNull(bucket);
    this.maxByteStreamSize = maxByteStreamSize;
  }

  @Override
  public List<StoredProcessEvent> selectProcessEvents(ProcessEventBin bin, String processUuid,
      Predicate<StoredProcessEvent> filter) {
    // A null result means the bin's object does not exist.
    byte[] content = bucket.getObject(bin.objectKey());
    if (content == null) {
      return List.of();
    }
    // The size is checked only after the whole object has been read into memory.
    if (content.length > maxByteStreamSize) {
      throw new QueryException("The events of bin " + bin.objectKey() + " exceed " + maxByteStreamSize + " bytes");
    }
    // The content is decoded as UTF-8 and split on "\n", with blank lines skipped. The process
    // match runs before the caller's filter, and the result is unmodifiable.
    return Arrays.stream(new String(content, StandardCharsets.UTF_8).split("\n"))
        .filter(line -> !line.isBlank())
        .map(StoredProcessEvent::fromLine)
        .filter(stored -> processUuid.equals(stored.processRuntimeUuid()))
        .filter(filter)
        .toList();
  }
}
