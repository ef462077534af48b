package com.brivanix.zapyasyncai;

/**
 * Derives an item's client ID from its picker URI and modification time.
 */
final class BackgroundPickerIdentity {
  private BackgroundPickerIdentity() {}

  /**
   * The same URI with a new modification time gives a new ID. Example: "u" and 42 give "u_42".
   */
  static String clientId(String uri, long modifiedSeconds) {
    if (uri == null || uri.isEmpty() || modifiedSeconds <= 0) {
      throw new IllegalArgumentException("Invalid picker item");
    }
    return uri + "_" + modifiedSeconds;
  }
}
