// Stand-in for CameraX (androidx.camera), which needs a camera device: see README.md.
package androidx.camera.core;

/** What a camera provider binds: a preview or an image analysis. */
public abstract class UseCase {
}
