/*
 * Exposes two Capacitor calls, acquire and release, that set and clear the keep-screen-on flag of
 * the host activity's window.
 */
package com.brivanix.zapyasyncai;

import android.app.Activity;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ForegroundSync")
public class ForegroundSyncPlugin extends Plugin {
  @PluginMethod
  public void acquire(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null) {
      // Without an activity there is no window to change, so the call is rejected.
      call.reject("Foreground sync activity is unavailable");
      return;
    }
    // Window flags are changed on the UI thread, and the call resolves with an empty object only
    // after the flag change.
    activity.runOnUiThread(() -> {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve(new JSObject());
    });
  }

  @PluginMethod
  public void release(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("Foreground sync activity is unavailable");
      return;
    }
    activity.runOnUiThread(() -> {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve(new JSObject());
    });
  }
}
