package com.torneno.epex.queryservice;

import com.torneno.epex.kafka.protobuf.proto.ProcessEvent;

import java.util.List;

/** A batch of process events a query found, and the offset after them (null when the query has none). */
public record QueryResponse(List<ProcessEvent> events, ProcessEventOffset offset) {}
