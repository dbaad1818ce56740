package com.torneno.process.kafka;

/** The prefixes that set the topics (and metrics) of a product area apart. */
public enum KafkaTopicPrefixes {
  EPEX("epex");

  private final String prefix;

  KafkaTopicPrefixes(String prefix) {
    this.prefix = prefix;
  }

  /**
   * Used for names under the prefix. EPEX gives "epex.", so a topic reads epex.<name>.
   */
  public String getPrefixWithDot() {
    return prefix + ".";
  }

  public String getPrefixWithoutDot() {
    return prefix;
  }
}
