/*
 * Declares the three beans behind translation-string references: a feature toggle fixed to the
 * translation-sets.enabled setting, an in-memory data supplier built from the
 * translation-sets.data resource for the user.locale setting, and a resolver built from both.
 * Spring injects the toggle and the supplier into the resolver, so the resolver sees the toggle
 * and data of the same settings.
 */
package com.torneno.expr.lor;

import com.torneno.expr.lor.supplier.InMemoryTranslationStringDataSupplier;
import com.torneno.expr.lor.supplier.TranslationStringDataSupplier;

import java.io.IOException;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

/**
 * The resolver of translation-string and translation-variable references {@code #"..."}, with the
 * feature toggle and the translation-set data it reads, from the settings.
 */
@Configuration
public class TranslationStringReferenceSpringConfig {

  @Bean
  public TranslationSetFeatureToggle translationSetFeatureToggle(
      @Value("${translation-sets.enabled}") boolean enabled) {
    // The setting is read once, when the bean is made, so the toggle keeps that value for the life
    // of the context.
    return () -> enabled;
  }

  @Bean
  public TranslationStringDataSupplier translationStringDataSupplier(
      @Value("${translation-sets.data}") Resource data,
      @Value("${user.locale}") String userLocale) throws IOException {
    // user.locale is a language tag such as en-US; an IOException from building the supplier makes
    // the bean, and so the context's start, fail.
    return new InMemoryTranslationStringDataSupplier(data, Locale.forLanguageTag(userLocale));
  }

  @Bean
  public LiteralObjectReferenceResolver translationStringReferenceResolver(
      TranslationSetFeatureToggle translationSetFeatureToggle,
      TranslationStringDataSupplier translationStringDataSupplier) {
    return new TranslationStringReferenceResolver(translationSetFeatureToggle, translationStringDataSupplier, null);
  }
}
