/*
 * Implements the formatPhoneNumber expression function, which takes a phone number, an optional
 * list of country codes and an optional output format name, and returns the number rewritten by
 * libphonenumber in that format. op resolves the parameters and rejects an unknown format name or
 * unsupported country codes with ExpressionRuntimeException. It then hands off to one of two
 * private formatters, depending on whether any country code was given. A number the library cannot
 * parse or judges invalid raises no error and instead yields a localized message built from the
 * input.
 */
package com.torneno.expr.server.phonenumber;

import static com.torneno.core.expr.portable.Type.LIST_OF_STRING;
import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.expr.server.phonenumber.PhoneNumberFunctionUtils.validateCountryCodeInput;
import static com.torneno.util.BundleUtils.getBundle;
import static com.torneno.util.BundleUtils.getText;
import static com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164;
import static com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;
import static com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL;
import static com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.RFC3966;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.ImmutableMap;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class FormatPhoneNumber extends PublicSignature {

  public static final String FN_NAME = "formatPhoneNumber";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Parameter names in positional order, which must stay aligned with the Type array and default
   * values passed to the superclass constructor.
   */
  private static final String[] KEYWORDS = {"phoneNumber", "countryCode", "outputFormat"};

  /**
   * Accepted outputFormat strings, looked up case-sensitively, so "e164" is rejected while "E164"
   * maps to PhoneNumberFormat.E164.
   */
  private static final Map<String, PhoneNumberFormat> formatStringsToFormats = ImmutableMap.of(
      "E164",
      E164,
      "INTERNATIONAL",
      INTERNATIONAL,
      "NATIONAL",
      NATIONAL,
      "RFC3966",
      RFC3966);

  private static final String RESOURCE_BUNDLE =
      "text.java.com.torneno.core.phone-number-functions.resources";
  private static final String INVALID_PHONE_NUMBER_KEY = "formatPhoneNumber.invalidPhoneNumber";

  public FormatPhoneNumber() {
    // The arrays line up with KEYWORDS: only phoneNumber is marked false and has a null default,
    // while countryCode defaults to a null string list and outputFormat to E164.
    super(
        STRING,
        true,
        new Type[] {STRING, LIST_OF_STRING, STRING},
        new boolean[] {false, true, true});

    setDefaultParameters(new Value[] {null, LIST_OF_STRING.nullValue(), STRING.valueOf("E164")});
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    // One required argument plus up to two that fall back to the defaults set in the constructor.
    check(value, 1, 3);
    return super.eval(evalPath, value, context);
  }

  /*
   * Uses the libphonenumber library to execute a "best-effort" attempt to format the input into the correct output format provided
   */
  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    // Loaded on each call with the caller's locale so that the invalid-number text is localized.
    ResourceBundle bundle = getBundle(RESOURCE_BUNDLE, context.getLocale());

    String phoneNumber = STRING.castStorage(params[0], context);
    // Phone number cannot be null but may be empty string.
    if (phoneNumber == null) {
      phoneNumber = "";
    }

    String[] countryCodeInput = LIST_OF_STRING.castStorage(params[1], context);

    String outputFormat = STRING.castStorage(params[2], context);

    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    // The format is validated before the country codes, so a call with both a bad format and a bad
    // code reports the format error.
    if (!formatStringsToFormats.containsKey(outputFormat)) {
      throw new ExpressionRuntimeException(
          ErrorCode.FORMAT_PHONE_NUMBER_INVALID_OUTPUT_FORMAT, outputFormat);
    }

    PhoneNumberFormat phoneNumberFormat = formatStringsToFormats.get(outputFormat);

    // With a null or empty country list the number must carry its own country calling code;
    // otherwise every code is checked up front and then each is tried in order.
    if (countryCodeInput == null || countryCodeInput.length == 0) {
      return formatNumberWithoutCountryCode(
          phoneNumber, phoneNumberUtil, phoneNumberFormat, bundle);
    } else {
      validateCountryCodeInput(countryCodeInput, phoneNumberUtil);

      return formatNumberWithCountryCode(
          phoneNumber, countryCodeInput, phoneNumberUtil, phoneNumberFormat, bundle);
    }
  }

  private Value formatNumberWithCountryCode(
      String phoneNumber,
      String[] countryCodeInput,
      PhoneNumberUtil phoneNumberUtil,
      PhoneNumberFormat phoneNumberFormat,
      ResourceBundle bundle) {
    try {
      for (String countryCode : countryCodeInput) {
        // Codes are tried in list order, and the first region where the number is valid decides
        // the result, so with {"US", "GB"} a number valid in both is formatted as a US number. A
        // NumberParseException on any code ends the loop and returns the invalid message without
        // trying later codes.
        PhoneNumber parsedNumber = phoneNumberUtil.parse(phoneNumber, countryCode);

        if (phoneNumberUtil.isValidNumberForRegion(parsedNumber, countryCode)) {
          return STRING.valueOf(phoneNumberUtil.format(parsedNumber, phoneNumberFormat));
        }
      }

      // Reached when every code parsed but none held a valid number for its region.
      return STRING.valueOf(getInvalidPhoneNumberString(phoneNumber, bundle));
    } catch (NumberParseException e) {
      // Input that cannot be parsed is reported with the invalid number placeholder.
      return STRING.valueOf(getInvalidPhoneNumberString(phoneNumber, bundle));
    }
  }

  private String getInvalidPhoneNumberString(String phoneNumber, ResourceBundle bundle) {
    // The raw input is passed as an argument to the bundle text for this key.
    return getText(bundle, INVALID_PHONE_NUMBER_KEY, phoneNumber);
  }

  private Value formatNumberWithoutCountryCode(
      String phoneNumber,
      PhoneNumberUtil phoneNumberUtil,
      PhoneNumberFormat phoneNumberFormat,
      ResourceBundle bundle) {
    try {
      // No fallback region is given, so only numbers written with their own country calling code,
      // such as a leading +, can be parsed, and others raise NumberParseException.
      PhoneNumber parsedNumber = phoneNumberUtil.parse(phoneNumber, "");

      String formattedPhoneNumber =
          phoneNumberUtil.isValidNumber(parsedNumber)
              ? phoneNumberUtil.format(parsedNumber, phoneNumberFormat)
              : getInvalidPhoneNumberString(phoneNumber, bundle);

      return STRING.valueOf(formattedPhoneNumber);
    } catch (NumberParseException e) {
      // Input that cannot be parsed is reported with the invalid number placeholder.
      return STRING.valueOf(getInvalidPhoneNumberString(phoneNumber, bundle));
    }
  }

  @Override
  public List<String> getEnumSuggestionsForRuleInput(String keyword) {
    // Keyword matching ignores case, but the suggested values are the exact uppercase keys that op
    // accepts.
    if ("outputformat".equalsIgnoreCase(keyword)) {
      return Arrays.asList("NATIONAL", "INTERNATIONAL", "E164", "RFC3966");
    }
    return Collections.emptyList();
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
