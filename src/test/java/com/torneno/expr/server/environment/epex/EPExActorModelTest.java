/*
 * Tests the actor runtime end to end against real storage drivers, with one parser and one Spring
 * context that the @BeforeAll method builds before any test runs. The processModel and
 * deployProcessModel helpers give each test a newly deployed process model under random uuids and
 * the bindings of a new process of it. deployProcessModel also installs that deployment as the
 * global one in DeploymentProvider, so a test must call it before it resolves actors through the
 * provider. Actor requests made by the code under test go to a stub request service, which records
 * them in two static lists that the event test reads back.
 */
package com.torneno.expr.server.environment.epex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.ag.ExtendedUserService;
import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.ExpressionParser;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.EPExDataTypeEvolutionHandlerImpl;
import com.torneno.expr.server.environment.epex.binding.ServerScopeStoreProvider;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.driver.DriverFactoryImpl;
import com.torneno.expr.server.environment.epex.driver.dynamodb.DynamoDbClientManager;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverAccessFactoryImpl;
import com.torneno.expr.server.environment.epex.driver.inmemory.DriverOperationResolverUtils;
import com.torneno.expr.server.environment.epex.driver.s3.ObjectStorageClientManagerProvider;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.events.EventConfiguration;
import com.torneno.expr.server.environment.epex.events.EventConfigurationAtDataProtocolKey;
import com.torneno.expr.server.environment.epex.events.EventConfigurationFactoryImpl;
import com.torneno.expr.server.environment.epex.events.EventType;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluable;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableContinuationFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestEvaluableFactoryImpl;
import com.torneno.expr.server.environment.epex.metrics.DriverMetricsCollector;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.services.ProcessEngineActionService;
import com.torneno.expr.server.environment.epex.services.ServerDeployment;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.stubs.personalization.InMemoryUserService;
import com.torneno.stubs.personalization.PeopleDirectory;
import com.torneno.stubs.type.InMemoryTypeService;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * The actor model on the storage drivers: actor definitions kept by {@link ServerActorDefinitionStore} as their
 * expression text and parsed back; a process's bindings writing and reading its variables and properties
 * through the driver; an event configuration registered in a process and triggered. Redis runs on
 * localhost:6379 and the DynamoDB stand-in on localhost:8000.
 */
class EPExActorModelTest {
  /**
   * Parses the declarations and statements of every helper and test; it is built with an empty
   * list.
   */
  private static final ExpressionParser PARSER = new ExpressionParser(List.of());
  /**
   * Holds every request the stub service receives, in arrival order. The list only grows, so tests
   * read its last entry rather than a fixed index.
   */
  private static final List<ActorRequestEvaluable> REQUESTED = new ArrayList<>();
  /**
   * Holds the partition each request came with, at the same index as the request in REQUESTED; the
   * entry is null for the one-argument form.
   */
  private static final List<Integer> REQUESTED_PARTITIONS = new ArrayList<>();
  /**
   * Built once in services() from the data types on the classpath, then passed to every scope
   * store provider that deployProcessModel makes.
   */
  private static EPExDataTypeEvolutionHandlerImpl dataTypeEvolutionHandler;

  /**
   * Runs once before all tests: registers the beans the runtime needs and refreshes the context,
   * so they exist before any test uses them.
   */
  @BeforeAll
  static void services() throws IOException {
    dataTypeEvolutionHandler = new EPExDataTypeEvolutionHandlerImpl(
        new InMemoryTypeService(new ClassPathResource("data-types.json")));
    ExtendedUserService users = new InMemoryUserService(PeopleDirectory.load("people-directory.properties"));
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(ApplicationContextHolder.class);
    // The metrics collector and the user service are registered through suppliers of existing
    // instances, so the beans are those very objects; the user service also gets an explicit bean
    // name.
    context.registerBean(DriverMetricsCollector.class, () -> DriverMetricsCollector.METRICS_COLLECTOR);
    context.registerBean("personalization-extended-user-service", ExtendedUserService.class, () -> users);
    // The stub service does not dispatch anything: it records each request and its partition and
    // always answers 1.
    context.registerBean(ActorRequestService.class, () -> new ActorRequestService() {
      @Override
      public int request(ActorRequestEvaluable actorRequestEvaluable) {
        // The one-argument form delegates with a null partition, so both lists stay the same
        // length.
        return request(actorRequestEvaluable, null);
      }

      @Override
      public int request(ActorRequestEvaluable actorRequestEvaluable, Integer partition) {
        REQUESTED.add(actorRequestEvaluable);
        REQUESTED_PARTITIONS.add(partition);
        return 1;
      }
    });
    // Beans are created only on refresh; without it the registrations above have no effect.
    context.refresh();
  }

  /** A process model: its parameters, one statement, and the names it declares. */
  private static ActorDefinitionImpl processModel(String uuid, String child) throws Exception {
    // The scope declares its names in the PV domain under the model's uuid; its statement count of
    // 1 matches the single statement passed below.
    StaticScope.Builder scope = new StaticScope.Builder(Domain.PV, uuid).statementCount(1);
    // Each parsed declaration is declared with -1 as its statement. The inner definition's status
    // is declared at statement 0 instead, and isIdDefinedBy tells the two cases apart in the
    // round-trip test.
    PARSER.parseDeclarations("@type(1) @required pv!total, @type(103) pv!items, @type(4) pv!approver, @type(1) pp!state, "
        + "pp!instanceUuid, pm!uuid, pm!version").forEach((id, annotations) -> scope.declare(id, annotations, -1));
    // Two annotations mark the definition as a process and record its creator. The third argument
    // is null here; the inner definition passes the model's uuid in that place. The children array
    // holds the one child uuid, and the two parameters, total and items, get the required
    // annotation and no annotation. The referencedTypeIds in the metadata repeat the @type ids of
    // those two parameters.
    return new ActorDefinitionImpl(uuid,
        AnnotationList.of(new Annotation("process", null),
            new Annotation("creator", ImmutableDictionary.of("username", Type.STRING.valueOf("alice")))),
        null, new String[] {child}, new Id[] {new Id(Domain.PV, "total"), new Id(Domain.PV, "items")},
        new AnnotationList[] {AnnotationList.of(new Annotation("required", null)), AnnotationList.valueOf()}, true,
        new Tree[] {PARSER.parseStatement("@logChanges pv!items << \"c\"")}, scope.build(), Optional.empty(),
        ImmutableDictionary.of("referencedTypeIds", Type.LIST_OF_INTEGER.valueOf(new Integer[] {1, 103})));
  }

  /** A process model deployed on Redis as the start's deployment, and the bindings of a new process of it. */
  private record Deployed(Driver driver, DriverAccessFactory accesses, String model, String process, EPExBindings bindings) {}

  /**
   * Each call creates a Redis-backed driver, an access factory on it, a definition store holding a
   * new model, and a new process uuid. DeploymentProvider.set replaces the global deployment, so
   * the most recent call decides what ofActor sees.
   */
  private static Deployed deployProcessModel() throws Exception {
    // The setting picks Redis as the primary driver, and the access factory resolves its
    // operations for that driver type.
    Driver driver = EPExStorageTest.driver("conf.epex.primaryDriver", "redis");
    DriverAccessFactory accesses = new DriverAccessFactoryImpl(driver,
        DriverOperationResolverUtils.fromDriverType(driver, PrimaryDriverType.REDIS),
        ConfigurationFactory.getConfiguration(EPExConfiguration.class));
    ServerActorDefinitionStore definitions = store(driver);
    String model = UUID.randomUUID().toString();
    definitions.deploy(processModel(model, UUID.randomUUID().toString()));
    DeploymentProvider.set(new ServerDeployment(new ServerScopeStoreProvider(accesses, dataTypeEvolutionHandler),
        definitions, new ProcessEngineActionService()));
    String process = UUID.randomUUID().toString();
    // The model is found through the deployment just installed. The bindings are for a new process
    // in the PV domain and are given the model's info directly; the reader in the bindings test
    // starts from the process uuid only.
    EPExBindings bindings = DeploymentProvider.get().getDeployment().ofActor(model).getScopeStore()
        .newBindingsViaProcessAndModelInfo(process, model, Locale.US, Domain.PV, Optional.of(accesses.create(false, false)));
    return new Deployed(driver, accesses, model, process, bindings);
  }

  /**
   * Each call makes a new store, so a store made after deploy must load definitions from the
   * driver, not from another store's memory.
   */
  private static ServerActorDefinitionStore store(Driver driver) {
    return new ServerActorDefinitionStore(driver, new ActorDefinitionFactoryImpl(), new ExpressionParser(List.of()));
  }

  /** The driver of the actor definition store, as the settings choose it. */
  private static Driver definitionsDriver(String... settings) {
    EPExStorageTest.driver(settings);
    // The definition store's driver is built from the configuration's setting for
    // ACTOR_DEFINITION_STORE, so the settings passed in decide which backend the round-trip test
    // uses.
    return new DriverFactoryImpl(new DynamoDbClientManager(DriverMetricsCollector.METRICS_COLLECTOR),
        new ObjectStorageClientManagerProvider(new EPExStorageTest.UnusedObjectStorage()))
        .getDriver(ConfigurationFactory.getConfiguration(EPExConfiguration.class)
            .getDriverConfig(StorageDomain.ACTOR_DEFINITION_STORE));
  }

  @Test
  void actorDefinitionsAreDeployedAsExpressionTextAndReadBack() throws Exception {
    // Here the definition store runs on the local DynamoDB driver rather than Redis.
    Driver driver = definitionsDriver("conf.epex.primaryDriver", "local_dynamodb");
    String model = UUID.randomUUID().toString();
    String node = UUID.randomUUID().toString();
    ActorDefinitionImpl outer = processModel(model, node);
    // The inner definition lives in the TP domain and has two statements: one sets tp!status,
    // which is declared at statement 0, and the other invokes the outer model with pv!total set to
    // 3. Its version suffix is @published_1_0.
    ActorDefinitionImpl inner = new ActorDefinitionImpl(node, AnnotationList.valueOf(), model, null, null, null, true,
        new Tree[] {PARSER.parseStatement("tp!status: 1"), PARSER.parseStatement("actor!" + model + "(pv!total: 3)")},
        new StaticScope.Builder(Domain.TP, node).statementCount(2).declare(new Id(Domain.TP, "status"),
            AnnotationList.valueOf(), 0).build(), Optional.of("@published_1_0"), ImmutableDictionary.empty());
    store(driver).deploy(outer);
    store(driver).deploy(inner);

    // Reading through a fresh store shows that both definitions come back from the driver as
    // stored expression text and are parsed again.
    ServerActorDefinitionStore fresh = store(driver);
    ActorDefinition readOuter = fresh.getActorDefinition(model);
    assertEquals(outer, readOuter);
    // Equal definitions must also print the same expression text, at the -1 argument used
    // throughout.
    assertEquals(outer.toExpressionString(-1), readOuter.toExpressionString(-1));
    // The declared type of pv!total survives the round trip through text.
    assertEquals(Type.INTEGER, readOuter.getStaticScope().getDeclaredTypeWithoutDTE(new Id(Domain.PV, "total")));
    ActorDefinition readInner = fresh.getActorDefinition(node);
    assertEquals(inner, readInner);
    // status counts as defined by statement 0, where it was declared, but not under -1.
    assertTrue(readInner.getStaticScope().isIdDefinedBy(new Id(Domain.TP, "status"), 0));
    assertFalse(readInner.getStaticScope().isIdDefinedBy(new Id(Domain.TP, "status"), -1));
    // Only the outer definition is listed among the outer uuids; the inner one, which was given
    // the model's uuid, is not.
    assertTrue(fresh.getAllOuterActorDefinitionUuids().contains(model));
    assertFalse(fresh.getAllOuterActorDefinitionUuids().contains(node));
    // A version suffix that was never deployed reads as null.
    assertNull(fresh.getActorDefinition(model + "@published_9_9"));
  }

  @Test
  void bindingsWriteAndReadProcessDataThroughTheDriver() throws Exception {
    Deployed deployed = deployProcessModel();
    Driver driver = deployed.driver();
    DriverAccessFactory accesses = deployed.accesses();
    String model = deployed.model();
    String process = deployed.process();
    EPExBindings bindings = deployed.bindings();
    // pm!uuid and pp!state are inserted directly. The reader later finds the model through pm!uuid
    // and reads the state code back.
    bindings.insertValue(StaticScope.PM_UUID, Type.STRING.valueOf(model));
    bindings.insertValue(StaticScope.PP_STATE, Type.INTEGER.valueOf(ProcessState.ACTIVE.getCode()));
    // These are direct writes with statement -1; the model declares total, items and approver, but
    // not invoice.
    bindings.setValue(new Id(Domain.PV, "total"), Type.INTEGER.valueOf(40), -1);
    bindings.setValue(new Id(Domain.PV, "items"), Type.LIST_OF_STRING.valueOf(new String[] {"a"}), -1);
    bindings.setValue(new Id(Domain.PV, "approver"), Type.USERNAME.valueOf("alice"), -1);
    // The record type is fetched by id and cast unchecked. Its second field is the one named
    // amount, as the statement and the assertion below show.
    Type<Record> invoice = (Type<Record>) Type.getType(3003);
    bindings.setValue(new Id(Domain.PV, "invoice"), invoice.valueOf(new Record(invoice, "INV-1", 10.0)), -1);
    // items[2] writes one place past the end of the one-item list. In EPEx mode, Value.update
    // sizes the copy to max(1, 2) = 2 and puts b in the new slot; << then appends c, giving a; b;
    // c.
    for (String statement : new String[] {"pv!items[2]: \"b\"", "pv!items << \"c\"", "pv!scratch: 7",
        "pv!invoice[\"amount\"]: 12.5"}) {
      // The context is built with no service context, so it uses the default session and the
      // default function repository. The cast assumes each statement evaluates to an assignment,
      // which is then written as statement 0.
      Value.Assignment assignment = (Value.Assignment) PARSER.parseStatement(statement).eval(EvalPath.init(),
          AppianScriptContextBuilder.init().bindings(bindings.toAppianBindings()).domain(Domain.PV).build());
      bindings.setValue(assignment, 0, DefaultSession.getDefaultSession());
    }
    // The writer sets the active count to 1 and raises the error count once. The reader then sees
    // 1 + 2 = 3 from addAndGet, and 2 from a second increment.
    bindings.getProcessBindingsAccess().setActiveCount(1);
    bindings.getProcessBindingsAccess().incrementErrorCount();

    // Another actor of the process finds the model through the process's pm!uuid and reads what was written.
    EPExBindings reader = DeploymentProvider.get().getDeployment().ofActor(model).getScopeStore()
        .newBindingsViaProcessUuid(process, Locale.US, Domain.PV, Optional.of(accesses.create(false, false)));
    // Values come back with their stored types: total as the integer 40, and items joined with ";
    // " by the list's format.
    assertEquals(40, reader.get(new Id(Domain.PV, "total")).getValue());
    assertEquals("a; b; c", reader.get(new Id(Domain.PV, "items")).toString());
    // get also accepts the text form of an id, not only an Id.
    assertEquals("alice", reader.get("pv!approver").getValue());
    assertEquals(ProcessState.ACTIVE.getCode(), reader.getProcessBindingsAccess().getProcessStateCode());
    assertEquals(3, reader.getProcessBindingsAccess().addAndGetActiveCount(2));
    assertEquals(2, reader.getProcessBindingsAccess().incrementErrorCount());
    // Users are kept by uuid; names no definition declares stay in the actor's own bindings.
    assertEquals("5f0c7d1e-8a7b-4f43-9d55-2b1f3e6a0002", driver.select(EPExBindingsUtil.generateDataProtocolKeyOuterActor(
        process, new Id(Domain.PV, "approver")), Type.USERNAME).open());
    // The writer reads back its own undeclared scratch value; the last assertion checks that the
    // reader cannot.
    assertEquals(7, bindings.get(new Id(Domain.PV, "scratch")).getValue());
    // a field assigned keeps the record's type and its other fields
    assertEquals(invoice.valueOf(new Record(invoice, "INV-1", 12.5)).toString(), bindings.get(new Id(Domain.PV, "invoice")).toString());
    // Value.update rebuilds a record field by casting the new value to the field's type and
    // setting it on the record, then wraps the result with the record's own type; this keeps
    // invoice's type.
    assertEquals(invoice, bindings.get(new Id(Domain.PV, "invoice")).getType());
    assertNull(reader.get(new Id(Domain.PV, "scratch")));
  }

  @Test
  void aUsersRequestCarriesTheSitesLocaleAndCalendarAndTheUsersEvaluationsTheirTimeZone() throws Exception {
    Deployed deployed = deployProcessModel();
    // The site's primary locale is changed in the global settings before the request is built.
    ConfigurationFactory.getSettings().setProperty("site.primaryLocale", "es-MX");
    // The request is built for the user's service context from the factory. Its locale is expected
    // to be the site's and its calendar the factory's default.
    ActorRequestEvaluable request = new ActorRequestEvaluableFactoryImpl(100_000).setRuntimeScopeUuid(deployed.process())
        .build(new Record(Type.ACTOR_REQUEST, new Record[0], deployed.model(), ImmutableDictionary.empty(), "actor", ""),
            ServiceContextFactory.getServiceContext("alice"), null);
    assertEquals(Locale.forLanguageTag("es-MX"), request.getInitiatorLocale());
    assertEquals(ServiceContextFactory.DEFAULT_CALENDAR_ID, request.getInitiatorCalendarId());
    // The three-argument constructor sets the calendar to gregorian. build() makes the session
    // from the context's name, locale and time zone, so the built context reports New York.
    ServiceContext inNewYork = new ServiceContext("alice", Locale.US, TimeZone.getTimeZone("America/New_York"));
    assertEquals(inNewYork.getTimeZone(), AppianScriptContextBuilder.init().serviceContext(inNewYork).build().getTimeZone());
  }

  @Test
  void eventConfigurationsAreRegisteredInTheProcessAndTriggered() throws Exception {
    Deployed deployed = deployProcessModel();
    DriverAccessFactory accesses = deployed.accesses();
    String model = deployed.model();
    String process = deployed.process();
    EPExBindings bindings = deployed.bindings();
    // The trigger request carries its invoking session as a record of user name, calendar, locale
    // and time zone.
    ActorRequestEvaluable trigger = new ActorRequestEvaluableFactoryImpl(100_000).setRuntimeScopeUuid(process)
        .build(new Record(Type.ACTOR_REQUEST, new Record[0], model, ImmutableDictionary.empty(), "actor", ""),
            new Record(Type.INVOKING_USER_SESSION, "alice", "gregorian", "en_US", "UTC"), null);
    // The factory is given a supplier of request factories and a factory for the continuations it
    // sends.
    EventConfigurationFactoryImpl events = new EventConfigurationFactoryImpl(
        () -> new ActorRequestEvaluableFactoryImpl(100_000), new ActorRequestEvaluableContinuationFactoryImpl());

    // Registering stores the configuration in the process through the bindings. Optional.of(3) is
    // the partition that triggered requests go to, as the partition assertion below shows.
    EventConfigurationAtDataProtocolKey registered = events.register(EventType.TIMER, bindings, trigger,
        Optional.of(3), Type.STRING.valueOf("timer-1"), Type.STRING.valueOf("instance-1"),
        ImmutableDictionary.of("recurring", Value.FALSE));
    // The configuration is read back straight from storage by its data protocol key, then rebuilt
    // by the factory.
    Value<Record> stored = accesses.create(false, false).selectValue(Type.EVENT_CONFIGURATION, registered.getDataProtocolKey());
    EventConfiguration read = events.create(stored);
    assertEquals(EventType.TIMER, read.getType());
    assertEquals(registered.getEventTypeMap(), read.getEventTypeMap());
    assertEquals(process, read.getTriggerActorRequestEvaluable().getRuntimeUuid());

    // Triggering returns true and sends a continuation of the trigger request through the stub
    // service. The continuation's message properties are the given map with the token added under
    // the key token.
    assertTrue(read.requestTrigger(ImmutableDictionary.of("fired", Value.TRUE), "token-1"));
    ActorRequestEvaluable continuation = REQUESTED.get(REQUESTED.size() - 1);
    assertEquals(3, REQUESTED_PARTITIONS.get(REQUESTED_PARTITIONS.size() - 1));
    assertEquals(process, continuation.getRuntimeUuid());
    ImmutableDictionary msgProperties = (ImmutableDictionary) continuation.getContinuationValue().getRuntimeValue().getValue();
    assertEquals(Map.of("fired", Value.TRUE, "token", Type.STRING.valueOf("token-1")), msgProperties);

    // A deactivated configuration keeps its state when stored; a configuration triggered at once is not triggered again.
    read.setEventActive(false);
    assertFalse(events.create(read.getAsValue()).isEventActive());
    // A configuration made from just a type and an empty map, with no trigger request, is expected
    // to throw on its first trigger.
    assertThrows(RuntimeException.class, () -> events.create(EventType.TIMER, ImmutableDictionary.empty())
        .requestTrigger(ImmutableDictionary.empty(), null));
  }
}
