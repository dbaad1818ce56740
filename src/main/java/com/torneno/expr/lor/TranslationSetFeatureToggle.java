/*
 * Switch that turns translation-string reference resolution on or off.
 */
package com.torneno.expr.lor;

public interface TranslationSetFeatureToggle {
  boolean isEnabled();
}
