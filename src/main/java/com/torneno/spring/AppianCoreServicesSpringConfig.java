package com.torneno.spring;

import com.torneno.ag.AgSpringConfig;
import com.torneno.applications.ExtendedApplicationService;
import com.torneno.stubs.applications.InMemoryApplicationService;
import com.torneno.stubs.notifications.FolderPortalNotificationService;
import com.torneno.stubs.personalization.PeopleDirectory;
import com.torneno.stubs.type.InMemoryTypeService;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.type.ExtendedTypeService;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.Resource;

/**
 * The product's core services that the server calls: types, applications and notifications, and
 * (imported) users and groups. The engines are other servers; here their stand-ins answer, loaded
 * from the data files of the settings {@code data-types.data} and {@code applications.data};
 * notifications are written into the folder of the setting {@code notifications.folder}.
 */
@Configuration
@Import(AgSpringConfig.class)
public class AppianCoreServicesSpringConfig {

  @Bean
  public ExtendedTypeService extendedTypeService(@Value("${data-types.data}") Resource data) throws IOException {
    // The file is read when the bean is made, so an unreadable file fails the context's start.
    return new InMemoryTypeService(data);
  }

  /**
   * Like the types, the applications are loaded once, at start, from the resource.
   */
  @Bean
  public ExtendedApplicationService extendedApplicationService(@Value("${applications.data}") Resource data)
      throws IOException {
    return new InMemoryApplicationService(data);
  }

  @Bean
  public PortalNotificationService portalNotificationService(PeopleDirectory directory,
      @Value("${notifications.folder}") String folder) {
    // A relative folder resolves against the server's working directory.
    return new FolderPortalNotificationService(directory, Path.of(folder));
  }
}
