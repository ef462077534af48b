// Stand-in for CameraX (androidx.camera), which needs a camera device: see README.md.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

/** The analysis use case: the bound camera hands its frames to the analyzer on its executor. */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (this) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    /** Hands one frame to the analyzer; false when there is none or its executor is shut down. */
    public boolean deliver(ImageProxy frame) {
        Executor target;
        Analyzer receiver;
        synchronized (this) {
            target = executor;
            receiver = analyzer;
        }
        if (target == null || receiver == null) return false;
        try {
            target.execute(() -> receiver.analyze(frame));
            return true;
        } catch (java.util.concurrent.RejectedExecutionException stopped) {
            return false;
        }
    }

    public static final class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
