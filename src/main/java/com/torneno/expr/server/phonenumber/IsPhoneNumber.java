/*
 * Implements the isPhoneNumber expression function, which reports whether libphonenumber considers
 * a number valid, either as written or for at least one given country code. op resolves both
 * parameters and picks a path. With no codes, the number must be valid on its own; with codes,
 * each is first checked against the library's supported regions and then tried in order.
 * Unsupported country codes raise ExpressionRuntimeException, while unparseable or invalid numbers
 * only produce false.
 */
package com.torneno.expr.server.phonenumber;

import static com.torneno.core.expr.portable.Type.BOOLEAN;
import static com.torneno.core.expr.portable.Type.LIST_OF_STRING;
import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.expr.server.phonenumber.PhoneNumberFunctionUtils.validateCountryCodeInput;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Set;

public class IsPhoneNumber extends PublicSignature {

  public static final String FN_NAME = "isPhoneNumber";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String[] KEYWORDS = {"phoneNumber", "countryCode"};

  public IsPhoneNumber() {
    // Parallel to KEYWORDS: phoneNumber is the only parameter marked false and the only one with a
    // null default.
    super(
        BOOLEAN,
        true,
        new Type[] {STRING, LIST_OF_STRING},
        new boolean[] {false, true});

    setDefaultParameters(new Value[] {null, LIST_OF_STRING.nullValue()});
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    // One required argument plus the optional country list.
    check(value, 1, 2);
    return super.eval(evalPath, value, context);
  }

  /*
   * Uses the libphonenumber library to check whether the input is a valid phone number
   */
  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {

    String phoneNumber = STRING.castStorage(params[0], context);
    // A phone number cannot be null, but may be empty string.
    if (phoneNumber == null) {
      // Null becomes an empty string so that parse receives a string; an empty input cannot be
      // parsed and so ends as false.
      phoneNumber = "";
    }
    String[] countryCodeInput = LIST_OF_STRING.castStorage(params[1], context);

    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    if (countryCodeInput == null || countryCodeInput.length == 0) {
      return checkNumberWithoutCountryCode(phoneNumber, phoneNumberUtil);
    } else {
      validateCountryCodeInput(countryCodeInput, phoneNumberUtil);

      return checkNumberWithCountryCode(phoneNumber, countryCodeInput, phoneNumberUtil);
    }
  }

  private Value checkNumberWithCountryCode(
      String phoneNumber, String[] countryCodeInput, PhoneNumberUtil phoneNumberUtil) {
    try {
      for (String countryCode : countryCodeInput) {
        // Returns true at the first region where the number is valid, so a number valid only in
        // the last listed region still passes; a parse failure on any code gives false without
        // trying later codes.
        PhoneNumber numberProto = phoneNumberUtil.parse(phoneNumber, countryCode);

        if (phoneNumberUtil.isValidNumberForRegion(numberProto, countryCode)) {
          return Value.TRUE;
        }
      }

      return Value.FALSE;
    } catch (NumberParseException e) {
      // Input that cannot be parsed is not a phone number.
      return Value.FALSE;
    }
  }

  private Value<Integer> checkNumberWithoutCountryCode(
      String phoneNumber, PhoneNumberUtil phoneNumberUtil) {
    try {
      // With no region to fall back on, the number needs its own country calling code to parse.
      PhoneNumber numberProto = phoneNumberUtil.parse(phoneNumber, "");
      return phoneNumberUtil.isValidNumber(numberProto) ? Value.TRUE : Value.FALSE;
    } catch (NumberParseException e) {
      // Input that cannot be parsed is not a phone number.
      return Value.FALSE;
    }
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
