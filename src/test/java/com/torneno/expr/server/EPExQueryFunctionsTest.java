/*
 * Runs EPEx processes on one expression server and reads them back through query functions and
 * reactions that are evaluated as expressions. The start hook boots the server on fresh topics and
 * deploys two single-node processes through run: one that completes and one whose node fails. It
 * waits for both to finish, so every test can rely on the static completed and failed runs. The
 * cancellation test adds its own timer-blocked runs. The refusal test builds a separate parser
 * holding only the three reactions, and evaluates them as alice under a swapped Spring security
 * context.
 */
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
import com.torneno.expr.server.environment.epex.exec.ActorRequestFlags;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.CancelAutoscaleProcess;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.spring.EPExReactionsSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContext;

/**
 * The EPEx query functions and reactions from the start (topics of its own, EPEx runtime enabled), evaluated as the
 * settings' user, a system administrator, on processes that the start's pool runs: one that completes, one whose node
 * fails, and ones that wait on a timer until a reaction cancels them; their history as the start's S3 sink stand-in
 * copies it.
 */
class EPExQueryFunctionsTest {
  /**
   * Written as a decimal literal into both pp!startTime and tp!startTime, so query output can be
   * matched against this same text. The query windows below end at 1900000000000, which lies above
   * it.
   */
  private static final String START_TIME = "1796000000000";
  /**
   * Shared by all tests, and set once in start.
   */
  private static ExpressionServerMain server;
  private static Run completed;
  private static Run failed;

  /** A process that the start runs: its uuid, its model's and its one node's. */
  private record Run(String process, String model, String node) {}

  /**
   * Both runs are initiated before either wait, so they execute at the same time. The failed run
   * calls fn!upper, which is not registered, so its node stops with an error rather than
   * completing.
   */
  @BeforeAll
  static void start() throws Exception {
    Properties settings = ExpressionServerMain.loadSettings(null);
    // The random uuid gives this start topics of its own. The other pairs pick the local DynamoDB
    // driver and one partition, and turn on the EPEx runtime.
    settings.putAll(EPExKafkaTest.settings(UUID.randomUUID().toString(), "conf.epex.primaryDriver", "local_dynamodb",
        "conf.epex.partitionCount", "1", "conf.features.epexRuntimeEnabled", "true"));
    server = new ExpressionServerMain(settings);
    completed = run("pv!greeting: \"Hello\"");
    failed = run("pv!greeting: fn!upper(\"hello\")");
    await(completed, ProcessState.COMPLETED);
    await(failed, ProcessState.STOPPED);
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  /** Deploys a model whose node (named Review) runs the statements, and starts a process of it as the start does. */
  private static Run run(String statements) throws Exception {
    // Fresh uuids keep each run's model and node apart from every other run, including runs left
    // over from earlier executions.
    String model = UUID.randomUUID().toString();
    String node = UUID.randomUUID().toString();
    // The cast is needed because deploy is called on the server store type.
    ServerActorDefinitionStore definitions = (ServerActorDefinitionStore) DeploymentProvider.get().getDeployment()
        .ofActor(model).getActorDefinitionStore();
    // The outer actor sets the process properties and then calls the node actor. The node uuid is
    // also passed as its only child.
    ActorDefinitionImpl outer = EPExStartTest.define(model, null, new String[] {node}, "@process @name(\"Orders\") actor!"
        + model + "():{pp!name: \"Order\"; pp!initiator: \"administrator\"; pp!startTime: " + START_TIME
        + ".0; pp!modelVersion: \"\"; actor!" + node + "()}");
    definitions.deploy(outer);
    // The node names the outer model as its parent and has no children. Its own statements follow
    // the task properties.
    definitions.deploy(EPExStartTest.define(node, model, new String[0], "@name(\"Review\") actor!" + node
        + "():{tp!display: \"Review\"; tp!startTime: " + START_TIME + ".0; " + statements + "}"));
    // Initiated as administrator with no parameters, using both flags OR-ed together. The returned
    // string is the process uuid that every query below takes.
    String process = outer.initiate(model, null, ImmutableDictionary.empty(), ServiceContextFactory.getServiceContext("administrator"),
        null, 0, ActorRequestFlags.INVOKED_BY_FUNCTION | ActorRequestFlags.SET_REQUESTED_STATUS);
    return new Run(process, model, node);
  }

  /**
   * Returns the printed property dictionary, whose first field is state. The waits and the asserts
   * match on this text.
   */
  private static String properties(Run run) {
    return server.evaluate("get_autoscale_process_properties(\"" + run.process() + "\")");
  }

  /** Waits for the process's state, and for its nodes' data that the same transaction writes. */
  private static void await(Run run, ProcessState state) throws InterruptedException {
    // The trailing comma after the code stops a one-digit code from also matching a longer code
    // that starts with the same digit.
    await(() -> properties(run).startsWith("[state=" + state.getCode() + ",") && !nodeInstances(run).isEmpty());
  }

  /**
   * Polls every 200 ms and returns at once if the condition already holds. It fails with "Timed
   * out" on the first check after 60 s.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 60_000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < deadline, "Timed out");
      Thread.sleep(200);
    }
  }

  /**
   * Takes the process uuid and the node definition uuid. It prints an empty string while the node
   * has no instances, which is what the wait in await relies on.
   */
  private static String nodeInstances(Run run) {
    return server.evaluate("get_elastic_node_instances(\"" + run.process() + "\", \"" + run.node() + "\")");
  }

  @Test
  void aCompletedProcessIsFoundAndReadThroughTheQueryFunctions() {
    String process = completed.process();
    // The comma after the uuid makes the match cover the whole uuid and not just a prefix.
    assertTrue(server.evaluate("get_elastic_processes_from_dpl(searchByUuid: true, processUuid: \"" + process + "\")")
        .contains("instanceuuid=" + process + ","));
    // Searches by model for COMPLETED processes in a window ending at 1900000000000, returning
    // page 1 of size 10 sorted by startTime descending.
    assertTrue(server.evaluate("get_elastic_processes_from_dpl(searchByUuid: false, modelUuid: \"" + completed.model()
        + "\", derivedStates: {\"COMPLETED\"}, to: 1900000000000, queryPeriodLength: 100000000, "
        + "pagingInfo: a!pagingInfo(1, 10, a!sortInfo(\"startTime\", false)))").contains("instanceuuid=" + process + ","));
    // The endsWith check holds only if initiator is the last property printed.
    assertTrue(properties(completed).contains("starttime=" + START_TIME + ",") && properties(completed).endsWith("initiator=administrator]"));
    assertTrue(server.evaluate("get_autoscale_process_model_properties(\"" + process + "\")")
        .startsWith("[uuid=" + completed.model() + ","));
    // The node instance shows the Review name, the completed status and the START_TIME written by
    // the node's tp!startTime.
    assertTrue(nodeInstances(completed).matches("\\[instanceUuid=[-0-9a-f]{36}, name=Review, status=completed, startTime="
        + START_TIME + ", subprocessUuid=null, .*"));
    // typeId=3 matches the @type(3) that define declares for pv!greeting.
    assertEquals("[name=greeting, multiple=false, typeId=3, value=Hello]",
        server.evaluate("get_elastic_process_variables(\"" + process + "\", {\"greeting\"})"));
    assertTrue(server.evaluate("appdesigner_getAllowedModelUuids()").contains(completed.model()));
    // A process without errors prints as an empty string.
    assertEquals("", server.evaluate("get_elastic_process_errors_from_dpl(\"" + process + "\")"));
  }

  @Test
  void theHistoryOfACompletedProcessIsReadBackAndItsVariableRebuilt() throws Exception {
    String history = "getElasticProcessHistory(processRuntimeUuid: \"" + completed.process() + "\")";
    // the start's stand-in of the S3 sink copies the history from the metadata topic
    await(() -> server.evaluate(history).contains("updatedProcessVariables=greeting, name=Review, nodeDefinitionUuid="
        + completed.node() + ","));
    // Reads the variable history up to 1900000000000, then takes its greeting field.
    String greeting = "getElasticProcessVariableHistory(\"" + completed.process() + "\", {\"greeting\"}, 1900000000000).greeting";
    // The first history entry is the plain assignment of Hello, with no indices.
    assertTrue(server.evaluate(greeting).startsWith("[operator=ASSIGN, indices=, assignmentValue=Hello, "));
    String rebuilt = server.evaluate("rebuild_pv_value(" + greeting + ")");
    // The pattern accepts error= followed directly by a comma or the closing bracket, that is, an
    // empty error wherever the field sits. rebuilt is shown if the assertion fails.
    assertTrue(rebuilt.contains("value=Hello") && rebuilt.matches(".*error=(,|]).*"), rebuilt);
  }

  @Test
  void theErrorOfAFailedNodeIsReadByProcessAndByNodeInstance() {
    // The single error is the fn!upper failure in the Review node.
    assertTrue(properties(failed).contains("errorcount=1,"));
    String error = "error=The function fn!upper does not exist";
    assertTrue(server.evaluate("get_elastic_process_errors_from_dpl(\"" + failed.process() + "\")")
        .startsWith("[nodeInstanceName=Review, " + error + ", errorTs="));
    // The failed node stays as an instance paused by the exception. Its uuid is captured in group
    // 1 for the node error lookup.
    Matcher instance = Pattern.compile("instanceUuid=([-0-9a-f]{36}), name=Review, status=pausedByException").matcher(nodeInstances(failed));
    assertTrue(instance.find());
    assertTrue(server.evaluate("get_elastic_node_error(\"" + failed.process() + "\", \"" + instance.group(1) + "\")").contains(error));
    // A node instance uuid that does not exist gives an empty string, not an error.
    assertEquals("", server.evaluate("get_elastic_node_error(\"" + failed.process() + "\", \"" + UUID.randomUUID() + "\")"));
  }

  @Test
  void reactionsCancelAnActiveProcessCancelAModelsProcessesInBulkAndDeleteAProcess() throws Exception {
    // A 300-second timer keeps both runs ACTIVE for the whole test. The string is built once, so
    // both runs get the same timer uuids.
    String waits = "pv!greeting: process!timer(delayTimeInSeconds: 300, instanceUuid: \"" + UUID.randomUUID()
        + "\", persistentUuid: \"" + UUID.randomUUID() + "\")";
    Run active = run(waits);
    Run inBulk = run(waits);
    await(active, ProcessState.ACTIVE);
    await(inBulk, ProcessState.ACTIVE);

    // result=0 reports that the active process was cancelled. The check right after runs without
    // waiting, so the cancellation is already stored when the reaction returns.
    assertEquals("[success=true, result=0]", server.evaluate("cancelElasticProcesses_reaction({\"" + active.process()
        + "\"}, \"" + active.model() + "\", {\"\"})"));
    assertTrue(properties(active).matches("\\[state=" + ProcessState.CANCELLED.getCode()
        + ", .*canceledby=5f0c7d1e-8a7b-4f43-9d55-2b1f3e6a0001, .*"), properties(active));
    // a process that is no longer active is not cancelled
    assertEquals("[success=true, result=1]", server.evaluate("cancelElasticProcesses_reaction({\"" + failed.process()
        + "\"}, \"" + failed.model() + "\", {\"\"})"));

    // the bulk-cancel worker (the leader of the Redis election) cancels the model's active processes
    assertEquals("[success=true, result=0]", server.evaluate("bulkCancelElasticProcesses_reaction(\"" + inBulk.model()
        + "\", \"\", {\"ACTIVE\"}, 0.0, 1900000000000, {})"));
    // Unlike the single cancel, the bulk cancel completes later, so the test polls for the
    // CANCELLED state.
    await(() -> properties(inBulk).startsWith("[state=" + ProcessState.CANCELLED.getCode() + ","));

    // Deletes the process that was cancelled above. The search then polls until the uuid returns
    // no rows, only the paging flag.
    assertEquals("[success=true, result=0]", server.evaluate("deleteElasticProcesses_reaction({\"" + active.process()
        + "\"}, \"" + active.model() + "\", {\"\"})"));
    await(() -> server.evaluate("get_elastic_processes_from_dpl(searchByUuid: true, processUuid: \"" + active.process()
        + "\")").equals("[isLastPageRetrieved=true]"));
  }

  @Test
  void aCallerWhoAdministersNeitherTheModelNorTheSystemIsRefused() {
    // Only the three reactions are registered, with no functions. Their collaborators come from
    // ApplicationContextHolder, as in the running server.
    EPExReactionsSpringConfig reactions = new EPExReactionsSpringConfig();
    CancelAutoscaleProcess cancel = ApplicationContextHolder.getBean(CancelAutoscaleProcess.class);
    ExpressionParser parser = new ExpressionParser(List.of(), List.of(
        reactions.cancelElasticProcessesReaction(cancel),
        reactions.bulkCancelElasticProcessesReaction(cancel, ApplicationContextHolder.getBean(ControlSignalManager.class)),
        reactions.deleteElasticProcessesReaction(ApplicationContextHolder.getBean(ProcessAuthorizer.class),
            ApplicationContextHolder.getBean(SecurityContextProvider.class), ApplicationContextHolder.getBean(ActorRequestService.class))));
    // The session belongs to alice, who is neither the settings' user nor an administrator of the
    // failed run's model.
    AppianScriptContext context = new AppianScriptContext(new GenericFunctionRepository(),
        new DefaultSession("alice", Locale.US, TimeZone.getTimeZone("UTC")));
    // Swaps the Spring security context to alice. The finally block restores the previous one so
    // the other tests keep running as the settings' user.
    SecurityContext previous = SpringSecurityContextHelper.setSpringSecurityContextLazy("alice");
    try {
      for (String reaction : new String[] {
          "cancelElasticProcesses_reaction({\"" + failed.process() + "\"}, \"" + failed.model() + "\", {\"\"})",
          "bulkCancelElasticProcesses_reaction(\"" + failed.model() + "\", \"\", {\"ACTIVE\"}, 0.0, 1900000000000, {})",
          "deleteElasticProcesses_reaction({\"" + failed.process() + "\"}, \"" + failed.model() + "\", {\"\"})"}) {
        // The expression is evaluated directly rather than through server.evaluate, which returns
        // errors as text. This lets the test read the exception's error code.
        AppianRuntimeException refused = assertThrows(AppianRuntimeException.class,
            () -> parser.parse(reaction).eval(EvalPath.init(), context));
        assertEquals(ErrorCode.INSUFFICIENT_PRIVILEGES, refused.getErrorCode());
      }
    } finally {
      SpringSecurityContextHelper.setSpringSecurityContext(previous);
    }
  }
}
