/*
 * Checks the QRScanner plugin's scan against a camera frame read from a PNG, whose path is set in
 * the camera.frame system property. film draws either a QR code of the given text or a blank white
 * page. scan runs the method with host options such as a button press or a permission answer. The
 * tests cover a decoded pairing code, a cancelled scan with no code in view, and a camera
 * permission that is denied.
 */
package com.brivanix.zapyasyncai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivanix.zapyasyncai.start.AppDriver;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QRScannerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Points the camera at a picture: a QR code of the text, or a blank page without one. */
    private void film(String text) throws Exception {
        // The frame is 240 by 240 pixels. ZXing's QRCodeWriter fills a matrix of the requested
        // size, and each set module is painted black and every other pixel white.
        BufferedImage picture = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        BitMatrix code = text == null ? null
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                picture.setRGB(x, y, code != null && code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // newFile fails on a second call with the same name, so film can run once per test.
        File frame = folder.newFile("frame.png");
        ImageIO.write(picture, "png", frame);
        System.setProperty("camera.frame", frame.getPath());
    }

    private JSONObject scan(AppDriver app, String host) throws Exception {
        // The host JSON carries the options for AppDriver.run, such as press or permission.
        // pluginId and methodName are added to it to name the call.
        return app.run(new JSONObject(host).put("pluginId", "QRScanner").put("methodName", "scan"));
    }

    @Test
    public void scansThePairingCodeOnceTheCameraIsAllowed() throws Exception {
        film("zapya://pair?host=desk&token=abc");
        JSONObject data = scan(AppDriver.launch(null), "{}").getJSONObject("data");
        assertTrue(data.getBoolean("hasContent"));
        assertEquals("zapya://pair?host=desk&token=abc", data.getString("content"));
    }

    @Test
    public void cancellingAScanWithoutACodeAnswersNoContent() throws Exception {
        film(null);
        JSONObject data = scan(AppDriver.launch(null), "{\"press\":\"Cancel\"}").getJSONObject("data");
        assertFalse(data.getBoolean("hasContent"));
        // A cancelled scan with no code answers success, with hasContent false and an empty
        // content string, rather than an error.
        assertEquals("", data.getString("content"));
    }

    @Test
    public void aDeniedCameraRejects() throws Exception {
        film(null);
        JSONObject answer = scan(AppDriver.launch(null), "{\"permission\":\"deny\"}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Camera permission denied", answer.getJSONObject("error").getString("message"));
    }
}
