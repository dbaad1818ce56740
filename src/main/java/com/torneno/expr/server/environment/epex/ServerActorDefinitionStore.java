/*
 * Keeps actor definitions in two places: a concurrent in-memory map by uuid, which every lookup
 * checks first, and the driver, which holds each definition as a dictionary of text, map and
 * suffix. Deploying writes to the driver and then to the map. Reading a uuid not in the map
 * selects its dictionary, rebuilds the definition through read, and caches it. read interprets the
 * text's parent, children and static scope comment lines itself and hands the remaining code to
 * the shared parser under a lock on it.
 */
package com.torneno.expr.server.environment.epex;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.box.Box;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.ExpressionParser;
import com.torneno.expr.server.environment.epex.binding.StaticScope;
import com.torneno.expr.server.environment.epex.exceptions.InvalidActorDefinitionRuntimeException;
import com.torneno.expr.server.environment.epex.exec.ActorDefinition;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionFactory;
import com.torneno.expr.server.environment.epex.services.ActorDefinitionStore;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store of the actor definitions deployed to this server, kept on the driver of the actor definition
 * store: each definition under the key {@code <actorDefinitions>actor!uuid} as its expression text (as
 * {@code ActorDefinitionImpl.toExpressionString} writes it, with its comments: its parent, children and static
 * scope), its map and invocation suffix. A definition read back is parsed by the expression parser and made
 * by the actor definition factory, then kept in memory.
 */
public class ServerActorDefinitionStore implements ActorDefinitionStore {
  /**
   * Package-visible; also the scope whose keys getAllOuterActorDefinitionUuids lists.
   */
  static final String DEFINITIONS_SCOPE = "actorDefinitions";
  private static final String DEFINITION = "definition";
  private static final String MAP = "map";
  private static final String INVOCATION_SUFFIX = "invocationSuffix";
  private static final String COMMENT = "//";
  /**
   * read compares these prefixes trimmed, so stored lines need not carry the trailing space.
   */
  private static final String PARENT_COMMENT = "// parent defs: ";
  private static final String CHILDREN_COMMENT = "// children defs: ";
  private static final int MAX_DEFINITIONS = Integer.MAX_VALUE;

  private final Driver driver;
  private final ActorDefinitionFactory actorDefinitionFactory;
  private final ExpressionParser parser;
  /**
   * Entries are only ever added here, so a definition once loaded stays cached for the store's
   * life.
   */
  private final Map<String, ActorDefinition> definitions = new ConcurrentHashMap<>();

  public ServerActorDefinitionStore(Driver driver, ActorDefinitionFactory actorDefinitionFactory,
      ExpressionParser parser) {
    this.driver = Objects.requireNonNull(driver);
    this.actorDefinitionFactory = Objects.requireNonNull(actorDefinitionFactory);
    this.parser = Objects.requireNonNull(parser);
  }

  /** The annotations of their stored form (a list of annotation records); none for none. */
  public static AnnotationList valueOf(Record[] annotations) {
    return AnnotationList.fromStorageValue(annotations);
  }

  @Override
  public void deploy(ActorDefinition actorDefinition) {
    // A null map is stored as an empty dictionary and an absent suffix as a null string, which
    // read turns back into an empty dictionary and an empty Optional.
    ImmutableDictionary stored = ImmutableDictionary.of(
        DEFINITION, Type.STRING.valueOf(actorDefinition.toExpressionString(-1)),
        MAP, Type.MAP.valueOf(actorDefinition.getMap() != null ? actorDefinition.getMap() : ImmutableDictionary.empty()),
        INVOCATION_SUFFIX, Type.STRING.valueOf(actorDefinition.getInvocationSuffix().orElse(null)));
    // Writes the driver before the cache, so a write that throws leaves the cache as it was.
    driver.upsert(keyOf(actorDefinition.getUuid()), Type.MAP, stored);
    definitions.put(actorDefinition.getUuid(), actorDefinition);
  }

  /**
   * Deploys the definition of its text form, as {@link #deploy(ActorDefinition)} stores it (with its parent,
   * children and static scope comment lines; no map, no invocation suffix), and returns it.
   */
  public ActorDefinition deploy(String text) {
    // Passes null for the uuid; read takes the uuid from the parsed text instead.
    ActorDefinition actorDefinition = read(null, ImmutableDictionary.of(DEFINITION, Type.STRING.valueOf(text)));
    deploy(actorDefinition);
    return actorDefinition;
  }

  @Override
  public ActorDefinition getActorDefinition(String actorDefinitionUuid) {
    ActorDefinition actorDefinition = definitions.get(actorDefinitionUuid);
    if (actorDefinition != null) {
      return actorDefinition;
    }
    // On a cache miss two threads may both read and parse the same entry; the later put replaces
    // the earlier one.
    Box<ImmutableDictionary> stored = driver.select(keyOf(actorDefinitionUuid), Type.MAP);
    if (stored.isNullOrEmpty()) {
      return null;
    }
    actorDefinition = read(actorDefinitionUuid, stored.open());
    definitions.put(actorDefinitionUuid, actorDefinition);
    return actorDefinition;
  }

  @Override
  public Set<String> getAllOuterActorDefinitionUuids() {
    Set<String> uuids = new LinkedHashSet<>();
    // Loads each uuid through getActorDefinition, so listing also fills the cache; a definition
    // that fails to read throws and ends the listing.
    for (DataProtocolKey key : driver.queryAllKeysInScope(DEFINITIONS_SCOPE, MAX_DEFINITIONS)) {
      String uuid = key.getId().getOriginalKey();
      ActorDefinition actorDefinition = getActorDefinition(uuid);
      // The LinkedHashSet keeps the driver's key order and drops repeated uuids.
      if (actorDefinition != null && actorDefinition.isOuter()) {
        uuids.add(uuid);
      }
    }
    return uuids;
  }

  private static DataProtocolKey keyOf(String actorDefinitionUuid) {
    return DataProtocolKey.empty().setScope(DEFINITIONS_SCOPE).setBase(new Id(Domain.ACTOR, actorDefinitionUuid));
  }

  /** The definition of its stored form: its text's comment lines read here, the rest by the parser. */
  private ActorDefinition read(String actorDefinitionUuid, ImmutableDictionary stored) {
    String text = (String) stored.get(DEFINITION).getValue();
    String parent = null;
    String[] children = new String[0];
    String staticScopeLine = null;
    StringBuilder definitionText = new StringBuilder();
    // A limit of -1 keeps trailing empty strings, so trailing blank lines reach the parser too.
    for (String line : text.split("\n", -1)) {
      String trimmed = line.trim();
      // Prefixes are compared trimmed, so indented comment lines are recognised; these checks come
      // before the generic comment check, which would otherwise drop these lines.
      if (trimmed.startsWith(PARENT_COMMENT.trim())) {
        parent = trimmed.substring(PARENT_COMMENT.trim().length()).trim();
      } else if (trimmed.startsWith(CHILDREN_COMMENT.trim())) {
        String list = trimmed.substring(CHILDREN_COMMENT.trim().length()).trim();
        // Drops the first and last characters of the list, then splits. For example "[u1, u2]"
        // gives "u1, u2", then {"u1", "u2"}; "[]" gives "", one empty string, filtered to an empty
        // array.
        children = Arrays.stream(list.substring(1, list.length() - 1).split(","))
            .map(String::trim).filter(uuid -> !uuid.isEmpty()).toArray(String[]::new);
      } else if (trimmed.startsWith(StaticScope.EXPRESSION_PREFIX.trim())) {
        // If several static scope lines appear, the last one wins.
        staticScopeLine = trimmed;
      } else if (!trimmed.startsWith(COMMENT)) {
        // Other comment lines are dropped; code lines are kept untrimmed.
        definitionText.append(line).append('\n');
      }
    }
    try {
      ExpressionParser.ActorDefinitionSource source;
      StaticScope staticScope;
      // The parser is shared, so parsing and static scope building, which calls back into it
      // through parseDeclarations, run while holding its lock.
      synchronized (parser) {
        source = parser.parseActorDefinition(definitionText.toString());
        // The parsed id replaces the uuid argument, which is null when called from deploy(String);
        // errors from here on report the parsed id.
        actorDefinitionUuid = source.id().getOriginalKey();
        // With no static scope line, a scope built from only the PV domain and the uuid is used.
        staticScope = staticScopeLine == null ? new StaticScope.Builder(Domain.PV, actorDefinitionUuid).build()
            : StaticScope.Builder.fromExpressionString(actorDefinitionUuid, staticScopeLine, this::parseDeclarations);
      }
      Value suffix = stored.get(INVOCATION_SUFFIX);
      Value map = stored.get(MAP);
      // Null suffix and map values become an empty Optional and an empty dictionary, matching how
      // deploy stored them.
      return actorDefinitionFactory.createActorDefinition(
          actorDefinitionUuid,
          source.annotations(),
          parent,
          children,
          source.parameters().toArray(new Id[0]),
          source.parameterAnnotations().toArray(new AnnotationList[0]),
          source.statementsTerminated(),
          source.statements().toArray(new Tree[0]),
          staticScope,
          Value.isNull(suffix) ? Optional.empty() : Optional.of((String) suffix.getValue()),
          Value.isNull(map) ? ImmutableDictionary.empty() : (ImmutableDictionary) map.getRuntimeValue().getValue());
    } catch (ScriptException | RuntimeException e) {
      // Wraps parser and runtime failures raised inside the try with the uuid known at that point;
      // failures while splitting comment lines, before the try, propagate unwrapped.
      throw new InvalidActorDefinitionRuntimeException(actorDefinitionUuid, e);
    }
  }

  private Map<Id, AnnotationList> parseDeclarations(String declarations) {
    try {
      return parser.parseDeclarations(declarations);
    } catch (ScriptException e) {
      // Turns the checked parse error into an unchecked one so this method fits the callback
      // StaticScope.Builder takes; read's catch then wraps it.
      throw new IllegalArgumentException("Cannot read the static scope declarations " + declarations, e);
    }
  }
}
