/*
 * Serves control signals from a shared Cache backed by a SignalStore, and on a cache miss loads
 * every stored signal into the cache at once. A marker entry under QUERY_SIGNALS_LOCK records that
 * this full load happened, so later misses return empty instead of querying the store again.
 * broadcast writes to the store, caches the signals and removes the marker, so the next miss
 * reloads and cache listeners see the removal. Non-bulk signals are cached one per "TYPE.scope"
 * key. Bulk-process signals of the same scope share one Set under that key and are told apart by
 * filter UUID.
 */
package com.torneno.expr.server.environment.epex.control;

import com.torneno.cache.Cache;
import com.torneno.expr.server.environment.epex.SignalStore;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ControlSignalManagerImpl implements ControlSignalManager {

  private static final Logger LOG = Logger.getLogger(ControlSignalManagerImpl.class);
  private final Cache cache;
  private final SignalStore signalStore;
  /**
   * Its presence means the cache already holds everything the store had at the last load; a
   * missing signal key then means no signal exists.
   */
  static final String QUERY_SIGNALS_LOCK = "DON'T_QUERY_SIGNALS";
  public static final String CONTROL_SIGNAL_CACHE_KEY_FORMAT = "%s.%s";
  public static final String CONTROL_SIGNAL_WITH_FILTER_CACHE_KEY_FORMAT = "%s.%s.%s";
  /**
   * Listeners notified directly at the end of broadcast; the synchronized list guards adding and
   * iterating from different threads.
   */
  private final List<ControlSignalListener> signalListeners = Collections.synchronizedList(new ArrayList<>());

  public ControlSignalManagerImpl(SignalStore signalStore, Cache cache) {
    this.cache = Objects.requireNonNull(cache);
    this.signalStore = Objects.requireNonNull(signalStore);
  }

  public static ControlSignalManager createNoOp() {
    return new NoOpControlSignalManager();
  }

  @Override
  public Optional<ControlSignal> getSystemSignal(ControlDomain controlDomain) {
    // System and process lookups share one path, since the domain's control type is already part
    // of the cache key.
    return getSignal(controlDomain);
  }

  @Override
  public Optional<ControlSignal> getProcessSignal(ControlDomain controlDomain) {
    return getSignal(controlDomain);
  }

  @Override
  public Set<ControlSignal> getBulkSignals(ControlDomain controlDomain) {
    // Example: a BULK_PROCESS domain with scope "s1" maps to "BULK_PROCESS.s1", whose value is the
    // Set of all bulk signals for that scope.
    String key = getCacheKey(controlDomain);
    //TODO: refactor the cache with bulk cancellation to be [ControlDomain.scope, ControlDomain] so the retrieval can be done in one get.
    if (cache.containsKey(key)) {
      // A key present with a null value yields an empty set rather than null.
      return Optional.<Set<ControlSignal>>ofNullable((Set<ControlSignal>) cache.get(key))
          .orElse(Collections.emptySortedSet());
    }
    // The store was already loaded, so a missing key means no bulk signals exist for this scope.
    if (cache.containsKey(QUERY_SIGNALS_LOCK)) {
      return Collections.emptySet();
    }
    // Loads once, then reads the key again; if it is still absent the result is an empty set.
    loadAllSignalsOfAllTypes();
    return Optional.<Set<ControlSignal>>ofNullable((Set<ControlSignal>) cache.get(key))
        .orElse(Collections.emptySortedSet());
  }

  @Override
  public Optional<ControlSignal> getBulkSignal(String controlFilterUuid) {
    // Filter UUIDs are not part of cache keys, so every cached Set is scanned; single-signal
    // entries and the marker string are skipped by the Set check.
    Function<String, Optional<ControlSignal>> getSignalFromCache =
        filterUuid -> cache.values()
            .stream()
            .filter(Set.class::isInstance)
            .map(value -> (Set<ControlSignal>) value)
            .flatMap(Collection::stream)
            .filter(item -> ControlType.BULK_PROCESS.equals(item.getDomain().getControlType()))
            .filter(signal -> signal.getDomain()
                .getControlFilter()
                .map(filter -> filterUuid.equals(filter.filterUuid()))
                .orElse(false))
            .findFirst();

    Optional<ControlSignal> result = getSignalFromCache.apply(controlFilterUuid);
    // The store is reloaded only when the cache has not been filled since the last broadcast, and
    // then the scan runs a second time.
    if (!result.isPresent() && !cache.containsKey(QUERY_SIGNALS_LOCK)) {
      loadAllSignalsOfAllTypes();
      return getSignalFromCache.apply(controlFilterUuid);
    }
    return result;
  }


  @Override
  public Set<ControlSignal> getAllBulkSignals() {
    // Bulk signals without a filter are logged and excluded from the result.
    Function<ControlSignal, Boolean> validateBulkControlSignal = signal -> {
      ControlDomain domain = signal.getDomain();
      boolean isPresent = domain.getControlFilter().isPresent();
      if (!isPresent) {
        LOG.error(
            String.format("Found a bulk cancellation signal without filter for domain %s", domain.getScope()));
      }
      return isPresent;
    };

    // The result spans all scopes, so the store is loaded whenever the marker is absent, not only
    // on a miss.
    if (!cache.containsKey(QUERY_SIGNALS_LOCK)) {
      loadAllSignalsOfAllTypes();
    }

    return cache.values()
        .stream()
        .filter(Set.class::isInstance)
        .map(value -> (Set<ControlSignal>) value)
        .flatMap(Collection::stream)
        .filter(signal -> ControlType.BULK_PROCESS.equals(signal.getDomain().getControlType()))
        .filter(validateBulkControlSignal::apply)
        .collect(Collectors.toSet());
  }

  /**
   * The store write comes first, so if it throws, the cache and marker stay unchanged. Removing
   * the marker after caching forces the next miss to reload from the store and triggers onRemove
   * in ControlSignalCacheListener.
   */
  public void broadcast(Collection<ControlSignal> signals) {
    // signal the control transition
    signalStore.writeSignals(signals);
    cacheSignals(signals);
    // unlock the data store queries
    cache.remove(QUERY_SIGNALS_LOCK);

    signalListeners.forEach(ControlSignalListener::onSignal);

  }

  @Override
  public void stopBroadcast(ControlDomain controlDomain) {
    // The store entry is removed before the cached one.
    signalStore.removeSignal(controlDomain);
    removeCachedSignal(controlDomain);
  }

  // Bulk signals of one scope share a cache entry: only the stopped filter's signal leaves it
  private void removeCachedSignal(ControlDomain controlDomain) {
    String key = getCacheKey(controlDomain);
    if (controlDomain.getControlType() == ControlType.BULK_PROCESS && controlDomain.getControlFilter().isPresent()
        && cache.containsKey(key)) {
      // The cached Set is copied before editing because cacheSignals may have stored an immutable
      // Set.of. Example: the key holds filters A and B; stopping A writes back {B}, and stopping B
      // then empties the set and drops the key.
      Set<ControlSignal> set = new HashSet<>((Set<ControlSignal>) cache.get(key));
      set.removeIf(signal -> signal.getDomain()
          .getControlFilter()
          .map(filter -> Objects.equals(filter.filterUuid(), controlDomain.getControlFilter().get().filterUuid()))
          .orElse(false));
      if (!set.isEmpty()) {
        cache.fastPut(key, set);
        return;
      }
    }
    // Reached for non-bulk domains, bulk domains without a filter, absent keys, or a bulk set left
    // empty.
    cache.remove(key);
  }

  @Override
  public void stopBroadcast(ControlDomain controlDomain, DeleteConfig deleteConfig) {
    // A null config or one already marked deleted stops the broadcast at once.
    if (deleteConfig == null || deleteConfig.isDeleted()) {
      stopBroadcast(controlDomain);
    } else {
      // When not deleted, the config must carry a delete-after timestamp, or get() throws.
      Timestamp timeToLive = deleteConfig.getDeleteAfterTimestamp().get();
      // Example: a timestamp 5000 ms ahead delays the cache removal by about 5 s; a past timestamp
      // gives a negative delay, which the scheduler runs immediately.
      long delayMilliSeconds = timeToLive.getTime() - System.currentTimeMillis();
      // The cached entry stays visible to readers until the scheduled removal runs at the TTL
      // time.
      signalStore.removeSignalWithTTL(controlDomain, timeToLive);
      ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
      executor.schedule(() -> removeCachedSignal(controlDomain), delayMilliSeconds, TimeUnit.MILLISECONDS);
      // the already scheduled removal still runs; the thread ends afterwards
      executor.shutdown();
    }
  }

  @Override
  public void addListener(ControlSignalListener listener) {
    // Registered both with the cache, so it hears marker removals, and in the local list used by
    // broadcast.
    cache.addListener(new ControlSignalCacheListener(listener));
    signalListeners.add(listener);
  }

  // Private

  private void loadAllSignalsOfAllTypes() {
    // add all signals to the cache
    cacheSignals(signalStore.getSignals());
    // lock subsequent data store queries
    cache.fastPut(QUERY_SIGNALS_LOCK, QUERY_SIGNALS_LOCK);
  }

  /**
   * Later signals overwrite earlier ones under the same non-bulk key. Bulk signals are added to a
   * copy of the existing Set, and one that is equal to a member leaves the set unchanged.
   */
  private void cacheSignals(Collection<ControlSignal> signals) {
    for (ControlSignal s : signals) {
      String cacheKey = getCacheKey(s.getDomain());
      if (s.getDomain().getControlType() == ControlType.BULK_PROCESS) {
        if (cache.containsKey(cacheKey)) {
          Set<ControlSignal> set = new HashSet<>((Set<ControlSignal>) cache.get(cacheKey));
          set.add(s);
          cache.fastPut(cacheKey, set);
        } else {
          cache.fastPut(cacheKey, Set.of(s));
        }
      } else {
        cache.fastPut(getCacheKey(s.getDomain()), s);
      }
    }
  }

  /**
   * Tries the cached value first; if the marker is present, returns empty; otherwise does one full
   * load and reads the key again.
   */
  private Optional<ControlSignal> getSignal(ControlDomain controlDomain) {
    String key = getCacheKey(controlDomain);

    if (cache.containsKey(key)) {
      return Optional.ofNullable((ControlSignal) cache.get(key));
    }
    if (cache.containsKey(QUERY_SIGNALS_LOCK)) {
      return Optional.empty();
    }
    // If the signal is not in the cache retrieve from the signal store
    loadAllSignalsOfAllTypes();
    return Optional.ofNullable((ControlSignal) cache.get(key));
  }

  /**
   * The key holds only the type name and scope, not the filter, which is why bulk signals of one
   * scope share an entry.
   */
  static String getCacheKey(ControlDomain controlDomain) {
    return String.format(CONTROL_SIGNAL_CACHE_KEY_FORMAT, controlDomain.getControlType().name(),
        controlDomain.getScope());
  }
}
