/*
 * Turns expression text into evaluable trees by recursive descent. Each public entry resets the
 * shared text and position, calls a private reader, and rejects whatever is left after trailing
 * space. The readers move pos forward, and peek, accept and expect skip whitespace first, so
 * spaces may stand between any tokens. Literals, lists, field selections, reaction calls, binding
 * references and actor requests become the nested Tree classes defined here, plain calls become
 * TreeEvaluable trees, and #"..." references come from the first resolver that knows them. Because
 * text and pos are fields, one parser instance handles one parse at a time.
 */
package com.torneno.expr.server;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.AssignOperator;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.TreeEvaluable;
import com.torneno.expr.lor.LiteralObjectReferenceResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the expression language as far as the server's jobs need: text in double quotes (a
 * doubled quote stands for one), numbers, true, false and null, lists {a, b}, and calls
 * fn!name(...), a!name(...) and name(...) with positional and keyword (name: value) arguments,
 * and literal object references #"..." in their stored or id (domain!key) form, resolved by the
 * resolvers given; a reference that allows it may be called, #"..."(args), and a keyword may
 * itself be a reference (#"...": value). For EPEx actors' statements ({@link #parseStatement}) it
 * also reads names of a process's domains ({@code pv!name}, {@code tp!name}, ...) as references to
 * their bound values, calls {@code actor!uuid(...)}, {@code process!name(...)} and {@code action!uuid(...)}
 * as actor requests, and assignments {@code @annotation(key: value) pv!name[index]: value} ({@code <<}
 * appends).
 */
public class ExpressionParser {
  /**
   * Tried in the collection's iteration order; the first non-null answer wins, for the stored form
   * and then for the id form.
   */
  private final Collection<LiteralObjectReferenceResolver> resolvers;
  /**
   * Keyed by each reaction's key in lower case, in insertion order; a later reaction with the same
   * lowered key replaces an earlier one.
   */
  private final Map<String, ContextDependentReactionFunction> reactions = new LinkedHashMap<>();
  /**
   * The text under parse and the index of its next unread character; every reader moves pos
   * forward, and source(start) takes the text from a start up to pos.
   */
  private String text;
  private int pos;

  public ExpressionParser(Collection<LiteralObjectReferenceResolver> resolvers) {
    this.resolvers = resolvers;
  }

  /** A parser whose calls named by a reaction's key (in any case, as names are) activate the reaction. */
  public ExpressionParser(Collection<LiteralObjectReferenceResolver> resolvers,
      Collection<ContextDependentReactionFunction> reactions) {
    this(resolvers);
    // Keys are lowered with Locale.ROOT so the stored key does not depend on the default locale.
    reactions.forEach(reaction -> this.reactions.put(reaction.getKey().toLowerCase(Locale.ROOT), reaction));
  }

  public Tree parse(String expression) throws ScriptException {
    // Resetting both fields lets one parser be reused for many expressions, one after another.
    text = expression;
    pos = 0;
    Tree tree = parseExpression();
    skipSpace();
    // Text left after the expression is an error, not ignored: for "f(1))" the call f(1) is read
    // and the last ')' is reported.
    if (pos < text.length()) {
      throw error("unexpected '" + text.charAt(pos) + "'");
    }
    return tree;
  }

  /** Parses an actor's statement: an assignment, or an expression, either after its annotations. */
  public Tree parseStatement(String statement) throws ScriptException {
    text = statement;
    pos = 0;
    Tree tree = statement();
    skipSpace();
    if (pos < text.length()) {
      throw error("unexpected '" + text.charAt(pos) + "'");
    }
    return tree;
  }

  /** An actor definition as the parser reads it back (see {@link #parseActorDefinition}). */
  public record ActorDefinitionSource(AnnotationList annotations, Id id, List<Id> parameters,
      List<AnnotationList> parameterAnnotations, List<Tree> statements, boolean statementsTerminated) {}

  /**
   * Parses an actor definition as {@code ActorDefinitionImpl.toExpressionString} writes it, without its
   * comment lines: {@code @annotation ... actor!uuid(@annotation domain!name, ...):{statement; ...}}. The
   * statements are separated by ';', and a last ';' marks a list of statements.
   */
  public ActorDefinitionSource parseActorDefinition(String definition) throws ScriptException {
    text = definition;
    pos = 0;
    skipSpace();
    AnnotationList annotations = parseAnnotations();
    Id id = new Id(readDeclaredName());
    expect('(');
    // An empty "()" is checked first because declarations() demands at least one name.
    Map<Id, AnnotationList> parameters = peek(')') ? new LinkedHashMap<>() : declarations();
    expect(')');
    expect(':');
    expect('{');
    List<Tree> statements = new ArrayList<>();
    boolean terminated = false;
    // The loop ends on '}' either at once (no statements, terminated stays false) or after a
    // trailing ';'. Example: {a; b;} reads a, ';', b, ';', then '}' ends it with terminated true;
    // {a; b} reads b, finds no ';', demands '}' and leaves terminated false.
    while (!accept('}')) {
      statements.add(statement());
      terminated = accept(';');
      if (!terminated) {
        expect('}');
        break;
      }
    }
    skipSpace();
    if (pos < text.length()) {
      throw error("unexpected '" + text.charAt(pos) + "'");
    }
    // A LinkedHashMap gives keys and values in declaration order, so the parameters and their
    // annotations stay aligned index by index.
    return new ActorDefinitionSource(annotations, id, new ArrayList<>(parameters.keySet()),
        new ArrayList<>(parameters.values()), statements, terminated);
  }

  /**
   * Parses declarations separated by ',', each a name ({@code domain!name}) after its annotations, as an actor
   * definition writes its parameters.
   */
  public Map<Id, AnnotationList> parseDeclarations(String declarations) throws ScriptException {
    text = declarations;
    pos = 0;
    Map<Id, AnnotationList> parsed = declarations();
    skipSpace();
    if (pos < text.length()) {
      throw error("unexpected '" + text.charAt(pos) + "'");
    }
    return parsed;
  }

  /**
   * At least one declaration is read; a repeated id keeps its first place in the map with the
   * annotations of its last occurrence.
   */
  private Map<Id, AnnotationList> declarations() throws ScriptException {
    Map<Id, AnnotationList> declarations = new LinkedHashMap<>();
    do {
      skipSpace();
      AnnotationList annotations = parseAnnotations();
      declarations.put(new Id(readDeclaredName()), annotations);
    } while (accept(','));
    return declarations;
  }

  /** A declared name, {@code domain!key}, its key also holding '-', '.' and '@' (an actor's version suffix). */
  private String readDeclaredName() throws ScriptException {
    skipSpace();
    int start = pos;
    // '!' is among the accepted characters, so a whole domain!key such as actor!a1-b2@3 is read as
    // one string and handed to Id.
    while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.@!".indexOf(text.charAt(pos)) >= 0)) {
      pos++;
    }
    // An empty run, for example at '(' or at the end of the text, means the name is missing.
    if (start == pos) {
      throw error("a name is missing");
    }
    return text.substring(start, pos);
  }

  /** A statement at the current position, after its annotations. */
  private Tree statement() throws ScriptException {
    skipSpace();
    // start is taken before the annotations so an assignment's source covers them; mark, after
    // them, is where a non-assignment is read again from.
    int start = pos;
    AnnotationList annotations = parseAnnotations();
    skipSpace();
    int mark = pos;
    Tree tree = null;
    // Only a known domain other than SYS followed by '!' can begin an assignment target; anything
    // else goes to the expression path.
    if (pos < text.length() && Character.isLetter(text.charAt(pos))) {
      Domain domain = Domain.getDomain(readName());
      if (domain != null && domain != Domain.SYS && accept('!')) {
        Id variable = new Id(domain, readName());
        List<Tree> indices = new ArrayList<>();
        // Each [index] is a full expression, so pv!list[1][2] gives two indices in order.
        while (accept('[')) {
          indices.add(parseExpression());
          expect(']');
        }
        skipSpace();
        // '<<' is tested before ':'; with neither, for example pv!x followed by '.', no assignment
        // is built and the text is read again as an expression.
        Lex.Token operator = text.startsWith("<<", pos) ? Lex.Token.ASSIGN_CONCAT
            : text.startsWith(":", pos) ? Lex.Token.ASSIGN : null;
        if (operator != null) {
          // Skips the two characters of '<<' or the one of ':'.
          pos += operator == Lex.Token.ASSIGN_CONCAT ? 2 : 1;
          Tree value = parseExpression();
          tree = new AssignOperator(source(start), annotations, variable, operator, value, indices.toArray(new Tree[0]));
        }
      }
    }
    if (tree == null) {
      // Rewinds to just after the annotations, undoing the names and indices read while trying the
      // assignment form.
      pos = mark;
      tree = parseExpression();
    }
    return tree;
  }

  /** Annotations {@code @key}, {@code @key(value)} or {@code @key(name: value, ...)}, of literal values. */
  private AnnotationList parseAnnotations() throws ScriptException {
    List<Annotation> annotations = new ArrayList<>();
    // accept skips spaces, so annotations may be separated by whitespace; the loop stops at the
    // first character that is not '@'.
    while (accept('@')) {
      String key = readName();
      Map<String, Value> values = new LinkedHashMap<>();
      if (peek('(')) {
        Args args = parseArgs();
        for (int i = 0; i < args.getTrees().length; i++) {
          // Positional values are stored under Annotation.DEFAULT_VALUE_KEY and named ones under
          // their keyword.
          String name = args.getKeywords()[i] == null ? Annotation.DEFAULT_VALUE_KEY : args.getKeywords()[i];
          // Each value is evaluated at parse time with a null context, so an argument has to be
          // computable without a session or bindings, as literals and lists of them are.
          values.put(name, args.getTrees()[i].eval(EvalPath.init(), null));
        }
      }
      annotations.add(new Annotation(key, ImmutableDictionary.of(values)));
      skipSpace();
    }
    return AnnotationList.of(annotations.toArray(new Annotation[0]));
  }

  /** A value, then the fields selected from it: {@code value.field...}. */
  private Tree parseExpression() throws ScriptException {
    skipSpace();
    int start = pos;
    Tree tree = parseValue();
    // Selections chain to the left: a.b.c becomes the selection of c from the selection of b from
    // a.
    while (accept('.')) {
      String field = readName();
      tree = new FieldSelection(source(start), tree, field);
    }
    return tree;
  }

  private Tree parseValue() throws ScriptException {
    skipSpace();
    int start = pos;
    // Reached at the end of the text, for example after the ':' of "f(x:".
    if (pos >= text.length()) {
      throw error("an expression is missing");
    }
    char c = text.charAt(pos);
    if (c == '"') {
      return new Literal(source(start), Type.STRING.valueOf(readString()));
    }
    if (c == '{') {
      pos++;
      List<Tree> items = new ArrayList<>();
      skipSpace();
      // An empty {} gives a list with no items; otherwise items are separated by ',' and must end
      // with '}'.
      if (!accept('}')) {
        do {
          items.add(parseExpression());
        } while (accept(','));
        expect('}');
      }
      return new ListTree(source(start), items.toArray(new Tree[0]));
    }
    // A leading '-' or '.' also comes here, so -x is no negation: parseNumber takes only '-' and
    // fails with "not a number: -".
    if (c == '-' || Character.isDigit(c) || c == '.') {
      return parseNumber(start);
    }
    if (c == '#') {
      return parseLiteralObjectReference(start);
    }
    if (Character.isLetter(c) || c == '_') {
      String name = readName();
      // Domains and the literal words are matched on lower, while the name passed on keeps its
      // written case.
      String lower = name.toLowerCase(Locale.ROOT);
      if (accept('!')) {
        Domain domain = Domain.getDomain(lower);
        // Actor, process and action calls read a name that may hold hyphens, such as a uuid, and
        // must be followed by arguments.
        if (domain == Domain.ACTOR || domain == Domain.PROCESS || domain == Domain.ACTION) {
          name = readActorName();
          Args args = parseArgs();
          return new ActorRequestTree(source(start), domain, name, args);
        }
        // For any other prefix only the part after '!' is kept: fn!sum(1, 2) and a!sum(1, 2) both
        // become a call of sum in the SYS domain.
        name = readName();
        // A known domain other than SYS without '(' reads a bound value, as pv!count does; an
        // unknown prefix without '(' fails in parseArgs with "expected '('".
        if (domain != null && domain != Domain.SYS && !peek('(')) {
          return new BindingReference(source(start), new Id(domain, name));
        }
      } else if (!peek('(')) {
        // A bare name not followed by '(' must be one of the three literal words, in any case
        // (TRUE and Null work too).
        switch (lower) {
          case "true":
            return new Literal(source(start), Value.TRUE);
          case "false":
            return new Literal(source(start), Value.FALSE);
          case "null":
            return new Literal(source(start), Type.NULL.nullValue());
          default:
            throw error("unknown name " + name);
        }
      }
      // Reached by bare names followed by '(' and by prefixed names that are neither actor
      // requests nor binding references.
      return parseCall(start, new Id(Domain.SYS, name));
    }
    throw error("unexpected '" + c + "'");
  }

  private Tree parseCall(int start, Id id) throws ScriptException {
    Args args = parseArgs();
    // A reaction takes precedence over a function of the same name; it receives only the argument
    // trees, so keywords are not passed on.
    ContextDependentReactionFunction reaction = reactions.get(id.getKey());
    if (reaction != null) {
      return new ReactionCall(source(start), reaction, args.getTrees());
    }
    return new TreeEvaluable(null, null, source(start), id, args);
  }

  private Tree parseLiteralObjectReference(int start) throws ScriptException {
    pos++;
    // '#' must be followed directly by a quote; no space is skipped here.
    if (pos >= text.length() || text.charAt(pos) != '"') {
      throw error("expected '\"' after '#'");
    }
    String reference = readString();
    // The source is taken before any arguments are read, so it and its error messages show only
    // the #"..." part.
    TokenText source = source(start);
    LiteralObjectReference resolved = resolve(source, reference);
    if (resolved == null) {
      throw error("unknown literal object reference " + source);
    }
    if (!peek('(')) {
      return resolved;
    }
    // Only a reference that allows construction may take arguments; any other raises "cannot be
    // called" at parse time.
    if (!resolved.allowsConstruction()) {
      throw error(source + " cannot be called");
    }
    return resolved.buildInvocation(parseArgs());
  }

  /** The reference of the stored form, else of the id form domain!key, from the first resolver that knows it. */
  private LiteralObjectReference resolve(TokenText source, String reference) {
    // Every resolver is asked about the stored form before any is asked about the id form, so a
    // stored-form match in a later resolver beats an id-form match in an earlier one.
    for (LiteralObjectReferenceResolver resolver : resolvers) {
      LiteralObjectReference resolved = resolver.resolveFromStoredForm(source, reference);
      if (resolved != null) {
        return resolved;
      }
    }
    // bang > 0 needs at least one character before '!': for pv!x the prefix pv is looked up as a
    // domain and x becomes the key; a leading '!' or an unknown prefix skips the id-form lookup
    // and null comes back.
    int bang = reference.indexOf('!');
    Domain domain = bang > 0 ? Domain.getDomain(reference.substring(0, bang)) : null;
    if (domain != null) {
      Id id = new Id(domain, reference.substring(bang + 1));
      for (LiteralObjectReferenceResolver resolver : resolvers) {
        LiteralObjectReference resolved = resolver.resolveFromIdForm(source, id);
        if (resolved != null) {
          return resolved;
        }
      }
    }
    return null;
  }

  private Args parseArgs() throws ScriptException {
    expect('(');
    List<Tree> trees = new ArrayList<>();
    List<String> keywords = new ArrayList<>();
    skipSpace();
    if (!accept(')')) {
      do {
        skipSpace();
        int mark = pos;
        String keyword = null;
        // A keyword candidate is a name, optionally name!name, or a quoted #"..." reference; it
        // counts as a keyword only when ':' follows.
        if (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) {
          keyword = readName();
          if (pos < text.length() && text.charAt(pos) == '!') {
            pos++;
            keyword = keyword + "!" + readName();
          }
        } else if (text.startsWith("#\"", pos)) {
          // Skips '#'; readString then skips the opening quote itself, so the keyword holds the
          // text between the quotes.
          pos++;
          keyword = readString();
        }
        if (keyword != null) {
          skipSpace();
          // Without ':' the candidate was the start of a value, as f is in g(f(1)), so pos goes
          // back to mark and the whole argument is read as an expression.
          if (!accept(':')) {
            keyword = null;
            pos = mark;
          }
        }
        // keywords stays as long as trees, with null for each positional argument: f(x: 1, 2)
        // gives keywords [x, null].
        keywords.add(keyword);
        trees.add(parseExpression());
      } while (accept(','));
      expect(')');
    }
    return new Args(trees.toArray(new Tree[0]), keywords.toArray(new String[0]));
  }

  private Tree parseNumber(int start) throws ScriptException {
    // The text taken is an optional '-' and then any run of digits and dots, checked by
    // Double.parseDouble; no exponent is read, so 1e5 stops at e and fails as unexpected text.
    if (text.charAt(pos) == '-') {
      pos++;
    }
    while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
      pos++;
    }
    String number = text.substring(start, pos);
    try {
      // a whole number past the integers' range is read as a decimal
      double value = Double.parseDouble(number);
      // Example: 3000000000 parses to 3.0E9, its int cast saturates at 2147483647, the two differ
      // and it becomes a decimal; 42 stays an integer, and 42.0 is a decimal because it holds '.'.
      return new Literal(source(start), number.contains(".") || value != (int) value
          ? Type.DOUBLE.valueOf(value)
          : Type.INTEGER.valueOf((int) value));
    } catch (NumberFormatException e) {
      throw error("not a number: " + number);
    }
  }

  private String readString() throws ScriptException {
    StringBuilder sb = new StringBuilder();
    // Precondition: pos is at the opening quote, which this step skips.
    pos++;
    while (true) {
      if (pos >= text.length()) {
        throw error("a text is not closed by a double quote");
      }
      char c = text.charAt(pos++);
      if (c == '"') {
        // A doubled quote stands for one: "a""b" gives a"b, as the second quote is consumed here
        // and the first appended below.
        if (pos < text.length() && text.charAt(pos) == '"') {
          pos++;
        } else {
          return sb.toString();
        }
      }
      sb.append(c);
    }
  }

  /** An actor's name after its domain: a uuid (with hyphens) or a system process's name. */
  private String readActorName() {
    // Unlike readName it also takes '-'; it may return an empty name, and the parseArgs that
    // follows still demands '('.
    int start = pos;
    while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
        || text.charAt(pos) == '-')) {
      pos++;
    }
    return text.substring(start, pos);
  }

  private String readName() {
    // Reads letters, digits and '_' from pos without skipping space first; an empty string comes
    // back when there are none.
    int start = pos;
    while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
      pos++;
    }
    return text.substring(start, pos);
  }

  private void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  /**
   * peek, accept and expect all skip whitespace first, so their callers need not.
   */
  private boolean peek(char c) {
    skipSpace();
    return pos < text.length() && text.charAt(pos) == c;
  }

  private boolean accept(char c) {
    if (peek(c)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(char c) throws ScriptException {
    if (!accept(c)) {
      throw error("expected '" + c + "'");
    }
  }

  private TokenText source(int start) {
    return new TokenText(text.substring(start, pos), 1);
  }

  private ScriptException error(String detail) {
    // Positions in messages are 1-based: an error at the first character reports position 1.
    return new ScriptException("Could not parse the expression at position " + (pos + 1) + ": " + detail);
  }

  /** A value written in the expression. */
  private static class Literal extends Tree {
    /**
     * Fixed at parse time; the literal has no children, so eval ignores body.
     */
    private final Value value;

    Literal(TokenText source, Value value) {
      super(null, null, source, new Tree[0]);
      this.value = value;
    }

    /**
     * Copy for withCastType: keeps the value and lets Tree take the new cast type.
     */
    private Literal(Literal copy, Type castType) {
      super(copy, castType);
      this.value = copy.value;
    }

    @Override
    public Tree withCastType(Type castType) {
      return sameCastType(castType) ? this : new Literal(this, castType);
    }

    @Override
    public Tree withChildren(Tree[] body) {
      // There are no children to replace, so the same tree is returned.
      return this;
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
      return value;
    }
  }

  /** A field of a dictionary: {@code value.field}, null when it has none. */
  private static class FieldSelection extends Tree {
    private final String field;

    FieldSelection(TokenText source, Tree value, String field) {
      super(null, null, source, new Tree[] {value});
      this.field = field;
    }

    private FieldSelection(FieldSelection copy, Type castType) {
      super(copy, castType);
      this.field = copy.field;
    }

    private FieldSelection(FieldSelection copy, Tree[] body) {
      super(copy, body);
      this.field = copy.field;
    }

    @Override
    public Tree withCastType(Type castType) {
      return sameCastType(castType) ? this : new FieldSelection(this, castType);
    }

    @Override
    public Tree withChildren(Tree[] body) {
      return new FieldSelection(this, body);
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
      // body[0] holds the evaluated value beneath; its runtime value must be a dictionary, and
      // anything else fails the cast with a ClassCastException.
      ImmutableDictionary dictionary = (ImmutableDictionary) body[0].getRuntimeValue().getValue();
      Value selected = dictionary == null ? null : dictionary.get(field);
      // A null dictionary or a missing field gives a typed null rather than Java null.
      return selected == null ? Type.NULL.nullValue() : selected;
    }
  }

  /** A list {a, b}: a list of the items' type when they share one, else a list of variants. */
  private static class ListTree extends Tree {
    ListTree(TokenText source, Tree[] items) {
      super(null, null, source, items);
    }

    private ListTree(ListTree copy, Type castType) {
      super(copy, castType);
    }

    private ListTree(ListTree copy, Tree[] body) {
      super(copy, body);
    }

    @Override
    public Tree withCastType(Type castType) {
      return sameCastType(castType) ? this : new ListTree(this, castType);
    }

    @Override
    public Tree withChildren(Tree[] body) {
      return new ListTree(this, body);
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
      // Example: {1, 2} keeps INTEGER and becomes a list of integers; {1, "a"} and {{1}, {2}}
      // (list items) lose the type, and {} starts with none, so these become lists of variants.
      Type type = body.length == 0 ? null : body[0].getType();
      for (Value item : body) {
        // The type survives only if every item has the very same type object and it is not itself
        // a list type; once lost it stays null.
        type = item.getType() == type && !type.isListType() ? type : null;
      }
      Type listType = type == null || type.listOf() == null ? Type.LIST_OF_VARIANT : type.listOf();
      // Items are wrapped as variants and then cast to the chosen list type, with the session when
      // there is a context and null otherwise, as in annotation values.
      Value items = Type.LIST_OF_VARIANT.valueOf(Arrays.stream(body).map(Variant::new).toArray(Variant[]::new));
      return listType.cast(items, context == null ? null : context.getSession());
    }
  }

  /** A call of a reaction by its key: activates the reaction with the arguments' values. */
  private static class ReactionCall extends Tree implements ReactionTree {
    private final ContextDependentReactionFunction reaction;

    ReactionCall(TokenText source, ContextDependentReactionFunction reaction, Tree[] args) {
      super(null, null, source, args);
      this.reaction = reaction;
    }

    private ReactionCall(ReactionCall copy, Type castType) {
      super(copy, castType);
      this.reaction = copy.reaction;
    }

    private ReactionCall(ReactionCall copy, Tree[] body) {
      super(copy, body);
      this.reaction = copy.reaction;
    }

    @Override
    public Tree withCastType(Type castType) {
      return sameCastType(castType) ? this : new ReactionCall(this, castType);
    }

    @Override
    public Tree withChildren(Tree[] body) {
      return new ReactionCall(this, body);
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
      // The arguments arrive already evaluated in body, in their written order, together with the
      // live context.
      return reaction.activate(body, context);
    }
  }

  /** A name of a process's domain, {@code pv!name}: its value in the evaluation's bindings, or null. */
  private static class BindingReference extends Tree {
    private final Id id;

    BindingReference(TokenText source, Id id) {
      super(null, null, source, new Tree[0]);
      this.id = id;
    }

    private BindingReference(BindingReference copy, Type castType) {
      super(copy, castType);
      this.id = copy.id;
    }

    @Override
    public Tree withCastType(Type castType) {
      return sameCastType(castType) ? this : new BindingReference(this, castType);
    }

    @Override
    public Tree withChildren(Tree[] body) {
      return this;
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
      // Looks the id up in the context's bindings, so eval needs a context; missing bindings or a
      // missing value give a typed null.
      Value value = context.getBindings() == null ? null : context.getBindings().getLocal(id, false);
      return value == null ? Type.NULL.nullValue() : value;
    }
  }

  /**
   * A call of an actor, {@code actor!uuid(pv!name: value, ...)}: the request to run it, an actor request
   * record of its parameters (by their names with domain), its domain and the version suffix of the
   * actor that evaluates it.
   */
  private static class ActorRequestTree extends Tree {
    private final Domain domain;
    private final String name;
    /**
     * Aligned with the children: null where an argument was positional.
     */
    private final String[] keywords;

    ActorRequestTree(TokenText source, Domain domain, String name, Args args) {
      super(null, null, source, args.getTrees());
      this.domain = domain;
      this.name = name;
      this.keywords = args.getKeywords();
    }

    private ActorRequestTree(ActorRequestTree copy, Type castType) {
      super(copy, castType);
      this.domain = copy.domain;
      this.name = copy.name;
      this.keywords = copy.keywords;
    }

    private ActorRequestTree(ActorRequestTree copy, Tree[] body) {
      super(copy, body);
      this.domain = copy.domain;
      this.name = copy.name;
      this.keywords = copy.keywords;
    }

    @Override
    public Tree withCastType(Type castType) {
      return sameCastType(castType) ? this : new ActorRequestTree(this, castType);
    }

    @Override
    public Tree withChildren(Tree[] body) {
      return new ActorRequestTree(this, body);
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
      Map<String, Value> params = new LinkedHashMap<>();
      for (int i = 0; i < body.length; i++) {
        // The parser accepts positional arguments, but they fail here, at evaluation: actor!x(1)
        // raises "must be named".
        if (keywords[i] == null) {
          throw new ScriptException("The parameters of " + this + " must be named");
        }
        // Keys are the keywords as Id writes them back; a repeated name keeps the last value.
        params.put(new Id(keywords[i]).toString(), body[i]);
      }
      // The suffix comes from the evaluating context, which must not be null, so the same tree
      // yields requests for whichever actor evaluates it.
      String suffix = context.getActorInvocationSuffix();
      // The array is positional and follows the field order of the ACTOR_REQUEST type: an empty
      // record list, the name, the parameters, the domain's name and the suffix.
      return Type.ACTOR_REQUEST.valueOf(new Record(Type.ACTOR_REQUEST, new Object[] {new Record[0], name,
          ImmutableDictionary.of(params), domain.getDomainName(), suffix}));
    }
  }
}
