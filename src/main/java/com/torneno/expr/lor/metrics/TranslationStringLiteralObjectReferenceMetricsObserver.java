/*
 * Callbacks that receive elapsed seconds for creating and hydrating translation references.
 */
package com.torneno.expr.lor.metrics;

public interface TranslationStringLiteralObjectReferenceMetricsObserver {
  void observeTranslationLorCreationTimes(double elapsedTime);

  void observeTranslationLorHydrationTimes(double elapsedTime);
}
