package com.torneno.expr.server.environment.epex.binding;

import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The names an actor definition declares (its static scope): for each, the statement that first
 * defines it (-1 for a parameter or a name the definition only declares), its annotations and its
 * declared type ({@code @type(typeId)} or {@code @type("{namespace}name")}, else any type). The
 * constants are the names that EPEx itself defines in every process: process, task and model
 * properties, and the names of the parameters and context that actors pass.
 */
public final class StaticScope implements Serializable {
  private static final long serialVersionUID = 1L;
  /** The start of the comment line that {@link #toExpressionString()} writes. */
  public static final String EXPRESSION_PREFIX = "// static scope: ";
  /**
   * Returned for a name that is not declared and for a type annotation that is missing or names no
   * known type.
   */
  private static final Type<?> UNDECLARED_TYPE = Type.VARIANT;
  /**
   * Annotation key that toExpressionString writes before each name; fromExpressionString strips it
   * again, so it never stays among a name's own annotations.
   */
  private static final String DEFINED_AT = "definedAt";

  public static final Id PP_ID = new Id(Domain.PP, "id");
  public static final Id PP_NAME = new Id(Domain.PP, "name");
  public static final Id PP_DESCRIPTION = new Id(Domain.PP, "description");
  public static final Id PP_TIMEZONE = new Id(Domain.PP, "timezone");
  public static final Id PP_PRIORITY = new Id(Domain.PP, "priority");
  public static final Id PP_INITIATOR = new Id(Domain.PP, "initiator");
  public static final Id PP_DESIGNER = new Id(Domain.PP, "designer");
  public static final Id PP_START_TIME = new Id(Domain.PP, "startTime");
  public static final Id PP_DEADLINE = new Id(Domain.PP, "deadline");
  public static final Id PP_OUT = new Id(Domain.PP, "out");
  public static final Id PP_OUT_TYPE = new Id(Domain.PP, "out-type");
  public static final Id PP_STATE = new Id(Domain.PP, "state");
  public static final Id PP_INSTANCE_UUID = new Id(Domain.PP, "instanceUuid");
  public static final Id PP_ENVIRONMENT = new Id(Domain.PP, "environment");
  public static final Id PP_END_TIME = new Id(Domain.PP, "endTime");
  public static final Id PP_NODE_TIME = new Id(Domain.PP, "node_time");
  public static final Id PP_ERROR_COUNT = new Id(Domain.PP, "errorCount");
  public static final Id PP_ACTIVE_COUNT = new Id(Domain.PP, "activeCount");
  public static final Id PP_ENQUEUE_TIME = new Id(Domain.PP, "enqueueTime");
  public static final Id PP_PARTITION = new Id(Domain.PP, "partition");
  public static final Id PP_TRAVERSED_FLOWS = new Id(Domain.PP, "traversedFlows");
  public static final Id PP_NODE_STATUSES = new Id(Domain.PP, "nodeStatuses");
  public static final Id PP_DEBUG = new Id(Domain.PP, "debug");
  public static final Id PP_INDEX = new Id(Domain.PP, "index");
  public static final Id PP_EVENT_BUCKET_TIMESTAMPS = new Id(Domain.PP, "eventBucketTimestamps");
  public static final Id PP_MODEL_VERSION = new Id(Domain.PP, "modelVersion");
  public static final Id PP_CANCELED_BY = new Id(Domain.PP, "canceledBy");
  public static final Id PP_CANCELED_TIME = new Id(Domain.PP, "canceledTime");
  public static final Id PP_OUTER_ACTOR_END_TIME = new Id(Domain.PP, "outerActorEndTime");
  public static final Id PP_BULK_FILTER_ALLOWLIST = new Id(Domain.PP, "bulkFilterAllowlist");
  public static final Id PP_DATA_TYPE_EVOLUTION_MAP = new Id(Domain.PP, "dataTypeEvolutionMap");
  public static final Id TP_ID = new Id(Domain.TP, "id");
  public static final Id TP_START_TIME = new Id(Domain.TP, "startTime");
  public static final Id TP_OWNER = new Id(Domain.TP, "owner");
  public static final Id TP_NAME = new Id(Domain.TP, "name");
  public static final Id TP_DISPLAY_NAME = new Id(Domain.TP, "display");
  public static final Id TP_DESCRIPTION = new Id(Domain.TP, "description");
  public static final Id TP_PRIORITY = new Id(Domain.TP, "priority");
  public static final Id TP_ASSIGNEES = new Id(Domain.TP, "assignees");
  public static final Id TP_DEADLINE = new Id(Domain.TP, "deadline");
  public static final Id TP_INSTANCE_INDEX = new Id(Domain.TP, "instanceIndex");
  public static final Id TP_UUID = new Id(Domain.TP, "uuid");
  public static final Id TP_END_TIME = new Id(Domain.TP, "endTime");
  public static final Id TP_INSTANCE_UUID = new Id(Domain.TP, "instanceUuid");
  public static final Id TP_INCOMING_DEFINITION = new Id(Domain.TP, "incomingDefinition");
  public static final Id TP_INCOMING = new Id(Domain.TP, "incoming");
  public static final Id TP_STATUS = new Id(Domain.TP, "status");
  public static final Id TP_SUBPROCESS_UUID = new Id(Domain.TP, "subprocessUuid");
  public static final Id PM_ID = new Id(Domain.PM, "id");
  public static final Id PM_UUID = new Id(Domain.PM, "uuid");
  public static final Id PM_VERSION = new Id(Domain.PM, "version");
  public static final Id EP_NODE_ERROR = new Id(Domain.EP, "nodeError");
  /** The parameters passed as a whole (a map or dictionary) to an actor. */
  public static final Id BIND_PARAMS = new Id(Domain.BIND, "params");
  /** Whether a subprocess is started asynchronously. */
  public static final Id BIND_ASYNC = new Id(Domain.BIND, "async");
  /** The version of the start-process smart service that started a subprocess. */
  public static final Id BIND_SPSS_VERS = new Id(Domain.BIND, "spssVersion");
  public static final Id CT_LOGGED_IN_USER = new Id(Domain.CT, "loggedInUser");
  public static final Id CT_TZID = new Id(Domain.CT, "tzid");
  public static final Id CT_USER = new Id(Domain.CT, "user");
  public static final Id CT_UUID = new Id(Domain.CT, "uuid");

  private final Domain defaultDomain;
  private final String actorDefinitionUuid;
  private final Map<Id, IdInfo> idInfos;
  private final int statementCount;

  private StaticScope(Builder builder) {
    this.defaultDomain = builder.defaultDomain;
    this.actorDefinitionUuid = builder.actorDefinitionUuid;
    // The copy keeps declaration order for toExpressionString, and later declarations on the
    // builder do not change a scope already built.
    this.idInfos = Collections.unmodifiableMap(new LinkedHashMap<>(builder.idInfos));
    this.statementCount = builder.statementCount;
  }

  /** The domain of the names that the definition writes without one. */
  public Domain getDefaultDomain() {
    return defaultDomain;
  }

  public String getActorDefinitionUuid() {
    return actorDefinitionUuid;
  }

  public Set<Id> keys() {
    return idInfos.keySet();
  }

  public boolean containsKey(Id id) {
    return idInfos.containsKey(id);
  }

  public Optional<IdInfo> getOptionalIdInfo(Id id) {
    return Optional.ofNullable(idInfos.get(id));
  }

  /** The type the name is declared with (before any data type evolution); any type when it is not declared. */
  public Type<?> getDeclaredTypeWithoutDTE(Id id) {
    IdInfo idInfo = idInfos.get(id);
    return idInfo != null ? idInfo.getDeclaredType() : UNDECLARED_TYPE;
  }

  /** The annotations the name is declared with; none when it is not declared. */
  public AnnotationList getAnnotationList(Id id) {
    IdInfo idInfo = idInfos.get(id);
    return idInfo != null ? idInfo.getAnnotations() : AnnotationList.valueOf();
  }

  /** Whether the name is defined by the statement of the index or one before it (parameters at -1). */
  public boolean isIdDefinedBy(Id id, int statementIndex) {
    IdInfo idInfo = idInfos.get(id);
    // A name that is not declared is never defined. With definedAt 2, index 1 gives false and
    // index 2 gives true; a parameter (-1) is defined at every index from -1 on.
    return idInfo != null && idInfo.getDefinedAt() <= statementIndex;
  }

  public int getStatementCount() {
    return statementCount;
  }

  /**
   * The scope as a comment line: {@code // static scope: domain, count statements: @definedAt(i) @annotation
   * domain!name, ...}, which {@link Builder#fromExpressionString} reads back.
   */
  public String toExpressionString() {
    // For example, two declarations give "// static scope: <domain>, 5 statements: @definedAt(-1)
    // ... , @definedAt(3) ...".
    StringBuilder sb = new StringBuilder(EXPRESSION_PREFIX).append(defaultDomain.getDomainName()).append(", ")
        .append(statementCount).append(" statements: ");
    boolean first = true;
    for (IdInfo idInfo : idInfos.values()) {
      // Each entry carries its definedAt as an annotation so that the reader can restore it.
      sb.append(first ? "" : ", ").append('@').append(DEFINED_AT).append('(').append(idInfo.getDefinedAt()).append(") ")
          .append(idInfo.getAnnotations().toExpressionString(true)).append(idInfo.getId());
      first = false;
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    // declaredType is left out because it follows from the annotations. Map equality ignores
    // order, so two scopes with the same declarations in different orders are equal even though
    // their expression strings differ.
    return o instanceof StaticScope other && other.defaultDomain == defaultDomain
        && Objects.equals(other.actorDefinitionUuid, actorDefinitionUuid) && other.statementCount == statementCount
        && other.idInfos.equals(idInfos);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal scopes hash alike.
    return Objects.hash(defaultDomain, actorDefinitionUuid, statementCount, idInfos);
  }

  @Override
  public String toString() {
    return toExpressionString();
  }

  /** What the scope knows of a name: the statement that first defines it, its annotations and declared type. */
  public static final class IdInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Id id;
    private final int definedAt;
    private final AnnotationList annotations;
    private final Type<?> declaredType;

    IdInfo(Id id, int definedAt, AnnotationList annotations) {
      this.id = id;
      this.definedAt = definedAt;
      this.annotations = annotations;
      // Worked out once from the annotations; an undeclared or unknown type gives VARIANT.
      this.declaredType = Builder.typeDeclarationOfWithoutDTE(annotations, null);
    }

    public Id getId() {
      return id;
    }

    public int getDefinedAt() {
      return definedAt;
    }

    public AnnotationList getAnnotations() {
      return annotations;
    }

    public Type<?> getDeclaredType() {
      return declaredType;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof IdInfo other && other.id.equals(id) && other.definedAt == definedAt
          && other.annotations.equals(annotations);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, definedAt, annotations);
    }
  }

  /** Builds a scope: the names declared, in order; a name keeps its first declaration. */
  public static final class Builder {
    private final Domain defaultDomain;
    private final String actorDefinitionUuid;
    private final Map<Id, IdInfo> idInfos = new LinkedHashMap<>();
    private int statementCount;

    public Builder(Domain defaultDomain, String actorDefinitionUuid) {
      // A null domain falls back to PV, so names written without a domain always get a domain.
      this.defaultDomain = defaultDomain == null ? Domain.PV : defaultDomain;
      this.actorDefinitionUuid = actorDefinitionUuid;
    }

    /** Declares the name (in the default domain when written without one), defined by the statement of the index. */
    public Builder declare(Id id, AnnotationList annotations, int definedAt) {
      // A name written without a domain is stored under the default domain, and requalifying it
      // here keeps toExpressionString from writing an unqualified name.
      Id fullyQualifiedId = id.isDefaultDomain() ? new Id(defaultDomain, id.getOriginalKey()) : id;
      // The first declaration wins: a later one for the same name is ignored, even if it has
      // another definedAt or other annotations.
      idInfos.putIfAbsent(fullyQualifiedId,
          new IdInfo(fullyQualifiedId, definedAt, annotations == null ? AnnotationList.valueOf() : annotations));
      return this;
    }

    /**
     * Stays 0 if this is never called.
     */
    public Builder statementCount(int statementCount) {
      this.statementCount = statementCount;
      return this;
    }

    public StaticScope build() {
      return new StaticScope(this);
    }

    /**
     * The type that the annotations declare, {@code @type(typeId)} or {@code @type("{namespace}name")}; the
     * default type given (any type when none is) when they declare none or one that is not known.
     */
    public static Type<?> typeDeclarationOfWithoutDTE(AnnotationList annotations, Type<?> defaultType) {
      Type<?> fallback = defaultType != null ? defaultType : UNDECLARED_TYPE;
      Annotation typeAnnotation = annotations == null ? null
          : annotations.getAnnotationOrNull(ActorAnnotation.TYPE.getKey());
      Value<?> typeValue = typeAnnotation == null ? null : typeAnnotation.getAnnotation();
      // Covers both a missing @type and one whose value is null.
      if (Value.isNull(typeValue)) {
        return fallback;
      }
      Object storage = typeValue.getRuntimeValue().getValue();
      // A number is read as a type id. Anything else is read as "{namespace}name"; text without
      // braces becomes a local name with an empty namespace. A name that is not known falls back.
      Type<?> type = storage instanceof Number number ? Type.getType(number.intValue())
          : Type.getType(QName.valueOf(storage.toString()));
      return type != null ? type : fallback;
    }

    /**
     * The scope of the definition that {@link StaticScope#toExpressionString()} wrote, its declarations read by
     * the reader given (which reads {@code @annotation ... domain!name, ...} into names and their annotations).
     */
    public static StaticScope fromExpressionString(String actorDefinitionUuid, String text,
        java.util.function.Function<String, Map<Id, AnnotationList>> declarationReader) {
      // The text must begin with the prefix; only the prefix's length is skipped and it is not
      // checked. The prefix's own trailing space is trimmed, so the length matches the trimmed
      // text.
      String rest = text.trim().substring(EXPRESSION_PREFIX.trim().length()).trim();
      // The first comma ends the domain name. If the comma or " statements:" is missing, indexOf
      // gives -1 and substring throws; a count that is not a number makes parseInt throw.
      int comma = rest.indexOf(',');
      int colon = rest.indexOf(" statements:");
      Builder builder = new Builder(Domain.getDomain(rest.substring(0, comma).trim()), actorDefinitionUuid)
          .statementCount(Integer.parseInt(rest.substring(comma + 1, colon).trim()));
      String declarations = rest.substring(colon + " statements:".length()).trim();
      // With no declarations the reader is not called and the scope has no names.
      if (!declarations.isEmpty()) {
        // Names are declared in the order the reader's map returns them; duplicates keep their
        // first declaration.
        declarationReader.apply(declarations).forEach((id, annotations) -> {
          Annotation definedAt = annotations.getAnnotationOrNull(DEFINED_AT);
          builder.declare(id, annotations.without(DEFINED_AT),
              definedAt == null ? -1 : definedAt.getAnnotation().intValue());
        });
      }
      return builder.build();
    }
  }
}
