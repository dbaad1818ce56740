/*
 * Looks up the display names that error emails need. An actor definition's name is read from its
 * friendly-name annotation in the current deployment's actor definition store. A process model's
 * name is selected through the Driver with a data protocol key scoped to the process UUID. Both
 * methods fall back to an empty LocaleString when no name is found.
 */
package com.torneno.expr.server.environment.epex.email;

import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionStore;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.suiteapi.common.LocaleString;

import java.util.Map;

public class EmailQueryServiceImpl implements EmailQueryService {
  /**
   * This data protocol key is used to fetch information about a given process model from EPEx,
   * specifically the key responsible for the process's name.
   */
  private static final DataProtocolKey PROCESS_NAME_BASE_KEY = DataProtocolKey.empty().setBase(
      PropertyVariable.PP_NAME.getId());

  private final Driver driver;

  public EmailQueryServiceImpl(Driver driver) {
    this.driver = driver;
  }

  @Override
  public LocaleString getActorDefinitionName(String actorDefinitionUuid) {
    ActorDefinitionStore store = getActorDefinitionStore(actorDefinitionUuid);
    // The store comes from the global DeploymentProvider on every call, not from the driver held
    // here.
    ActorDefinition actorDefinition = store.getActorDefinition(actorDefinitionUuid);

    Annotation nameAnnotation = actorDefinition.getAnnotations().getAnnotationOrNull(ActorAnnotation.FRIENDLY_NAME);

    LocaleString nameLocaleString = new LocaleString();
    // With no friendly-name annotation, the result is an empty LocaleString rather than null.
    if (nameAnnotation != null) {

      // Each annotation entry maps a locale key to a value, and the value's toString becomes the
      // text for that locale.
      for (Map.Entry<String, Value<?>> nameEntry : nameAnnotation.getMap().entrySet()){
        String locale = nameEntry.getKey();
        String text = nameEntry.getValue().toString();
        nameLocaleString.put(locale, text);
      }
    }

    return nameLocaleString;
  }

  @Override
  public LocaleString getProcessName(String processUuid) {
    // Scopes the shared process-name base key to the given process UUID.
    DataProtocolKey dpk = PROCESS_NAME_BASE_KEY.setScope(processUuid);
    // When the selection yields nothing, openOrElse supplies an empty LocaleString.
    return (LocaleString) driver.select(dpk, Type.LOCALE_STRING).openOrElse(new LocaleString());
  }

  private static ActorDefinitionStore getActorDefinitionStore(String actorDefinitionUuid) {
    return DeploymentProvider.get().getDeployment().ofActor(actorDefinitionUuid).getActorDefinitionStore();
  }
}
