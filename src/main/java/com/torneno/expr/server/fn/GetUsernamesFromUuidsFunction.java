/*
 * Implements the sys-domain expression function getUsernamesFromUuids, which takes a required list
 * of user UUIDs and returns a map from UUID to username. The UUIDs are looked up in one batch
 * through the injected ExtendedUserService. Only lookups whose result code is 1 go into the
 * returned dictionary.
 */
package com.torneno.expr.server.fn;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.personalization.UserProfile;

import java.util.HashMap;
import java.util.Map;

public class GetUsernamesFromUuidsFunction extends Function {

  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "getUsernamesFromUuids";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String USER_UUIDS = "uuids";

  /**
   * The helper maps the positional arguments to the "uuids" keyword and rejects a call where that
   * keyword is null.
   */
  private final transient KeywordedFunctionHelper keywordHelper = KeywordedFunctionHelper.builder()
      .requiredNotNull(USER_UUIDS).build(this);

  private transient ExtendedUserService extendedUserService;

  public GetUsernamesFromUuidsFunction(ExtendedUserService extendedUserService) {
    this.extendedUserService = extendedUserService;
  }

  @Override
  public Value eval(EvalPath p, Value[] args, AppianScriptContext ctx) throws ScriptException {
    KeywordedFunctionHelper.KeywordedParamMap params = keywordHelper.toKeywordedMap(args);
    String[] userUuids = params.getListOfStringCastStorage(USER_UUIDS, ctx);

    // An empty input list skips the service call entirely and returns an empty dictionary rather
    // than null.
    if (userUuids == null || userUuids.length == 0) {
      return Type.MAP.valueOf(ImmutableDictionary.empty());
    }

    ResultList resultList = extendedUserService.getUsersListFromUuidsSafe(userUuids);

    Object[] results = resultList.getResults();
    Integer[] resultCodes = resultList.getResultCodes();
    Map<String, Value> userUuidToUsernameMap = new HashMap<>();

    // The loop reads results by the same index as resultCodes, so the two arrays must line up; a
    // UUID whose code is not 1 is simply left out of the map.
    for (int i = 0; i < resultCodes.length; i++) {
      if (resultCodes[i] == 1) {
        UserProfile userProfile = (UserProfile) results[i];
        // The key is the UUID read back from the profile, so duplicate input UUIDs collapse into
        // one entry.
        userUuidToUsernameMap.put(userProfile.getUuid(), Type.STRING.valueOf(userProfile.getUsername()));
      }
    }
    return Type.MAP.valueOf(ImmutableDictionary.of(userUuidToUsernameMap));
  }
}
