package com.torneno.expr.server.environment.epex.email;

import com.torneno.suiteapi.common.LocaleString;

/**
 * Both lookups throw, so an EmailService built with this cannot send an email, because
 * sendEmailNotification looks up names.
 */
public class NoOpEmailQueryService implements EmailQueryService {

  @Override
  public LocaleString getActorDefinitionName(String actorDefinitionUuid) {
    //Not supported by this implementation
    throw new UnsupportedOperationException();
  }

  @Override
  public LocaleString getProcessName(String processUuid) {
    //Not supported by this implementation
    throw new UnsupportedOperationException();
  }
}
