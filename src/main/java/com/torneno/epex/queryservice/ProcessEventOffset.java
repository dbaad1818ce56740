package com.torneno.epex.queryservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a query of a process's events stopped: the process's event bins as then known, the bin it
 * stopped in, and how many of that bin's selected events it had returned.
 */
public record ProcessEventOffset(List<ProcessEventBin> bins, int bin, int position) {

  /**
   * Writes the whole bin list, not only the current bin, so a later query without refresh reads
   * exactly the bins this one did. ofJson reads the same field names back.
   */
  public String toJson() {
    JsonObject json = new JsonObject();
    JsonArray binsJson = new JsonArray();
    for (ProcessEventBin b : bins) {
      JsonObject binJson = new JsonObject();
      binJson.addProperty("bucketTimestamp", b.bucketTimestamp().toString());
      binJson.addProperty("siteId", b.siteId());
      binJson.addProperty("metadataTopicName", b.metadataTopicName());
      binsJson.add(binJson);
    }
    json.add("bins", binsJson);
    json.addProperty("bin", bin);
    json.addProperty("position", position);
    return json.toString();
  }

  /** The offset of its JSON; throws when the text is not one. */
  public static ProcessEventOffset ofJson(String json) {
    // A missing field, a value of the wrong type or an unreadable instant all surface as one
    // IllegalArgumentException that quotes the text.
    try {
      JsonObject object = JsonParser.parseString(json).getAsJsonObject();
      List<ProcessEventBin> bins = new ArrayList<>();
      for (JsonElement element : object.getAsJsonArray("bins")) {
        JsonObject b = element.getAsJsonObject();
        bins.add(new ProcessEventBin(Instant.parse(b.get("bucketTimestamp").getAsString()), b.get("siteId").getAsInt(),
            b.get("metadataTopicName").getAsString()));
      }
      return new ProcessEventOffset(List.copyOf(bins), object.get("bin").getAsInt(), object.get("position").getAsInt());
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Not a process event offset: " + json, e);
    }
  }
}
