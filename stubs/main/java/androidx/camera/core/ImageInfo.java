// Stand-in for CameraX (androidx.camera), which needs a camera device: see README.md.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
