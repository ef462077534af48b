// Stand-in for CameraX (androidx.camera), which needs a camera device: see README.md.
package androidx.camera.core;

/** The preview use case: it only takes the surface provider that would show the frames. */
public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
