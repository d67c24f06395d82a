package com.torronix.scan.plugin.internal.worker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on one background thread, in submission order.
 */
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
