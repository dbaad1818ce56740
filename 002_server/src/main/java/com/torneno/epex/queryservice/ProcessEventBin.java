package com.torneno.epex.queryservice;

import java.time.Instant;

/** A bucket of a process's history events: its time, the site (bin id) and the metadata topic holding them. */
public record ProcessEventBin(Instant bucketTimestamp, int siteId, String metadataTopicName) {}
