/*
 * Holds live progress for one item of one batch in static fields under one lock; begin resets the
 * byte count and add accumulates into it, while readers return the bytes or index only when the
 * batch ID (and index) match, otherwise 0 or -1.
 */
package com.brivanix.zapyasyncai;

/**
 * Process-local, streaming progress of the item currently being uploaded in a batch.
 */
final class BackgroundLiveProgress {
  private static final Object LOCK = new Object();
  private static String batchId = "";
  private static int index = -1;
  private static long bytes;

  private BackgroundLiveProgress() {}

  static void begin(String id, int itemIndex) {
    synchronized (LOCK) {
      batchId = id;
      index = itemIndex;
      bytes = 0L;
    }
  }

  static void add(long delta) {
    synchronized (LOCK) { bytes += delta; }
  }

  static long bytesFor(String id, int itemIndex) {
    synchronized (LOCK) {
      return batchId.equals(id) && index == itemIndex ? bytes : 0L;
    }
  }

  static int indexFor(String id) {
    synchronized (LOCK) { return batchId.equals(id) ? index : -1; }
  }
}
