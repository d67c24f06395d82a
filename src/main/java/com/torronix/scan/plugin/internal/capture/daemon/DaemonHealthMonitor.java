/*
 * Watches heap pools for memory that stays used after garbage collection. Construction sets each
 * pool's collection-usage threshold and subscribes to the platform memory bean's notifications.
 * Each notification recomputes the status and passes any unhealthy reason to the current listener.
 * currentStatus can also be polled directly.
 */
package com.torronix.scan.plugin.internal.capture.daemon;

import com.torronix.scan.eventmodel.gradle.DaemonState_1_0;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.function.Consumer;

import javax.management.NotificationEmitter;

/**
 * Unhealthy: a heap pool above 90% of its maximum after a garbage collection.
 */
public final class DaemonHealthMonitor {

    private final List<MemoryPoolMXBean> pools;
    /**
     * Starts as a no-op, so notifications that arrive before any listener is registered are
     * dropped. It is volatile so the notification thread sees a replaced listener.
     */
    private volatile Consumer<String> listener = reason -> { };

    public DaemonHealthMonitor(List<MemoryPoolMXBean> pools) {
        this.pools = pools;
        // A maximum of 1000 bytes gives 1000 / 10 * 9 = 900.
        pools.forEach(pool -> pool.setCollectionUsageThreshold(pool.getUsage().getMax() / 10 * 9));
        ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener((notification, handback) -> {
            DaemonState_1_0 status = currentStatus();
            if (!status.healthy()) {
                listener.accept(status.unhealthyReason());
            }
        }, null, null);
    }

    public DaemonState_1_0 currentStatus() {
        for (MemoryPoolMXBean pool : pools) {
            MemoryUsage usage = pool.getCollectionUsage();
            // The first pool over its threshold supplies the reason. For example, 950 used of a
            // 1000 maximum reads as 95% full.
            if (pool.isCollectionUsageThresholdExceeded()) {
                return new DaemonState_1_0(false, pool.getName() + " is " + usage.getUsed() * 100 / usage.getMax() + "% full after garbage collection");
            }
        }
        return new DaemonState_1_0(true, null);
    }

    // One listener at a time: a later build's replaces an earlier build's.
    public void onUnhealthy(Consumer<String> listener) {
        this.listener = listener;
    }

}
