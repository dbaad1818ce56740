/*
 * Declares Spring beans for the two phone number functions and groups them into one
 * FunctionSupplier keyed by each function's Id.
 */
package com.torneno.expr.server.phonenumber;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PhoneNumberFunctionSpringConfig {

  @Bean
  FunctionSupplier phoneNumberFunctions(
      FormatPhoneNumber formatPhoneNumber,
      IsPhoneNumber isPhoneNumber) {
    // The two ids differ only by function name, and ImmutableMap.of rejects duplicate keys, so a
    // shared id would fail when the bean is built.
    Map<Id, Function> functions = ImmutableMap.of(
        FormatPhoneNumber.FN_ID, formatPhoneNumber,
        IsPhoneNumber.FN_ID, isPhoneNumber);
    return new FunctionSupplier(functions);
  }

  @Bean
  public FormatPhoneNumber formatPhoneNumber() {
    return new FormatPhoneNumber();
  }

  @Bean
  public IsPhoneNumber isPhoneNumber() {
    return new IsPhoneNumber();
  }
}
