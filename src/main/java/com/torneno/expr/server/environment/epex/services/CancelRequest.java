package com.torneno.expr.server.environment.epex.services;

import java.util.List;

/** A request to cancel processes of a model: each process uuid with its model version, and who cancels. */
public record CancelRequest(String pmUuid, List<String> processUuids, List<String> versions, String canceledByUserUuid) {}
