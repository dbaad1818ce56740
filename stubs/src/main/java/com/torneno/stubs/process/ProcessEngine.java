// Stand-in for the product's process engine, in its EPEx part: it deploys the process models' actor definitions
// (which the product's designer compiles) onto the start's deployment and starts their processes, as the engine does.
package com.torneno.stubs.process;

import com.torneno.autoscale.api.process.instance.ProcessState;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.ExpressionServerMain;
import com.torneno.expr.server.environment.epex.ServerActorDefinitionStore;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccessFactory;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.exec.ActorDefinitionImpl;
import com.torneno.expr.server.environment.epex.exec.ActorRequestFlags;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.services.ServiceContextFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Runs the start ({@link ExpressionServerMain}) with the actor definitions of a file deployed and one process of
 * each process model started: {@code ProcessEngine DEFINITIONS [SETTINGS]}. The file holds the definitions in the
 * text form that {@link ServerActorDefinitionStore} stores, each ending with its static scope comment line. Then it
 * evaluates one expression a line from standard input, as the start does.
 */
public class ProcessEngine {
  private static final long WAIT_MS = 60_000;

  public static void main(String[] args) throws Exception {
    Properties settings = ExpressionServerMain.loadSettings(args.length > 1 ? args[1] : null);
    try (ExpressionServerMain server = new ExpressionServerMain(settings)) {
      List<ActorDefinitionImpl> models = new ArrayList<>();
      StringBuilder text = new StringBuilder();
      for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
        text.append(line).append('\n');
        if (line.trim().startsWith(StaticScope.EXPRESSION_PREFIX.trim())) {
          ActorDefinition definition = store().deploy(text.toString());
          text.setLength(0);
          if (definition.isOuter()) {
            models.add((ActorDefinitionImpl) definition);
          }
        }
      }
      Map<String, String> processes = new LinkedHashMap<>();
      for (ActorDefinitionImpl model : models) {
        String process = model.initiate(model.getUuid(), null, ImmutableDictionary.empty(),
            ServiceContextFactory.getServiceContext(settings.getProperty("user.name")), null, 0,
            ActorRequestFlags.INVOKED_BY_FUNCTION | ActorRequestFlags.SET_REQUESTED_STATUS);
        processes.put(process, model.getUuid());
        System.out.println("process " + process + " of model " + model.getUuid());
      }
      long deadline = System.currentTimeMillis() + WAIT_MS;
      while (processes.entrySet().stream().anyMatch(process -> isActive(process.getKey(), process.getValue()))
          && System.currentTimeMillis() < deadline) {
        Thread.sleep(500);
      }
      server.evaluateLines(System.in);
    }
    System.exit(0);
  }

  private static ServerActorDefinitionStore store() {
    return (ServerActorDefinitionStore) DeploymentProvider.get().getDeployment().random().getActorDefinitionStore();
  }

  private static boolean isActive(String process, String model) {
    DeploymentInstance deployment = DeploymentProvider.get().getDeployment().ofActor(model);
    Value<?> state = deployment.getScopeStore().newBindingsViaProcessAndModelInfo(process, model, Locale.US, Domain.PV,
        Optional.of(ApplicationContextHolder.getBean(DriverAccessFactory.class).create(true, false))).get(StaticScope.PP_STATE);
    return Value.isNull(state) || state.intValue() <= ProcessState.ACTIVE.getCode();
  }
}
