/*
 * Evaluates an expression call that fills a dynamic translation string's {name} placeholders with
 * the call's keyword arguments. eval reads the string text and its variable UUID-to-name map,
 * which is cached in the script context under the string's UUID, then turns each keyword
 * argument's variable UUID into a name and gives variables with no argument an empty value. If any
 * argument has a rich-text type, getRichTextEvaluation splits the string into a list of text and
 * component parts; otherwise getTextEvaluation substitutes by regex and returns one string.
 * discover reports the string reference, the child trees and the variable UUIDs named by the
 * keywords to the discovery bindings, and the copy constructors and defer0 carry the reference and
 * supplier into each rebuilt tree.
 */
package com.torneno.core.localization;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.fn.sail.RichTextTypes;
import com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.TreeEvaluable;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.expr.lor.supplier.TranslationStringDataSupplier;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translation Dynamic call to replace keywords with values provided in the keywords array
 */
public class TranslationDynamicCall extends TreeEvaluable {
  private static final Logger LOG = Logger.getLogger(String.valueOf(TranslationDynamicCall.class));
  /**
   * Only the rich-text scan reads these three characters; the plain-text path finds placeholders
   * through the regex from makeRegexForKeyword instead.
   */
  private static final char ESCAPE = '\\';
  private static final char OPEN = '{';
  private static final char CLOSE = '}';

  /**
   * Membership in this set decides, per argument value, whether it counts as rich text, and one
   * such value switches the whole call to the list-building path.
   */
  private static final Set<Type<?>> richTextTypeArray = new RichTextTypes().richTextTypes();
  /**
   * Supplies the string's text for the context, its UUID (also the cache key) and the escape
   * replacement applied to plain-text results.
   */
  private LiteralTranslationStringReference literalTranslationStringReference;
  /**
   * Queried only on a cache miss, to map the string's variable UUIDs to variable names.
   */
  private TranslationStringDataSupplier translationStringDataSupplier;

  /**
   * Create a new dynamic call to translation string
   *
   * @param lexicalEvalPath
   * @param lexicalContext
   * @param source
   * @param id
   * @param args
   * @param literalObjectReference
   * @param translationStringDataSupplier
   */
  public TranslationDynamicCall(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args, LiteralTranslationStringReference literalObjectReference, TranslationStringDataSupplier translationStringDataSupplier) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    this.literalTranslationStringReference = literalObjectReference;
    this.translationStringDataSupplier = translationStringDataSupplier;
  }

  /**
   * For use by {@link #withCastType(Type)} to pass along {@link LiteralTranslationStringReference} instance
   * and {@link TranslationStringDataSupplier} supplier.
   *
   * @param copy
   * @param castType
   */
  public TranslationDynamicCall(TranslationDynamicCall copy, Type castType) {
    // The fields start null in a new instance, so copying only non-null values leaves them null
    // when the source has none.
    super(copy, castType);
    if (copy.literalTranslationStringReference != null) {
      this.literalTranslationStringReference = copy.literalTranslationStringReference;
    }
    
    if (copy.translationStringDataSupplier != null) {
      this.translationStringDataSupplier = copy.translationStringDataSupplier;
    }
  }

  /**
   * For use by {@link #withChildren(Tree[])} to pass along {@link LiteralTranslationStringReference} instance
   * and {@link TranslationStringDataSupplier} supplier.
   *
   * @param copy
   * @param body
   */
  protected TranslationDynamicCall(TranslationDynamicCall copy, Tree[] body) {
    super(copy, body);
    if (copy.literalTranslationStringReference != null) {
      this.literalTranslationStringReference = copy.literalTranslationStringReference;
    }
    if (copy.translationStringDataSupplier != null) {
      this.translationStringDataSupplier = copy.translationStringDataSupplier;
    }
  }
  @Override
  public Tree withCastType(Type castType) {
    // Returning this when the cast type is unchanged avoids building an identical copy.
    if (sameCastType(castType)) {
      return this;
    } else {
      return new TranslationDynamicCall(this, castType);
    }
  }

  @Override
  public Tree withChildren(Tree[] body) {
    return new TranslationDynamicCall(this, body);
  }



  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // The context can change the text, so it is read on every evaluation, while the variable map
    // below is reused.
    String dynamicTranslationStringValue = literalTranslationStringReference.getDynamicTranslationStringLiteralValue(context).toString();
    String variableCacheKey = literalTranslationStringReference.getUuid();

    // Caching per context means the supplier is asked once per context for each translation string
    // UUID, however often the call is evaluated.
    Map<String, String> variableUuidMap = (Map<String, String>) context.getCachedObject(variableCacheKey);
    if (null == variableUuidMap) {
      variableUuidMap = translationStringDataSupplier.getTranslationVariableUuidAndNameMapByStringUuid(literalTranslationStringReference.getUuid());
      context.cacheObject(variableCacheKey, variableUuidMap);
    }

    // With no variables there is nothing to substitute, so the raw text is returned without escape
    // processing.
    if (variableUuidMap.size() == 0) {
      return Type.STRING.valueOf(dynamicTranslationStringValue);
    }

    Map<String, Value> keywordsMap = new HashMap<>();
    Map<String, Pattern> keywordPatterns = new HashMap<>();

    String[] argKeywords = args.getKeywords();

    boolean isRichText = false;
    int richTextCount = 0;
    int literalTextCount = 0;

    String keyword = "";
    // body[i] is the evaluated value of the keyword argument argKeywords[i], so the two arrays are
    // walked by the same index.
    for (int i = 0; i < argKeywords.length; i++) {

      String[] segmentArray = PortableLiteralObjectReferenceFactory.parseLiteralObjectReferenceIntoSegments(argKeywords[i], false);
      // A four-segment reference that contains a translationvariables segment carries the UUID in
      // its last segment; any other keyword is treated as a prefixed stored reference.
      boolean isNotStoredForm = (segmentArray != null && segmentArray.length == 4)
          ? Arrays.stream(segmentArray).anyMatch(value -> value.equals("translationvariables")) : false;

      if (isNotStoredForm) {
        keyword = variableUuidMap.get(PortableLiteralObjectReferenceFactory.getUuidFromSegment(segmentArray[3]));
      }
      else {
        keyword = variableUuidMap.get(getVariableUuid(argKeywords[i]));
      }
      // Keys are variable names, not UUIDs, because placeholders in the text are written as
      // {name}.
      keywordsMap.put(keyword, body[i]);
      keywordPatterns.put(keyword, Pattern.compile(makeRegexForKeyword(keyword)));

      // Each argument increments exactly one of the two counters, so together they equal the
      // number of keyword arguments.
      boolean containsRichText = richTextTypeArray.contains(body[i].getType());
      isRichText |= containsRichText;
      richTextCount = containsRichText? (richTextCount + 1) : richTextCount;
      literalTextCount = !containsRichText? (literalTextCount + 1) : literalTextCount;
    }

    //Log StringSubstitution Metric if plain string
    if(literalTextCount != 0) {
      // This plain-text metric is recorded whenever at least one argument is not rich text, even
      // if the rich-text path is taken below.
      logUsageMetrics("DynamicTranslationString.WithoutRichText", literalTextCount, context);
    }

    // iterate over the variables to calculate set of keywords that are missing from the input and swap them with empty string
    variableUuidMap.forEach((variableUuid, variableName) -> {
      // For example, text "Hi {a} {b}" with variables a and b but only a passed gives b an empty
      // string, so "{b}" disappears instead of staying in the output.
      if (!keywordsMap.containsKey(variableName)) {
        keywordsMap.put(variableName, Type.STRING.valueOf(""));
        keywordPatterns.put(variableName, Pattern.compile(makeRegexForKeyword(variableName)));
      }
    });

    if(isRichText) {
      //Log RichText Metric if contains any richtext
      logUsageMetrics("DynamicTranslationString.RichText", richTextCount, context);
      return getRichTextEvaluation(evalPath, context, dynamicTranslationStringValue, keywordsMap);
    }
    return getTextEvaluation(dynamicTranslationStringValue, keywordsMap, keywordPatterns);
  }

  private void logUsageMetrics(String usageMetricKey, int textCount, AppianScriptContext context) {
     // Metrics are recorded only when the environment provides a recorder; otherwise the call does
     // nothing.
     if (context.getExpressionEnvironment().getProductMetricsRecorder() != null) {
       context.getExpressionEnvironment().getProductMetricsRecorder().recordProductMetricsDataWithCount(usageMetricKey, textCount);
     }
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Deferral rebuilds the call against the new lexical path and context but keeps the same
    // arguments, string reference and supplier.
    return new TranslationDynamicCall(lexicalEvalPath, lexicalContext, source, id, args, literalTranslationStringReference, translationStringDataSupplier);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    this.literalTranslationStringReference.discover(bindings);
    if(getBody() != null){
      for( Tree tree: this.getBody()){
        tree.discover(bindings);
      }
    }

    // Each keyword is classified with the same four-segment test eval uses, so the UUID reported
    // here is the one eval resolves.
    String[] argKeywords = args.getKeywords();

    for (int i = 0; i < argKeywords.length; i++) {
      String[] segmentArray = PortableLiteralObjectReferenceFactory.parseLiteralObjectReferenceIntoSegments(argKeywords[i], false);

      boolean isNotStoredForm = Arrays.stream(segmentArray).anyMatch(value -> value.equals("translationvariables"));

      if (isNotStoredForm && segmentArray.length == 4) {
        bindings.useLiteralUuid(Type.TRANSLATION_VARIABLE_DESIGN_OBJECT, PortableLiteralObjectReferenceFactory.getUuidFromSegment(segmentArray[3]), TokenText.getLine(this.source));
      }
      // if the variable is stored
      else {
        // A malformed stored keyword is logged at INFO and skipped, so discovery continues for the
        // remaining arguments.
        try {
          bindings.useLiteralUuid(Type.TRANSLATION_VARIABLE_DESIGN_OBJECT, getVariableUuid(argKeywords[i]), TokenText.getLine(this.source));
        } catch (AppianRuntimeException e) {
          LOG.log(Level.INFO, "The translation variable is invalid", e);
        }

      }
    }
  }

  /**
   * Returns the string with replaced keywords if plain string is expected
   *
   * @param dynamicString
   * @param keyWordsMap
   * @param keywordPatterns
   * @return
   */
  private Value getTextEvaluation(String dynamicString, Map<String, Value> keyWordsMap, Map<String, Pattern> keywordPatterns) {

    // Entries whose value is null are skipped and their placeholders stay in the text.
    for (Map.Entry<String, Value> varKeyValue : keyWordsMap.entrySet()) {
      Value variableValue = varKeyValue.getValue();
      if (null != variableValue) {
        Pattern pattern = keywordPatterns.get(varKeyValue.getKey());
        Matcher matcher = pattern.matcher(dynamicString);
        // quoteReplacement keeps characters such as $ and \ in a value literal; non-string values
        // are dereferenced first, so "Hello {name}" with name "Ann" becomes "Hello Ann".
        dynamicString = matcher.replaceAll(variableValue.getType() == Type.STRING ? Matcher.quoteReplacement(variableValue.toString()) : Matcher.quoteReplacement(variableValue.dereference().toString()));
      }
    }

    // Escape handling runs after every substitution so that escaped braces in the text are turned
    // back into plain braces only at the end.
    dynamicString =  literalTranslationStringReference.getStringWithReplacedEscapeCharacters(dynamicString);
    return Type.STRING.valueOf(dynamicString);
  }



  // splits the string into text parts and keyword values, keeping rich text values as components
  private Value<Variant[]> getRichTextEvaluation(EvalPath evalPath, AppianScriptContext context, String dynamicTranslationStringValue, Map<String, Value> keyWordsMap) {

    // Each part holds either a text run or one substituted value; startIndex marks where the
    // current text run begins and openIndex the last seen open brace.
    List<Variant> finalData = new ArrayList<>();
    int startIndex = 0, openIndex = -1;

    for (int i = 0; i < dynamicTranslationStringValue.length(); i++) {

      char ch = dynamicTranslationStringValue.charAt(i);

      // add raw string if it is an escape character
      if (ESCAPE == ch) {

        // A backslash right at the run start is dropped by moving the start past it; otherwise the
        // text before it is flushed and the run restarts at the escaped character.
        if (i == startIndex) {
          startIndex++;
        } else if (i > startIndex) {
          finalData.add(new Variant(Type.STRING.valueOf(dynamicTranslationStringValue.substring(startIndex, i))));
          startIndex = i + 1;
        }

        // Skipping the next character keeps an escaped brace or backslash as plain text in the
        // following run.
        i++;
      }
      else if (OPEN == ch) {
        // The text before the brace is flushed even when empty, so a placeholder at the start
        // yields an empty text part first.
        openIndex = i;
        finalData.add(new Variant(Type.STRING.valueOf(dynamicTranslationStringValue.substring(startIndex, i))));
      }
      else if (CLOSE == ch) {

        // The name runs from just after the last open brace up to this close brace, for example
        // "a" in "x{a}y".
        String variable = dynamicTranslationStringValue.substring(openIndex+1, i);
        Value result = keyWordsMap.get(variable);

        // A name with no entry in the map is put back literally with its braces; variables without
        // an argument already map to an empty string, so only unknown names reach that branch.
        if(null != result) {

          if (richTextTypeArray.contains(result.getType())) {

            // add component id for SAIL types
            finalData.add(new Variant(TypeEvaluable.assignUiComponentId(evalPath.addPosition(i),result, context)));
          }
          else {
            finalData.add(new Variant(result.getType() == Type.STRING ? result : result.dereference()));
          }
        }
        else {
          // looks like the variable is missing
          finalData.add(new Variant(Type.STRING.valueOf("{" + variable + "}")));
        }

        // The next text run starts just after the close brace.
        startIndex = i + 1;
      }

      // add the remaining text at the end of the string
      if(i == dynamicTranslationStringValue.length()-1) {

        // When the last character was escaped by the backslash before it, only that character is
        // added; for "x\}" the parts are "x" and "}".
        if(i > 0 && dynamicTranslationStringValue.charAt(i-1) == '\\') {
          finalData.add(new Variant(Type.STRING.valueOf(String.valueOf(dynamicTranslationStringValue.charAt(i)))));
        }
        else {
          finalData.add(new Variant(Type.STRING.valueOf(dynamicTranslationStringValue.substring(startIndex))));
        }
      }
    }

    //devariant the list if only one item
    if(finalData.size() == 1) {
      // For example, text with no braces produces one part, which is returned as its plain value
      // instead of a one-item list.
      return Devariant.devariant(finalData.get(0));
    }

    return Type.LIST_OF_VARIANT.valueOf(finalData.toArray(new Variant[0]));
  }

  /**
   * Get Variable UUID from Keyword
   * @param keyword
   * @return
   */
  private String getVariableUuid(String keyword) throws AppianRuntimeException {
    // Null or empty keywords and keywords without the translation variable prefix both fail with
    // distinct error codes, which discover catches and logs.
    if (Strings.isNullOrEmpty(keyword)) {
      throw new AppianRuntimeException(ErrorCode.TRANSLATION_STRING_KEY_NOT_AVAILABLE);
    }

    if (!keyword.startsWith(LiteralObjectReference.TRANSLATION_VARIABLE_PREFIX)) {
      throw new AppianRuntimeException(ErrorCode.TRANSLATION_STRING_KEY_NOT_VARIABLE_REFERENCE);
    }

    // The keyword starts with the prefix, so the first split element is empty and element 1 is the
    // text following the prefix.
    return keyword.split(LiteralObjectReference.TRANSLATION_VARIABLE_PREFIX)[1];
  }

  /**
   * Regex to match occurrences of {keyword}, taking escape characters around the braces into account
   * @param keyword
   * @return String
   */
  private String makeRegexForKeyword(String keyword){
    // The name is inserted into the pattern as written; for keyword n, the pattern matches "{n}"
    // as well as the forms "{n\}" and "{n\\}" whose closing brace is preceded by backslashes.
    return "(?<!\\\\)(\\{" + keyword + "\\}(?!\\\\)|"
        + "\\{" + keyword + "\\\\\\}|"
        + "\\{" + keyword + "\\\\\\\\\\})"
        + "|\\{(" + keyword + ")\\}";
  }

  /**
   * Returns the reference this call resolves its text and variables from, shared with any copies
   * made from this call.
   */
  public LiteralTranslationStringReference getLiteralTranslationStringReference() {
    return literalTranslationStringReference;
  }
}
