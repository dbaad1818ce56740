// Stand-in for the application engine (com.torneno.applications.ExtendedApplicationService, also the
// public ApplicationService): applications kept in memory, loaded from a JSON data file named in the settings.
package com.torneno.stubs.applications;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.applications.ExtendedApplicationService;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationRoleMap;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.AppianTypeLong;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.springframework.core.io.Resource;

/**
 * The applications of a JSON data file: {@code {"applications": [{"id", "uuid", "name",
 * "processModels": [uuid, ...], "roles": {"administrators": [username, ...], "administratorGroups":
 * [group id, ...], "editors", "editorGroups", "viewers", "viewerGroups", "deny", "denyGroups"}}]}};
 * a role left out is held by no one.
 */
public class InMemoryApplicationService implements ExtendedApplicationService {
  private final List<StoredApplication> applications = new ArrayList<>();

  public InMemoryApplicationService(Resource data) throws IOException {
    JsonNode root;
    try (InputStream in = data.getInputStream()) {
      root = new ObjectMapper().readTree(in);
    }
    for (JsonNode application : root.path("applications")) {
      JsonNode roles = application.path("roles");
      applications.add(new StoredApplication(application.path("id").asLong(), application.path("uuid").asText(),
          new LinkedHashSet<>(List.of(texts(application.path("processModels")))),
          new ApplicationRoleMap(texts(roles.path("administrators")), ids(roles.path("administratorGroups")),
              texts(roles.path("editors")), ids(roles.path("editorGroups")),
              texts(roles.path("viewers")), ids(roles.path("viewerGroups")),
              texts(roles.path("deny")), ids(roles.path("denyGroups")))));
    }
  }

  private static String[] texts(JsonNode list) {
    return StreamSupport.stream(list.spliterator(), false).map(JsonNode::asText).toArray(String[]::new);
  }

  private static Long[] ids(JsonNode list) {
    return StreamSupport.stream(list.spliterator(), false).map(JsonNode::asLong).toArray(Long[]::new);
  }

  @Override
  public Application getApplication(long applicationId) throws AppianException {
    for (StoredApplication application : applications) {
      if (application.id == applicationId) {
        return application;
      }
    }
    throw new AppianException("No application " + applicationId);
  }

  @Override
  public Application getApplicationByUuid(String uuid) throws AppianException {
    for (StoredApplication application : applications) {
      if (application.uuid.equals(uuid)) {
        return application;
      }
    }
    throw new AppianException("No application of uuid " + uuid);
  }

  @Override
  public ApplicationRoleMap getRoleMap(Long applicationId) throws AppianException {
    return ((StoredApplication) getApplication(applicationId)).roles;
  }

  @Override
  public Application[] getApplicationsContainingObject(String objectUuid) {
    return applications.stream().filter(a -> a.processModelUuids.contains(objectUuid)).toArray(Application[]::new);
  }

  private static final class StoredApplication implements Application {
    private final long id;
    private final String uuid;
    private final Set<String> processModelUuids;
    private final ApplicationRoleMap roles;

    StoredApplication(long id, String uuid, Set<String> processModelUuids, ApplicationRoleMap roles) {
      this.id = id;
      this.uuid = uuid;
      this.processModelUuids = processModelUuids;
      this.roles = roles;
    }

    @Override
    public Long getId() {
      return id;
    }

    @Override
    public String getUuid() {
      return uuid;
    }

    /** The application's process models; it holds no objects of other types. */
    @Override
    public Set<String> getObjectsByType(Long typeId) {
      return AppianTypeLong.PROCESS_MODEL.equals(typeId) ? new LinkedHashSet<>(processModelUuids) : Set.of();
    }
  }
}
