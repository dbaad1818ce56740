/*
 * Wraps the outcome of a process lookup by process UUID as a map value. asValue replaces each
 * result row's process name with its form for the caller's locale. It then packs driver type, the
 * rows, model UUID, process UUID and a last-page flag into one map. equals and hashCode compare
 * the three inherited fields plus processUuid.
 */
package com.torneno.expr.server.environment.epex.driver.dynamodb;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.environment.epex.PrimaryDriverType;
import com.torneno.expr.server.environment.epex.binding.EPExBindingsUtil;
import com.torneno.expr.server.environment.epex.binding.PropertyVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Process search when only 1 result is needed and process UUID is given
 */
public class DynamoDbDirectLookupProcessSearchResponse extends AbstractDynamoDbProcessSearchResponse {

  /**
   * Stored only so it can be echoed in the response map and take part in equality.
   */
  private final String processUuid;

  public DynamoDbDirectLookupProcessSearchResponse(List<ImmutableDictionary> searchResult, String modelUuid, Double queryConsumedRCU, String processUuid) {
    super(searchResult, modelUuid, queryConsumedRCU);

    this.processUuid = processUuid;
  }

  @Override
  public Value<ImmutableDictionary> asValue(Locale locale) {
    Map<String, Value> searchResponseMap = new HashMap<>();
    String ppNameKey = PropertyVariable.PP_NAME.getId().getKey();
    // The name entry of each result dictionary is swapped for its localized form, and the
    // resulting dictionaries are gathered into an array for the list value.
    ImmutableDictionary[] localizedSearchResult = searchResult.stream()
        .map(imDict -> imDict.set(ppNameKey, EPExBindingsUtil.localize(locale, imDict.get(ppNameKey))))
        .toArray(ImmutableDictionary[]::new);

    searchResponseMap.put("driverType", Type.STRING.valueOf(PrimaryDriverType.DYNAMODB.getName()));
    searchResponseMap.put("searchResult", Type.LIST_OF_MAP.valueOf(localizedSearchResult));
    searchResponseMap.put("modelUuid", Type.STRING.valueOf(modelUuid));
    searchResponseMap.put("processUuid", Type.STRING.valueOf(processUuid));
    // Always true, because this response carries no means to fetch a further page.
    searchResponseMap.put("isLastPageRetrieved", Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE));

    return Type.MAP.valueOf(ImmutableDictionary.of(searchResponseMap));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass check means an instance of any subclass never equals an instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DynamoDbDirectLookupProcessSearchResponse that = (DynamoDbDirectLookupProcessSearchResponse) o;
    // Two responses with identical results but different process UUIDs are unequal.
    return Objects.equals(searchResult, that.searchResult) && Objects.equals(modelUuid, that.modelUuid)
        && Objects.equals(queryConsumedRCU, that.queryConsumedRCU) && Objects.equals(processUuid, that.processUuid);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal responses get equal hashes.
    return Objects.hash(searchResult, modelUuid, queryConsumedRCU, processUuid);
  }
}
