/*
 * Starts the Capacitor bridge activity with five native plugins registered, then lets its WebView
 * load HTTP content inside HTTPS pages.
 */
package com.brivanix.zapyasyncai;

import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private static final String BOOT_TAG = "ZapyaBoot";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(BOOT_TAG, "MainActivity onCreate start");
    // Register plugins BEFORE super.onCreate so PluginManager sees them
    registerPlugin(ZeroconfPlugin.class);
    registerPlugin(MediaStorePlugin.class);
    registerPlugin(QRScannerPlugin.class);
    registerPlugin(ForegroundSyncPlugin.class);
    registerPlugin(MediaSavePlugin.class);
    super.onCreate(savedInstanceState);

    // Allow the WebView to load mixed (HTTP) content.
    getBridge().getWebView().getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    Log.i(BOOT_TAG, "MainActivity onCreate done (mixed content always allow)");
  }
}
