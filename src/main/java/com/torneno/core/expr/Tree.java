package com.torneno.core.expr;

import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A node of a parsed expression. Evaluating it evaluates its body (its children) first, then
 * hands their values to {@link #eval(EvalPath, AppianScriptContext, Value[])}; a cast type, when
 * set, converts the result.
 */
public abstract class Tree {
  protected final EvalPath lexicalEvalPath;
  protected final AppianScriptContext lexicalContext;
  protected final TokenText source;
  private final Tree[] body;
  private final Type castType;

  protected Tree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree[] body) {
    this.lexicalEvalPath = lexicalEvalPath;
    this.lexicalContext = lexicalContext;
    this.source = source;
    this.body = body;
    this.castType = null;
  }

  /**
   * The copy shares the body array, path and context; only the cast type differs.
   */
  protected Tree(Tree copy, Type castType) {
    this.lexicalEvalPath = copy.lexicalEvalPath;
    this.lexicalContext = copy.lexicalContext;
    this.source = copy.source;
    this.body = copy.body;
    this.castType = castType;
  }

  /**
   * Keeps the cast type, so replacing the children does not drop the conversion.
   */
  protected Tree(Tree copy, Tree[] body) {
    this.lexicalEvalPath = copy.lexicalEvalPath;
    this.lexicalContext = copy.lexicalContext;
    this.source = copy.source;
    this.body = body;
    this.castType = copy.castType;
  }

  public TokenText getSource() {
    return source;
  }

  public Tree[] getBody() {
    return body;
  }

  /**
   * Compares by identity, so only the same Type instance matches.
   */
  protected boolean sameCastType(Type castType) {
    return this.castType == castType;
  }

  public abstract Tree withCastType(Type castType);

  public abstract Tree withChildren(Tree[] body);

  public Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Value[] values = new Value[body.length];
    // Children run left to right, each on the path extended by its index, e.g. the third child at
    // position 2.
    for (int i = 0; i < body.length; i++) {
      values[i] = body[i].eval(evalPath.addPosition(i), context);
    }
    Value result = eval(evalPath, context, values);
    // The cast applies to this node's result, after eval, not to the children's values.
    return castType == null ? result : castType.cast(result, context.getSession());
  }

  protected abstract Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
      throws ScriptException;

  /** The tree bound to the path and context it is deferred in; a tree that keeps neither is itself. */
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return this;
  }

  /** Tells the bindings what the tree uses: by default, what its body uses. */
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    for (Tree child : body) {
      child.discover(bindings);
    }
  }

  /** Appends the tree's expression text. */
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    return sb.append(source.toString(includeComments));
  }

  /** Adds the tree's source text to the tokens. */
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(source);
  }

  /** The tree's expression text, with its comments when asked for. */
  public String toString(boolean includeComments) {
    return appendBodyString(new StringBuilder(), includeComments).toString();
  }

  @Override
  public String toString() {
    // Without source text, falls back to Object's own text.
    return source == null ? super.toString() : source.toString();
  }
}
