/*
 * Starts one expression server with EPEx on topics of its own and deploys a two-actor model
 * through the deployment. It initiates a process, polls its stored state until COMPLETED and
 * checks the variable the node wrote. After try-with-resources closes the server, it polls the
 * JVM's threads until the pool's threads are gone. define is also used by EPExQueryFunctionsTest
 * to build both actors of its runs.
 */
package com.torneno.expr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.EPExKafkaTest;
import com.torneno.expr.server.environment.epex.ServerActorDefinitionStore;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionFactoryImpl;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionImpl;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.services.ServiceContextFactory;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The start with EPEx enabled (topics of its own): it makes the tables and topics, sets the deployment and starts
 * the worker pool; a process model deployed and initiated through that deployment runs on the pool and completes;
 * close() stops the pool and leaves none of its threads.
 */
class EPExStartTest {

  @Test
  void theStartRunsAnInitiatedProcessOnItsPoolAndCloseStopsIt() throws Exception {
    String run = UUID.randomUUID().toString();
    String model = UUID.randomUUID().toString();
    String node = UUID.randomUUID().toString();
    Properties settings = ExpressionServerMain.loadSettings(null);
    // Compared with the query tests, this adds a 1000 ms aggregation poll timeout.
    settings.putAll(EPExKafkaTest.settings(run, "conf.epex.primaryDriver", "local_dynamodb", "conf.epex.partitionCount", "1",
        "conf.features.epexRuntimeEnabled", "true", "conf.epex.kafka.aggregation.consumer.poll.pollTimeoutMs", "1000"));
    try (ExpressionServerMain server = new ExpressionServerMain(settings)) {
      DeploymentInstance deployment = DeploymentProvider.get().getDeployment().ofActor(model);
      ServerActorDefinitionStore definitions = (ServerActorDefinitionStore) deployment.getActorDefinitionStore();
      // The outer actor only calls the node actor. The node's statement assigns pv!greeting, which
      // define declares on the outer scope.
      ActorDefinitionImpl outer = define(model, null, new String[] {node},
          "@process @name(\"Orders\") actor!" + model + "():{actor!" + node + "()}");
      definitions.deploy(outer);
      definitions.deploy(define(node, model, new String[0], "@name(\"Review\") actor!" + node + "():{pv!greeting: "
          + "fn!formatPhoneNumber(\"650-253-0000\", {\"US\"}, \"INTERNATIONAL\")}"));

      // Initiated as admin with the raw flag value 1.
      String process = outer.initiate(model, null, ImmutableDictionary.empty(),
          ServiceContextFactory.getServiceContext("admin"), null, 0, 1);
      long deadline = System.currentTimeMillis() + 60_000;
      // While PP_STATE is unbound, state returns -1 and the loop keeps polling, failing after 60
      // s.
      while (state(deployment, process, model) != ProcessState.COMPLETED.getCode()) {
        assertTrue(System.currentTimeMillis() < deadline, "Timed out waiting for the process to complete");
        Thread.sleep(200);
      }
      // the node's statement calls a function that the start registers
      assertEquals("+1 650-253-0000", bindings(deployment, process, model).get(new Id(Domain.PV, "greeting")).toString());
    }
    // the pool's consumers (their heartbeats), producers and timer, and the Redis client stop with it
    long deadline = System.currentTimeMillis() + 20_000;
    // Checks names by prefix: epex-timer, the Kafka heartbeat threads of epex_ groups, and
    // redisson. It waits up to 20 s because these threads stop after close() returns.
    while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.isAlive() && (thread.getName().startsWith("epex-timer")
        || thread.getName().startsWith("kafka-coordinator-heartbeat-thread | epex_") || thread.getName().startsWith("redisson")))) {
      assertTrue(System.currentTimeMillis() < deadline, "Threads left after close()");
      Thread.sleep(200);
    }
  }

  private static int state(DeploymentInstance deployment, String process, String model) {
    // New bindings are built on every call, so each poll reads the latest stored state.
    Value state = bindings(deployment, process, model).get(StaticScope.PP_STATE);
    return Value.isNull(state) ? -1 : state.intValue();
  }

  private static EPExBindings bindings(DeploymentInstance deployment, String process, String model) {
    // Loads the process's PV bindings for the process and model uuids in Locale.US, through a
    // driver access from DriverAccessFactory.
    return deployment.getScopeStore().newBindingsViaProcessAndModelInfo(process, model, Locale.US, Domain.PV,
        Optional.of(ApplicationContextHolder.getBean(DriverAccessFactory.class).create(true, false)));
  }

  static ActorDefinitionImpl define(String uuid, String parent, String[] children, String text) throws Exception {
    ExpressionParser parser = new ExpressionParser(List.of());
    ExpressionParser.ActorDefinitionSource source = parser.parseActorDefinition(text);
    StaticScope.Builder scope = new StaticScope.Builder(Domain.PV, uuid).statementCount(source.statements().size());
    parser.parseDeclarations(parent == null
            ? "@type(1) pp!state, @type(3) pp!name, @type(4) pp!initiator, @type(9) pp!startTime, @type(3) pp!modelVersion, "
                + "@type(3) pm!uuid, @type(1) pm!version, @type(3) @logChanges pv!greeting"
            : "@type(3) tp!display, @type(9) tp!startTime")
        .forEach((id, annotations) -> scope.declare(id, annotations, 0));
    return (ActorDefinitionImpl) new ActorDefinitionFactoryImpl().createActorDefinition(uuid, source.annotations(), parent,
        children, source.parameters().toArray(new Id[0]), source.parameterAnnotations().toArray(new AnnotationList[0]),
        source.statementsTerminated(), source.statements().toArray(new Tree[0]), scope.build(), Optional.empty(),
        ImmutableDictionary.empty());
  }
}
