/*
 * Holds an immutable description of an actor definition: its uuid, parent and child links,
 * annotations, parameter ids paired with their annotation lists, statement trees, static scope and
 * a map. The constructor turns null collections into empty ones and requires as many parameter
 * annotation lists as parameter ids. The toExpressionString methods render the definition as
 * source-like text, and can follow child uuids through the deployment's definition store to render
 * nested definitions. The initiate chain turns process variables into a dictionary keyed by
 * PV-domain ids, wraps it in an actor request record, and hands an ActorRequestEvaluable to
 * ActorRequestService inside a tracing span. equals and hashCode compare statements by their
 * trimmed string form rather than as trees.
 */
package com.torneno.expr.server.environment.epex.exec;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.API;
import com.torneno.core.data.ActorFactory;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.annotations.AnnotationValidity;
import com.torneno.core.expr.exceptions.WrappedEvalException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.expr.server.environment.epex.binding.EPExDataTypeEvolutionHandler;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.exceptions.ActorDefinitionRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessInvalidUserRuntimeException;
import com.torneno.expr.server.environment.epex.frame.ActorFrameStack;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionStore;
import com.torneno.expr.server.environment.epex.services.ActorRequestService;
import com.torneno.expr.server.environment.epex.services.DeploymentInstance;
import com.torneno.expr.server.environment.epex.services.DeploymentProvider;
import com.torneno.expr.server.environment.epex.tracing.EPExTracingUtils;
import com.torneno.process.expression.ProcessModelExpressionHelper;
import com.torneno.services.EscalatedServiceContext;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.type.ExpressionableNamedTypedValue;
import com.google.common.collect.ImmutableList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Describes an actor definition. Actor definitions can be expressions or statements. The actor definition
 * represents a block of code and its parameters. A top level (outer) actor definition has no parent actor
 * definition uuid.
 */
public final class ActorDefinitionImpl implements ActorDefinition {
  /**
   * Empty annotations array placed first in every actor request record that initiate builds.
   */
  private static final com.torneno.core.data.Record[] EMPTY_LIST_OF_ANNOTATIONS = new com.torneno.core.data.Record[0];
  /**
   * Shared empty result that evalExprForProcessVariables returns when it is given no process
   * parameters.
   */
  private static final Value[] EMPTY_LIST_OF_VALUE = new Value[0];
  private static final String ANNOTATION_DEFAULT_KEY_VALUE = "value";
  /**
   * -1 never equals a statement index, so by default no continuation marker is printed.
   */
  private static final int DEFAULT_CONTINUE_AT = -1;
  private static final String CONTINUE_POINT_COMMENT = " // continuation point";
  private static final String INDENT = "  ";
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private static final Integer[] EMPTY_INTEGER_ARRAY = new Integer[0];
  private static final Id[] EMPTY_ID_ARRAY = new Id[0];
  private static final AnnotationList[] EMPTY_ANNOTATIONS_LIST_ARRAY = new AnnotationList[0];

  /**
   * Entry read from the CREATOR annotation's map to get the username that process-variable
   * evaluation escalates to.
   */
  private static final String USERNAME_KEY = "username";

  /**
   * Null for an outer definition; isOuter depends only on this field.
   */
  private final String parentActorDefinitionUuid;
  /**
   * Uuids of nested definitions; appendExpressionChildren looks each one up only when rendering
   * with children.
   */
  private final ImmutableList<String> childActorDefinitionUuid;
  private final AnnotationList annotations;
  private final String uuid;
  /**
   * Index-aligned with parameterAnnotations: entry i of each describes the same parameter, and the
   * constructor rejects differing sizes.
   */
  private final ImmutableList<Id> parameterSignature;
  private final ImmutableList<AnnotationList> parameterAnnotations;
  private final boolean isStatement;
  private final ImmutableList<Tree> statements;
  private final ImmutableDictionary map;
  private final StaticScope staticScope;
  /**
   * Passed to each actor request as its override suffix, or as an empty string when absent.
   */
  private final Optional<String> invocationSuffix;

  /**
   * Null annotations, child uuids, parameter ids and parameter annotations all become empty
   * collections, but statements is copied with ImmutableList.copyOf, which throws
   * NullPointerException for a null array or a null element. Annotation validation runs before the
   * parameter count check, so an invalid annotation list fails first.
   */
  public ActorDefinitionImpl(
      String uuid,
      AnnotationList annotations,
      String parentActorDefinitionUuid,
      String[] childActorDefinitionUuid,
      Id[] parameterSignature,
      AnnotationList[] parameterAnnotations,
      boolean isStatement,
      Tree[] statements,
      StaticScope staticScope,
      Optional<String> invocationSuffix,
      ImmutableDictionary map
    ) {
      this.uuid = uuid;
      this.annotations = (annotations == null) ? AnnotationList.valueOf() : annotations;
      // Validation also runs on the defaulted empty list, so every instance has passed the
      // actor-definition annotation rules.
      this.annotations.validateAgainst(AnnotationValidity.ACTOR_DEFINITION_ANNOTATION_LIST);
      this.parentActorDefinitionUuid = parentActorDefinitionUuid;
      this.childActorDefinitionUuid = new ImmutableList.Builder<String>()
        .add(childActorDefinitionUuid != null ? childActorDefinitionUuid : EMPTY_STRING_ARRAY)
        .build();

      this.parameterSignature = toCleanList(parameterSignature);
      this.parameterAnnotations = toCleanList(parameterAnnotations);
      // Each parameter id needs exactly one annotation list; for example, two ids with one list
      // throw "Parameter id count [2] does not match parameter annotations count [1]".
      if(this.parameterSignature.size() != this.parameterAnnotations.size()) {
        throw new ActorDefinitionRuntimeException("Parameter id count [" + this.parameterSignature.size() + "] does not match parameter annotations count [" + this.parameterAnnotations.size() + "]");
      }
      this.isStatement = isStatement;
      this.statements = ImmutableList.copyOf(statements);
      this.staticScope = staticScope;
      this.map = map;
      this.invocationSuffix = invocationSuffix;
  }

  /**
   * A null array gives an empty list and a null id throws NullPointerException; an id without a
   * domain is rewrapped with Domain.DEFAULT, so every stored id has a domain.
   */
  private static ImmutableList<Id> toCleanList(Id[] parameterSignature) {
    parameterSignature = (parameterSignature == null) ? EMPTY_ID_ARRAY : parameterSignature;
    ImmutableList.Builder<Id> builder = ImmutableList.builderWithExpectedSize(parameterSignature.length);
    for(Id id : parameterSignature) {
      builder.add(Objects.requireNonNull(id).getDomain() == null ? new Id(id, Domain.DEFAULT) : id);
    }
    return builder.build();
  }

  /**
   * A null array gives an empty list; any null element throws NullPointerException, so the stored
   * list never holds null.
   */
  private static ImmutableList<AnnotationList> toCleanList(AnnotationList[] parameterSignature) {
    parameterSignature = (parameterSignature == null) ? EMPTY_ANNOTATIONS_LIST_ARRAY : parameterSignature;
    ImmutableList.Builder<AnnotationList> builder = ImmutableList.builderWithExpectedSize(parameterSignature.length);
    for(AnnotationList id : parameterSignature) {
      builder.add(Objects.requireNonNull(id));
    }
    return builder.build();
  }

  @Override
  public String getParentActorDefinitionUuid() {
    return parentActorDefinitionUuid;
  }

  @Override
  public List<String> getChildActorDefinitionUuid() {
    return childActorDefinitionUuid;
  }

  @Override
  public AnnotationList getAnnotations() {
    return annotations;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public List<Id> getParameterSignature() {
    return parameterSignature;
  }

  @Override
  public List<AnnotationList> getParameterAnnotations() {
    return parameterAnnotations;
  }

  /**
   * Reads the entry named "value" inside the annotation that has the given key.
   */
  @Override
  public Optional<Value> getAnnotationValue(String key) {
    return getAnnotationValue(key, ANNOTATION_DEFAULT_KEY_VALUE);
  }

  @Override
  public Optional<Value> getAnnotationValue(ActorAnnotation a) {
    return getAnnotationValue(a.getKey());
  }

  /**
   * Returns empty when no annotation has this key or when that annotation's map has no entry for
   * keyValue; the entry is cast to Value, so a non-Value entry throws ClassCastException.
   */
  public Optional<Value> getAnnotationValue(String key, String keyValue) {
    Annotation annotation = annotations.getAnnotationOrNull(key);
    if(null == annotation) {
      return Optional.empty();
    } else {
      Value v = (Value)annotation.getMap().get(keyValue);
      return v != null ? Optional.of(v) : Optional.empty();
    }
  }

  @Override
  public Optional<Value> getAnnotationValue(ActorAnnotation a, String keyValue) {
    return getAnnotationValue(a.getKey(), keyValue);
  }

  public boolean hasAnnotation(String key) {
    return annotations.hasAnnotation(key);
  }

  @Override
  public boolean hasAnnotation(ActorAnnotation a) {
    return hasAnnotation(a.getKey());
  }

  @Override
  public boolean isOuter() {
    return parentActorDefinitionUuid == null;
  }

  @Override
  public boolean isStatement() {
    return isStatement;
  }

  @Override
  public List<Tree> getStatements() {
    return statements;
  }

  /**
   * Each statement is rendered with Tree.toString(true) and trimmed; equals and hashCode rely on
   * this list.
   */
  public List<String> getStatementsAsStrings() {
    return toStringArray(statements);
  }

  @Override
  public ImmutableDictionary getMap() {
    return map;
  }

  /**
   * Delegates to the static scope, so a definition built with a null scope throws
   * NullPointerException here.
   */
  @Override
  public Domain getDefaultDomain() {
    return staticScope.getDefaultDomain();
  }

  @Override
  public StaticScope getStaticScope() {
    return staticScope;
  }

  public Id getId() {
    // Domain.ACTOR here identifies the actor definition, not an instance of an actor.
    return new Id(Domain.ACTOR, this.uuid);
  }

  @Override
  public Optional<String> getInvocationSuffix() {
    return invocationSuffix;
  }

  /**
   * Renders without a continuation marker, with comments and without children.
   */
  public String toExpressionString() {
    return toExpressionString(DEFAULT_CONTINUE_AT);
  }

  @Override
  public String toExpressionString(int continueAt) {
    return toExpressionString(continueAt, "", true /* includeComments */, false /* includeChildren */);
  }

  /**
   * Writes one comment line each for the parent uuid, the child uuid list and the map, skipping
   * any that is absent or empty.
   */
  private void appendExpressionHeaderComments(StringBuilder sb, String indent) {
    if (parentActorDefinitionUuid != null) {
      sb.append(indent).append("// parent defs: ")
        .append(parentActorDefinitionUuid)
        .append('\n');
    }
    if (childActorDefinitionUuid != null && childActorDefinitionUuid.size() > 0) {
      sb.append(indent).append("// children defs: ")
        .append(childActorDefinitionUuid)
        .append('\n');
    }
    if (map != null && map.size() > 0) {
      sb.append(indent).append("// map: ")
        .append(map)
        .append('\n');
    }
  }

  /**
   * Writes each parameter as its annotation text, a space and its id, with ", " between
   * parameters; since the constructor keeps both lists the same size, every parameter is written.
   */
  private void appendExpressionParameters(StringBuilder sb) {
    if (parameterSignature.size() > 0 && parameterAnnotations.size() > 0) {
      int length = Math.min(parameterSignature.size(), parameterAnnotations.size());
      for (int i = 0; i < length; i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(parameterAnnotations.get(i).toExpressionString(false))
          .append(' ')
          .append(parameterSignature.get(i));
      }
    }
  }

  /**
   * Each child uuid is resolved through the deployment that owns it and rendered one INDENT
   * deeper, with includeChildren passed on so the whole subtree is printed; a uuid whose store
   * returns null is skipped silently.
   */
  private void appendExpressionChildren(StringBuilder sb, String indent, boolean includeComments, boolean includeChildren) {
    if (childActorDefinitionUuid != null && childActorDefinitionUuid.size() > 0) {
      sb.append('\n').append(indent);
      for (String uuid : childActorDefinitionUuid) {
        DeploymentInstance deploymentInstance = DeploymentProvider.get().getDeployment().ofActor(uuid);
        ActorDefinitionStore actorDefinitionStore = deploymentInstance.getActorDefinitionStore();
        ActorDefinition child = actorDefinitionStore.getActorDefinition(uuid);
        if(child != null) {
          sb.append(child.toExpressionString(
            DEFAULT_CONTINUE_AT, indent + INDENT, includeComments, includeChildren))
          .append(indent).append('\n').append(indent);
        }
      }
    }
  }

  /**
   * Each statement goes on its own line after INDENT; for an expression the last statement has no
   * semicolon, so three statements a, b, c print as "a;", "b;", "c", while a statement definition
   * prints "a;", "b;", "c;".
   */
  private void appendExpressionStatements(StringBuilder sb, int continueAt, String indent, boolean includeComments) {
    if (statements != null && statements.size() > 0) {
      int length = statements.size();
      for (int i = 0; i < length; i++) {
        Tree statement = statements.get(i);
        // The marker goes before the statement at index continueAt, so continueAt 1 puts it
        // between the first and second statements; it appears only when comments are included.
        if (includeComments && continueAt == i) {
          // We are going to put a marker here to indicate a continuation point.
          sb.append(INDENT).append(CONTINUE_POINT_COMMENT).append('\n').append(indent);
        }
        sb.append(INDENT).append(statement);
        if (isStatement || (i < length-1)) {
          // Separator between statements; a statement body also ends with one.
          sb.append(';');
        }
        sb.append('\n').append(indent);
      }
    }
  }

  /**
   * Output order is: optional header comments, annotations, the ACTOR-domain id with its parameter
   * list, the body between "):{" and "}", optional children, then the static scope rendering when
   * comments are on.
   */
  @Override
  public String toExpressionString(
      int continueAt, String indent, boolean includeComments, boolean includeChildren
  ) {
    // A null indent is treated as no indent.
    indent = (indent == null) ? "" : indent;
    StringBuilder sb = new StringBuilder();
    if (includeComments) {
      appendExpressionHeaderComments(sb, indent);
    }
    // Function def
    sb.append(indent);
    if (annotations != null) {
      sb.append(annotations.toExpressionString("\n" + indent));
    }
    sb.append(getId().toString(true)).append('(');
    // Function parameters
    appendExpressionParameters(sb);
    sb.append("):{\n").append(indent);

    // Function body
    appendExpressionStatements(sb, continueAt, indent, includeComments);

    if (includeChildren) {
      appendExpressionChildren(sb, indent, includeComments, includeChildren);
    }
    sb.append("}\n");
    // The static scope is rendered only in comment mode, after the closing brace.
    if (includeComments) {
      sb.append(indent).append(staticScope.toExpressionString()).append('\n');
    }

    return sb.toString();
  }

  /**
   * Returns the full expression text with header comments and static scope, but without children.
   */
  @Override
  public String toString() {
    return toExpressionString();
  }

  private static List<String> toStringArray(List<Tree> statements) {
    List<String> statementStrings = new ArrayList<>();
    for (Tree statement : statements) {
      statementStrings.add(toString(statement).trim());
    }
    return statementStrings;
  }

  private static String toString(Tree statement) {
    return statement.toString(true);
  }

  /**
   * Requires exactly this class, not a subclass; statements are compared as trimmed strings, so
   * two trees that print the same text count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || o.getClass() != ActorDefinitionImpl.class) {
      return false;
    }
    ActorDefinitionImpl other = (ActorDefinitionImpl) o;

    if (this.isStatement != other.isStatement) {
      return false;
    }
    if (!Objects.equals(this.uuid, other.uuid)) {
      return false;
    }
    if (!Objects.equals(this.parentActorDefinitionUuid, other.parentActorDefinitionUuid)) {
      return false;
    }
    if (!Objects.equals(this.childActorDefinitionUuid, other.childActorDefinitionUuid)) {
      return false;
    }
    if (!Objects.equals(this.annotations, other.annotations)) {
      return false;
    }
    if (!Objects.equals(this.parameterSignature, other.parameterSignature)) {
      return false;
    }
    if (!Objects.equals(this.parameterAnnotations, other.parameterAnnotations)) {
      return false;
    }
    // Statements are compared by their string representations rather than as Trees.
    if (!Objects.equals(this.getStatementsAsStrings(), other.getStatementsAsStrings())) {
      return false;
    }

    if (!Objects.equals(this.map, other.map)) {
      return false;
    }
    if (!Objects.equals(this.staticScope, other.staticScope)) {
      return false;
    }
    if (!Objects.equals(this.invocationSuffix, other.invocationSuffix)) {
      return false;
    }
    return true;
  }

  /**
   * Uses the same fields as equals, including the statement strings, so equal instances produce
   * equal hashes.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {
        isStatement,
        uuid,
        parentActorDefinitionUuid,
        childActorDefinitionUuid,
        annotations,
        parameterSignature,
        parameterAnnotations,
        getStatementsAsStrings(),
        map,
        staticScope,
        invocationSuffix
      }
    );
  }

  /**
   * Reads the "username" entry of the CREATOR annotation.
   */
  private Optional<Value> getCreatorUsername() {
    return getAnnotationValue(ActorAnnotation.CREATOR, USERNAME_KEY);
  }

  /**
   * Returns one Value per process parameter at the same index; a null parameter leaves a null
   * slot. A parameter with a non-empty expression is evaluated, and any other parameter is
   * converted from its instance type and stored value. Any failure is rethrown as
   * WrappedEvalException naming the parameter.
   */
  public Value[] evalExprForProcessVariables(
      Long pmId,
      String processModelVersion,
      ExpressionableNamedTypedValue[] processParameters,
      ServiceContext sc
  ) throws WrappedEvalException, InvalidProcessModelException, PrivilegeException, InvalidVersionException {
    if (processParameters != null && processParameters.length != 0) {
      Optional<Value> optionalCreatorUsername = getCreatorUsername();
      // Checked before the loop, so a non-empty parameter array without a creator username fails
      // even when no parameter has an expression.
      if(!optionalCreatorUsername.isPresent()) {
        throw new AutoscaledProcessInvalidUserRuntimeException("Creator username not provided");
      }
      String grantor = optionalCreatorUsername.get().toString();
      // The helper that builds bindings and evaluates expressions works under a context escalated
      // with the creator's username.
      EscalatedServiceContext eSc = ServiceContextFactory.createEscalatedServiceContext(sc, grantor);
      ProcessModelExpressionHelper pmxh = new ProcessModelExpressionHelper(eSc);
      AppianScriptContext scriptContext = null;
      int length = processParameters.length;
      Value[] results = new Value[length];
      for (int i=0; i<length; i++) {
        ExpressionableNamedTypedValue processParameter = processParameters[i];
        if(processParameter != null) {
          String expr = processParameter.getExpression();
          if (!ProcessModelExpressionHelper.isEmptyExpression(expr)) {
            // Built once, on the first parameter that has an expression, and reused for the rest;
            // bindings cover all process parameters, so later expressions can see every variable.
            if (scriptContext == null) {
              scriptContext = AppianScriptContextBuilder.init().bindings(
                      pmxh.createBindings(pmId, processModelVersion, processParameters)
                  ).domain(Domain.PV).serviceContext(sc).build();
            }
            try {
              results[i] = pmxh.evalValue(scriptContext, processParameter);
            } catch(Exception ex) {
              throw new WrappedEvalException(
                  "Process Variable(s) evaluation error: " + processParameters[i].getName() + ": " + ex.getMessage(),
                  ex
              );
            }
          } else {
            // A parameter without an expression takes its stored value, converted through
            // API.typedValueToValue.
            try {
              results[i] = API.typedValueToValue(
                  new TypedValue(processParameter.getInstanceType(), processParameter.getValue())
              );
            } catch(Exception ex) {
              throw new WrappedEvalException(
                  "Process Variable(s) conversion error: " + processParameters[i].getName() + ": " + ex.getMessage(),
                  ex
              );
            }
          }
        }
      }
      return results;
    } else {
      return EMPTY_LIST_OF_VALUE;
    }
  }

  /**
   * Same as initiate, with bit 2 added to the flags and other bits kept; for example, flags 1
   * becomes 3.
   */
  public String initiateForDebugging(
      String processModelUuid,
      Long pmId,
      String processModelVersion,
      ExpressionableNamedTypedValue[] vars,
      ServiceContext serviceContext,
      int depth,
      int flags
  ) throws InvalidProcessModelException, InvalidVersionException, PrivilegeException {
    // flag bit 2 marks a debugging initiation
    return initiate(
        processModelUuid, pmId, processModelVersion, vars, serviceContext, depth, flags | 2);
  }

  /**
   * Keys are the string form of a PV-domain id built from each variable's name, in parameter order
   * because of the LinkedHashMap. Null or empty vars give an empty dictionary without the
   * creator-username check.
   */
  public ImmutableDictionary mapOf(
      Long pmId,
      String processModelVersion,
      ExpressionableNamedTypedValue[] vars,
      ServiceContext sc
  ) throws InvalidProcessModelException, InvalidVersionException, PrivilegeException {
    if (vars == null || vars.length == 0) {
      return ImmutableDictionary.empty();
    }
    Map<String,Value> map = new LinkedHashMap<>();
    Value[] results = evalExprForProcessVariables(pmId, processModelVersion, vars, sc);
    int length = vars.length;
    for (int i=0; i<length; i++) {
      // A null parameter always leaves a null slot, so this check also keeps getName from being
      // called on null.
      if(results[i] != null) {
        Id id = new Id(Domain.PV, vars[i].getName());
        map.put(id.toString(true), results[i]);
      }
    }
    return ImmutableDictionary.of(map);
  }

  /**
   * Evaluates the variables into a parameter dictionary, then initiates with no frame stack and no
   * parent or invoker uuids.
   */
  public String initiate(
      String processModelUuid,
      Long pmId,
      String processModelVersion,
      ExpressionableNamedTypedValue[] vars,
      ServiceContext serviceContext,
      int depth,
      int flags
      ) throws InvalidProcessModelException, InvalidVersionException, PrivilegeException {
    ImmutableDictionary params = mapOf(pmId, processModelVersion, vars, serviceContext);
    return initiate(
        processModelUuid, processModelVersion, params, serviceContext,
        null /* actorFrameStack */, depth, flags);
  }

  public String initiate(
      String processModelUuid,
      String processModelVersion,
      ImmutableDictionary params,
      ServiceContext serviceContext,
      ActorFrameStack actorFrameStack,
      int depth,
      int flags) {
    return initiate(
        processModelUuid, processModelVersion, params, serviceContext,
        actorFrameStack, depth, flags, null, null);
  }

  /**
   * Takes a fresh runtime scope uuid from a newly created actor and returns it, so the caller can
   * refer to the run it started.
   */
  public String initiate(
      String processModelUuid,
      String processModelVersion,
      ImmutableDictionary params,
      ServiceContext serviceContext,
      ActorFrameStack actorFrameStack,
      int depth,
      int flags,
      String parentProcessUuid,
      String parentTaskUuid
  ) {
    String runtimeScopeUuid = ActorFactory.newActor().getUuid().toString();
    initiate(
        runtimeScopeUuid, processModelUuid, processModelVersion,
        params, serviceContext, actorFrameStack, depth, flags,
        parentProcessUuid, parentTaskUuid
    );
    return runtimeScopeUuid;
  }

  /**
   * Wraps the parameters in an ACTOR_REQUEST record, builds an ActorRequestEvaluable carrying
   * depth, flags, suffix, tracing context and the data type evolution map, and submits it to
   * ActorRequestService. runtimeScopeUuid must not be null.
   */
  public void initiate(
      String runtimeScopeUuid,
      String processModelUuid,
      String processModelVersion,
      ImmutableDictionary params,
      ServiceContext serviceContext,
      ActorFrameStack actorFrameStack,
      int depth,
      int flags,
      String incomingParentRuntimeUuid,
      String invokerUuid) {
    if (runtimeScopeUuid == null) {
      throw new NullPointerException("runtimeScopeUuid");
    }
    String versionString;
    // Null, empty or "LatestPublishedVersion" gives an empty version string, meaning the latest
    // published version; otherwise dots become underscores, so "3.1" becomes "@published_3_1".
    if (processModelVersion != null && processModelVersion.length() != 0 && !processModelVersion.equals("LatestPublishedVersion")) { // $NON-NLS$
      versionString = "@published_" + processModelVersion.replace('.', '_'); // $NON-NLS$
    } else {
      // We will evaluate to latest published
      versionString = "";
    }
    // Record fields in order: empty annotations, process model uuid, parameters, actor domain name
    // and version string.
    com.torneno.core.data.Record actorRequestRecord = new com.torneno.core.data.Record(
        Type.ACTOR_REQUEST,
        new Object[] {
            EMPTY_LIST_OF_ANNOTATIONS, processModelUuid, params, Domain.ACTOR.getDomainName(), versionString
        }
    );

    // The current span's context is injected into this map and handed to the evaluable, with the
    // actor span count starting at 1.
    Map<String, String> tracingSpanContext = new HashMap<>();
    try (CloseableSpan span = TracingHelper.createCloseableSpan("initiateAutoscaleOuterActor")) {
      TracingHelper.injectTextMap(tracingSpanContext);
      tracingSpanContext.put(EPExTracingUtils.ACTOR_SPAN_COUNT, String.valueOf(1));
      ActorRequestEvaluableFactorySupplier actorRequestEvaluableFactory =
          ApplicationContextHolder.getBean(ActorRequestEvaluableFactorySupplier.class);
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler =
          ApplicationContextHolder.getBean(EPExDataTypeEvolutionHandler.class);
      // This definition's data type evolution map travels to the evaluable under the key "dteMap".
      ImmutableDictionary dteMap = ImmutableDictionary.of(dataTypeEvolutionHandler.computeDataTypeEvolutionMap(this));
      ActorRequestEvaluable actorRequestEvaluable = actorRequestEvaluableFactory.get()
          .setRuntimeScopeUuid(runtimeScopeUuid)
          .setOverrideSuffix(invocationSuffix.orElse(""))
          .setDepth(depth)
          .setInitiateFlags(flags)
          .setTracingSpanContext(tracingSpanContext)
          .setMap(ImmutableDictionary.empty().set("dteMap", Type.MAP.valueOf(dteMap)))
          .setIncomingParentRuntimeUuid(incomingParentRuntimeUuid)
          .setInvokerUuid(invokerUuid)
          .build(actorRequestRecord, serviceContext, actorFrameStack);
      // The builder must keep the supplied runtime uuid; on a mismatch this throws before any
      // request is submitted.
      if (!actorRequestEvaluable.getRuntimeUuid().equals(runtimeScopeUuid)) {
        throw new IllegalArgumentException(
            "runtimeScopeUuid " // $NON-NLS$
                + runtimeScopeUuid
                + "actorRequestEvaluable " // $NON-NLS$
                + actorRequestEvaluable.getRuntimeUuid()
        );
      }
      // Tags are set and the request is submitted while the span is still open, so both fall
      // inside it.
      EPExTracingUtils.setTracingTags(actorRequestEvaluable);
      ActorRequestService actorRequestService = ApplicationContextHolder.getBean(ActorRequestService.class);
      actorRequestService.request(actorRequestEvaluable);
    }
  }

  @Override
  public void validateRequiredProcessVariables(ImmutableDictionary params) {
    ParameterValidation.validateRequiredProcessVariablesAgainst(
        params, getParameterSignature(), getParameterAnnotations(), getDefaultDomain()
    );
  }

  @Override
  public Optional<ImmutableDictionary> cast(
      ImmutableDictionary params,
      EPExDataTypeEvolutionHandler dataTypeEvolutionHandler,
      Session session
  ) {
    return ParameterValidation.cast(
        params, getParameterSignature(), getParameterAnnotations(), getDefaultDomain(), dataTypeEvolutionHandler, session
    );
  }

  /**
   * Prints without comments but with every child definition, recursively.
   */
  public void println(PrintStream out) {
    out.println(toExpressionString(DEFAULT_CONTINUE_AT, "", false, true));
  }

}
