/*
 * Turns per-item names, sizes and states plus a live byte count into counts, byte totals,
 * current-item progress and a window of at most ten recent items. The Input arrays are read by the
 * same index and must each be at least names.length long. Only confirmed items add to bytesDone.
 */
package com.brivanix.zapyasyncai;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure, platform-independent projection of the native two-phase manifest into a small
 * fixed-shape progress summary.
 */
final class BackgroundProgressSummary {
  static final int RECENT_LIMIT = 10;

  private BackgroundProgressSummary() {}

  static final class Input {
    String batchState;
    int nextIndex;
    String[] names;
    long[] sizes;
    String[] states;
    boolean[] alreadyPresent;
  }

  static final class Result {
    int confirmedCount;
    int failedCount;
    int alreadyPresentCount;
    long bytesDone;
    long bytesTotal;
    long currentBytesSent;
    long currentBytesTotal;
    String[] recentNames;
    long[] recentSizes;
    String[] recentStates;
  }

  static boolean isRunning(String batchState) {
    return "queued".equals(batchState)
        || "preparing".equals(batchState)
        || "ready".equals(batchState);
  }

  static Result summarize(Input input, int liveIndex, long liveBytes) {
    Result result = new Result();
    int total = input.names.length;
    for (int i = 0; i < total; i++) {
      result.bytesTotal += input.sizes[i];
      if ("confirmed".equals(input.states[i])) {
        result.confirmedCount++;
        result.bytesDone += input.sizes[i];
        if (input.alreadyPresent[i]) result.alreadyPresentCount++;
      } else if ("failed".equals(input.states[i])) {
        result.failedCount++;
      }
    }
    // With nextIndex 3 of 5 items in state queued, item 3 is current; at nextIndex 5, or in state
    // complete, no item is.
    boolean active = input.nextIndex < total && isRunning(input.batchState);
    if (active) {
      result.currentBytesTotal = input.sizes[input.nextIndex];
      if (liveIndex == input.nextIndex) {
        // Live bytes count only when they refer to the current index, and are clamped to the range
        // 0 to currentBytesTotal.
        result.currentBytesSent = Math.max(0L, Math.min(liveBytes, result.currentBytesTotal));
      }
    }
    List<Integer> recent = new ArrayList<>();
    // Active at nextIndex 12 gives items 3 to 12; inactive with nextIndex 12 of 20 items gives 2
    // to 11; inactive at nextIndex 0 gives newest -1 and an empty list.
    int newest = active ? input.nextIndex : Math.min(input.nextIndex, total) - 1;
    for (int item = Math.max(0, newest - RECENT_LIMIT + 1); item <= newest; item++) {
      recent.add(item);
    }
    result.recentNames = new String[recent.size()];
    result.recentSizes = new long[recent.size()];
    result.recentStates = new String[recent.size()];
    for (int i = 0; i < recent.size(); i++) {
      int item = recent.get(i);
      result.recentNames[i] = input.names[item];
      result.recentSizes[i] = input.sizes[item];
      // Non-current items that are not failed show as skipped or done even when their state is not
      // confirmed.
      result.recentStates[i] = active && item == input.nextIndex
          ? "uploading"
          : "failed".equals(input.states[item])
              ? "failed"
              : input.alreadyPresent[item] ? "skipped" : "done";
    }
    return result;
  }
}
