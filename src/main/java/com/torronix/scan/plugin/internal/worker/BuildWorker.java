/*
 * Runs submitted work in order on one background thread. drain stops new work and waits up to a
 * minute for queued work; after that, submit is rejected.
 */
package com.torronix.scan.plugin.internal.worker;

import java.util.concurrent.*;

public final class BuildWorker {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void submit(Runnable work) {
        executor.execute(work);
    }

    public void drain() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.MINUTES);
    }

}
