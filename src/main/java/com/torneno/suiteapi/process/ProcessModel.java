package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocaleString;

/** A process model of the process design engine. */
public class ProcessModel {
  /**
   * Never instantiated: the class only scopes Descriptor.
   */
  private ProcessModel() {}

  /** What identifies a process model: its id, uuid and name in its locales. */
  public static class Descriptor {
    /**
     * None of the three fields is checked for null, so a descriptor may lack an id or a uuid.
     */
    private final Long id;
    private final String uuid;
    private final LocaleString name;

    public Descriptor(Long id, String uuid, LocaleString name) {
      this.id = id;
      this.uuid = uuid;
      this.name = name;
    }

    public Long getId() {
      return id;
    }

    public String getUuid() {
      return uuid;
    }

    public LocaleString getName() {
      return name;
    }
  }
}
