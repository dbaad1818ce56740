package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.exceptions.InvalidNotificationTypeException;

import java.util.Map;

/** The portal's notification service: sends a notification (an e-mail) to users and to the members of groups. */
public interface PortalNotificationService {
  /**
   * Sends the notification of the application and type, filled from its attributes, to the users
   * (usernames) and the members of the groups (ids).
   */
  void notify(String[] usernames, Long[] groupIds, String application, String type, Map<String, Object> attributes)
      throws InvalidNotificationTypeException;
}
