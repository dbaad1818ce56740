package com.torneno.expr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.expr.server.environment.epex.EPExKafkaTest;
import com.torneno.expr.server.environment.epex.ServerActorDefinitionStore;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionImpl;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.CancelAutoscaleProcess;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.spring.EPExReactionsSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The EPEx query functions and reactions on a process run by the start's pool (topics of its own, EPEx runtime
 * enabled), read through the start's expressions; the reactions as their Spring configuration makes them, activated
 * by their keys through the parser.
 */
class EPExQueryFunctionsTest {
  private static final String MODEL = UUID.randomUUID().toString();
  private static final String NODE = UUID.randomUUID().toString();
  private static ExpressionServerMain server;
  private static String process;

  @BeforeAll
  static void runAProcess() throws Exception {
    Properties settings = ExpressionServerMain.loadSettings(null);
    settings.putAll(EPExKafkaTest.settings(UUID.randomUUID().toString(), "conf.epex.primaryDriver", "local_dynamodb",
        "conf.epex.partitionCount", "1", "conf.features.epexRuntimeEnabled", "true"));
    server = new ExpressionServerMain(settings);
    DeploymentInstance deployment = DeploymentProvider.get().getDeployment().ofActor(MODEL);
    ServerActorDefinitionStore definitions = (ServerActorDefinitionStore) deployment.getActorDefinitionStore();
    ActorDefinitionImpl outer = EPExStartTest.define(MODEL, null, new String[] {NODE},
        "@process @name(\"Orders\") actor!" + MODEL + "():{actor!" + NODE + "()}");
    definitions.deploy(outer);
    definitions.deploy(EPExStartTest.define(NODE, MODEL, new String[0], "@name(\"Review\") actor!" + NODE + "():{pv!greeting: \"Hello\"}"));
    process = outer.initiate(MODEL, null, ImmutableDictionary.empty(), ServiceContextFactory.getServiceContext("admin"), null, 0, 1);
    long deadline = System.currentTimeMillis() + 30_000;
    while (!server.evaluate("get_autoscale_process_properties(\"" + process + "\")")
        .startsWith("[state=" + ProcessState.COMPLETED.getCode() + ",")) {
      assertTrue(System.currentTimeMillis() < deadline, "Timed out waiting for the process to complete");
      Thread.sleep(200);
    }
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void theCompletedProcessReadThroughTheQueryFunctions() {
    assertEquals("[name=greeting, multiple=false, typeId=3, value=Hello]",
        server.evaluate("get_elastic_process_variables(\"" + process + "\", {\"greeting\"})"));
    assertEquals("", server.evaluate("get_elastic_process_errors_from_dpl(\"" + process + "\")"));
    assertEquals("", server.evaluate("get_elastic_node_error(\"" + process + "\", \"" + UUID.randomUUID() + "\")"));
    assertEquals("[]", server.evaluate("getElasticProcessVariableHistory(\"" + process + "\", {\"greeting\"}, 10000000000000.0)"));
    assertTrue(server.evaluate("getElasticProcessHistory(processRuntimeUuid: \"" + process + "\")")
        .contains("processHistoryDataRetentionPeriod=30"));
    // the user may not view the processes: an empty page
    assertEquals("[isLastPageRetrieved=true]",
        server.evaluate("get_elastic_processes_from_dpl(searchByUuid: true, processUuid: \"" + process + "\")"));
    // no assignments rebuild without an error
    assertTrue(server.evaluate("rebuild_pv_value({})").matches(".*error=(,|]).*"));
  }

  @Test
  void reactionsAreActivatedByTheirKeys() throws Exception {
    EPExReactionsSpringConfig reactions = new EPExReactionsSpringConfig();
    CancelAutoscaleProcess cancel = ApplicationContextHolder.getBean(CancelAutoscaleProcess.class);
    ExpressionParser parser = new ExpressionParser(List.of(), List.of(
        reactions.cancelElasticProcessesReaction(cancel),
        reactions.bulkCancelElasticProcessesReaction(cancel, ApplicationContextHolder.getBean(ControlSignalManager.class)),
        reactions.deleteElasticProcessesReaction(ApplicationContextHolder.getBean(ProcessAuthorizer.class),
            ApplicationContextHolder.getBean(SecurityContextProvider.class), ApplicationContextHolder.getBean(ActorRequestService.class))));
    AppianScriptContext context = new AppianScriptContext(new GenericFunctionRepository(),
        new DefaultSession(ServiceContextFactory.ADMINISTRATOR, Locale.US, TimeZone.getTimeZone("UTC")));
    // a caller who administers neither the model nor the system is refused, naming the caller
    for (String reaction : new String[] {
        "cancelElasticProcesses_reaction({\"" + process + "\"}, \"" + MODEL + "\", {\"\"})",
        "bulkCancelElasticProcesses_reaction(\"" + MODEL + "\", \"\", {\"ACTIVE\"}, 0.0, 10000000000000.0, {})",
        "deleteElasticProcesses_reaction({\"" + process + "\"}, \"" + MODEL + "\", {\"\"})"}) {
      AppianRuntimeException refused = assertThrows(AppianRuntimeException.class,
          () -> parser.parse(reaction).eval(EvalPath.init(), context));
      assertEquals(ErrorCode.INSUFFICIENT_PRIVILEGES, refused.getErrorCode());
    }
  }
}
