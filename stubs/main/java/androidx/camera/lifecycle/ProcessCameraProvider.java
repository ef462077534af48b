// Stand-in for CameraX (androidx.camera), which needs a camera device: see README.md.
// The back camera here films one image file, named by the system property "camera.frame": while
// use cases are bound, each ImageAnalysis gets a frame of its luminance about ten times a second,
// a new frame only after the analyzer closed the previous one.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

public final class ProcessCameraProvider {
    public static final String FRAME_PROPERTY = "camera.frame";
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private Thread camera;

    private ProcessCameraProvider() {
    }

    /**
     * The future here is already complete, unlike CameraX, whose future completes only once the
     * camera system has initialized.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public synchronized void bindToLifecycle(
            LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // The selector is ignored, and earlier bound use cases are dropped here, unlike CameraX,
        // which adds new use cases to those already bound.
        unbindAll();
        Thread thread = new Thread(() -> film(useCases), "camera-stand-in");
        thread.setDaemon(true);
        camera = thread;
        // Frames flow from the moment of binding and stop only on ON_DESTROY, unlike CameraX,
        // which runs the camera only while the lifecycle is started.
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll();
        });
        thread.start();
    }

    public synchronized void unbindAll() {
        if (camera != null) camera.interrupt();
        camera = null;
    }

    private static void film(UseCase[] useCases) {
        try {
            BufferedImage picture = ImageIO.read(new File(System.getProperty(FRAME_PROPERTY, "")));
            int width = picture.getWidth();
            int height = picture.getHeight();
            byte[] luminance = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = picture.getRGB(x, y);
                    luminance[y * width + x] = (byte) ((((rgb >> 16) & 0xff) * 299
                            + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000);
                }
            }
            AtomicBoolean inFlight = new AtomicBoolean();
            while (!Thread.currentThread().isInterrupted()) {
                for (UseCase useCase : useCases) {
                    if (useCase instanceof ImageAnalysis && inFlight.compareAndSet(false, true)
                            && !((ImageAnalysis) useCase).deliver(
                                    new Frame(width, height, luminance, inFlight))) {
                        return;
                    }
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (Exception unreadable) {
            android.util.Log.w("CameraStandIn", "No frame from " + System.getProperty(FRAME_PROPERTY),
                    unreadable);
        }
    }

    private static final class Frame implements ImageProxy, ImageInfo {
        private final Image image;
        private final AtomicBoolean inFlight;

        Frame(int width, int height, byte[] luminance, AtomicBoolean inFlight) {
            this.image = new LuminanceImage(width, height, luminance);
            this.inFlight = inFlight;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            // This is always 0 here, unlike CameraX, which reports how far the frame must turn to
            // appear upright.
            return 0;
        }

        @Override
        public void close() {
            inFlight.set(false);
        }
    }

    /** A YUV frame of which only the luminance plane is filled. */
    private static final class LuminanceImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        LuminanceImage(int width, int height, byte[] luminance) {
            this.width = width;
            this.height = height;
            this.planes = new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(luminance).asReadOnlyBuffer();
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0L;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
