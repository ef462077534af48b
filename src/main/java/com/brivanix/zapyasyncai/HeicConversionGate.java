package com.brivanix.zapyasyncai;

import android.os.Build;

/**
 * Central policy deciding whether a local HEIC/HEIF asset is converted to JPEG.
 *
 * <p>HEIC/HEIF decoding by {@link android.graphics.ImageDecoder} is only available from API 28.
 * On older OS versions we fail closed and never invoke a conversion path that does not exist.
 */
final class HeicConversionGate {
  private HeicConversionGate() {}

  /**
   * Requires the mode to be exactly "on" and an exact lowercase MIME match; "image/HEIC" is not
   * converted. API 28 is required.
   */
  static boolean shouldConvert(String heicSyncMode, String mimeType, int sdkInt) {
    boolean isHeic = "image/heic".equals(mimeType) || "image/heif".equals(mimeType);
    return "on".equals(heicSyncMode) && isHeic && sdkInt >= Build.VERSION_CODES.P;
  }
}
