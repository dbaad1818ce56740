package com.torneno.core.expr;

/** The lexicon of the expression language: the assignment operators that statements use. */
public final class Lex {
  private Lex() {}

  public enum Token {
    ASSIGN(":"),
    ASSIGN_CONCAT("<<");

    private final String text;

    Token(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  }
}
