package com.torneno.ag;

import com.torneno.stubs.personalization.InMemoryGroupService;
import com.torneno.stubs.personalization.InMemoryGroupTypeService;
import com.torneno.stubs.personalization.InMemoryUserService;
import com.torneno.stubs.personalization.PeopleDirectory;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The services of the personalization engine (users, groups, group types). The engine is another
 * server; here its stand-in, the people directory, answers, loaded from the data file of the
 * setting {@code people.data}; the services are called as the settings' user.
 */
@Configuration
public class AgSpringConfig {

  @Bean
  public PeopleDirectory peopleDirectory(@Value("${people.data}") String dataFile) throws IOException {
    // Read once, when the context starts; an IOException from loading the file fails the start of
    // the whole context.
    return PeopleDirectory.load(dataFile);
  }

  /**
   * All three services are built on the one directory bean, so they see the same people.
   */
  @Bean
  public ExtendedGroupService extendedGroupService(PeopleDirectory directory, @Value("${user.name}") String username) {
    // Only the group service is given the username; the type and user services get the directory
    // alone.
    return new InMemoryGroupService(directory, username);
  }

  @Bean
  public ExtendedGroupTypeService extendedGroupTypeService(PeopleDirectory directory) {
    return new InMemoryGroupTypeService(directory);
  }

  @Bean
  public ExtendedUserService extendedUserService(PeopleDirectory directory) {
    return new InMemoryUserService(directory);
  }
}
