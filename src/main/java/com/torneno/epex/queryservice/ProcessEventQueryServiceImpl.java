/*
 * Answers process history queries by reading a process's event bins one at a time through the S3
 * query service. The bin retriever's list is sorted by bucket time and deduplicated before use.
 * Start and node end events come from a lazy iterator that caches each bin's selected events and
 * hands out fixed-size batches, each with an offset of bin index and position. A later query can
 * resume from that offset, either in the same bin list or located again in a refreshed one.
 * Variable assignment queries batch the variable names instead and reread every bin for each
 * batch.
 */
package com.torneno.epex.queryservice;

import com.torneno.epex.kafka.protobuf.proto.DomainAssignment;
import com.torneno.epex.kafka.protobuf.proto.DomainAssignments;
import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;
import com.torneno.epex.queryservice.exceptions.QueryException;
import com.torneno.epex.queryservice.tracing.TracingConfig;
import com.torneno.tracing.CloseableSpan;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Queries a process's events bin by bin (its bins in bucket time order, as the bin retriever finds
 * them), through the S3 query service.
 */
final class ProcessEventQueryServiceImpl implements ProcessEventQueryService {
  /**
   * An event is kept when any one of its header types is in this set.
   */
  private static final Set<String> START_AND_NODE_END_TYPES = Set.of("PROCESS_STARTED", "NODE_ENDED");
  /**
   * Matched without regard to case.
   */
  private static final String PROCESS_VARIABLE_DOMAIN = "pv";

  private final S3QueryService s3QueryService;
  private final ProcessEventBinRetriever binRetriever;
  private final QueryServiceConfiguration configuration;
  private final TracingConfig tracingConfig;

  ProcessEventQueryServiceImpl(S3QueryService s3QueryService, ProcessEventBinRetriever binRetriever,
      QueryServiceConfiguration configuration, TracingConfig tracingConfig) {
    this.s3QueryService = s3QueryService;
    this.binRetriever = binRetriever;
    this.configuration = configuration;
    this.tracingConfig = tracingConfig;
  }

  @Override
  public QueryIterator queryProcessStartAndNodeEndEvents(@NotNull String processUuid, int batchSize) {
    return new StartAndNodeEndIterator(processUuid, batchSize, bins(processUuid), 0, 0);
  }

  @Override
  public QueryIterator queryProcessStartAndNodeEndEventsFromOffset(@NotNull String processUuid, int batchSize,
      @NotNull ProcessEventOffset eventOffset, boolean shouldRefresh) {
    // Resumes in the offset's own bin list, so bins found since are not seen.
    if (!shouldRefresh) {
      return new StartAndNodeEndIterator(processUuid, batchSize, eventOffset.bins(), eventOffset.bin(),
          eventOffset.position());
    }
    List<ProcessEventBin> bins = bins(processUuid);
    // An offset whose query found no bins has no bin to locate, so reading starts from the first
    // refreshed bin.
    if (eventOffset.bins().isEmpty()) {
      return new StartAndNodeEndIterator(processUuid, batchSize, bins, 0, 0);
    }
    // Bins are records, so the offset's bin is found by equal time, site and topic; its position
    // is reused unchanged.
    int bin = bins.indexOf(eventOffset.bins().get(eventOffset.bin()));
    if (bin < 0) {
      throw new QueryException("The bin of the offset is no longer a bin of process " + processUuid);
    }
    return new StartAndNodeEndIterator(processUuid, batchSize, bins, bin, eventOffset.position());
  }

  @Override
  public QueryIterator queryProcessVariableAssignmentEvents(String processUuid, List<String> pvNames,
      Instant exclusiveUntil) {
    List<ProcessEventBin> bins = bins(processUuid).stream()
        .filter(bin -> bin.bucketTimestamp().isBefore(exclusiveUntil)).toList();
    // At least one, so each call of next moves past some names.
    int batchSize = Math.max(1, configuration.getQueryPvBatchSize());
    return new QueryIterator() {
      private int next;

      @Override
      public boolean hasNext() {
        return next < pvNames.size();
      }

      @Override
      public QueryResponse next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        // Names are lower-cased to match assignment ids without regard to case; for example, names
        // a, b, c with batch size 2 give {a, b}, then {c}, and next goes 0, 2, 4.
        Set<String> names = pvNames.subList(next, Math.min(next + batchSize, pvNames.size())).stream()
            .map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        next += batchSize;
        List<ProcessEvent> events = new ArrayList<>();
        for (ProcessEventBin bin : bins) {
          // Bins are filtered only by bucket time, so each event's own time is checked here too.
          select(bin, processUuid, stored -> isBefore(stored.event(), exclusiveUntil)
              && !onlyAssignmentsOf(stored.event(), names).getDomainAssignmentList().isEmpty())
              .forEach(stored -> events.add(stored.event().toBuilder()
                  .setDomainAssignments(onlyAssignmentsOf(stored.event(), names)).build()));
        }
        // This query cannot be resumed, so it returns no offset.
        return new QueryResponse(events, null);
      }
    };
  }

  private List<ProcessEventBin> bins(String processUuid) {
    try {
      // Duplicates equal in all three fields are dropped; the sort is stable, so bins with the
      // same time keep the retriever's order.
      return binRetriever.getEventBins(processUuid).stream()
          .sorted((a, b) -> a.bucketTimestamp().compareTo(b.bucketTimestamp())).distinct().toList();
    } catch (RuntimeException e) {
      // Any retriever failure becomes a QueryException with the process named.
      throw new QueryException("Could not find the event bins of process " + processUuid, e);
    }
  }

  private List<StoredProcessEvent> select(ProcessEventBin bin, String processUuid, Predicate<StoredProcessEvent> filter) {
    try (CloseableSpan span = tracingConfig.tracer().createCloseableSpan("selectProcessEvents")) {
      tracingConfig.tracer().setTag(tracingConfig.processTag(), processUuid);
      return s3QueryService.selectProcessEvents(bin, processUuid, filter);
    } catch (QueryException e) {
      // Passed on unwrapped so its own message, such as the byte limit, is kept.
      throw e;
    } catch (RuntimeException e) {
      // Other failures, such as a line that cannot be parsed, are wrapped with the bin's key.
      throw new QueryException("Could not read bin " + bin.objectKey() + " of process " + processUuid, e);
    }
  }

  private static boolean isBefore(ProcessEvent event, Instant exclusiveUntil) {
    return Instant.ofEpochSecond(event.getTimestamp().getSeconds(), event.getTimestamp().getNanos())
        .isBefore(exclusiveUntil);
  }

  /** The event's process variable assignments of the names (lower case), by domain. */
  private static DomainAssignments onlyAssignmentsOf(ProcessEvent event, Set<String> names) {
    // An empty result means the event assigns none of the names, which is how the caller drops
    // events.
    DomainAssignments.Builder kept = DomainAssignments.newBuilder();
    for (DomainAssignment domainAssignment : event.getDomainAssignments().getDomainAssignmentList()) {
      if (!PROCESS_VARIABLE_DOMAIN.equalsIgnoreCase(domainAssignment.getDomain())) {
        continue;
      }
      DomainAssignment.Builder pvs = DomainAssignment.newBuilder().setDomain(domainAssignment.getDomain());
      domainAssignment.getAssignmentsList().stream()
          .filter(a -> names.contains(a.getId().getIdKeyString().toLowerCase(Locale.ROOT)))
          .forEach(pvs::addAssignments);
      // A variable domain with no matching assignment is left out rather than kept empty.
      if (pvs.getAssignmentsCount() > 0) {
        kept.addDomainAssignment(pvs);
      }
    }
    return kept.build();
  }

  /** The start and node end events of the process's bins from a bin and position, in batches. */
  private final class StartAndNodeEndIterator implements QueryIterator {
    private final String processUuid;
    private final int batchSize;
    private final List<ProcessEventBin> bins;
    /**
     * Keyed by bin index, so hasNext and next select each bin at most once per iterator.
     */
    private final Map<Integer, List<ProcessEvent>> eventsByBin = new HashMap<>();
    private int bin;
    private int position;

    StartAndNodeEndIterator(String processUuid, int batchSize, List<ProcessEventBin> bins, int bin, int position) {
      this.processUuid = processUuid;
      this.batchSize = Math.max(1, batchSize);
      this.bins = bins;
      this.bin = bin;
      this.position = position;
    }

    @Override
    public boolean hasNext() {
      // Moves past used-up and empty bins, but stays on the last bin once all are read, so the
      // final offset points at its end.
      while (bin < bins.size()) {
        if (position < events(bin).size()) {
          return true;
        }
        if (bin + 1 >= bins.size()) {
          return false;
        }
        bin++;
        position = 0;
      }
      return false;
    }

    @Override
    public QueryResponse next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      List<ProcessEvent> batch = new ArrayList<>();
      while (batch.size() < batchSize && hasNext()) {
        List<ProcessEvent> binEvents = events(bin);
        // For example, batch size 3, bin 0 with 2 events and bin 1 with 4: the first batch takes 2
        // from bin 0 and 1 from bin 1, and its offset is bin 1, position 1.
        int count = Math.min(batchSize - batch.size(), binEvents.size() - position);
        batch.addAll(binEvents.subList(position, position + count));
        position += count;
      }
      // The offset names the bin and position after the batch's last event.
      return new QueryResponse(batch, new ProcessEventOffset(bins, bin, position));
    }

    private List<ProcessEvent> events(int index) {
      // A bin is selected only when first asked for.
      return eventsByBin.computeIfAbsent(index, i -> select(bins.get(i), processUuid,
          stored -> stored.eventTypes().stream().anyMatch(START_AND_NODE_END_TYPES::contains))
          .stream().map(StoredProcessEvent::event).toList());
    }
  }
}
