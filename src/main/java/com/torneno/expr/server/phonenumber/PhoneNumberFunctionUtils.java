/*
 * Checks a country code list against the regions libphonenumber supports and raises one
 * ExpressionRuntimeException that names every unsupported code.
 */
package com.torneno.expr.server.phonenumber;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class PhoneNumberFunctionUtils {

  private PhoneNumberFunctionUtils() {}

  public static void validateCountryCodeInput(
      String[] countryCodeInput, PhoneNumberUtil phoneNumberUtil) {
    Set<String> supportedRegions = phoneNumberUtil.getSupportedRegions();

    // Every entry is checked rather than stopping at the first one, with exact matching, so for
    // {"US", "XX", "ZZ"} the error receives "XX, ZZ".
    List<String> invalidCountryCodes =
        Arrays.stream(countryCodeInput)
            .filter(countryCode -> !supportedRegions.contains(countryCode))
            .collect(Collectors.toList());

    if (!invalidCountryCodes.isEmpty()) {
      throw new ExpressionRuntimeException(
          ErrorCode.PHONE_NUMBER_FUNCTIONS_INVALID_COUNTRY_CODE,
          String.join(", ", invalidCountryCodes));
    }
  }
}
