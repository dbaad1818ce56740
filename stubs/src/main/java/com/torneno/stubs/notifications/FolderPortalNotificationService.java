// Stand-in for the portal's notification service (com.torneno.suiteapi.portal.PortalNotificationService),
// which e-mails users: writes each notification it sends as a text file into a folder named in the settings.
package com.torneno.stubs.notifications;

import com.torneno.stubs.personalization.PeopleDirectory;
import com.torneno.suiteapi.common.exceptions.InvalidNotificationTypeException;
import com.torneno.suiteapi.portal.PortalNotificationService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Sends a notification by writing it to the folder as {@code notification-<millis>-<n>.txt}: its
 * application and type, its recipients (the users named and the members of the groups, nested ones
 * included, with their e-mail addresses from the people directory; names it lacks are left out)
 * and its attributes, one {@code name: value} a line in order of name.
 */
public class FolderPortalNotificationService implements PortalNotificationService {
  private final PeopleDirectory directory;
  private final Path folder;
  private final AtomicLong sent = new AtomicLong();

  public FolderPortalNotificationService(PeopleDirectory directory, Path folder) {
    this.directory = directory;
    this.folder = folder;
  }

  @Override
  public void notify(String[] usernames, Long[] groupIds, String application, String type,
      Map<String, Object> attributes) throws InvalidNotificationTypeException {
    if (application == null || application.isBlank() || type == null || type.isBlank()) {
      throw new InvalidNotificationTypeException("A notification needs an application and a type, not "
          + application + " and " + type);
    }
    Set<String> recipients = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    recipients.addAll(Arrays.asList(usernames));
    Arrays.stream(groupIds).forEach(id -> recipients.addAll(directory.memberUsernames(id)));
    StringBuilder message = new StringBuilder()
        .append("Application: ").append(application).append('\n')
        .append("Type: ").append(type).append('\n')
        .append("To: ").append(recipients.stream().filter(u -> directory.email(u) != null)
            .map(u -> u + " <" + directory.email(u) + ">").collect(Collectors.joining(", "))).append("\n\n");
    new TreeMap<>(attributes).forEach((name, value) ->
        message.append(name).append(": ").append(Objects.toString(value)).append('\n'));
    try {
      Files.createDirectories(folder);
      Files.writeString(folder.resolve("notification-" + System.currentTimeMillis() + "-" + sent.incrementAndGet()
          + ".txt"), message, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot write the notification into " + folder, e);
    }
  }
}
