/*
 * Turns actor requests into evaluables and sends them through a bootstrap Kafka requester, setting
 * up process state first where needed. A Value holding one actor request or a list of them becomes
 * evaluables through a factory taken from the supplier each time one is built. Lists are split
 * into groups by the current deployment, and each group is sent as its own batch, with the
 * returned counts summed. Every sending path runs conditionallyInitializeState on each evaluable
 * before the requester is called, so the enqueue metric and state setup always come before the
 * send. close releases the requester's producer.
 */
package com.torneno.expr.server.environment.epex;

import com.appian.kafka.RegisteredKafkaTopic;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactory;
import com.torneno.expr.server.environment.epex.exec.ActorRequestFlags;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducer;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducerFactory;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataSerializationHelper;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.metrics.ProcessExecutionMetricsCollector;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.Deployment;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.services.ExternalActorRequestQueue;
import com.torneno.services.ServiceContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class ServerActorRequestService implements ActorRequestService {
    /**
     * The supplier is called again for every build, so each build uses whatever factory it returns
     * at that moment rather than one fixed at construction.
     */
    private final Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactoryBuilder;
    private final BootstrapKafkaActorRequester bootstrapKafkaActorRequester;
    private final ProcessStateInitializer processStateInitializer;

    public ServerActorRequestService(Supplier<ActorRequestEvaluableFactory> actorRequestEvaluableFactoryBuilder,
                                     RegisteredKafkaTopic<ProcessMetadata> registeredKafkaTopic,
                                     KafkaEPExMetadataSerializationHelper metadataSerializationHelper,
                                     EPExKafkaProducerFactory producerFactory,
                                     Function<EPExKafkaProducer, ExternalActorRequestQueue> actorRequestQueueFunction,
                                     ProcessStateInitializer processStateInitializer) {
        this.actorRequestEvaluableFactoryBuilder = actorRequestEvaluableFactoryBuilder;
        // The requester is built here from the producer factory, queue function, topic and
        // serializer, so this service owns it and is the one that closes it.
        this.bootstrapKafkaActorRequester = BootstrapKafkaActorRequester.create(producerFactory, actorRequestQueueFunction, registeredKafkaTopic, metadataSerializationHelper);
        this.processStateInitializer = processStateInitializer;
    }

    /** Closes the bootstrap producer (Spring calls it when the context closes). */
    public void close() {
        bootstrapKafkaActorRequester.close();
    }

    public int request(List<ActorRequestEvaluable> actorRequestEvaluables) {
        // The deployment is looked up on every call, so the grouping follows whatever deployment
        // is current at send time.
        Deployment deployment = DeploymentProvider.get().getDeployment();
        List<DeploymentGroup<ActorRequestEvaluable>> deploymentGroups = deployment.group(actorRequestEvaluables);
        int count = 0;
        for (DeploymentGroup<ActorRequestEvaluable> deploymentGroup : deploymentGroups) {
            List<ActorRequestEvaluable> actorRequestEvaluableList = deploymentGroup.getActorDefinitionProviders();
            // Every member of the group is initialized before the batch goes to the requester, so
            // any process state exists before the group's requests are sent.
            actorRequestEvaluableList.forEach(this::conditionallyInitializeState);
            // Counts from each group add up; for example, two groups returning 3 and 2 give 5.
            count +=  bootstrapKafkaActorRequester.request(actorRequestEvaluableList);
        }
        return count;
    }

    @Override
    public int request(ActorRequestEvaluable actorRequestEvaluable) {
        conditionallyInitializeState(actorRequestEvaluable);
        // The single-item path wraps the evaluable in a one-element list and skips deployment
        // grouping.
        return bootstrapKafkaActorRequester.request(Collections.singletonList(actorRequestEvaluable));
    }

    @Override
    public int request(ActorRequestEvaluable actorRequestEvaluable, Integer partition) {
        conditionallyInitializeState(actorRequestEvaluable);
        // Same as the overload above, except the partition is passed on to the requester.
        return bootstrapKafkaActorRequester.request(Collections.singletonList(actorRequestEvaluable), partition);
    }

    public int request(Value actorRequest, ServiceContext serviceContext) {
        
        // Values built from a plain record get a null frame stack, unlike create, which passes the
        // caller's stack.
        if (Type.ACTOR_REQUEST.equals(actorRequest.getType())) {
            ActorRequestEvaluable actorRequestEvaluable = actorRequestEvaluableFactoryBuilder.get().build((Record) actorRequest.getValue(), serviceContext, null);
            return request(actorRequestEvaluable);
        }
        if (Type.LIST_OF_ACTOR_REQUEST.equals(actorRequest.getType())) {
            List<ActorRequestEvaluable> actorRequestEvaluableList = new ArrayList<>();
            // A list-typed value is cast to a Record array, one record per request, and each
            // becomes its own evaluable.
            for (Record recordRequest : (Record[]) actorRequest.getValue()) {
                actorRequestEvaluableList.add(actorRequestEvaluableFactoryBuilder.get().build(recordRequest, serviceContext, null));
            }
            return request(actorRequestEvaluableList);
        }
        // Any other value type sends nothing, initializes no state and reports 0.
        return 0;
    }

    public ActorRequestEvaluable createFromJson(String jsonString) throws IOException {
        // The JSON is parsed as the evaluable record type, and buildWithUserUuid is used instead
        // of build, so no service context or stack is supplied.
        Record recordFromJson = (Record) Type.ACTOR_REQUEST_EVAL.fromJsonValue(jsonString).getValue();
        return this.actorRequestEvaluableFactoryBuilder.get().buildWithUserUuid(recordFromJson);
    }

    public ActorRequestEvaluable create(Record actorRequestRecord, ServiceContext serviceContext, ActorFrameStack stack) {
        return this.actorRequestEvaluableFactoryBuilder.get().build(actorRequestRecord, serviceContext, stack);
    }

    /**
     * For outer actors, records the enqueue metric and initializes the process state when the request
     * needs a requested status or the actor is being debugged.
     */
    private void conditionallyInitializeState(ActorRequestEvaluable actorRequestEval) {
        Optional<ActorDefinition> optionalActorDefinition = actorRequestEval.getActorDefinition();
        // Evaluables without a definition, or whose definition is not outer, skip both the metric
        // and state setup.
        if (optionalActorDefinition.isPresent() && optionalActorDefinition.get().isOuter()) {
            // The enqueue metric counts every outer evaluable, even when neither flag below asks
            // for state setup.
            ProcessExecutionMetricsCollector.METRICS_COLLECTOR.recordProcessEnqueue(1.0);
            ImmutableDictionary map = actorRequestEval.getMap();
            if (ActorRequestFlags.needToSetRequestedStatus(map) || ActorRequestFlags.isDebuggedActor(map)) {
                // The version is read from the definition's annotation under the VERSION key.
                Optional<Value> version = optionalActorDefinition.get().getAnnotationValue(ActorAnnotation.VERSION.getKey());
                // Falls back to a null version when the actor has no version annotation
                version.ifPresentOrElse(v -> processStateInitializer.initializeState(actorRequestEval, v), () -> processStateInitializer.initializeState(actorRequestEval, Value.getNull()));
            }
        }
    }
}
