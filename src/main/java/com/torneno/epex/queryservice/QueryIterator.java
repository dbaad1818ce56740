package com.torneno.epex.queryservice;

import java.util.Iterator;

/** The batches of a query's events, read as they are asked for. */
public interface QueryIterator extends Iterator<QueryResponse> {}
