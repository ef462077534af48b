// Stand-in for ML Kit's barcode scanning, whose decoder is native Android code: see README.md.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/** A camera frame's luminance, as the barcode scanner reads it. */
public final class InputImage {
    final byte[] luminance;
    final int width;
    final int height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    /**
     * The rotationDegrees argument is ignored here, unlike ML Kit, which uses it to orient the
     * image before detection.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                luminance[row * width + column] =
                        buffer.get(row * plane.getRowStride() + column * plane.getPixelStride());
            }
        }
        return new InputImage(luminance, width, height);
    }

    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
