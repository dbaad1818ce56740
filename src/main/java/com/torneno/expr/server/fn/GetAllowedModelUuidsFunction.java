/*
 * Returns the UUIDs of the process models that the current user may view, either within one
 * application or across the deployment. With no argument or a null argument, the candidates are
 * all outer actor definition UUIDs from the actor definition store of a randomly chosen deployment
 * instance. With an application id, the candidates are the application's process model objects,
 * read with administrator rights. In both cases ProcessAuthorizer filters the candidates by the
 * current user's view permission, and the surviving UUIDs are returned as a list of text.
 */
package com.torneno.expr.server.fn;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.security.ProcessAuthorizer;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionStore;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.type.AppianTypeLong;

import java.util.Set;

/**
 * This function returns all the process models' UUIDs that are permitted to<br>
 * be viewed by the current user. For the specified application, it returns the process<br>
 * models of that application that the current user has view permission on. Without specifying the application, it returns the<br>
 * process models that exist in {@link ActorDefinitionStore} and are permitted to be viewed by the current user.
 */
public class GetAllowedModelUuidsFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "appdesigner_getAllowedModelUuids");
  private static final long serialVersionUID = 1L;
  /**
   * Lets callers pass the single optional argument by the keyword applicationId as well as by
   * position.
   */
  private static final String[] KEYWORDS = { "applicationId" };

  /**
   * Services are supplied through the constructor and marked transient, so they are not part of
   * this function's serialized form.
   */
  private final transient ExtendedApplicationService extendedApplicationService;
  private final transient ServiceContextProvider serviceContextProvider;
  private final transient ProcessAuthorizer processAuthorizer;
  private final transient SecurityContextProvider securityContextProvider;

  public GetAllowedModelUuidsFunction(ExtendedApplicationService extendedApplicationService, ServiceContextProvider serviceContextProvider, ProcessAuthorizer processAuthorizer, SecurityContextProvider securityContextProvider) {
    setKeywords(KEYWORDS);
    this.extendedApplicationService = extendedApplicationService;
    this.serviceContextProvider = serviceContextProvider;
    this.processAuthorizer = processAuthorizer;
    this.securityContextProvider = securityContextProvider;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
    // The application id is optional, so zero or one argument is accepted.
    check(args, 0, 1);
    Set<String> processModelUuids;
    if (args.length == 0 || Value.isNull(args[0])) {
      // random() picks one deployment instance, and its store supplies every candidate UUID for
      // the no-application case.
      ActorDefinitionStore actorDefinitionStore = DeploymentProvider.get()
          .getDeployment()
          .random()
          .getActorDefinitionStore();
      processModelUuids = actorDefinitionStore.getAllOuterActorDefinitionUuids();
    } else {
      // The argument is read as an Integer and widened to long, so a value of any other runtime
      // type fails with a cast exception.
      long applicationId = ((Integer) args[0].getValue()).longValue();
      try {
        processModelUuids = getProcessModelUuidsInApp(applicationId);
      } catch (AppianException e) {
        final ServiceContext serviceContext = serviceContextProvider.get();
        throw new AppianRuntimeException(
          ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND, 
          new LocaleFormatter(serviceContext.getLocale()), 
          applicationId
        );
      }
    }
    // Permission filtering runs after either branch, so candidates read with administrator rights
    // are still limited to what the caller may view.
    Set<String> filteredProcessModelUuids = processAuthorizer.filterProcessModelUuidsForProcessViewPermission(
      securityContextProvider.get(),
      processModelUuids
    );
    // Result order follows the iteration order of the filtered set.
    return Type.LIST_OF_STRING.valueOf(filteredProcessModelUuids.toArray(String[]::new));
  }

  private Set<String> getProcessModelUuidsInApp(long appId) throws AppianException {
    // The application read runs as administrator, so the lookup itself does not depend on the
    // caller's rights to the application.
    return SpringSecurityContextHelper.runAsAdminWithAppianException(() -> {
      Application app = extendedApplicationService.getApplication(appId);
      return app.getObjectsByType(AppianTypeLong.PROCESS_MODEL);
    });
  }
}
