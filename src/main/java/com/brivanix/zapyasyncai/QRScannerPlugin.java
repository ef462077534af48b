/*
 * Gives JavaScript a QR scan method that opens the native scanner screen and returns its result.
 * `scan` checks camera permission and, if it is missing, asks for it through
 * `cameraPermissionCallback`. Both paths reach `launchScanner`, which starts `QRScannerActivity`
 * for a result. `qrScan` then answers the same saved call with a `hasContent` flag and a `content`
 * string.
 */
package com.brivanix.zapyasyncai;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
        name = "QRScanner",
        permissions = {
                @Permission(alias = "camera", strings = {Manifest.permission.CAMERA})
        }
)
public class QRScannerPlugin extends Plugin {

    @PluginMethod
    public void scan(PluginCall call) {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The string must match the callback method's name; the call is kept and handed back
            // to that method once the user answers the prompt.
            requestPermissionForAlias("camera", call, "cameraPermissionCallback");
            return;
        }
        launchScanner(call);
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchScanner(call);
        } else {
            call.reject("Camera permission denied");
        }
    }

    private void launchScanner(PluginCall call) {
        Intent intent = new Intent(getContext(), QRScannerActivity.class);
        // The string "qrScan" must match the name of the `@ActivityCallback` method below, which
        // receives this call with the activity's result.
        startActivityForResult(call, intent, "qrScan");
    }

    @ActivityCallback
    private void qrScan(PluginCall call, ActivityResult result) {
        // With no call there is nothing to answer, so the result is dropped.
        if (call == null) {
            return;
        }

        JSObject ret = new JSObject();
        // Cancel, failure or a missing result intent all give hasContent=false and content "".
        if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
            String content = result.getData().getStringExtra("content");
            // Even when OK, a result without a "content" extra reports hasContent=false, so
            // JavaScript never receives a null content.
            ret.put("hasContent", content != null);
            ret.put("content", content != null ? content : "");
        } else {
            ret.put("hasContent", false);
            ret.put("content", "");
        }
        call.resolve(ret);
    }
}
