/*
 * Represents a reference to a translation variable by uuid and resolves it through a
 * TranslationStringDataSupplier. For each variable the supplier gives its name, its translation
 * string uuid, and the owning set's uuid and name. Every lookup goes through
 * getTranslationStringVariable, which asks the supplier about this single uuid and turns a
 * supplier failure into null. Evaluation yields only the variable's name. Discovery records the
 * variable and, when data exists, its string and set. asId joins the set, string and variable into
 * one display path.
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
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.expr.lor.supplier.TranslationStringDataSupplier;
import com.torneno.expr.lor.supplier.TranslationStringVariableData;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LiteralTranslationVariableReference extends LiteralObjectReference {

  private static final Logger LOG = Logger.getLogger(String.valueOf(LiteralTranslationVariableReference.class));

  private static final String LITERAL_TRANSLATION_VARIABLE_REFERENCE = "TRANSLATION_VARIABLE_REFERENCE";
  /**
   * Shared with every copy and deferred node.
   */
  private final TranslationStringDataSupplier translationStringDataSupplier;

  public LiteralTranslationVariableReference(
      TokenText source,
      String uuid,
      TranslationStringDataSupplier translationStringDataSupplier) {
    // The uuid is unescaped once here; copies and deferred nodes reuse the stored value.
    this(null, null, source, unescapeName(uuid), translationStringDataSupplier);
  }

  private LiteralTranslationVariableReference(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      String uuid,
      TranslationStringDataSupplier translationStringDataSupplier) {
    super(lexicalEvalPath, lexicalContext, source, new Tree[0], uuid);
    this.translationStringDataSupplier = translationStringDataSupplier;
  }

  private LiteralTranslationVariableReference(LiteralTranslationVariableReference copy, Type castType) {
    super(copy, castType);
    this.translationStringDataSupplier = copy.translationStringDataSupplier;
  }

  protected LiteralTranslationVariableReference(LiteralTranslationVariableReference copy, Tree[] body) {
    super(copy, body);
    this.translationStringDataSupplier = copy.translationStringDataSupplier;
  }

  @Override
  public Tree withCastType(Type castType) {
    // An unchanged cast type returns this node rather than a copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralTranslationVariableReference(this, castType);
  }

  @Override
  public Tree withChildren(Tree[] body) {
    return new LiteralTranslationVariableReference(this, body);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
      throws ScriptException {
    // Stays null when the lookup fails, returns no map or has no entry for this uuid, so
    // evaluation gives a null string rather than an error.
    String translationVariableName = null;
    try {
      Map<String, TranslationStringVariableData> translationVariableDataMap = this.getTranslationStringVariable();
      TranslationStringVariableData translationStringVariableData = translationVariableDataMap == null
          ? null
          : translationVariableDataMap.get(this.getUuid());
      if (translationStringVariableData != null) {
        translationVariableName = translationStringVariableData.getTranslationVariableName();
      }
    } catch (AppianRuntimeException e) {
      // Lookup failures leave the variable name null
    }

    return Type.STRING.valueOf(translationVariableName);
  }

  @Override
  public void discover(DiscoveryBindings bindings) {
    Map<String, TranslationStringVariableData> translationVariableDataMap = this.getTranslationStringVariable();
    TranslationStringVariableData translationStringVariableData = translationVariableDataMap == null
        ? null
        : translationVariableDataMap.getOrDefault(this.getUuid(), null);
    // The variable binding depends only on a non-null uuid, so it is recorded even when the
    // supplier has no data for it.
    if (this.getUuid() != null) {
      bindings.useLiteralUuid(Type.TRANSLATION_VARIABLE_DESIGN_OBJECT, this.getUuid(), TokenText.getLine(this.source));
    }

    // The set and string bindings are added only when data was found, each at this token's source
    // line.
    if (translationStringVariableData != null) {
      String translationStringUuid = translationStringVariableData.getTranslationStringUUID();
      String translationSetUuid = translationStringVariableData.getTranslationSetUuid();

      bindings.useLiteralUuid(Type.TRANSLATION_SET_DESIGN_OBJECT, translationSetUuid, TokenText.getLine(this.source));
      bindings.useLiteralUuid(Type.TRANSLATION_STRING_DESIGN_OBJECT, translationStringUuid, TokenText.getLine(this.source));
    }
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
    // Rebinds to the given lexical path and context and keeps the already-unescaped uuid and the
    // same supplier.
    return new LiteralTranslationVariableReference(lexicalEvalPath, lexicalContext, source, getUuid(), translationStringDataSupplier);
  }

  @Override
  public Id asId() {
    Map<String, TranslationStringVariableData> translationVariableDataMap = this.getTranslationStringVariable();
    // Missing data is replaced by a record of four empty strings, so the fields read below are
    // empty rather than null.
    TranslationStringVariableData translationStringVariableData = translationVariableDataMap == null
        ? new TranslationStringVariableData("", "", "", "")
        : translationVariableDataMap.getOrDefault(this.getUuid(), new TranslationStringVariableData("", "", "", ""));
    String translationStringUuid = translationStringVariableData.getTranslationStringUUID();
    String translationSetUuid = translationStringVariableData.getTranslationSetUuid();
    String translationVariableName = translationStringVariableData.getTranslationVariableName();
    String translationSetName = translationStringVariableData.getTranslationSetName();
    String translatedText = "";

    // The text is looked up for the owning string with a null context. A supplier failure is
    // logged at INFO and gives the short id {uuid}.
    try {
      translatedText = translationStringDataSupplier.getTranslatedTextByUuidAndLocale(translationStringUuid,
          translationStringDataSupplier.getCurrentUserLocale(null));
    } catch (AppianRuntimeException e) {
      LOG.log(Level.INFO, String.format(
          "The translation text for translation string with uuid %s  was not found and not transformed", this.getUuid()), e);
      return new Id(Domain.TS, String.format("{%s}", this.getUuid()));
    }

    // For example, set s1 named Labels, string u1 with text Hello and variable v1 named who follow
    // the shape {s1}Labels.{u1}Hello.translationvariables.{v1}who, with each name passed through
    // escapeName.
    String displayText = String.format(
        "{%s}%s.{%s}%s.%s.{%s}%s",
        translationSetUuid,
        escapeName(translationSetName),
        translationStringUuid,
        escapeName(translatedText),
        "translationvariables",
        this.getUuid(),
        escapeName(translationVariableName));
    return new Id(Domain.TS, displayText);
  }

  @Override
  public String asStoredForm() {
    Map<String, TranslationStringVariableData> translationVariableData = this.getTranslationStringVariable();

    // Checks only that the supplier query returned a map, without looking inside it. A failed
    // query makes this return null.
    if (translationVariableData != null) {
      return asStoredFormWithoutValidation();
    }

    return null;
  }

  @Override
  public String asStoredFormWithoutValidation() {
    return TRANSLATION_VARIABLE_PREFIX + getUuid();
  }

  @Override
  public String getMetricKey() {
    return LITERAL_TRANSLATION_VARIABLE_REFERENCE;
  }

  /**
   * The supplier takes a set of uuids, so this uuid is wrapped in a one-element set. Any
   * AppianRuntimeException becomes a null return, which callers handle the same way as missing
   * data.
   */
  private Map<String, TranslationStringVariableData> getTranslationStringVariable() {
    Map<String, TranslationStringVariableData> translationVariableData;
    try {
      Set<String> variableUuids = new HashSet<>();
      variableUuids.add(getUuid());
      translationVariableData = translationStringDataSupplier.getTranslationVariableDataByVariableUuid(variableUuids);
    } catch (AppianRuntimeException e) {
      translationVariableData = null;
    }

    return translationVariableData;
  }
}
