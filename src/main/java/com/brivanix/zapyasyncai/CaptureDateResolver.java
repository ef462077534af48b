package com.brivanix.zapyasyncai;

/**
 * Pure capture-time policy: camera EXIF wins over transfer time.
 */
final class CaptureDateResolver {
  private CaptureDateResolver() {}

  /**
   * EXIF values of 0 or below fall back to the transfer time, which is returned as it is.
   */
  static long resolveCaptureDateMillis(long exifMillis, long transferDateAddedMillis) {
    return exifMillis > 0 ? exifMillis : transferDateAddedMillis;
  }
}
