// Stand-in for CameraX (androidx.camera), which needs a camera device: see README.md.
package androidx.camera.core;

/** Chooses the camera that use cases bind to. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(LENS_FACING_BACK);

    final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }
}
