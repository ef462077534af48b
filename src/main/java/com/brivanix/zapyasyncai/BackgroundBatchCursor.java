/*
 * Counts confirmed progress through a batch of total items, one index at a time, from 0 up to
 * total.
 */
package com.brivanix.zapyasyncai;

/**
 * Enforces monotonic, fail-closed batch progress for the native uploader.
 */
final class BackgroundBatchCursor {
  private final int total;
  private int next;

  BackgroundBatchCursor(int total) {
    if (total < 0) throw new IllegalArgumentException("negative batch size");
    this.total = total;
  }

  int current() {
    return next;
  }

  boolean isComplete() {
    return next == total;
  }

  boolean advance(int index, boolean serverConfirmedReplay) {
    // For total 3 and next 1, only advance(1, true) succeeds; every other call returns false and
    // leaves next unchanged.
    if (!serverConfirmedReplay || index != next || isComplete()) return false;
    next++;
    return true;
  }
}
