/*
 * Registers both phone number functions with a function repository, creating new instances rather
 * than using the Spring beans.
 */
package com.torneno.expr.server.phonenumber;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.tree.GenericFunctionRepository;

public class PhoneNumberFunctions implements FunctionModule {

    @Override
    public void registerFunctions(GenericFunctionRepository repo) {
        repo.register(IsPhoneNumber.FN_ID, new IsPhoneNumber());
        repo.register(FormatPhoneNumber.FN_ID, new FormatPhoneNumber());
    }
}
