package com.torneno.epex.queryservice.tracing;

import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;

/** How the query service traces its queries: the tracer, and the tag under which a span names its process. */
public record TracingConfig(SafeTracer tracer, AllowedStringTags processTag) {}
