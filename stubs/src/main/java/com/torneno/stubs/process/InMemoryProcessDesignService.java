// Stand-in for the process design engine (com.torneno.process.design.ExtendedProcessDesignService):
// process models kept in memory, loaded from a JSON data file named in the settings.
package com.torneno.stubs.process;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.process.design.ProcessModelRoleMembers;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.ProcessModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;

/**
 * The process models of a JSON data file: {@code {"processModels": [{"id", "uuid", "name":
 * {"en-US": text, ...}, "roles": {"ADMIN_OWNER": {"users": [uuid, ...], "groups": [uuid, ...]}, ...}}]}}
 * ({@code roles}, the model's security, may be left out).
 */
public class InMemoryProcessDesignService implements ExtendedProcessDesignService {
  private final Map<Long, ProcessModel.Descriptor> modelsById = new LinkedHashMap<>();
  private final Map<String, ProcessModel.Descriptor> modelsByUuid = new LinkedHashMap<>();
  private final Map<String, Map<String, ProcessModelRoleMembers>> roleMapsByUuid = new LinkedHashMap<>();

  public InMemoryProcessDesignService(Resource data) throws IOException {
    JsonNode root;
    try (InputStream in = data.getInputStream()) {
      root = new ObjectMapper().readTree(in);
    }
    for (JsonNode model : root.path("processModels")) {
      Map<Locale, String> names = new LinkedHashMap<>();
      for (Map.Entry<String, JsonNode> name : model.path("name").properties()) {
        names.put(Locale.forLanguageTag(name.getKey()), name.getValue().asText());
      }
      ProcessModel.Descriptor descriptor = new ProcessModel.Descriptor(
          model.path("id").asLong(), model.path("uuid").asText(), new LocaleString(names));
      modelsById.put(descriptor.getId(), descriptor);
      modelsByUuid.put(descriptor.getUuid(), descriptor);
      Map<String, ProcessModelRoleMembers> roleMap = new LinkedHashMap<>();
      for (Map.Entry<String, JsonNode> role : model.path("roles").properties()) {
        roleMap.put(role.getKey(), new ProcessModelRoleMembers(
            texts(role.getValue().path("users")), texts(role.getValue().path("groups"))));
      }
      roleMapsByUuid.put(descriptor.getUuid(), roleMap);
    }
  }

  private static Set<String> texts(JsonNode array) {
    Set<String> texts = new LinkedHashSet<>();
    array.forEach(text -> texts.add(text.asText()));
    return texts;
  }

  @Override
  public Long getProcessModelIdByUuid(String uuid) throws InvalidProcessModelException {
    ProcessModel.Descriptor model = modelsByUuid.get(uuid);
    if (model == null) {
      throw new InvalidProcessModelException("No process model of uuid " + uuid);
    }
    return model.getId();
  }

  @Override
  public String getProcessModelUuidById(Long id) throws InvalidProcessModelException {
    ProcessModel.Descriptor model = modelsById.get(id);
    if (model == null) {
      throw new InvalidProcessModelException("No process model " + id);
    }
    return model.getUuid();
  }

  @Override
  public Long[] getProcessModelIdsByUuids(String[] uuids) {
    Long[] ids = new Long[uuids.length];
    for (int i = 0; i < uuids.length; i++) {
      ProcessModel.Descriptor model = modelsByUuid.get(uuids[i]);
      ids[i] = model == null ? null : model.getId();
    }
    return ids;
  }

  @Override
  public ResultList getProcessModelDescriptors(Long[] ids) {
    ProcessModel.Descriptor[] models = new ProcessModel.Descriptor[ids.length];
    Integer[] codes = new Integer[ids.length];
    for (int i = 0; i < ids.length; i++) {
      models[i] = ids[i] == null ? null : modelsById.get(ids[i]);
      codes[i] = models[i] == null ? 0 : 1;
    }
    return new ResultList(models, codes);
  }

  @Override
  public Map<String, ProcessModelRoleMembers> getProcessModelRoleMap(String uuid) {
    return roleMapsByUuid.getOrDefault(uuid, Map.of());
  }
}
