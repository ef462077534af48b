// Stand-in for CameraX (androidx.camera), which needs a camera device: see README.md.
package androidx.camera.core;

import android.media.Image;

/** One camera frame handed to an analyzer; the analyzer must close it. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
