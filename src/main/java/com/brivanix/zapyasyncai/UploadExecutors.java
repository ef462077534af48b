package com.brivanix.zapyasyncai;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Namespace for the background upload executors. */
final class UploadExecutors {
    /** Name of the upload worker thread. */
    static final String WORKER_THREAD_NAME = "zapya-upload";

    private UploadExecutors() {}

    /**
     * Creates a daemon single-thread executor for background uploads. Daemon threads do not
     * prevent JVM shutdown so the executor won't hang process exit.
     */
    static ExecutorService newUploadExecutor() {
        // One thread means uploads run one at a time, in submission order.
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, WORKER_THREAD_NAME);
            t.setDaemon(true);
            return t;
        });
    }
}
