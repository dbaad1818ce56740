package com.torneno.expr.server.environment.epex.exec;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.binding.EPExDataTypeEvolutionHandler;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Static helpers that check and coerce actor input parameters. paramAnnotationList and
 * formalParams are paired by index, so entry i of one describes entry i of the other.
 */
public final class ParameterValidation {
  private ParameterValidation() {
    //no instantiation
  }

  /**
   * Checks if an Actor Request Evaluable has parameter annotations to validate its input parameters against
   *
   * @param paramAnnotationList list of parameter annotations
   * @return boolean indicating whether the annotation list is non-empty
   */
  public static boolean hasValidateRequiredProcessVariablesAgainst(
      final List<AnnotationList> paramAnnotationList) {
    return paramAnnotationList != null && paramAnnotationList.size() > 0;
  }

  /**
   * Validates the proc var args against its annotations.
   * If a proc var is marked as "required", validates if the proc var arg is not null or EMPTY and
   * throws an exception if those checks fail.
   *
   * @param params a dictionary with the input parameters
   * @param formalParams a list of formal param ids of non-required actors
   * @param paramAnnotationList list of parameter annotations
   * @param defaultDomain domain of non-required actor
   */
  public static void validateRequiredProcessVariablesAgainst(
      ImmutableDictionary params,
      List<Id> formalParams,
      List<AnnotationList> paramAnnotationList,
      Domain defaultDomain) {
    validateRequiredProcessVariablesAgainst(ActorRequestEvaluableUtils.parameterRetriever(params), formalParams,
        paramAnnotationList, defaultDomain);
  }

  /**
   * Validates the proc var args against its annotations.
   * If a proc var is marked as "required", validates if the proc var arg is not null or EMPTY and
   * throws an exception if those checks fail.
   *
   * @param parameterRetriever a function to retrieve input parameters for a given Id
   * @param formalParams a list of formal param ids of non-required actors
   * @param paramAnnotationList list of parameter annotations
   * @param defaultDomain domain of non-required actor
   */
  public static void validateRequiredProcessVariablesAgainst(
      Function<Id, Value> parameterRetriever,
      List<Id> formalParams,
      List<AnnotationList> paramAnnotationList,
      Domain defaultDomain) {

    // With no annotations nothing can be required, so the check passes even when no parameters
    // were passed.
    if (paramAnnotationList == null || paramAnnotationList.size() == 0) {
      return;
    }

    // A null formalParams is treated as empty, so any REQUIRED annotation then fails the bounds
    // check below rather than dereferencing null.
    if (formalParams == null) {
      formalParams = new ArrayList<>();
    }

    List<String> missingRequired = new ArrayList<>();
    for (int i = 0; i < paramAnnotationList.size(); i++) {
      if (paramAnnotationList.get(i).hasAnnotation(ActorAnnotation.REQUIRED.getKey())) {
        // A required annotation with no formal param at the same index fails with a "[missing]"
        // message instead of reading past the end of formalParams.
        EPExPreconditions.checkArgument(i < formalParams.size(),
            "The following required process parameters are null or empty: [missing]");
        Id formalParam = formalParams.get(i);
        // Default-domain ids are looked up under the caller's defaultDomain. Other ids are rebuilt
        // from their own domain name. Both keep the original key.
        Id passedKey = formalParam.isDefaultDomain() ? new Id(defaultDomain, formalParam.getOriginalKey())
            : new Id(Domain.getDomain(formalParam.getDomain().getDomainName()), formalParam.getOriginalKey());
        Value passedValue = parameterRetriever.apply(passedKey);
        // Empty counts as missing only for strings and lists of length zero. For example, "" or an
        // empty list fails, but a number 0 passes.
        if (passedValue == null || passedValue.isNull() || ((AppianTypeLong.STRING.equals(passedValue.getLongType())
            || passedValue.getType().isListType()) && passedValue.getLength() == 0)) {
          // Failures are collected first so a single exception names every missing parameter.
          missingRequired.add(formalParam.toString());
        }
      }
    }
    EPExPreconditions.checkArgument(
        missingRequired.isEmpty(),
        "The following required process parameters are null or empty: " + String.join(", ", missingRequired));
  }

  /**
   * Validates the proc var args against its annotations.
   * If a proc var is marked as "required", validates if the proc var arg is not null or EMPTY and
   * throws an exception if those checks fail.
   * @param params Immutable Dictionary containing the parameters
   * @param formalPvs array of ProcessVariable objects
   */
  public static void validateRequiredProcessVariablesAgainst(ImmutableDictionary params, ProcessVariable[] formalPvs) {
    List<String> missingRequired = new ArrayList<>();
    Function<Id, Value> parameterRetriever = ActorRequestEvaluableUtils.parameterRetriever(params);
    for (ProcessVariable pv : formalPvs) {
      if (pv.isRequired()) {
        // Lookups here always use the PV domain, whatever domain the caller uses elsewhere.
        Id passedKey = new Id(Domain.PV, pv.getName());
        Value passedValue = parameterRetriever.apply(passedKey);

        if (passedValue == null || passedValue.isNull() || ((AppianTypeLong.STRING.equals(passedValue.getLongType())
            || passedValue.getType().isListType()) && passedValue.getLength() == 0)) {
          // The bare variable name is reported, not the domain-qualified id.
          missingRequired.add(pv.getName());
        }
      }
    }
    EPExPreconditions.checkArgument(
        missingRequired.isEmpty(),
        "The following required process parameters are null or empty: " + String.join(", ", missingRequired));
  }

  /**
   * Casts any input values in the params dictionary to a concrete type, if specified in an annotation.
   *
   * @param params a dictionary with the params whose type we may need to cast
   * @param formalParams an array of Ids that represent the formalParams
   * @param paramAnnotationList a list with the annotations of the params
   * @param defaultDomain the domain under which input parameters should reside
   * @param dataTypeEvolutionHandler resolves the latest evolved version of a declared type
   *
   * @param session the session that contains information about the users locale
   * @return a dictionary with the input parameters, casted to their corresponding annotations, if needed,
   *  or Optional.empty() if no dictionary was perceived to be needed.
   */
  public static Optional<ImmutableDictionary> cast(
      ImmutableDictionary params,
      List<Id> formalParams,
      List<AnnotationList> paramAnnotationList,
      Domain defaultDomain,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Session session) {
    return cast(ActorRequestEvaluableUtils.parameterRetriever(params), formalParams, paramAnnotationList,
        defaultDomain, dataTypeEvolutionHandler, session);
  }

  /**
   * Casts any input values, in the parameterRetriever function, to a concrete type, if specified in an annotation.
   *
   * @param parameterRetriever a function to that retrieves input parameters for a given Id
   * @param formalParams an array of Ids that represent the formalParams
   * @param paramAnnotationList a list with the annotations of the params
   * @param defaultDomain the domain under which input parameters should reside
   * @param dataTypeEvolutionHandler resolves the latest evolved version of a declared type
   *
   * @param session the session that contains information about the users locale
   * @return a dictionary with the input parameters, casted to their corresponding annotations, if needed,
   *  or Optional.empty() if no dictionary was perceived to be needed.
   */
  public static Optional<ImmutableDictionary> cast(
      Function<Id, Value> parameterRetriever,
      List<Id> formalParams,
      List<AnnotationList> paramAnnotationList,
      Domain defaultDomain,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Session session) {
    if (paramAnnotationList == null || paramAnnotationList.size() == 0) {
      return Optional.empty();
    }
    if (formalParams == null) {
      formalParams = new ArrayList<>();
    }
    List<String> applyIds = new ArrayList<>();
    List<Value> applyValues = new ArrayList<>();
    boolean castDone = false;
    for (int i = 0; i < paramAnnotationList.size(); i++) {
      AnnotationList annotationList = paramAnnotationList.get(i);
      // The declared type is upgraded to its latest evolved version before casting, so values are
      // cast to the current shape of the type.
      Type castType = dataTypeEvolutionHandler.getLatestEvolvedType(
          StaticScope.Builder.typeDeclarationOfWithoutDTE(annotationList, null));
      // formalParams must be at least as long as paramAnnotationList. Unlike the validation path,
      // there is no bounds check here.
      Id formalParam = formalParams.get(i);
      Id passedKey = formalParam.isDefaultDomain()
          ? new Id(defaultDomain, formalParam.getOriginalKey())
          : new Id(Domain.getDomain(formalParam.getDomain().getDomainName()), formalParam.getOriginalKey());
      Value passedValue = parameterRetriever.apply(passedKey);
      // Parameters with no passed value are left out of the result dictionary entirely.
      if (passedValue != null) {
        // A null castType means the value is passed through uncast.
        if (castType != null) {
          Value castValue = castType.cast(passedValue, session);
          applyIds.add(passedKey.toString(true));
          applyValues.add(castValue);
          // A null result or a changed type means the cast altered the value
          if (castValue == null || !castValue.getType().equals(passedValue.getType())) {
            castDone = true;
          }
        } else {
          // Uncast values are still added, so the result holds every passed annotated parameter
          // and not just the cast ones.
          applyIds.add(passedKey.toString(true));
          applyValues.add(passedValue);
        }
      }
    }
    // If no cast changed a type, empty tells the caller to keep its original params, and the lists
    // built above are discarded.
    if (!castDone) {
      return Optional.empty();
    }
    // Only parameters covered by paramAnnotationList appear here. Any others in the original
    // params are not carried over.
    return Optional.of(new ImmutableDictionary(applyIds, applyValues));
  }
}
