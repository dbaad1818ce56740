/*
 * Represents a reference to a translation string, identified by uuid, inside an expression tree,
 * and resolves it through a TranslationStringDataSupplier that every copy of the node shares.
 * Evaluation looks up the text for the current user's locale and caches it in the script context.
 * It then removes dynamic-variable placeholders and unescapes backslash sequences. Discovery
 * records the string and, when it resolves, its translation set as design-object dependencies.
 * asId and asStoredForm give the display and persisted forms, and buildInvocation turns the
 * reference into a TranslationDynamicCall when arguments are applied.
 */
package com.torneno.core.localization;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.localization.functions.TranslationVariablesExtractor;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.expr.lor.supplier.TranslationStringDataSupplier;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class LiteralTranslationStringReference extends LiteralObjectReference {

  private static final Logger LOG = Logger.getLogger(String.valueOf(LiteralTranslationStringReference.class));

  private static final String LITERAL_TRANSLATION_SET_REFERENCE = "TRANSLATION_SET_REFERENCE";

  /**
   * Answers locale, text, set and existence lookups; each copy and deferred node carries the same
   * instance.
   */
  private TranslationStringDataSupplier translationStringDataSupplier;

  public LiteralTranslationStringReference(
      TokenText source,
      String uuid,
      TranslationStringDataSupplier translationStringDataSupplier) {
    // The uuid is unescaped only here; the private constructors store it as given, so copies and
    // deferred nodes don't unescape it again.
    this(null, null, source, unescapeName(uuid), translationStringDataSupplier);
    this.translationStringDataSupplier = translationStringDataSupplier;
  }

  private LiteralTranslationStringReference(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      String uuid,
      TranslationStringDataSupplier translationStringDataSupplier) {
    super(lexicalEvalPath, lexicalContext, source, new Tree[0], uuid);
    this.translationStringDataSupplier = translationStringDataSupplier;
  }

  private LiteralTranslationStringReference(LiteralTranslationStringReference copy, Type castType) {
    super(copy, castType);
    this.translationStringDataSupplier = copy.translationStringDataSupplier;
  }

  protected LiteralTranslationStringReference(LiteralTranslationStringReference copy, Tree[] body) {
    super(copy, body);
    this.translationStringDataSupplier = copy.translationStringDataSupplier;
  }

  @Override
  public Tree withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralTranslationStringReference(this, castType);
  }

 @Override
  public Tree withChildren(Tree[] body) {
    return new LiteralTranslationStringReference(this, body);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
      throws ScriptException {

    // The client locale is registered as a dependency before the lookup because the text returned
    // varies with the user's locale.
    evalPath.propagateDiscoveryOfNewDependency(UiSourceBindings.ENV_CLIENT_LOCALE);
    Value translationStringLiteralValue = getDynamicTranslationStringLiteralValue(context);
    // A failed or missing lookup gives a typed null string instead of an error.
    if (Value.isNull(translationStringLiteralValue)) {
      return Type.STRING.nullValue();
    }
    String translationString = translationStringLiteralValue.toString();

    // Each extracted name has its braced placeholder deleted, not filled in. For example, with the
    // name first, "Hi {first}!" becomes "Hi !".
    Set<String> translationVariables = TranslationVariablesExtractor.extractDynamicVariablesFromString(translationString);
    if (translationVariables.size() > 0) {
      for (String translationVariable: translationVariables) {
          translationString = translationString.replace("{" + translationVariable + "}", "");
      }
    }

    return Type.STRING.valueOf(getStringWithReplacedEscapeCharacters(translationString));
  }

  /**
   * Returns null when the supplier throws AppianRuntimeException, including while resolving the
   * locale. The cache key is the unvalidated stored form followed by the locale's toString, such
   * as "fr_FR", so each locale gets its own entry.
   */
  public Value getDynamicTranslationStringLiteralValue(AppianScriptContext context) {
    Value translationStringValue = null;
    try {
      Locale currentUserLocale = translationStringDataSupplier.getCurrentUserLocale(context);
      translationStringValue = context.getCachedLiteralObjectReference(
          this,
          asStoredFormWithoutValidation() + currentUserLocale,
          () -> Type.STRING.valueOf(translationStringDataSupplier.getTranslatedTextByUuidAndLocale(this.getUuid(), currentUserLocale))
      );
    } catch (AppianRuntimeException e) {
      // Lookup failures are ignored; the caller receives null
    }

    return translationStringValue;
  }

  /**
   * Unescapes in a fixed order: a doubled backslash first becomes one backslash, and then
   * backslash-brace becomes a bare brace. Traced through, the input \\{ becomes \{ and then {.
   * Each contains check skips a regex pass when its sequence is absent.
   */
  public static String getStringWithReplacedEscapeCharacters(String dynamicString) {
    if (dynamicString.contains("\\\\")) {
      dynamicString = dynamicString.replaceAll("\\\\\\\\", Matcher.quoteReplacement("\\"));
    }

    if (dynamicString.contains("\\{")) {
      dynamicString = dynamicString.replaceAll("\\\\\\{", Matcher.quoteReplacement("{"));
    }

    if (dynamicString.contains("\\}")) {
      dynamicString = dynamicString.replaceAll("\\\\\\}", Matcher.quoteReplacement("}"));
    }

    return dynamicString;
  }

  /**
   * The set is recorded only when its uuid resolves, and a supplier failure is logged at INFO. The
   * string itself is always recorded, at this token's source line.
   */
  @Override
  public void discover(DiscoveryBindings bindings) {
    try {
      String translationSetUuid = translationStringDataSupplier.getTranslationSetUuidByStringUuid(getUuid());
      if (translationSetUuid != null) {
        bindings.useLiteralUuid(Type.TRANSLATION_SET_DESIGN_OBJECT, translationSetUuid, TokenText.getLine(source));
      }
    } catch (AppianRuntimeException e) {
      LOG.log(Level.INFO, String.format(
          "The translation set for translation string with uuid %s was not found and not transformed", getUuid()), e);
    }

    bindings.useLiteralUuid(Type.TRANSLATION_STRING_DESIGN_OBJECT, getUuid(), TokenText.getLine(source));
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    return sb.append(getSource().toString(includeComments));
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(getSource());
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new LiteralTranslationStringReference(lexicalEvalPath, lexicalContext, source, getUuid(), translationStringDataSupplier);
  }

  /**
   * Builds a TS-domain id from escaped names. For example, set s1 named Labels and string u1 with
   * text Save give {s1}Labels.{u1}Save. If either the name or the text is null or empty, the id is
   * just {u1}. The locale is fetched with a null context.
   */
  @Override
  public Id asId() {
    String translatedText = translationStringDataSupplier.getTranslatedTextByUuidAndLocale(this.getUuid(),
        translationStringDataSupplier.getCurrentUserLocale(null));
    String translationSetName = translationStringDataSupplier.getTranslationSetNameByStringUuid(this.getUuid());
    if (Strings.isNullOrEmpty(translationSetName) || Strings.isNullOrEmpty(translatedText)) {
      return new Id(Domain.TS, String.format("{%s}", getUuid()));
    }

    String translationSetUuid = translationStringDataSupplier.getTranslationSetUuidByStringUuid(this.getUuid());

    String displayText = String.format(
        "{%s}%s.{%s}%s",
        translationSetUuid,
        escapeName(translationSetName),
        this.getUuid(),
        escapeName(translatedText));
    return new Id(Domain.TS, displayText);
  }

  /**
   * Returns null when the supplier reports that no such string exists.
   */
  @Override
  public String asStoredForm() {
    boolean translationStringExists = translationStringDataSupplier.checkIfTranslationStringExists(this.getUuid());

    if (translationStringExists) {
      return asStoredFormWithoutValidation();
    }

    return null;
  }

  @Override
  public String asStoredFormWithoutValidation() {
    return TRANSLATION_STRING_PREFIX + getUuid();
  }

  @Override
  public String getMetricKey() {
    return LITERAL_TRANSLATION_SET_REFERENCE;
  }

  @Override
  public boolean allowsConstruction() {
    return true;
  }

  @Override
  public Tree buildInvocation(Args args) {
    return new TranslationDynamicCall(null, null, getSource(), getId(), args, this, translationStringDataSupplier);
  }

}
