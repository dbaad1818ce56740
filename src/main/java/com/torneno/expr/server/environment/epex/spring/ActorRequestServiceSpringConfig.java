/*
 * Builds the ActorRequestService bean as a ServerActorRequestService, importing the Kafka,
 * metadata-topic, configuration and driver configurations whose beans it injects. The service gets
 * the evaluable factory supplier, the metadata topic, its serialization helper and the producer
 * factory as they are. It also gets a function that turns a bootstrap producer into a
 * KafkaActorRequestQueue, and a ProcessStateInitializerImpl over the driver access factory. The
 * request topic and the side-effect log topic both come from EPExConfiguration.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.KafkaActorRequestQueue;
import com.torneno.expr.server.environment.epex.ProcessStateInitializerImpl;
import com.torneno.expr.server.environment.epex.ServerActorRequestService;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducerFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopic;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;

import java.util.function.Supplier;

import org.apache.kafka.common.TopicPartition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    EPExTransactionalKafkaSpringConfig.class,
    EPExMetadataKafkaTopicSpringConfig.class,
    EPExConfigurationSpringConfig.class,
    EPExDriverSpringConfig.class
})
public class ActorRequestServiceSpringConfig {

  @Bean
  public ActorRequestService actorRequestService(
      Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactoryBuilder,
      EPExMetadataKafkaTopic metadataKafkaTopic,
      KafkaEPExMetadataSerializationHelper metadataSerializationHelper,
      EPExKafkaProducerFactory epexKafkaProducerFactory,
      EPExConfiguration epexConfiguration,
      DriverAccessFactory driverAccessFactory) {
    // The request topic name is read once, when the bean is created, and the lambda below captures
    // that value.
    String topic = epexConfiguration.getTopicName();
    // The queue is not built here: the service receives a function and supplies the bootstrap
    // producer itself. Each call of that function makes a new TopicPartition on the captured topic
    // with partition number -1. It also reads the side-effect log topic name from the
    // configuration at that moment, not at bean creation.
    return new ServerActorRequestService(
        actorRequestEvaluableFactoryBuilder,
        metadataKafkaTopic,
        metadataSerializationHelper,
        epexKafkaProducerFactory,
        bootstrapProducer ->
            KafkaActorRequestQueue.create(
                new TopicPartition(topic, -1),
                epexConfiguration.getSideEffectLogTopicName(),
                bootstrapProducer),
        new ProcessStateInitializerImpl(driverAccessFactory));
  }
}
