/*
 * Launches the app through AppDriver and checks the bridge it starts. Each of the five named
 * plugins must be registered. The web view must allow mixed content, so a page served over HTTPS
 * can still load plain-HTTP addresses.
 */
package com.brivanix.zapyasyncai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebSettings;

import com.brivanix.zapyasyncai.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithTheFivePluginsAndMixedContent() throws Exception {
        MainActivity activity = AppDriver.launch(null).activity;
        for (String plugin : new String[] {
                "Zeroconf", "MediaStore", "QRScanner", "ForegroundSync", "MediaSave"}) {
            // The plugin name is the assertion message, so a failure names the registration that
            // is missing.
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW,
                activity.getBridge().getWebView().getSettings().getMixedContentMode());
    }
}
