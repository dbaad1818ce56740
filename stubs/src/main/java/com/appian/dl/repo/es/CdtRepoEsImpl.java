// Stand-in for the maker's data-layer library (com.appian.dl): see README, "Stand-ins".
package com.appian.dl.repo.es;

import com.appian.dl.query.AggregationColumn;
import com.appian.dl.query.SortInfo;
import com.appian.dl.query.cdt.CdtFilter;
import com.appian.dl.query.cdt.CdtQuery;
import com.appian.dl.repo.Entity;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtPersistRequest;
import com.appian.dl.repo.cdt.CdtQueryRequest;
import com.appian.dl.repo.cdt.CdtQueryResult;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.es.client.ClientManager;
import com.google.common.collect.ImmutableMap;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A repo of records in an index of the search server: the index key and version name the index.
 * Queries select the records that meet all criteria; with aggregation columns they group them (by
 * the grouping columns' values, leaving out records without one) and sum the sum columns' fields
 * over each group (one group of all when no column groups), each result a map from column alias to
 * value; then they sort (by field, or alias) and keep the batch.
 */
public final class CdtRepoEsImpl implements CdtRepo {
  private final ClientManager clientManager;
  private final String indexName;
  private volatile ClientManager.Index index;
  private volatile Schema<Datatype> schema;

  private CdtRepoEsImpl(Builder builder) {
    this.clientManager = builder.clientManager;
    this.indexName = builder.indexKey + "-" + builder.version;
    if (builder.initializeOnStart) {
      index = clientManager.getOrCreateIndex(indexName);
    }
  }

  public static Builder builder(String indexKey, ClientManager clientManager, int numberOfReplicas) {
    return new Builder(indexKey, clientManager);
  }

  @Override
  public void initialize(Schema<Datatype> schema) {
    index = clientManager.getOrCreateIndex(indexName);
    this.schema = schema;
  }

  @Override
  public void persist(CdtPersistRequest request) {
    for (TypedValue record : request.getUpserts()) {
      Entity<Datatype> entity = entity(record.getInstanceType());
      Object id = field(entity.getType(), record, entity.getPersistenceMetadata().getIdPropertyName());
      if (id == null) {
        throw new IllegalArgumentException("A record of " + entity.getType().getQName() + " has no id");
      }
      index.upsert(record.getInstanceType(), id.toString(),
          new TypedValue(record.getInstanceType(), ((Object[]) record.getValue()).clone()));
    }
  }

  @Override
  public CdtQueryResult query(CdtQueryRequest request) {
    Entity<Datatype> entity = entity(request.getDatatype().getId());
    Datatype datatype = entity.getType();
    CdtQuery query = request.getQuery();
    List<TypedValue> records = new ArrayList<>();
    for (TypedValue record : documents(entity)) {
      if (query.getCriteria().stream().allMatch(c -> c.matches(name -> field(datatype, record, name)))) {
        records.add(new TypedValue(record.getInstanceType(), ((Object[]) record.getValue()).clone()));
      }
    }
    List<TypedValue> results;
    Function<TypedValue, Function<String, Object>> values;
    if (query.getAggregations().isEmpty()) {
      results = records;
      values = record -> name -> field(datatype, record, name);
    } else {
      results = aggregate(datatype, records, query.getAggregations(), request.getTimeZone());
      values = row -> alias -> {
        TypedValue value = (TypedValue) ((Map<?, ?>) row.getValue()).get(TypedValues.tvString(alias));
        return value == null ? null : value.getValue();
      };
    }
    Comparator<TypedValue> order = (a, b) -> 0;
    for (SortInfo sort : query.getSorts()) {
      Comparator<TypedValue> bySort = (a, b) -> CdtFilter.compare(
          values.apply(a).apply(sort.getField()), values.apply(b).apply(sort.getField()));
      order = order.thenComparing(sort.isAscending() ? bySort : bySort.reversed());
    }
    results.sort(order);
    int batchSize = query.getBatchSize();
    return new CdtQueryResult(batchSize < 0 || batchSize >= results.size() ? results : results.subList(0, batchSize));
  }

  private static List<TypedValue> aggregate(Datatype datatype, List<TypedValue> records,
      List<AggregationColumn> columns, TimeZone timeZone) {
    List<AggregationColumn> grouping = columns.stream().filter(AggregationColumn::isGrouping).collect(Collectors.toList());
    Map<List<Object>, List<TypedValue>> groups = new LinkedHashMap<>();
    for (TypedValue record : records) {
      List<Object> key = new ArrayList<>();
      for (AggregationColumn column : grouping) {
        key.add(groupValue(column, field(datatype, record, column.getField()), timeZone));
      }
      if (!key.contains(null)) {
        groups.computeIfAbsent(key, k -> new ArrayList<>()).add(record);
      }
    }
    if (grouping.isEmpty()) {
      groups.put(List.of(), records);
    }
    List<TypedValue> rows = new ArrayList<>();
    for (Map.Entry<List<Object>, List<TypedValue>> group : groups.entrySet()) {
      ImmutableMap.Builder<TypedValue, TypedValue> row = ImmutableMap.builder();
      int g = 0;
      for (AggregationColumn column : columns) {
        Object value = column.isGrouping() ? group.getKey().get(g++)
            : sum(group.getValue().stream().map(r -> field(datatype, r, column.getField())).collect(Collectors.toList()));
        row.put(TypedValues.tvString(column.getAlias()), new TypedValue(fieldType(datatype, column.getField()), value));
      }
      rows.add(new TypedValue(AppianTypeLong.MAP, row.build()));
    }
    return rows;
  }

  private static Object groupValue(AggregationColumn column, Object value, TimeZone timeZone) {
    if (column.getFunction() != AggregationColumn.Function.WEEK || value == null) {
      return value;
    }
    return Timestamp.from(((Timestamp) value).toInstant().atZone(timeZone.toZoneId()).truncatedTo(ChronoUnit.DAYS)
        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toInstant());
  }

  /** The sum of the numbers (nulls left out): a Long when all are integral, else a Double. */
  private static Number sum(List<Object> values) {
    long longSum = 0;
    double doubleSum = 0;
    boolean integral = true;
    for (Object value : values) {
      if (value instanceof Double || value instanceof Float) {
        integral = false;
      }
      if (value instanceof Number number) {
        longSum += number.longValue();
        doubleSum += number.doubleValue();
      }
    }
    return integral ? (Number) longSum : (Number) doubleSum;
  }

  private static int fieldIndex(Datatype datatype, String name) {
    NamedTypedValue[] fields = datatype.getInstanceProperties();
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(name)) {
        return i;
      }
    }
    throw new IllegalArgumentException(datatype.getQName() + " has no field " + name);
  }

  private static Object field(Datatype datatype, TypedValue record, String name) {
    return ((Object[]) record.getValue())[fieldIndex(datatype, name)];
  }

  private static Long fieldType(Datatype datatype, String name) {
    return datatype.getInstanceProperties()[fieldIndex(datatype, name)].getInstanceType();
  }

  private Schema<Datatype> schema() {
    if (schema == null) {
      throw new IllegalStateException("The repo of the index " + indexName + " is not initialized");
    }
    return schema;
  }

  private Entity<Datatype> entity(Long typeId) {
    return schema().getEntities().stream().filter(e -> e.getType().getId().equals(typeId)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("The index " + indexName + " holds no type " + typeId));
  }

  private List<TypedValue> documents(Entity<Datatype> entity) {
    return index.documents(entity.getType().getId(), entity.getPersistenceMetadata().getTtlMsBeforeDeletion());
  }

  @Override
  public long count() {
    return schema().getEntities().stream().mapToLong(e -> documents(e).size()).sum();
  }

  @Override
  public void deleteData() {
    if (index != null) {
      index.deleteAll();
    }
  }

  /**
   * Builds a repo. In memory an index has one copy of each document and is always up to date and
   * healthy, and there are no earlier versions: the shards and replicas, the refresh after
   * deletions, the health-request timeout and the reindexing of an earlier version have nothing to do.
   */
  public static final class Builder {
    private final String indexKey;
    private final ClientManager clientManager;
    private int version;
    private boolean initializeOnStart;

    private Builder(String indexKey, ClientManager clientManager) {
      this.indexKey = indexKey;
      this.clientManager = clientManager;
    }

    public Builder setNumberOfShards(int numberOfShards) {
      return this;
    }

    public Builder setRefreshIndexAfterTtlDeletion(boolean refreshIndexAfterTtlDeletion) {
      return this;
    }

    /** Creates the index when the repo is built, not when it is initialized with its schema. */
    public Builder initializeOnStart() {
      this.initializeOnStart = true;
      return this;
    }

    public Builder reindexAsync() {
      return this;
    }

    public Builder setVersion(int version) {
      this.version = version;
      return this;
    }

    public Builder setClusterHealthRequestTimeoutSeconds(int clusterHealthRequestTimeoutSeconds) {
      return this;
    }

    public CdtRepoEsImpl build() {
      return new CdtRepoEsImpl(this);
    }
  }
}
