/*
 * Static helpers that read annotations on an ActorDefinition. They produce a name to use in
 * exception messages, a friendly name in the site's primary locale, and three yes/no checks:
 * subprocess node, evaluate with a timeout, and terminate event. The class is final with a private
 * constructor, so it is used only through its static methods.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.EPExConfiguration;
import com.torneno.expr.server.environment.epex.binding.EPExBindings;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.portal.GlobalizationService;

import java.util.Locale;
import java.util.Optional;

final class ActorDefinitionUtil {
    public static final String SUB_PROC_ANNOTATION = "SUB_PROC";

    private ActorDefinitionUtil() {}

    static String getTaskNameForException(
        EPExBindings bindings,
        ActorDefinition actorDefinition,
        GlobalizationService globalizationService) {
        // Definitions with no parent definition uuid get no task name, and the caller receives
        // null.
        if (actorDefinition.getParentActorDefinitionUuid() == null) {
            return null;
        }
        Locale locale = globalizationService.getSiteLocaleSettings().getPrimaryLocale();
        // A non-null TP_DISPLAY_NAME binding, read in the site's primary locale, wins over the
        // annotations; only a null binding falls through to getFriendlyName.
        Value name = bindings.getLocal(StaticScope.TP_DISPLAY_NAME, false, locale);
        if (!Value.isNull(name)) {
            return (String) name.getValue();
        }
        return getFriendlyName(actorDefinition, globalizationService);
    }

    static String getFriendlyName(ActorDefinition actorDefinition, GlobalizationService globalizationService) {
        final Locale locale = globalizationService.getSiteLocaleSettings().getPrimaryLocale();
        //1. check for localized name
        Value name = actorDefinition.getAnnotationValue(ActorAnnotation.FRIENDLY_NAME, locale.toString()).orElse(null);
        if (name == null) {
            //2. fall back to the unlocalized name
            name = actorDefinition.getAnnotationValue(ActorAnnotation.FRIENDLY_NAME).orElse(null);
        }
        // Never returns null. If neither the localized nor the unlocalized FRIENDLY_NAME
        // annotation exists, or the value found is null, the result is "". For example, with no
        // entry for the primary locale and an unlocalized value "Approve", the result is
        // "Approve".
        return name == null || name.isNull() ? "" : (String) name.getValue();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean isSubprocessNode(ActorDefinition actorDefinition) {
        if (actorDefinition.hasAnnotation(ActorAnnotation.NAME)) {
            Optional<Value> optionalNameValue = actorDefinition.getAnnotationValue(ActorAnnotation.NAME, "value");
            // True only when the NAME annotation's "value" entry, in its toString form, equals
            // SUB_PROC; an absent entry gives false.
            return optionalNameValue.isPresent() && SUB_PROC_ANNOTATION.equals(optionalNameValue.get().toString());
        }
        return false;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean shouldEvalWithTimeout(ActorDefinition actorDefinition) {
        if (actorDefinition.hasAnnotation(ActorAnnotation.ENABLE_ACTOR_TIMEOUT)) {
            Optional<Value> enableActorTimeout = actorDefinition.getAnnotationValue(ActorAnnotation.ENABLE_ACTOR_TIMEOUT);
            // All three must hold: the annotation value is present, it is true, and the EPEx
            // configuration switch is on. Because && short-circuits, the configuration is read
            // only when the annotation itself is true.
            return enableActorTimeout.isPresent() &&
                enableActorTimeout.get().booleanValue() &&
                ConfigurationFactory.getConfiguration(EPExConfiguration.class).isActorTimeoutEnabled();
        }
        return false;
    }

    static boolean hasTerminateEvent(ActorDefinition actorDefinition) {
        return actorDefinition.hasAnnotation(ActorAnnotation.TERMINATE);
    }
}
