package com.torneno.core.expr;

/** The text of an expression from which a tree was parsed, and the line it starts on. */
public class TokenText {
  private final String text;
  private final int line;

  public TokenText(String text, int line) {
    this.text = text;
    this.line = line;
  }

  public static int getLine(TokenText source) {
    return source == null ? 0 : source.line;
  }

  public String toString(boolean includeComments) {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }
}
