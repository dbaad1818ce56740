/*
 * Evaluates the phone-number functions on one server. It checks formatting for a country and an
 * output format, errors returned as text, per-item results for a list argument, and the messages
 * for calls that do not fit a function or do not parse.
 */
package com.torneno.expr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PhoneNumberFunctionsTest {
  private static ExpressionServerMain server;

  @BeforeAll
  static void start() throws Exception {
    server = new ExpressionServerMain(ExpressionServerMain.loadSettings(null));
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void formatPhoneNumberFormatsForTheCountryAndFormat() {
    assertEquals("+1 650-253-0000",
        server.evaluate("fn!formatPhoneNumber(\"650-253-0000\", {\"US\"}, \"INTERNATIONAL\")"));
    // The "(650) 253-0000" output shows the national form for US.
    assertEquals("(650) 253-0000", server.evaluate("formatPhoneNumber(\"650-253-0000\", {\"US\"}, \"NATIONAL\")"));
    // Without a country or a format, a number given with + is printed in a compact + form with no
    // separators.
    assertEquals("+442070313000", server.evaluate("formatPhoneNumber(\"+44 20 7031 3000\")"));
  }

  @Test
  void formatPhoneNumberReportsBadInput() {
    assertEquals("Invalid phone number: hello", server.evaluate("formatPhoneNumber(\"hello\", {\"US\"})"));
    assertEquals("Invalid country code(s): XX", server.evaluate("formatPhoneNumber(\"650-253-0000\", {\"XX\"})"));
    assertEquals("Invalid output format \"FOO\". The output format must be one of E164, INTERNATIONAL, NATIONAL, RFC3966.",
        server.evaluate("formatPhoneNumber(\"650-253-0000\", {\"US\"}, \"FOO\")"));
  }

  @Test
  void isPhoneNumberTellsValidNumbers() {
    // The fn! prefix and the bare name resolve to the same function.
    assertEquals("true", server.evaluate("fn!isPhoneNumber(\"650-253-0000\", {\"US\"})"));
    assertEquals("false", server.evaluate("isPhoneNumber(\"hello\")"));
  }

  @Test
  void aListOfNumbersIsFormattedItemByItemWithKeywordArguments() {
    // Keyword arguments may come in any order, and a list of numbers gives one formatted result
    // per item.
    assertEquals("(650) 253-0000; (650) 253-0001", server.evaluate(
        "formatPhoneNumber(outputFormat: \"NATIONAL\", countryCode: {\"US\"}, phoneNumber: {\"650-253-0000\", \"6502530001\"})"));
  }

  @Test
  void callsThatDoNotFitTheFunctionReportTheirError() {
    assertEquals("The function FormatPhoneNumber takes from 1 to 3 parameters, but was given 4",
        server.evaluate("formatPhoneNumber(\"1\", {\"US\"}, \"E164\", 4)"));
    assertEquals("The function fn!isPhoneNumber has no parameter named region",
        server.evaluate("isPhoneNumber(\"1\", region: \"US\")"));
    assertEquals("The function fn!nothing does not exist", server.evaluate("nothing()"));
    // "formatPhoneNumber(" is 18 characters long, so position 19 is the first position after its
    // end.
    assertEquals("Could not parse the expression at position 19: an expression is missing",
        server.evaluate("formatPhoneNumber("));
  }
}
