package com.torneno.expr.server;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.TreeEvaluable;
import com.torneno.expr.lor.LiteralObjectReferenceResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Parses the expression language as far as the server's jobs need: text in double quotes (a
 * doubled quote stands for one), numbers, true, false and null, lists {a, b}, and calls
 * fn!name(...), a!name(...) and name(...) with positional and keyword (name: value) arguments,
 * and literal object references #"..." in their stored or id (domain!key) form, resolved by the
 * resolvers given; a reference that allows it may be called, #"..."(args), and a keyword may
 * itself be a reference (#"...": value).
 */
public class ExpressionParser {
  private final Collection<LiteralObjectReferenceResolver> resolvers;
  private String text;
  private int pos;

  public ExpressionParser(Collection<LiteralObjectReferenceResolver> resolvers) {
    this.resolvers = resolvers;
  }

  public Tree parse(String expression) throws ScriptException {
    text = expression;
    pos = 0;
    Tree tree = parseExpression();
    skipSpace();
    if (pos < text.length()) {
      throw error("unexpected '" + text.charAt(pos) + "'");
    }
    return tree;
  }

  private Tree parseExpression() throws ScriptException {
    skipSpace();
    int start = pos;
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
      if (!accept('}')) {
        do {
          items.add(parseExpression());
        } while (accept(','));
        expect('}');
      }
      return new ListTree(source(start), items.toArray(new Tree[0]));
    }
    if (c == '-' || Character.isDigit(c) || c == '.') {
      return parseNumber(start);
    }
    if (c == '#') {
      return parseLiteralObjectReference(start);
    }
    if (Character.isLetter(c) || c == '_') {
      String name = readName();
      String lower = name.toLowerCase(Locale.ROOT);
      if (accept('!')) {
        name = readName();
      } else if (!peek('(')) {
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
      return parseCall(start, new Id(Domain.SYS, name));
    }
    throw error("unexpected '" + c + "'");
  }

  private Tree parseCall(int start, Id id) throws ScriptException {
    Args args = parseArgs();
    return new TreeEvaluable(null, null, source(start), id, args);
  }

  private Tree parseLiteralObjectReference(int start) throws ScriptException {
    pos++;
    if (pos >= text.length() || text.charAt(pos) != '"') {
      throw error("expected '\"' after '#'");
    }
    String reference = readString();
    TokenText source = source(start);
    LiteralObjectReference resolved = resolve(source, reference);
    if (resolved == null) {
      throw error("unknown literal object reference " + source);
    }
    if (!peek('(')) {
      return resolved;
    }
    if (!resolved.allowsConstruction()) {
      throw error(source + " cannot be called");
    }
    return resolved.buildInvocation(parseArgs());
  }

  /** The reference of the stored form, else of the id form domain!key, from the first resolver that knows it. */
  private LiteralObjectReference resolve(TokenText source, String reference) {
    for (LiteralObjectReferenceResolver resolver : resolvers) {
      LiteralObjectReference resolved = resolver.resolveFromStoredForm(source, reference);
      if (resolved != null) {
        return resolved;
      }
    }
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
        if (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) {
          keyword = readName();
        } else if (text.startsWith("#\"", pos)) {
          pos++;
          keyword = readString();
        }
        if (keyword != null) {
          skipSpace();
          if (!accept(':')) {
            keyword = null;
            pos = mark;
          }
        }
        keywords.add(keyword);
        trees.add(parseExpression());
      } while (accept(','));
      expect(')');
    }
    return new Args(trees.toArray(new Tree[0]), keywords.toArray(new String[0]));
  }

  private Tree parseNumber(int start) throws ScriptException {
    if (text.charAt(pos) == '-') {
      pos++;
    }
    while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
      pos++;
    }
    String number = text.substring(start, pos);
    try {
      return new Literal(source(start), number.contains(".")
          ? Type.DOUBLE.valueOf(Double.parseDouble(number))
          : Type.INTEGER.valueOf(Integer.parseInt(number)));
    } catch (NumberFormatException e) {
      throw error("not a number: " + number);
    }
  }

  private String readString() throws ScriptException {
    StringBuilder sb = new StringBuilder();
    pos++;
    while (true) {
      if (pos >= text.length()) {
        throw error("a text is not closed by a double quote");
      }
      char c = text.charAt(pos++);
      if (c == '"') {
        if (pos < text.length() && text.charAt(pos) == '"') {
          pos++;
        } else {
          return sb.toString();
        }
      }
      sb.append(c);
    }
  }

  private String readName() {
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
    return new ScriptException("Could not parse the expression at position " + (pos + 1) + ": " + detail);
  }

  /** A value written in the expression. */
  private static class Literal extends Tree {
    private final Value value;

    Literal(TokenText source, Value value) {
      super(null, null, source, new Tree[0]);
      this.value = value;
    }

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
      return this;
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
      return value;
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
      Type type = body.length == 0 ? null : body[0].getType();
      for (Value item : body) {
        type = item.getType() == type && !type.isListType() ? type : null;
      }
      Type listType = type == null || type.listOf() == null ? Type.LIST_OF_VARIANT : type.listOf();
      Value items = Type.LIST_OF_VARIANT.valueOf(Arrays.stream(body).map(Variant::new).toArray(Variant[]::new));
      return listType.cast(items, context.getSession());
    }
  }
}
