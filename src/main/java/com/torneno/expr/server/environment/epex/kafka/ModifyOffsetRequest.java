package com.torneno.expr.server.environment.epex.kafka;

import com.torneno.expr.server.environment.epex.exceptions.AutoscaledProcessCommitStageException;

import java.util.Optional;

import org.apache.kafka.common.TopicPartition;

/**
 * A request to move a partition's consumers back to their committed offsets after a transaction
 * of the partition failed, with the failure of the commit stage when there was one (else null).
 */
public record ModifyOffsetRequest(TopicPartition topicPartition, AutoscaledProcessCommitStageException exception) {
  /**
   * Empty for failures outside the commit stage, where the stored value is null.
   */
  public Optional<AutoscaledProcessCommitStageException> getException() {
    return Optional.ofNullable(exception);
  }
}
