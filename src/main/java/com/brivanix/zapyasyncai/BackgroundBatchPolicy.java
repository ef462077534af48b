package com.brivanix.zapyasyncai;

/**
 * Decides whether another handoff batch is safe to stage, keeping a free-space reserve.
 */
final class BackgroundBatchPolicy {
  static final long SPACE_RESERVE_BYTES = 1024L * 1024L * 1024L;

  private BackgroundBatchPolicy() {}

  /**
   * Staging needs an empty queue, a positive batch size and a 1 GiB reserve left over. Example: 3
   * GiB available allows a batch of up to 2 GiB.
   */
  static boolean canStageNext(int pendingItemCount, long availableBytes, long nextBatchBytes) {
    return pendingItemCount == 0
        && nextBatchBytes > 0
        && availableBytes >= SPACE_RESERVE_BYTES
        && nextBatchBytes <= availableBytes - SPACE_RESERVE_BYTES;
  }
}
