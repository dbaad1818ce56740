// Stand-in for the maker's data-layer library (com.appian.dl) and the search server (Elasticsearch)
// that its client reaches: see README, "Stand-ins".
package com.appian.dl.repo.es.client;

import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client of the search server; here the search server itself, its indices kept in memory. An
 * index holds documents by type id and document id, each with the time it was last written.
 */
public class ClientManager {
  private final Map<String, Index> indices = new ConcurrentHashMap<>();

  /** The index of the name, created when it does not exist yet. */
  public Index getOrCreateIndex(String name) {
    return indices.computeIfAbsent(name, n -> new Index());
  }

  /** An index of documents. In memory there is one copy of each: an index has no shards or replicas. */
  public static final class Index {
    private final Map<Long, Map<String, Stored>> documents = new HashMap<>();

    /** Writes the document of the type and id, replacing the one there. */
    public synchronized void upsert(Long typeId, String id, TypedValue document) {
      documents.computeIfAbsent(typeId, t -> new LinkedHashMap<>())
          .put(id, new Stored(document, System.currentTimeMillis()));
    }

    /**
     * The documents of the type in the order they were first written, after deleting those written
     * longer ago than the time to live (null: kept).
     */
    public synchronized List<TypedValue> documents(Long typeId, Long ttlMs) {
      Map<String, Stored> ofType = documents.getOrDefault(typeId, Map.of());
      if (ttlMs != null) {
        long oldest = System.currentTimeMillis() - ttlMs;
        for (Iterator<Stored> it = ofType.values().iterator(); it.hasNext(); ) {
          if (it.next().writtenAtMillis < oldest) {
            it.remove();
          }
        }
      }
      List<TypedValue> list = new ArrayList<>();
      ofType.values().forEach(s -> list.add(s.document));
      return list;
    }

    public synchronized void deleteAll() {
      documents.clear();
    }
  }

  private record Stored(TypedValue document, long writtenAtMillis) {
  }
}
