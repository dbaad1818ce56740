package com.torneno.objectstorage.local;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/** An HTTP connection to a local endpoint, opened on creation and closed with the wrapper. */
public class HttpURLConnectionWrapper implements AutoCloseable {
  /**
   * Used for both connect and read, so an unresponsive local endpoint fails within two seconds per
   * step.
   */
  private static final int TIMEOUT_MILLIS = 2_000;

  private final HttpURLConnection connection;

  public HttpURLConnectionWrapper(String endpoint) throws IOException {
    // No network traffic yet; connecting happens on first use.
    connection = (HttpURLConnection) URI.create(endpoint).toURL().openConnection();
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
  }

  public HttpURLConnection getConnection() {
    return connection;
  }

  @Override
  public void close() {
    connection.disconnect();
  }
}
