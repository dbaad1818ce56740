package com.torneno.common;

/** A version of the suite, {@code major.minor.patch}. */
public record AppianVersion(String version) {
  /**
   * Nothing is parsed or checked: any string, even one not of the form major.minor.patch, is kept
   * as it is.
   */
  public static AppianVersion parse(String version) {
    return new AppianVersion(version);
  }

  @Override
  public String toString() {
    return version;
  }
}
