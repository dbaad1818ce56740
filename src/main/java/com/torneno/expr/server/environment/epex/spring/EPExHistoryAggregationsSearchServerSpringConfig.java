/*
 * Builds an Elasticsearch-backed CDT repository for process history aggregation documents and
 * hands it to callers through a supplier and a search service. The repo bean is built first from
 * the shared client manager and search server settings. The supplier bean pairs that repo with a
 * schema made from the aggregations document datatype. The search service receives only the
 * supplier, never the raw repo. Stored documents use the DOCUMENT_ID field as their id and carry a
 * thirty-day time-to-live.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.appian.dl.repo.Entity;
import com.appian.dl.repo.PersistenceMetadata;
import com.appian.dl.repo.PersistenceMetadataImpl;
import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtEntity;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.cdt.CdtSchema;
import com.appian.dl.repo.es.CdtRepoEsImpl;
import com.appian.dl.repo.es.client.ClientManager;
import com.torneno.common.persistence.search.AppianSearchSpringConfig;
import com.torneno.common.persistence.search.SearchServerClientConfiguration;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsDocument;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchService;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchServiceImpl;
import com.torneno.suiteapi.type.Datatype;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.inject.Named;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AppianSearchSpringConfig.class)
public class EPExHistoryAggregationsSearchServerSpringConfig {
  public static final String BEAN_NAME_EPEX_AGGREGATIONS_CDT_REPO = "processHistoryAggregationsCdtRepo";
  public static final String BEAN_NAME_EPEX_AGGREGATIONS_CDT_REPO_SUPPLIER = "processHistoryAggregationsCdtRepoSupplier";
  public static final String EPEX_AGGREGATIONS_INDEX_KEY = "process-history-aggregations";
  public static final int EPEX_AGGREGATIONS_INDEX_NUM_SHARDS = 1;
  public static final int VERSION_INITIAL = 0;
  /**
   * Thirty days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000.
   */
  public static final long TTL_MS = TimeUnit.DAYS.toMillis(30);

  @Bean(BEAN_NAME_EPEX_AGGREGATIONS_CDT_REPO)
  CdtRepo processHistoryAggregationsCdtRepo(final ClientManager clientManager, final SearchServerClientConfiguration ssConfig) {
    // The replica count comes from the shared helper applied to the search server settings, so it
    // follows the cluster configuration rather than a constant here.
    final int numberOfReplicas = AppianSearchSpringConfig.calculateNumberOfReplicas(ssConfig);
    // The index uses one shard and takes its TTL-deletion refresh flag from the settings. It is
    // initialized on start, reindexed asynchronously and starts at version 0.
    final CdtRepoEsImpl.Builder builder = CdtRepoEsImpl.builder(EPEX_AGGREGATIONS_INDEX_KEY, clientManager, numberOfReplicas)
      .setNumberOfShards(EPEX_AGGREGATIONS_INDEX_NUM_SHARDS)
      .setRefreshIndexAfterTtlDeletion(ssConfig.getRefreshIndexAfterTtlDeletion())
      .initializeOnStart()
      .reindexAsync()
      .setVersion(VERSION_INITIAL);

    final Integer clusterHealthRequestTimeoutSeconds = ssConfig.getClusterHealthRequestTimeoutSeconds();
    // The builder is only overridden when a timeout is configured; a null value keeps the
    // builder's own default.
    if(clusterHealthRequestTimeoutSeconds != null) {
      builder.setClusterHealthRequestTimeoutSeconds(clusterHealthRequestTimeoutSeconds);
    }
    return builder.build();
  }

  @Bean(BEAN_NAME_EPEX_AGGREGATIONS_CDT_REPO_SUPPLIER)
  Supplier<CdtRepo> processHistoryAggregationsCdtRepoSupplier(@Named(BEAN_NAME_EPEX_AGGREGATIONS_CDT_REPO) final CdtRepo repo) {
    final Datatype datatype = ProcessHistoryAggregationsDocument.getDatatype();
    final PersistenceMetadata md = PersistenceMetadataImpl.builder()
             .idPropertyName(ProcessHistoryAggregationsDocument.AggregationField.DOCUMENT_ID.name())
             .ttlMsBeforeDeletion(TTL_MS)
             .build();
    final Entity<Datatype> entity = CdtEntity.entity(datatype, md);
    // The builder result is cast unchecked to Schema<Datatype>; it holds the single aggregations
    // entity.
    final Schema<Datatype> schema = (Schema<Datatype>) CdtSchema.builder().addEntities(entity).build();
    // The shared helper combines the repo and this schema into the supplier that consumers call
    // instead of touching the repo directly.
    return AppianSearchSpringConfig.getRobustMasterNotDiscoveredCdtRepoSupplier(repo, schema);
  }

  @Bean
  ProcessHistoryAggregationsSearchService processHistoryAggregationsSearchService(
      @Named(BEAN_NAME_EPEX_AGGREGATIONS_CDT_REPO_SUPPLIER) final Supplier<CdtRepo> cdtRepoSupplier) {
    return new ProcessHistoryAggregationsSearchServiceImpl(cdtRepoSupplier);
  }
}
