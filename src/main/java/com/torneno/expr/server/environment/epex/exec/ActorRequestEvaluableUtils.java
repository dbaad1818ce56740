/*
 * Static helpers for actor requests. They resolve actor definitions and process model ids through
 * the deployment found for an actor definition UUID. They also turn a ServiceContext into an
 * invoking-user-session record, format log identifiers and transactional data keys, and choose how
 * parameters are read from a bound-parameter dictionary. Process model ids come from the
 * deployment's UUID-to-id cache first, and a value fetched from the extended process design
 * service is written back into that cache.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.InvalidActorDefinitionRuntimeException;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionStore;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.services.ProcessModelUuidIdCache;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public final class ActorRequestEvaluableUtils {

  private ActorRequestEvaluableUtils() {}

  private static final String DOT = ".";
  private static final String TX_PREFIX = "tx.";

  static ActorDefinition retrieveActorDefinition(
      ActorDefinitionStore actorDefinitionStore, String actorDefinitionUuid, String suffix)
      throws InvalidActorDefinitionRuntimeException {

    final String fullUuid = getFullySpecifiedActorDefinitionUuid(actorDefinitionUuid, suffix);

    // A missing definition and any exception raised by the store both end here as
    // InvalidActorDefinitionRuntimeException naming the suffixed UUID.
    return getActorDefinition(actorDefinitionStore, fullUuid)
        .orElseThrow(() -> new InvalidActorDefinitionRuntimeException(fullUuid));
  }

  static Optional<ActorDefinition> getActorDefinition(String actorDefinitionUuid, String suffix) {
    final String fullUuid = getFullySpecifiedActorDefinitionUuid(actorDefinitionUuid, suffix);

    // The store is chosen by the bare UUID, while the lookup inside that store uses the suffixed
    // one.
    return getActorDefinition(getActorDefinitionStore(actorDefinitionUuid), fullUuid);
  }

  private static Optional<ActorDefinition> getActorDefinition(
      ActorDefinitionStore actorDefinitionStore, String fullUuid) {
    // Any exception from the store becomes an empty result, as does a null return, so callers
    // cannot tell a failed lookup from an absent definition.
    try {
      return Optional.ofNullable(actorDefinitionStore.getActorDefinition(fullUuid));
    } catch (Exception e) {
      return Optional.empty();
    }
  }

  static ActorDefinitionStore getActorDefinitionStore(String actorDefinitionUuid) {
    DeploymentInstance deploymentInstance = DeploymentProvider.get()
        .getDeployment()
        .ofActor(actorDefinitionUuid);

    return deploymentInstance.getActorDefinitionStore();
  }

  /**
   * Returns pmid for Actor Definition UUID from the Deployment's uuidIdCache,
   * or extended process design service if it didn't exist
   * @param actorDefinitionUuid Actor Definition UUID
   * @return Optional of pmid for input Actor Definition UUID
   */
  public static Optional<Long> retrieveKProcessModelId(String actorDefinitionUuid) {
    DeploymentInstance deploymentInstance = getDeploymentInstance(actorDefinitionUuid);
    Long pmid = getPmidFromUuidCache(deploymentInstance, actorDefinitionUuid);
    if (pmid != null) {
      return Optional.of(pmid);
    }
    // Passing false turns a failed service lookup into null, so this method returns empty instead
    // of throwing. Failures are not cached, so the next call asks the service again.
    pmid = getPmidFromEPDService(deploymentInstance, actorDefinitionUuid, false);
    return Optional.ofNullable(pmid);
  }

  static com.torneno.core.data.Record invokingUserSession(ServiceContext serviceContext) {
    // Settings are populated first so that the locale and time zone read below come from filled-in
    // i18n settings.
    if (!ServiceContextFactory.areI18nSettingsPopulated(serviceContext)) {
      ServiceContextFactory.populateServiceContextI18nSettings(serviceContext);
    }

    String username = serviceContext.getName();
    String calendarId = serviceContext.getCalendarID();
    String localeString = serviceContext.getLocale().toString();
    String timeZoneString = serviceContext.getTimeZone().getID();

    // Values are passed by position in this order: username, calendar id, locale string, time zone
    // id.
    return new com.torneno.core.data.Record(
        Type.INVOKING_USER_SESSION, new Object[]{username, calendarId, localeString, timeZoneString});
  }

  private static Long getPmidFromUuidCache(DeploymentInstance deploymentInstance, String actorDefinitionUuid) {
    ProcessModelUuidIdCache cache = deploymentInstance.getUuidIdCache();
    return cache.get(actorDefinitionUuid);
  }

  private static Long getPmidFromEPDService(DeploymentInstance deploymentInstance,
      String actorDefinitionUuid, boolean throwException) {
    // The service is located with the administrator context, not with any caller's context.
    ExtendedProcessDesignService epds = (ExtendedProcessDesignService)
        ServiceLocator.getService(ServiceLocator.getAdministratorServiceContext(), "extended-process-design-service");
    final Long pmid;
    try {
      pmid = epds.getProcessModelIdByUuid(actorDefinitionUuid);
    } catch (InvalidProcessModelException | PrivilegeException e) {
      if (throwException) {
        throw new AutoscaledProcessRuntimeException("Could not retrieve process model id by UUID [" + actorDefinitionUuid + "] from EPD service", e);
      }
      return null;
    }
    // Only a value the service actually returned is cached, so a later retrieveKProcessModelId for
    // the same UUID is answered from the cache.
    ProcessModelUuidIdCache cache = deploymentInstance.getUuidIdCache();
    cache.put(actorDefinitionUuid, pmid);
    return pmid;
  }

  static String getIdentifierForLogMessage(
      String actorDefinitionUuid, String runtimeUuid, boolean isOuterDefinition) {
    // Example: ("abc", "r1", true) yields Outer Definition [abc] Actor [r1], and false yields
    // Inner instead.
    String scope = isOuterDefinition ? "Outer" : "Inner";

    StringBuilder identifier = new StringBuilder(scope).append(" Definition [").append(actorDefinitionUuid);
    identifier.append("] Actor [").append(runtimeUuid).append("]");

    return identifier.toString();
  }

  static String getIdentifierForLogMessage(ActorDefinition actorDefinition, String runtimeUuid) {
    return getIdentifierForLogMessage(actorDefinition.getUuid(), runtimeUuid, actorDefinition.isOuter());
  }

  public static DataProtocolKey getTransactionalIdentifier(
      String outerScopeRuntimeUuid, String runtimeScopeUuid, Domain domain, int continueAt) {
    // The key text is tx.<runtimeScopeUuid>.<domain name>.<continueAt>; scope r1, domain d and
    // step 3 give tx.r1.d.3. The outer runtime UUID only sets the key's scope and must parse as a
    // UUID, or UUID.fromString throws IllegalArgumentException.
    return DataProtocolKey.fromString(TX_PREFIX + runtimeScopeUuid + DOT + domain.getDomainName() + DOT + continueAt)
        .setScope(UUID.fromString(outerScopeRuntimeUuid));
  }

  /**
   * Appends the suffix, if any, to the received actor definition UUID
   * to form the fully specified one.
   */
  private static String getFullySpecifiedActorDefinitionUuid(String actorDefinitionUuid, String suffix) {
    // Example: "abc" with suffix "-x" gives "abc-x", and with a null suffix gives "abc".
    String nonNullSuffix = suffix != null ? suffix : "";
    return actorDefinitionUuid + nonNullSuffix;
  }

  static DeploymentInstance getDeploymentInstance(String actorDefinitionUuid) {
    return DeploymentProvider.get().getDeployment().ofActor(actorDefinitionUuid);
  }

  static Function<Id, Value> parameterRetriever(ImmutableDictionary params) {

    // The bound-parameters entry is looked up under the key form produced by toString(true).
    Value paramsAsMapOrDictionary = params.get(StaticScope.BIND_PARAMS.toString(true));
    if (paramsAsMapOrDictionary != null) {

      Value paramsValue = paramsAsMapOrDictionary.getRuntimeValue();
      if (paramsValue != null) {
        Type paramsType = paramsValue.getType();

        // A MAP or DICTIONARY runtime value gets a retriever over that nested collection; any
        // other type is rejected with an illegal-state exception.
        if (Type.MAP.equals(paramsType)) {
          return new MapRetrieverWithFallback((ImmutableDictionary) paramsValue.getValue());
        } else if (Type.DICTIONARY.equals(paramsType)) {
          return new DictionaryRetrieverWithFallback((Dictionary) paramsValue.getValue());
        } else {
          throw new AutoscaledProcessIllegalStateRuntimeException("Unexpected type of parameters [" + paramsType + "]");
        }
      }
    }

    // With no bound-parameters entry, or one whose runtime value is null, lookups go straight to
    // the whole params dictionary.
    return new MapRetriever(params);
  }
}
