package com.torneno.epex.queryservice;

/** How the process history query service reads history events. */
public enum QueryServiceType {
  /**
   * The only way listed. History events are read through S3QueryService.
   */
  S3_SELECT
}
