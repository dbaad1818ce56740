/*
 * Declares the beans for consuming process history aggregations from Kafka. The topic, topic
 * configuration, consumer processor, consumer runnable and consumer manager are each built only
 * when the EPEx aggregation-and-search toggle is on, and are null otherwise. The processor feeds
 * the runnable, and both feed the manager, which is tied to the topic's full name and the default
 * consumer group. The metrics recorder, the Kafka consumer factory, the Kafka metrics and the node
 * execution data collector are always built. Toggle checks run once per bean, at creation.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.appian.kafka.KafkaInAeSpringConfig;
import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.common.monitoring.AutoscaledNodeExecutionAggregateDataCollector;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationKafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationKafkaConsumerManager;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationKafkaConsumerProcessor;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationKafkaConsumerProcessorImpl;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationKafkaConsumerRunnable;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationKafkaTopic;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationsMetricsRecorder;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExProcessAggregationKafkaConsumerConfigImpl;
import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregation;
import com.torneno.expr.server.environment.epex.aggregation.kafka.ProcessHistoryAggregationDeserializer;
import com.torneno.expr.server.environment.epex.email.DigestEmailDataStore;
import com.torneno.expr.server.environment.epex.email.EmailService;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExKafkaMetrics;
import com.torneno.expr.server.environment.epex.searchserver.ProcessHistoryAggregationsSearchService;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import java.time.Instant;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.lang.Nullable;

@Configuration
@Import({
    EngFeatureTogglesSpringConfig.class,
    EPExHistoryAggregationsSearchServerSpringConfig.class,
    EPExProtobufSpringConfig.class,
    KafkaInAeSpringConfig.class,
    TracingSpringConfig.class,
    EPExEmailServiceSpringConfig.class
})
public class EPExAggregationKafkaTopicSpringConfig {
  // Exposed so other code can refer to the manager bean by name.
  public static final String EPEX_HISTORY_AGGREGATION_CONSUMER_MANAGER_BEAN_NAME =
      "epexHistoryAggregationKafkaConsumerManager";

  @Bean
  public EPExHistoryAggregationKafkaTopic epexHistoryAggregationKafkaTopic(
      FeatureToggleConfiguration featureToggleConfiguration,
      KafkaMessageHandler<ProcessHistoryAggregation> epexHistoryAggregationKafkaMessageHandler) {
    // When the toggle is off the method returns null and Spring registers no usable topic.
    // Injection points for it must tolerate an absent bean.
    return featureToggleConfiguration.isEPExAggregationAndSearchEnabled()
        ? new EPExHistoryAggregationKafkaTopic(epexHistoryAggregationKafkaMessageHandler)
        : null;
  }

  @Bean
  public EPExHistoryAggregationKafkaTopicConfiguration epexHistoryAggregationKafkaTopicConfiguration(
      FeatureToggleConfiguration featureToggleConfiguration) {
    // Same toggle rule as the topic: null when aggregation and search are off.
    return featureToggleConfiguration.isEPExAggregationAndSearchEnabled()
        ? new EPExHistoryAggregationKafkaTopicConfiguration()
        : null;
  }

  @Bean
  public EPExHistoryAggregationKafkaConsumerProcessor epexHistoryAggregationKafkaConsumerProcessor(
      FeatureToggleConfiguration featureToggleConfiguration,
      ProcessHistoryAggregationsSearchService processHistoryAggregationsSearchService,
      SafeTracer tracer,
      DigestEmailDataStore digestEmailDataStore,
      EmailService emailService,
      AutoscaledNodeExecutionAggregateDataCollector autoscaledNodeExecutionAggregateDataCollector) {
    // The processor receives the toggle configuration itself as well as the search, tracing,
    // digest email, email and data collector dependencies. The collector is the instance
    // registered in nodeExecutionAggregateDataCollector below.
    return featureToggleConfiguration.isEPExAggregationAndSearchEnabled()
        ? new EPExHistoryAggregationKafkaConsumerProcessorImpl(
            featureToggleConfiguration,
            processHistoryAggregationsSearchService,
            tracer,
            digestEmailDataStore,
            emailService,
            autoscaledNodeExecutionAggregateDataCollector)
        : null;
  }

  // Always built, because it has a side effect beyond the bean.
  @Bean
  public AutoscaledNodeExecutionAggregateDataCollector nodeExecutionAggregateDataCollector() {
    AutoscaledNodeExecutionAggregateDataCollector dataCollector =
        new AutoscaledNodeExecutionAggregateDataCollector();
    // Registers the same collector in the static AggregatedDataCollectorProvider under
    // AUTOSCALE_NODE_COUNT. Code that looks it up there and the processor that gets it injected
    // therefore share one instance.
    AggregatedDataCollectorProvider.setAggregatedDataCollector(
        AggregatedDataCollectorType.AUTOSCALE_NODE_COUNT, dataCollector);
    return dataCollector;
  }

  @Bean(name = EPEX_HISTORY_AGGREGATION_CONSUMER_MANAGER_BEAN_NAME)
  public EPExHistoryAggregationKafkaConsumerManager epexHistoryAggregationKafkaConsumerManager(
      FeatureToggleConfiguration featureToggleConfiguration,
      @Nullable EPExHistoryAggregationKafkaConsumerProcessor consumerProcessor,
      @Nullable EPExHistoryAggregationKafkaConsumerRunnable consumerRunnable) {
    // The processor and runnable are marked nullable because they are null when the toggle is off.
    // In that case this method also returns null, since all three test the same toggle, so the
    // manager never receives null collaborators.
    return featureToggleConfiguration.isEPExAggregationAndSearchEnabled()
        ? new EPExHistoryAggregationKafkaConsumerManager(
            EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME,
            EPExHistoryAggregationKafkaConsumerManager.DEFAULT_CONSUMER_GROUP_NAME,
            consumerProcessor,
            consumerRunnable)
        : null;
  }

  // Depends on the consumer factory and metrics recorder, which exist whether or not the toggle is
  // on. Only the processor can be null here.
  @Bean
  public EPExHistoryAggregationKafkaConsumerRunnable epexHistoryAggregationKafkaConsumerRunnable(
      FeatureToggleConfiguration featureToggleConfiguration,
      @Nullable EPExHistoryAggregationKafkaConsumerProcessor consumerProcessor,
      EPExHistoryAggregationKafkaConsumerFactory kafkaConsumerFactory,
      EPExHistoryAggregationsMetricsRecorder epexHistoryAggregationsMetrics) {
    // Instant::now is passed as the time source, so the runnable reads the current time through
    // that supplier rather than calling the clock directly.
    return featureToggleConfiguration.isEPExAggregationAndSearchEnabled()
        ? new EPExHistoryAggregationKafkaConsumerRunnable(
            consumerProcessor, kafkaConsumerFactory, Instant::now, epexHistoryAggregationsMetrics)
        : null;
  }

  // always create this even if the feature isn't enabled
  @Bean
  public EPExHistoryAggregationsMetricsRecorder epexHistoryAggregationsMetrics() {
    return new EPExHistoryAggregationsMetricsRecorder();
  }

  // Built without a toggle check: it wraps the Kafka topic manager and deserializer with a fresh
  // EPExProcessAggregationKafkaConsumerConfigImpl.
  @Bean
  public EPExHistoryAggregationKafkaConsumerFactory epexHistoryAggregationKafkaConsumerFactory(
      KafkaTopicManager ktm, ProcessHistoryAggregationDeserializer deserializer) {
    return new EPExHistoryAggregationKafkaConsumerFactory(
        ktm, new EPExProcessAggregationKafkaConsumerConfigImpl(), deserializer);
  }

  // always create this even if the feature isn't enabled
  @Bean
  public EPExKafkaMetrics epexKafkaMetrics() {
    return new EPExKafkaMetrics();
  }
}
