/*
 * Keeps one process-wide deployment in a static field: set replaces the holder, and get fails
 * until set has been called at least once.
 */
package com.torneno.expr.server.environment.epex.services;

import java.util.Objects;

/** Holds the server's deployment, which the execution layer sets when it starts. */
public final class DeploymentProvider {
  /**
   * Volatile, so a holder that set stores on one thread is seen by threads that call get after it.
   */
  private static volatile DeploymentProvider instance;

  private final Deployment deployment;

  private DeploymentProvider(Deployment deployment) {
    // A null deployment fails here, before set assigns the holder.
    this.deployment = Objects.requireNonNull(deployment);
  }

  public static void set(Deployment deployment) {
    instance = new DeploymentProvider(deployment);
  }

  public static DeploymentProvider get() {
    if (instance == null) {
      throw new IllegalStateException("No deployment has been set");
    }
    return instance;
  }

  public Deployment getDeployment() {
    return deployment;
  }
}
