/*
 * Starts a real actor executor for each test, drives one process model through it and waits for
 * what the executor writes to the driver, the metadata topic and the Prometheus registry.
 * startExecutor does the setup in a fixed order: settings, then topics, then a Spring context and
 * the driver and request service. It then exposes these as beans and through DeploymentProvider,
 * and only then builds and starts the thread pool. stopExecutor undoes this and checks that no
 * executor thread outlives the pool. Helpers turn expression text into a two-actor model (an outer
 * actor calling one node), initiate it and read back the process's bindings, raw driver entries
 * and history event types. The random run, model and node UUIDs on each test instance keep one
 * test's definitions and process data apart from another's.
 */
package com.torneno.expr.server.environment.epex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.cache.LocalCache;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.ExpressionParser;
import com.torneno.expr.server.ExpressionServerMain;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.EPExDataTypeEvolutionHandler;
import com.torneno.expr.server.environment.epex.binding.EPExDataTypeEvolutionHandlerImpl;
import com.torneno.expr.server.environment.epex.binding.ServerScopeStoreProvider;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.control.ControlAction;
import com.torneno.expr.server.environment.epex.control.ControlDomain;
import com.torneno.expr.server.environment.epex.control.ControlSignal;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.control.ControlSignalManagerImpl;
import com.torneno.expr.server.environment.epex.driver.DriverFactoryImpl;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbClientManager;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbSignalStore;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverAccessFactoryImpl;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverOperationResolverUtils;
import com.torneno.expr.server.environment.epex.driver.s3.ObjectStorageClientManagerProvider;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.events.EventConfigurationFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionImpl;
import com.torneno.expr.server.environment.epex.exec.ActorExecutionManagerFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactorySupplier;
import com.torneno.expr.server.environment.epex.exec.ActorResultProcessorFactoryBuilder;
import com.torneno.expr.server.environment.epex.exec.InMemoryActorRequestQueueFactory;
import com.torneno.expr.server.environment.epex.exec.PreparedActorExceptionHandlerImpl;
import com.torneno.expr.server.environment.epex.exec.PreparedActorHistoryEventHandlerImpl;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionCommitterImpl;
import com.torneno.expr.server.environment.epex.kafka.ActorTransactionHandlerImpl;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaConsumerFactoryImpl;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaProducerFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.kafka.EPExMainKafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExSideEffectKafkaConsumerFactory;
import com.torneno.expr.server.environment.epex.kafka.EPExSideEffectLogKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.kafka.KafkaEPExMetadataGsonSerializationHelper;
import com.torneno.expr.server.environment.epex.kafka.KafkaProducersFactoryImpl;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopic;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopicConfiguration;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExProcessMetadataKafkaMessageHandler;
import com.torneno.expr.server.environment.epex.metadata.kafka.ServerProcessMetadataStore;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;
import com.torneno.expr.server.environment.epex.metrics.HistoryEventStreamMetricsCollector;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueThreadPool;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueThreadPoolFactoryBuilder;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.services.ProcessEngineActionService;
import com.torneno.expr.server.environment.epex.services.ServerDeployment;
import com.torneno.expr.server.environment.epex.timer.TimerStoreImpl;
import com.torneno.expr.server.environment.epex.timer.TimerTriggerFactory;
import com.torneno.process.ProcessSpringConfig;
import com.torneno.process.execution.service.ElasticNodeStatus;
import com.torneno.process.kafka.KafkaConnector;
import com.torneno.services.ServiceContextFactory;
import com.torneno.spring.AppianCoreServicesSpringConfig;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tracing.SafeTracer;
import com.torneno.type.ExtendedTypeService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import io.prometheus.client.CollectorRegistry;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Actor execution on the hosts (Kafka on localhost:9092, the DynamoDB stand-in on localhost:8000): an
 * outer actor definition (a process model with one node) deployed and initiated is queued on Kafka by
 * {@link ServerActorRequestService}, polled and run by the pool that
 * {@link ActorRequestQueueThreadPoolFactoryBuilder} builds, its state, node statuses and errors written
 * to the driver, its history published, its transaction committed; the cleanup and timer system
 * processes run; the pool is suspended and resumed by control signal. Each test has topics of its own.
 */
class EPExActorExecutionTest {
  /**
   * Upper bound for every await call; a condition still false after 60 seconds fails the test with
   * "Timed out waiting for ..." and the thing awaited.
   */
  private static final Duration WAIT = Duration.ofSeconds(60);
  /**
   * Declared only on the outer actor's static scope, because define declares them just when parent
   * is null, each at statement index 0. The node's statements can still write pv!greeting into the
   * process.
   */
  private static final String DECLARATIONS = "@type(1) pp!state, @type(3) pp!name, @type(3) pv!greeting";

  /**
   * Fresh for each test instance and passed into EPExKafkaTest.settings together with the
   * overrides, so each test gets its own run identity.
   */
  private final String run = UUID.randomUUID().toString();
  /**
   * Used both as the outer definition's uuid and in the "actor!<uuid>()" text of its statements,
   * so the outer body's call targets the node deployed beside it.
   */
  private final String model = UUID.randomUUID().toString();
  private final String node = UUID.randomUUID().toString();
  /**
   * Shared by define, which parses the actor text and declarations, and by the definition store,
   * which parses stored definitions back.
   */
  private final ExpressionParser parser = new ExpressionParser(List.of());
  private Properties settings;
  private EPExConfiguration config;
  private AnnotationConfigApplicationContext spring;
  private Driver driver;
  private DriverAccessFactory driverAccesses;
  private ServerActorDefinitionStore definitions;
  private ControlSignalManager controlSignals;
  private ActorRequestQueueThreadPool pool;

  @BeforeEach
  void startExecutor() throws Exception {
    // Base settings come first; the putAll below then overrides the driver, the partition count
    // and both storage times, since later keys replace earlier ones.
    settings = ExpressionServerMain.loadSettings(null);
    // ended processes keep their data (no cleanup) unless a test sets the days they are kept
    settings.putAll(EPExKafkaTest.settings(run, "conf.epex.primaryDriver", "local_dynamodb", "conf.epex.partitionCount", "1",
        "conf.epex.completedProcessStorageTime", "-1", "conf.epex.erroredProcessStorageTime", "-1"));
    // Must run before getConfiguration so that config reflects the overrides above. The cleanup
    // test calls it again after changing a setting.
    ConfigurationFactory.setSettings(settings);
    config = ConfigurationFactory.getConfiguration(EPExConfiguration.class);
    // Creates the main, side-effect log and metadata topics before any producer, consumer or pool
    // touches them.
    EPExKafkaTest.initializeTopics(List.of(EPExKafkaTopicConfiguration.create(config),
        EPExSideEffectLogKafkaTopicConfiguration.create(config), new EPExMetadataKafkaTopicConfiguration()));

    spring = new AnnotationConfigApplicationContext();
    // Added first, so these settings take precedence over any other property source when the
    // Spring beans resolve their properties.
    spring.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("settings", settings));
    spring.register(AppianCoreServicesSpringConfig.class, ProcessSpringConfig.class);
    spring.registerBean(ApplicationContextHolder.class);
    spring.registerBean(DriverMetricsCollector.class, () -> DriverMetricsCollector.METRICS_COLLECTOR);
    spring.refresh();
    // The alias is registered after refresh, so the user service is also reachable under the name
    // "extendedUserService".
    spring.registerAlias("extendedUserService", "personalization-extended-user-service");

    // One client manager serves both the actor scope driver and the control signal store, so both
    // use the same DynamoDB connection settings.
    DynamoDbClientManager dynamoDb = new DynamoDbClientManager(DriverMetricsCollector.METRICS_COLLECTOR);
    // The object storage passed here is the unused implementation from EPExStorageTest; only the
    // DynamoDB side is exercised.
    driver = new DriverFactoryImpl(dynamoDb, new ObjectStorageClientManagerProvider(new EPExStorageTest.UnusedObjectStorage()))
        .getDriver(config.getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE));
    // Each create(readOnly, cached) call builds a new access factory over the one shared driver.
    // bindings() asks for create(true, false), a read-only and uncached access, so every poll
    // reads what the pool has written since the last one.
    driverAccesses = (readOnly, cached) -> new DriverAccessFactoryImpl(driver, DriverOperationResolverUtils.fromDriverType(
        driver, config.getDriverConfig(StorageDomain.ACTOR_SCOPE_STORE).primary()), config).create(readOnly, cached);
    // Each get() returns a new evaluable factory that enforces the configured request size limit.
    ActorRequestEvaluableFactorySupplier requests = () -> new ActorRequestEvaluableFactoryImpl(config.getActorRequestSizeLimitBytes());
    EPExDataTypeEvolutionHandler typeEvolution = new EPExDataTypeEvolutionHandlerImpl(spring.getBean(ExtendedTypeService.class));
    EPExKafkaProducerFactory producers = EPExKafkaTest.producerFactory(new EPExKafkaTest.InMemoryLargeActorStore());
    KafkaEPExMetadataGsonSerializationHelper metadataSerialization =
        new KafkaEPExMetadataGsonSerializationHelper(new SafeTracer(), HistoryEventStreamMetricsCollector.METRICS_COLLECTOR);
    EPExMetadataKafkaTopic metadataTopic = new EPExMetadataKafkaTopic(new EPExProcessMetadataKafkaMessageHandler(
        metadataSerialization, EPExKafkaTest.decryptingWrapper().withDecryption(new ByteArrayDeserializer())));
    // Puts initiated processes on Kafka through a queue over the main topic and side-effect log
    // topic. It writes the initial process state through the same driver accesses that the test
    // later reads.
    ActorRequestService requestService = new ServerActorRequestService(requests, metadataTopic, metadataSerialization,
        producers, producer -> KafkaActorRequestQueue.create(new TopicPartition(config.getTopicName(), -1),
        config.getSideEffectLogTopicName(), producer), new ProcessStateInitializerImpl(driverAccesses));
    // Signals are kept in the actor scope store domain and read through a LocalCache. The pool
    // receives this same manager, so broadcast in the suspend test reaches it.
    controlSignals = new ControlSignalManagerImpl(
        new DynamoDbSignalStore(StorageDomain.ACTOR_SCOPE_STORE, dynamoDb.getInitializer(StorageDomain.ACTOR_SCOPE_STORE)),
        new LocalCache());
    // Registered after refresh so that code looking these types up in the context gets the very
    // instances the test and the pool use.
    spring.registerBean(ActorRequestEvaluableFactorySupplier.class, () -> requests);
    spring.registerBean(EPExDataTypeEvolutionHandler.class, () -> typeEvolution);
    spring.registerBean(ActorRequestService.class, () -> requestService);
    spring.registerBean(DriverAccessFactory.class, () -> driverAccesses);
    spring.registerBean(ControlSignalManager.class, () -> controlSignals);

    // Reads and writes definitions through the same driver as the process data, so deploy below
    // makes them visible to the pool.
    definitions = new ServerActorDefinitionStore(driver, new ActorDefinitionFactoryImpl(), parser);
    // DeploymentProvider is global state. Both the executing pool and the bindings() helper look
    // up the model's scope store through it, so it has to be set before the pool starts.
    DeploymentProvider.set(new ServerDeployment(new ServerScopeStoreProvider(driverAccesses, typeEvolution), definitions,
        new ProcessEngineActionService()));

    // A pool of two worker threads that consume the main and side-effect log topics. Every factory
    // passed in is built over the same driver, driverAccesses, requests and producers as above, so
    // executed actors read and write the same store the test polls.
    pool = new ActorRequestQueueThreadPoolFactoryBuilder()
        .setKafkaProducersFactory(KafkaProducersFactoryImpl.createFactory(producers))
        .setConsumerFactory(EPExKafkaConsumerFactoryImpl.createFactory(
            new EPExMainKafkaConsumerFactory(EPExKafkaTest.decryptingWrapper()),
            new EPExSideEffectKafkaConsumerFactory(EPExKafkaTest.decryptingWrapper()),
            new TimerStoreImpl(driverAccesses, new TimerTriggerFactory(),
                new EventConfigurationFactoryImpl(requests, new ActorRequestEvaluableContinuationFactoryImpl())),
            new EPExKafkaTest.InMemoryLargeActorStore(), requests))
        .setActorProcessorFactory(new ServerActorProcessorFactory())
        .setActorDbMarker(ActorDbMarkerImpl.create(ActorDbMarkerConfig.getActorDbMarkerDriver(driverConfig -> driver)))
        .setActorExecutionManagerFactory(new ActorExecutionManagerFactoryImpl(driverAccesses,
            new InMemoryActorRequestQueueFactory(), requests))
        .setPreparedActorExceptionHandlerFactory(PreparedActorExceptionHandlerImpl::create)
        .setPreparedActorHistoryEventHandlerFactory(PreparedActorHistoryEventHandlerImpl::create)
        .setActorResultProcessorFactoryBuilder(new ActorResultProcessorFactoryBuilder())
        .setProcessMetadataStoreFactory(kafkaProducers ->
            new ServerProcessMetadataStore(kafkaProducers, metadataTopic, metadataSerialization))
        .setActorTransactionHandler((kafkaProducers, executionManager, metrics) -> new ActorTransactionHandlerImpl(
            new ActorTransactionCommitterImpl(kafkaProducers, ActorDbMarkerImpl.create(driver), executionManager, metrics,
                new EPExKafkaTest.InMemoryLargeActorStore(), requests),
            executionManager, config, requests))
        .setControlSignalManager(controlSignals)
        .setActorRequestEvaluableFactorySupplier(requests)
        .setActorRequestEvaluableContinuationFactory(new ActorRequestEvaluableContinuationFactoryImpl())
        .setThreadPoolSize(2)
        .build()
        .create(config.getTopicName(), config.getSideEffectLogTopicName());
    // Started only after the beans and the deployment are in place; a request polled earlier would
    // find no deployment or scope store.
    pool.execute();
  }

  @AfterEach
  void stopExecutor() {
    // Stops the pool before the control signal broadcast and the Spring context, which its workers
    // use.
    pool.shutdown();
    controlSignals.stopBroadcast(ControlDomain.DEFAULT_SYSTEM_DOMAIN);
    spring.close();
    // Resets the global settings to empty so that the overrides here do not leak into later test
    // classes.
    ConfigurationFactory.setSettings(new Properties());
    // the pool's consumer, producers and timer thread are gone with it
    assertTrue(pool.getWorkerRunnables().stream().allMatch(runnable -> runnable.isShutdown()));
    // Checks by name prefix that no timer or Kafka heartbeat thread is still alive after shutdown.
    assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.isAlive()
        && (thread.getName().startsWith("epex-timer") || thread.getName().startsWith("kafka-coordinator-heartbeat"))));
  }

  /** Deploys the process model (outer actor) and its one node with their statements; returns the model. */
  private ActorDefinitionImpl deploy(String modelStatements, String nodeStatements) throws Exception {
    // The outer actor carries @process and lists the node as its only child; its body is
    // modelStatements wrapped as "actor!<model>():{...}".
    ActorDefinitionImpl outer = define(model, null, new String[] {node},
        "@process @name(\"Orders\") actor!" + model + "():{" + modelStatements + "}");
    definitions.deploy(outer);
    // The node has the model as parent and no children. Both are deployed before initiate, so the
    // pool can resolve the call in the outer body.
    definitions.deploy(define(node, model, new String[0], "@name(\"Review\") actor!" + node + "():{" + nodeStatements + "}"));
    return outer;
  }

  private ActorDefinitionImpl define(String uuid, String parent, String[] children, String text) throws Exception {
    // The statement count of the static scope comes from the parsed source, so the scope has one
    // slot per statement.
    ExpressionParser.ActorDefinitionSource source = parser.parseActorDefinition(text);
    StaticScope.Builder scope = new StaticScope.Builder(Domain.PV, uuid).statementCount(source.statements().size());
    if (parent == null) {
      parser.parseDeclarations(DECLARATIONS).forEach((id, annotations) -> scope.declare(id, annotations, 0));
    }
    // The cast lets deploy return the concrete type that initiate and definitions.deploy work
    // with.
    return (ActorDefinitionImpl) new ActorDefinitionFactoryImpl().createActorDefinition(uuid, source.annotations(), parent,
        children, source.parameters().toArray(new Id[0]), source.parameterAnnotations().toArray(new AnnotationList[0]),
        source.statementsTerminated(), source.statements().toArray(new Tree[0]), scope.build(), Optional.empty(),
        ImmutableDictionary.empty());
  }

  private String initiate(ActorDefinitionImpl outer) {
    // Runs the outer actor's initiate as the "admin" service context. The returned process uuid is
    // the key for every later lookup in bindings, stored and historyEventTypes.
    return outer.initiate(model, null, ImmutableDictionary.empty(), ServiceContextFactory.getServiceContext("admin"), null, 0, 1);
  }

  private EPExBindings bindings(String process) {
    // Resolves the model's scope store through the global deployment and opens bindings of the
    // given process over a read-only, uncached access.
    return DeploymentProvider.get().getDeployment().ofActor(model).getScopeStore().newBindingsViaProcessAndModelInfo(
        process, model, Locale.US, Domain.PV, Optional.of(driverAccesses.create(true, false)));
  }

  private int processState(String process) {
    Value state = bindings(process).get(StaticScope.PP_STATE);
    // Returns -1 while pp!state has not been written yet. An await comparing against a state code
    // therefore keeps polling instead of failing on a null value.
    return Value.isNull(state) ? -1 : state.intValue();
  }

  /**
   * Waits for the process to reach the state and for the transaction that did it to commit: the markers
   * of its requests, written before the driver's data, are removed once its Kafka transaction (the
   * history, the consumed offsets) has committed.
   */
  private void awaitCommitted(String process, ProcessState state) throws Exception {
    // The state is checked first, then the absence of keys whose base starts with "tx.". Both must
    // hold, or later reads of the history topic could miss events of a transaction not yet
    // committed.
    await("process state " + state, () -> processState(process) == state.getCode());
    await("the transaction's markers to go", () -> stored(process).keySet().stream()
        .noneMatch(key -> key.getBase().startsWith("tx.")));
  }

  /** What the driver holds in the process's scope: the status (tp!status) and error (ep!nodeError) of its node among it. */
  private Map<DataProtocolKey, Variant> stored(String process) {
    // Returns all key-value pairs the driver holds under the process uuid, read directly and not
    // through bindings. The cleanup test waits for this map to become empty.
    return driver.getKeyValuePairs(process);
  }

  private static Optional<String> property(Map<DataProtocolKey, Variant> properties, String name) {
    // Matches on the key's id text, for example "tp!status", and takes the first match. An absent
    // property gives Optional.empty(), which makes the equality assertions in the tests fail.
    return properties.entrySet().stream().filter(entry -> entry.getKey().getId().toString().equals(name))
        .map(entry -> entry.getValue().toString()).findFirst();
  }

  /** The event types of the history events of the process on the metadata topic. */
  private Set<String> historyEventTypes(String process) {
    // A standalone consumer that reads the whole metadata topic from the start on each call,
    // independent of the pool's consumers.
    Properties properties = new Properties();
    properties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, KafkaConnector.getInstance().getBootstrapServers());
    // With read_committed only records of committed Kafka transactions are returned, which matches
    // what awaitCommitted waited for.
    properties.setProperty(ConsumerConfig.ISOLATION_LEVEL_CONFIG, "read_committed");
    Set<String> types = new HashSet<>();
    try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new ByteArrayDeserializer())) {
      List<TopicPartition> partitions = consumer.partitionsFor(EPExMetadataKafkaTopic.FULL_TOPIC_NAME).stream()
          .map(info -> new TopicPartition(info.topic(), info.partition())).toList();
      consumer.assign(partitions);
      consumer.seekToBeginning(partitions);
      // The end offsets are fixed before polling. The loop stops once every partition's position
      // reaches them: with an end offset of 5 on partition 0, it polls until position 5.
      Map<TopicPartition, Long> ends = consumer.endOffsets(partitions);
      while (partitions.stream().anyMatch(partition -> consumer.position(partition) < ends.get(partition))) {
        for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(200))) {
          // Only records keyed by this process's uuid that carry an EVENT_TYPES header count; the
          // header's comma-separated list is split and merged into the set.
          Header header = record.headers().lastHeader("EVENT_TYPES");
          if (process.equals(record.key()) && header != null) {
            types.addAll(List.of(new String(header.value(), StandardCharsets.UTF_8).split(",")));
          }
        }
      }
    }
    return types;
  }

  private static double cleanupsRun() {
    // Reads a counter from the global default registry. A missing sample gives null and is treated
    // as 0, so a run with no cleanup yet has a defined baseline.
    Double cleanups = CollectorRegistry.defaultRegistry.getSampleValue("epex_system_process_cleanups_total");
    return cleanups == null ? 0 : cleanups;
  }

  @Test
  void anInitiatedProcessIsQueuedRunStoredPublishedAndCommitted() throws Exception {
    // The outer body sets pp!name and then calls the node; the node sets pv!greeting. The greeting
    // is declared on the outer scope, so it is read back through the process's bindings.
    String process = initiate(deploy("pp!name: \"Orders\"; actor!" + node + "()", "pv!greeting: \"Hello\""));

    awaitCommitted(process, ProcessState.COMPLETED);
    EPExBindings bindings = bindings(process);
    assertEquals("Hello", bindings.get(new Id(Domain.PV, "greeting")).getValue());
    assertEquals(0, bindings.getProcessBindingsAccess().getErrorCount());
    // The node status is stored as the code of NS_COMPLETED, turned into text for the comparison.
    assertEquals(Optional.of(String.valueOf(ElasticNodeStatus.NS_COMPLETED.getCode())), property(stored(process), "tp!status"));
    assertTrue(historyEventTypes(process).containsAll(Set.of("PROCESS_REQUESTED", "PROCESS_STARTED", "PROCESS_COMPLETED_SUCCESSFULLY")));
  }

  @Test
  void theCleanupSystemProcessDeletesTheDataOfAnEndedProcess() throws Exception {
    // Changed after startExecutor and reapplied through setSettings. Configuration read from now
    // on sees a storage time of 0 for completed processes.
    settings.setProperty("conf.epex.completedProcessStorageTime", "0");
    ConfigurationFactory.setSettings(settings);
    // The registry is shared and the counter only grows, so the test waits for an increase over
    // this baseline rather than a fixed value.
    double cleanupsBefore = cleanupsRun();
    String process = initiate(deploy("actor!" + node + "()", "pv!greeting: \"Hello\""));

    // the completed process requests the cleanup system process, which runs in its transaction
    await("the cleanup to run", () -> cleanupsRun() > cleanupsBefore);
    await("the process's data to go", () -> stored(process).isEmpty());
  }

  @Test
  void aNodeThatFailsRecordsItsErrorAndItsProcessStops() throws Exception {
    // The node calls fn!upper, which the node error asserted below reports as not existing, so the
    // node fails on its only statement.
    String process = initiate(deploy("actor!" + node + "()", "pv!greeting: fn!upper(\"hello\")"));

    awaitCommitted(process, ProcessState.STOPPED);
    // One error is counted for the process, matching the single failing node.
    assertEquals(1, bindings(process).getProcessBindingsAccess().getErrorCount());
    Map<DataProtocolKey, Variant> properties = stored(process);
    assertEquals(Optional.of(String.valueOf(ElasticNodeStatus.NS_PAUSED_BY_EXCEPTION.getCode())), property(properties, "tp!status"));
    assertTrue(property(properties, "ep!nodeError").orElse("").contains("fn!upper does not exist"));
    assertTrue(historyEventTypes(process).contains("ERROR"));
  }

  @Test
  void theTimerSystemProcessHoldsTheNodeUntilItsTimeThenItsProcessGoesOn() throws Exception {
    // Taken before initiate, so the elapsed time covers the whole 6-second delay: a completion in
    // under 6000 ms fails the check below.
    long start = System.currentTimeMillis();
    // The timer is the node's first statement and the second overwrites pv!greeting. Reading
    // "Later" shows that the node went on after the timer rather than stopping at it.
    String process = initiate(deploy("actor!" + node + "()",
        "pv!greeting: process!timer(delayTimeInSeconds: 6, instanceUuid: \"" + UUID.randomUUID()
            + "\", persistentUuid: \"" + UUID.randomUUID() + "\"); pv!greeting: \"Later\""));

    awaitCommitted(process, ProcessState.COMPLETED);
    assertTrue(System.currentTimeMillis() - start >= 6000);
    assertEquals("Later", bindings(process).get(new Id(Domain.PV, "greeting")).getValue());
  }

  @Test
  void thePoolSuspendedByControlSignalRunsNothingUntilResumed() throws Exception {
    // Broadcast before initiate, so the request is queued while the pool is suspended.
    controlSignals.broadcast(new ControlSignal[] {systemSignal(ControlAction.SUSPEND)});
    String process = initiate(deploy("actor!" + node + "()", "pv!greeting: \"Hello\""));
    // A fixed three-second window. The check after it shows only that the process did not complete
    // within that time.
    Thread.sleep(3000);
    assertNotEquals(ProcessState.COMPLETED.getCode(), processState(process));

    // After RESUME the same queued request must run through to a committed COMPLETED state, within
    // the usual WAIT.
    controlSignals.broadcast(new ControlSignal[] {systemSignal(ControlAction.RESUME)});
    awaitCommitted(process, ProcessState.COMPLETED);
  }

  private static ControlSignal systemSignal(ControlAction action) {
    // Both signals in these tests target the default system domain, which is also the domain
    // stopBroadcast ends in stopExecutor.
    return ControlSignal.builder().withDomain(ControlDomain.DEFAULT_SYSTEM_DOMAIN).withAction(action).build();
  }

  private static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // Polls every 200 ms until the deadline. A condition already true returns at once, and the
    // deadline is only checked after a false result.
    long deadline = System.currentTimeMillis() + WAIT.toMillis();
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < deadline, "Timed out waiting for " + what);
      Thread.sleep(200);
    }
  }
}
