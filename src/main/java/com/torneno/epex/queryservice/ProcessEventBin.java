package com.torneno.epex.queryservice;

import java.time.Instant;

/** A bucket of a process's history events: its time, the site (bin id) and the metadata topic holding them. */
public record ProcessEventBin(Instant bucketTimestamp, int siteId, String metadataTopicName) {

  /** The key of the object that holds the bin's events in object storage. */
  public String objectKey() {
    // Instant.toString gives the ISO-8601 UTC form, so a key has the shape topic/siteId/ISO time.
    return metadataTopicName + "/" + siteId + "/" + bucketTimestamp;
  }
}
