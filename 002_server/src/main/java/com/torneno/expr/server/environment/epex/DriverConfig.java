package com.torneno.expr.server.environment.epex;

/** Which stores keep a storage domain's data: the primary one and the one its large values spill to. */
public record DriverConfig(PrimaryDriverType primary, SecondaryDriverType secondary, StorageDomain storageDomain) {}
