/*
 * Runs an expression server over standard input. The constructor puts the settings into the global
 * configuration and a Spring context, gathers functions, literal-object-reference resolvers and
 * reactions from the beans into one function repository and one parser, sets up EPEx when its
 * beans exist, and builds a script context for the configured user. evaluate parses and evaluates
 * one line under that user's security context. close stops the workers, the history sink and
 * aggregator, the aggregation consumers, the Spring context and the Redisson client in that order,
 * then waits for the consumer threads.
 */
package com.torneno.expr.server;

import com.torneno.common.config.ServiceManagerSpringConfig;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.epex.queryservice.QueryServiceManager;
import com.torneno.expr.lor.LiteralObjectReferenceResolver;
import com.torneno.expr.lor.TranslationStringReferenceSpringConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.EPExQueryServiceConfiguration;
import com.torneno.expr.server.environment.epex.ServerActorDefinitionStore;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationKafkaConsumerRunnable;
import com.torneno.expr.server.environment.epex.aggregation.kafka.EPExHistoryAggregationKafkaTopic;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbClientManager;
import com.torneno.expr.server.environment.epex.kafka.DecryptingDeserializerWrapper;
import com.torneno.expr.server.environment.epex.kafka.EPExKafkaTopics;
import com.torneno.expr.server.environment.epex.kafka.EncryptingSerializerWrapper;
import com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaTopic;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionFactory;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueThreadPool;
import com.torneno.expr.server.environment.epex.services.ActorRequestQueueThreadPoolFactory;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.services.ProcessEngineActionService;
import com.torneno.expr.server.environment.epex.services.ScopeStoreProvider;
import com.torneno.expr.server.environment.epex.services.ServerDeployment;
import com.torneno.expr.server.environment.epex.spring.EPExCommonSpringConfig;
import com.torneno.expr.server.people.PeopleFunctionSpringConfig;
import com.torneno.expr.server.phonenumber.PhoneNumberFunctionSpringConfig;
import com.torneno.redisson.RedissonClientManager;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.stubs.history.ProcessHistoryAggregator;
import com.torneno.stubs.history.ProcessHistoryS3Sink;
import com.torneno.suite.DeploymentEnvironmentConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.security.core.context.SecurityContext;

/**
 * The expression server's start: reads the settings, builds the Spring context of the parts'
 * configurations, registers their functions, then evaluates one expression a line from standard
 * input as the settings' user and prints its result, or its error's message.
 */
public class ExpressionServerMain implements AutoCloseable {
  static final String SETTINGS_RESOURCE = "expression-server.properties";
  /**
   * Upper bound, in milliseconds, on the wait for each aggregation consumer thread in close.
   */
  private static final long AGGREGATION_CONSUMER_STOP_MS = 30_000;
  /**
   * Registered together before one refresh, so beans of one configuration can be wired into
   * another, such as the translation resolver the parser collects.
   */
  static final Class<?>[] ROOT_CONFIGURATIONS = {ServiceManagerSpringConfig.class, PhoneNumberFunctionSpringConfig.class,
      TranslationStringReferenceSpringConfig.class, PeopleFunctionSpringConfig.class, EPExCommonSpringConfig.class};

  private final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
  /**
   * Filled from every FunctionSupplier bean and the paging functions, then made the default
   * repository for new script contexts.
   */
  private final GenericFunctionRepository functionRepository = new GenericFunctionRepository();
  private final ExpressionParser parser;
  private final AppianScriptContext context;
  private final ActorRequestQueueThreadPool epexPool;
  /**
   * Both history fields are set only when the EPEx runtime is enabled and stay null otherwise,
   * which close checks.
   */
  private ProcessHistoryS3Sink historySink;
  private ProcessHistoryAggregator historyAggregator;

  public ExpressionServerMain(Properties settings) {
    // The settings reach the global configuration before the context is refreshed, and addFirst
    // gives them the highest precedence among the context's property sources, so placeholders such
    // as ${user.locale} resolve from them.
    ConfigurationFactory.setSettings(settings);
    spring.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("settings", settings));
    spring.register(ROOT_CONFIGURATIONS);
    // refresh creates the beans; every getBeansOfType below depends on it having run.
    spring.refresh();
    for (FunctionSupplier supplier : spring.getBeansOfType(FunctionSupplier.class).values()) {
      supplier.getFunctions().forEach(functionRepository::register);
    }
    // The parser has to exist before startEPEx, which hands it to the actor definition store.
    parser = new ExpressionParser(spring.getBeansOfType(LiteralObjectReferenceResolver.class).values(),
        spring.getBeansOfType(ContextDependentReactionFunction.class).values());
    // The paging functions are registered after those of the beans, into the same repository.
    new PagingFunctions().registerFunctions(functionRepository);
    AppianScriptContextBuilder.setDefaultFunctionRepository(functionRepository);
    epexPool = startEPEx();
    // user.name and user.locale must be set, as Locale.forLanguageTag rejects null; the time zone
    // falls back to UTC.
    context = new AppianScriptContext(functionRepository, new DefaultSession(
        settings.getProperty("user.name"), Locale.forLanguageTag(settings.getProperty("user.locale")),
        TimeZone.getTimeZone(settings.getProperty("user.timeZone", "UTC"))));
  }

  /**
   * When EPEx is in the build: its tables are made, its Kafka topics provisioned (by their bean), the deployment
   * set; when the settings enable its runtime, its worker pool is started and returned (else null).
   */
  private ActorRequestQueueThreadPool startEPEx() {
    // Without the EPEx thread-pool factory bean nothing of EPEx is set up and no pool is kept.
    if (!spring.containsBean(EPExCommonSpringConfig.THREAD_POOL_FACTORY_BEAN_NAME)) {
      return null;
    }
    EPExConfiguration config = spring.getBean(EPExConfiguration.class);
    if (config.isDynamoDbEnabled()) {
      DynamoDbClientManager dynamoDb = spring.getBean(DynamoDbClientManager.class);
      // When DynamoDB is enabled, the initializers of the actor scope and actor definition stores
      // are requested; the results are not kept.
      dynamoDb.getInitializer(StorageDomain.ACTOR_SCOPE_STORE);
      dynamoDb.getInitializer(StorageDomain.ACTOR_DEFINITION_STORE);
    }
    // The bean is looked up only to have it created; its value is discarded.
    spring.getBean(EPExKafkaTopics.class);
    // The deployment is set for the whole process before the runtime toggle is checked, so it is
    // present even when no pool runs.
    DeploymentProvider.set(new ServerDeployment(spring.getBean(ScopeStoreProvider.class),
        new ServerActorDefinitionStore(spring.getBean(DriverFactory.class).getDriver(
            config.getDriverConfig(StorageDomain.ACTOR_DEFINITION_STORE)), spring.getBean(ActorDefinitionFactory.class), parser),
        new ProcessEngineActionService()));
    // With the runtime toggle off, no history sink, aggregator or pool is made, and close skips
    // them.
    if (!ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class).isEPExRuntimeEnabled()) {
      return null;
    }
    // the stand-in of the S3 sink copies the history on the metadata topic into the (in-memory) history bucket
    historySink = new ProcessHistoryS3Sink(spring.getBean(EPExMetadataKafkaTopic.class).getTopicName(),
        "process-history-s3-sink-" + UUID.randomUUID(),
        ConfigurationFactory.getConfiguration(DeploymentEnvironmentConfiguration.class).getSiteId(),
        spring.getBean(DecryptingDeserializerWrapper.class).withDecryption(new ByteArrayDeserializer()),
        QueryServiceManager.historyBucket(ConfigurationFactory.getConfiguration(EPExQueryServiceConfiguration.class)
            .getObjectStoreConfigPath()));
    // the stand-in of the aggregation service writes what the history adds up to on the aggregation topic
    if (ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class).isEPExAggregationAndSearchEnabled()) {
      historyAggregator = new ProcessHistoryAggregator(EPExHistoryAggregationKafkaTopic.FULL_TOPIC_NAME,
          spring.getBean(EncryptingSerializerWrapper.class).withEncryption(new ByteArraySerializer()));
      // Attached before historySink.start below, so the aggregator is in place when the sink
      // begins its work.
      historySink.alsoTo(historyAggregator::add);
    }
    historySink.start();
    // The pool is built for the request topic and the side-effect log topic named in the EPEx
    // configuration; execute starts its workers.
    ActorRequestQueueThreadPool pool = spring.getBean(ActorRequestQueueThreadPoolFactory.class)
        .create(config.getTopicName(), config.getSideEffectLogTopicName());
    pool.execute();
    return pool;
  }

  /** The settings shipped with the server, or those of the file at the path when one is given. */
  public static Properties loadSettings(String path) throws IOException {
    Properties settings = new Properties();
    // With no path the shipped resource is read from the classpath and must be there; with a path,
    // that file is read.
    try (InputStream in = path == null
        ? ExpressionServerMain.class.getClassLoader().getResourceAsStream(SETTINGS_RESOURCE)
        : new FileInputStream(path)) {
      // Read as UTF-8 through a Reader, not with the ISO-8859-1 that Properties.load applies to a
      // raw stream.
      settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    return settings;
  }

  /** The expression's result as text, or the message of the error it raised; evaluated as the session's user. */
  public String evaluate(String expression) {
    // The previous security context is kept and restored in finally, so a failing expression still
    // leaves the caller's context as it was.
    SecurityContext previous = SpringSecurityContextHelper.setSpringSecurityContextLazy(context.getSession().getUsername());
    try {
      return parser.parse(expression).eval(EvalPath.init(), context).toString();
    } catch (ScriptException | RuntimeException e) {
      // Parse and evaluation failures, including runtime exceptions such as a failed dictionary
      // cast in a field selection, come back as their message instead of ending the input loop.
      return e.getMessage();
    } finally {
      SpringSecurityContextHelper.setSpringSecurityContext(previous);
    }
  }

  @Override
  public void close() {
    // The workers stop first, then the history sink and the aggregator it feeds; the aggregation
    // consumers are told to stop before the Spring context and the Redisson client are shut down.
    if (epexPool != null) {
      epexPool.shutdown();
    }
    if (historySink != null) {
      try {
        historySink.close();
      } catch (InterruptedException e) {
        // The interrupt is kept as the thread's flag, and the rest of close still runs.
        Thread.currentThread().interrupt();
      }
    }
    if (historyAggregator != null) {
      historyAggregator.close();
    }
    spring.getBeansOfType(EPExHistoryAggregationKafkaConsumerRunnable.class).values()
        .forEach(EPExHistoryAggregationKafkaConsumerRunnable::initiateShutdown);
    spring.close();
    RedissonClientManager.getInstance().shutdown();
    // the aggregation consumer leaves its group when its poll returns
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Threads are picked by the end of their name; each is waited for at most
      // AGGREGATION_CONSUMER_STOP_MS, and once the flag is set by an interrupt the later joins
      // return at once.
      if (thread.getName().endsWith(EPExHistoryAggregationKafkaConsumerRunnable.class.getSimpleName())) {
        try {
          thread.join(AGGREGATION_CONSUMER_STOP_MS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  public static void main(String[] args) throws IOException {
    // The first argument, if any, is a settings file path; the server is closed when the input
    // ends or reading it throws.
    try (ExpressionServerMain server = new ExpressionServerMain(loadSettings(args.length > 0 ? args[0] : null))) {
      server.evaluateLines(System.in);
    }
    // ended with its input: the control signals' timers of a cancelled process (non-daemon, days long) do not hold it
    System.exit(0);
  }

  /** Evaluates one expression a line of the input and prints each result, until the input ends. */
  public void evaluateLines(InputStream input) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      // Blank lines are skipped; every other line is one expression and yields one printed line.
      if (!line.isBlank()) {
        System.out.println(evaluate(line));
      }
    }
  }
}
