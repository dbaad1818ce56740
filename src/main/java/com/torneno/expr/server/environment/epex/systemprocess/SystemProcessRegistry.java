package com.torneno.expr.server.environment.epex.systemprocess;

import java.util.HashMap;
import java.util.Map;

public final class SystemProcessRegistry {

  /**
   * Keyed by getName(). Registering the same name again replaces the earlier entry.
   */
  private static final Map<String, SystemProcess> registry = new HashMap<>();

  static {
    // Filled when the class loads, so Cleanup's constructor resolves its deployment at that
    // moment.
    register(new Cleanup());
    register(new Timer());
  }

  private SystemProcessRegistry() {}

  /**
   * Adds a system process to the registry.  If the name already exists, the previous system process is returned.
   * @param systemProcess the system process
   * @return old process or null
   */
  public static SystemProcess register(SystemProcess systemProcess) {
    return registry.put(systemProcess.getName(), systemProcess);
  }

  /**
   * Removes a system process from the registry.
   * @param systemProcess system process
   */
  public static void unregister(SystemProcess systemProcess){
    unregister(systemProcess.getName());
  }

  /**
   * Removes a system process from the registry.
   * @param name system process name
   */
  public static void unregister(String name){
    registry.remove(name);
  }

  /**
   * Obtains a registered system process.  Returns null if it hasn't been registered.
   * @param name the name of the system process
   * @return the system process
   */
  public static SystemProcess getSystemProcess(String name){
    // Returns null for names never registered or since unregistered, so callers must check the
    // result before executing it.
    return registry.get(name);
  }
}
