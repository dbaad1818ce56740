package com.torneno.core.expr;

/**
 * The lexicon of the expression language: the assignment operators that statements use. A token is
 * stored (in history events) by its name, which {@code Token.valueOf} reads back.
 */
public final class Lex {
  private Lex() {}

  /**
   * The constant's name is what stored events keep, so renaming a constant breaks reading them
   * back; the text can change freely.
   */
  public enum Token {
    ASSIGN(":"),
    ASSIGN_CONCAT("<<"),
    ASSIGN_PLUS("+:"),
    ASSIGN_MINUS("-:"),
    ASSIGN_MULTIPLY("*:"),
    ASSIGN_DIVIDE("/:"),
    ASSIGN_POWER("^:");

    private final String text;

    Token(String text) {
      this.text = text;
    }
  }
}
