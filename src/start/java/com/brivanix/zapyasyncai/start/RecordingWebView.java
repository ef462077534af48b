package com.brivanix.zapyasyncai.start;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Keeps every script that the bridge runs in the WebView, in order, for the start to read. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final Queue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
