package com.torneno.common.persistence.search;

import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.es.client.ClientManager;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.Datatype;

import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The search server's client and its settings, for the repos kept in the search server. Here the
 * client is the in-memory search server of the stand-in (see README, "Stand-ins").
 */
@Configuration
public class AppianSearchSpringConfig {
  private static final Logger LOG = Logger.getLogger(AppianSearchSpringConfig.class);

  @Bean
  public SearchServerClientConfiguration searchServerClientConfiguration() {
    return ConfigurationFactory.getConfiguration(SearchServerClientConfiguration.class);
  }

  @Bean
  public ClientManager searchServerClientManager() {
    return new ClientManager();
  }

  /** The replicas of an index: those the settings ask for, at most one on each node but the primary's. */
  public static int calculateNumberOfReplicas(SearchServerClientConfiguration ssConfig) {
    // For example, 3 replicas wanted on 2 nodes gives 1. With 0 or fewer nodes the result is 0,
    // never negative.
    return Math.max(0, Math.min(ssConfig.getNumberOfReplicas(), ssConfig.getNumberOfNodes() - 1));
  }

  /**
   * The repo, set up for the schema when first asked for. The search cluster may not have elected
   * its master yet when the server starts: a set-up that fails is tried again at the next request.
   */
  public static Supplier<CdtRepo> getRobustMasterNotDiscoveredCdtRepoSupplier(CdtRepo repo, Schema<Datatype> schema) {
    // Nothing is set up until the first get, so the server can start before the search cluster is
    // ready.
    return new Supplier<>() {
      // volatile so that threads skipping the lock see a finished set-up. The second check under
      // the lock lets only one thread set the repo up.
      private volatile boolean initialized;

      @Override
      public CdtRepo get() {
        if (!initialized) {
          synchronized (this) {
            if (!initialized) {
              try {
                repo.initialize(schema);
              } catch (RuntimeException e) {
                LOG.warn("Could not set up the search repo; trying again at the next request", e);
                // Rethrown with initialized still false, so this caller fails and the next get
                // tries the set-up again.
                throw e;
              }
              initialized = true;
            }
          }
        }
        return repo;
      }
    };
  }
}
