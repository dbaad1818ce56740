/*
 * Evaluates translation-set references on one server: #"ts_<uuid>" prints a string in the user's
 * locale, and #"tv_<uuid>" prints a variable's name. A string reference can be called with values
 * keyed by variable references. evaluateWith starts a separate server with one setting changed,
 * for the locale and for the disabled translation sets.
 */
package com.torneno.expr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TranslationStringReferencesTest {
  private static final String SET = "7951145e-803f-4041-8b69-908743946f04";
  private static final String WELCOME = "ebed7a8f-5042-4ed6-a465-6b5072ab58c7";
  private static final String GREETING = "4a9bad87-a45e-48de-b790-6d61974f4a50";
  private static final String NAME = "2694d6fa-0882-40e2-98b7-440e6f342537";
  private static final String MISSING = "00000000-0000-0000-0000-000000000000";

  private static ExpressionServerMain server;

  @BeforeAll
  static void start() throws Exception {
    server = new ExpressionServerMain(ExpressionServerMain.loadSettings(null));
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  /**
   * Copies the loaded settings, changes one key, and closes the extra server once the expression
   * has been evaluated.
   */
  private static String evaluateWith(String key, String value, String expression) throws Exception {
    Properties settings = ExpressionServerMain.loadSettings(null);
    settings.setProperty(key, value);
    try (ExpressionServerMain other = new ExpressionServerMain(settings)) {
      return other.evaluate(expression);
    }
  }

  @Test
  void aStringReferencePrintsTheTextOfTheUsersLocale() throws Exception {
    assertEquals("Welcome", server.evaluate("#\"ts_" + WELCOME + "\""));
    // With the user locale es-MX, the same reference prints the Spanish text.
    assertEquals("Bienvenido", evaluateWith("user.locale", "es-MX", "#\"ts_" + WELCOME + "\""));
  }

  @Test
  void aStringCalledWithOneVariableFillsItEmptiesTheOtherAndUnescapesBraces() {
    // Only the name variable is given. The other variable prints as nothing, and the escaped
    // braces print as literal {code}.
    assertEquals("Dear Ana, your code is . Type {code} where asked.",
        server.evaluate("#\"ts_" + GREETING + "\"(#\"tv_" + NAME + "\": \"Ana\")"));
  }

  @Test
  void aVariableReferencePrintsTheVariablesName() {
    assertEquals("name", server.evaluate("#\"tv_" + NAME + "\""));
  }

  @Test
  void referencesToMissingUuidsPrintNothing() {
    assertEquals("", server.evaluate("#\"ts_" + MISSING + "\""));
    assertEquals("", server.evaluate("#\"tv_" + MISSING + "\""));
    // A missing string prints nothing even when it is called with a valid variable.
    assertEquals("", server.evaluate("#\"ts_" + MISSING + "\"(#\"tv_" + NAME + "\": \"Ana\")"));
  }

  @Test
  void idFormsResolveStringsAndNameVariablesInCalls() {
    // The id form puts each uuid in braces, followed by its display text. A dot inside that text
    // is escaped with a backslash.
    assertEquals("Welcome", server.evaluate("#\"ts!{" + SET + "}Customer\\. Portal.{" + WELCOME + "}Welcome\""));
    // The keyword names the variable through the set, the string and a translationvariables
    // segment, and fills it just as a tv_ reference does.
    assertEquals("Dear Ana, your code is . Type {code} where asked.", server.evaluate("#\"ts_" + GREETING
        + "\"(#\"ts!{" + SET + "}Customer Portal.{" + GREETING + "}Dear.translationvariables.{" + NAME + "}name\": \"Ana\")"));
  }

  @Test
  void valuesNotNamedByAVariableAreRejected() {
    // Only values keyed by a translation variable reference are accepted.
    assertEquals("A value given to a translation string has no keyword: name each value by its translation variable",
        server.evaluate("#\"ts_" + GREETING + "\"(\"Ana\")"));
    assertEquals("A keyword given to a translation string is not a translation variable reference",
        server.evaluate("#\"ts_" + GREETING + "\"(name: \"Ana\")"));
  }

  @Test
  void referencesThatCannotBeResolvedOrCalledDoNotParse() throws Exception {
    // The reference #"tv_<uuid>" is 42 characters long, so position 43 is the opening parenthesis
    // of the call.
    assertEquals("Could not parse the expression at position 43: #\"tv_" + NAME + "\" cannot be called",
        server.evaluate("#\"tv_" + NAME + "\"(\"x\")"));
    // #"xx" is 5 characters long, so the error points at position 6.
    assertEquals("Could not parse the expression at position 6: unknown literal object reference #\"xx\"",
        server.evaluate("#\"xx\""));
    // With translation sets disabled, ts_ references stop resolving. The reference is again 42
    // characters long, hence position 43.
    assertEquals("Could not parse the expression at position 43: unknown literal object reference #\"ts_" + WELCOME + "\"",
        evaluateWith("translation-sets.enabled", "false", "#\"ts_" + WELCOME + "\""));
  }
}
