package com.torneno.epex.queryservice;

import com.torneno.epex.queryservice.tracing.TracingConfig;
import com.torneno.objectstorage.ObjectStorageClientManager;
import com.torneno.stubs.objectstorage.InMemoryObjectStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

/**
 * The process history query service: reads the history events of processes from the objects of their
 * event bins in object storage. The bucket is the one the object storage configuration file names
 * (key {@code processHistoryBucket}, by default {@value #DEFAULT_BUCKET}); here object storage is the
 * in-memory stand-in, whose named buckets the process shares.
 */
public class QueryServiceManager {
  static final String DEFAULT_BUCKET = "epex-process-history";

  private final QueryServiceConfiguration configuration;
  private final ProcessEventBinRetriever eventBinRetriever;
  private final TracingConfig tracingConfig;

  public QueryServiceManager(QueryServiceConfiguration configuration, ProcessEventBinRetriever eventBinRetriever,
      TracingConfig tracingConfig) {
    this.configuration = Objects.requireNonNull(configuration);
    this.eventBinRetriever = Objects.requireNonNull(eventBinRetriever);
    this.tracingConfig = Objects.requireNonNull(tracingConfig);
  }

  /**
   * Builds a new service on every call, and with it reads the object storage configuration file
   * again.
   */
  public ProcessEventQueryService getProcessEventQueryService() {
    return new ProcessEventQueryServiceImpl(getS3QueryService(), eventBinRetriever, configuration, tracingConfig);
  }

  public S3QueryService getS3QueryService() {
    return new ObjectStorageS3QueryService(historyBucket(configuration.getObjectStoreConfigPath()),
        configuration.getMaxByteStreamSize());
  }

  /** The bucket of the history events, as the object storage configuration file names it. */
  public static ObjectStorageClientManager historyBucket(Path configPath) {
    Properties properties = new Properties();
    // No path, or a path that is not a regular file, means the default bucket. An existing file
    // that cannot be read fails with UncheckedIOException.
    if (configPath != null && Files.isRegularFile(configPath)) {
      try (InputStream in = Files.newInputStream(configPath)) {
        properties.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    // A file without the processHistoryBucket key also gives the default bucket.
    return InMemoryObjectStorage.bucket(properties.getProperty("processHistoryBucket", DEFAULT_BUCKET));
  }
}
