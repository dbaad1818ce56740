package com.torneno.type;

import com.torneno.suiteapi.type.Datatype;

/** The type engine's service of datatypes, with what the server uses beyond the public API. */
public interface ExtendedTypeService {
  /** For each type id, the latest version of its datatype (itself when it has not evolved); null for an unknown id. */
  Datatype[] getLastVersionOfTypes(Long... typeIds);
}
