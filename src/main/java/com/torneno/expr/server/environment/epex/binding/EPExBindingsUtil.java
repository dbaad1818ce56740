package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.suiteapi.common.LocaleString;

import java.util.Locale;

/** Where bindings are stored, and how stored values are shown. */
public final class EPExBindingsUtil {
  private EPExBindingsUtil() {}

  /** The key of a binding kept by the outer actor (the process) itself. */
  public static DataProtocolKey generateDataProtocolKeyOuterActor(String outerActorUuid, Id id) {
    // The process's own keys have no inner scope; generateDataProtocolKey adds the inner actor's
    // runtime scope to this key.
    return DataProtocolKey.empty().setScope(outerActorUuid).setBase(id);
  }

  /** The key of a binding of an inner actor (a node instance) of the process. */
  public static DataProtocolKey generateDataProtocolKey(String outerActorUuid, String runtimeScope, Id id) {
    return generateDataProtocolKeyOuterActor(outerActorUuid, id).setInnerScope(runtimeScope);
  }

  /**
   * The key of a task property: under the node's definition (so that a node's instances are read
   * together), then the node instance's runtime scope.
   */
  public static DataProtocolKey generateTaskPropertyDataProtocolKey(String outerActorUuid, String runtimeScope,
      String actorDefinitionUuid, Id id) {
    return generateDataProtocolKeyOuterActor(outerActorUuid, id).setQueryPrefix(actorDefinitionUuid)
        .setInnerScope(runtimeScope);
  }

  /**
   * The actor definition uuid of a runtime scope written {@code runtimeUuid:definitionUuid}; for a runtime
   * scope written alone, that of the process model its process keeps ({@code pm!uuid}) when it is the
   * first scope, else null.
   */
  public static String getDefinitionViaRuntimeScope(DriverAccess driverAccess, String runtimeUuidWithOptionalDefinition,
      boolean isFirstScope) {
    // The definition follows the last separator, e.g. "r1:d1" gives "d1".
    int separator = runtimeUuidWithOptionalDefinition.lastIndexOf(EPExBindingsInitializer.DEFINITION_SCOPE_CHAR);
    if (separator >= 0) {
      return runtimeUuidWithOptionalDefinition.substring(separator + 1);
    }
    // Only the first scope (the process) keeps pm!uuid; later scopes without a definition give
    // null.
    if (!isFirstScope) {
      return null;
    }
    Value<String> modelUuid = driverAccess.selectValue(Type.STRING,
        generateDataProtocolKeyOuterActor(runtimeUuidWithOptionalDefinition, PropertyVariable.PM_UUID.getId()));
    return Value.isNull(modelUuid) ? null : modelUuid.getValue();
  }

  /**
   * The suffix of the actor definition uuid of a published version ({@code @published_1_2} for 1.2); none for
   * no version or the latest published one.
   */
  public static String getVersionString(String version) {
    // Every dot becomes an underscore, so "1.2.3" gives "@published_1_2_3".
    if (version == null || version.isEmpty() || version.equals("LatestPublishedVersion")) {
      return "";
    }
    return "@published_" + version.replace('.', '_');
  }

  /** A text in several locales shown as the locale's text; other values as they are. */
  public static Value<?> localize(Locale locale, Value<?> value) {
    // A null reference and a null value are both returned unchanged; only a non-null locale string
    // is converted.
    if (value != null && value.getRuntimeValue().getType() == Type.LOCALE_STRING && !value.isNull()) {
      return Type.STRING.valueOf(((LocaleString) value.getRuntimeValue().getValue()).get(locale));
    }
    return value;
  }
}
