// Stand-in for the type engine (com.torneno.type.ExtendedTypeService): datatypes kept in memory,
// loaded from a JSON data file named in the settings.
package com.torneno.stubs.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.ExtendedTypeService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.springframework.core.io.Resource;

/**
 * The datatypes of a JSON data file: {@code {"dataTypes": [{"id", "namespace", "name", "system":
 * false, "latestVersionModeOnForProcessModels": true, "fields": [{"name", "type": type id}]}]}}.
 * Datatypes of the same namespace and name are versions of one type; the one of the highest id is
 * the latest. Each is also defined as a record type of the expression language.
 */
public class InMemoryTypeService implements ExtendedTypeService {
  private final Map<Long, Datatype> datatypes = new TreeMap<>();

  public InMemoryTypeService(Resource data) throws IOException {
    JsonNode root;
    try (InputStream in = data.getInputStream()) {
      root = new ObjectMapper().readTree(in);
    }
    for (JsonNode type : root.path("dataTypes")) {
      List<NamedTypedValue> fields = new ArrayList<>();
      for (JsonNode field : type.path("fields")) {
        fields.add(new NamedTypedValue(field.path("name").asText(), field.path("type").asLong()));
      }
      Datatype datatype = new Datatype(type.path("id").asLong(),
          new QName(type.path("namespace").asText(), type.path("name").asText()),
          fields.toArray(new NamedTypedValue[0]), type.path("system").asBoolean(),
          type.path("latestVersionModeOnForProcessModels").asBoolean());
      datatypes.put(datatype.getId(), datatype);
    }
    // in order of id, so that a name's record type is its latest version
    for (Datatype datatype : datatypes.values()) {
      NamedTypedValue[] fields = datatype.getInstanceProperties();
      String[] fieldNames = new String[fields.length];
      Type<?>[] fieldTypes = new Type<?>[fields.length];
      for (int i = 0; i < fields.length; i++) {
        fieldNames[i] = fields[i].getName();
        fieldTypes[i] = Type.getType(fields[i].getInstanceType().intValue());
        if (fieldTypes[i] == null) {
          throw new IllegalStateException("The field " + fieldNames[i] + " of the datatype " + datatype.getId()
              + " has an unknown type " + fields[i].getInstanceType());
        }
      }
      Type.recordType(datatype.getId().intValue(), datatype.getQName(), fieldNames, fieldTypes);
    }
  }

  @Override
  public Datatype[] getLastVersionOfTypes(Long... typeIds) {
    Datatype[] latest = new Datatype[typeIds.length];
    for (int i = 0; i < typeIds.length; i++) {
      Datatype datatype = datatypes.get(typeIds[i]);
      if (datatype != null) {
        for (Datatype other : datatypes.values()) {
          if (other.getQName().equals(datatype.getQName())) {
            latest[i] = other;
          }
        }
      }
    }
    return latest;
  }
}
