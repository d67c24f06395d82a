package com.torronix.scan.plugin.internal.capture.daemon;

import com.torronix.scan.eventmodel.gradle.DaemonState_1_0;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.function.Consumer;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

/**
 * The daemon is unhealthy when a heap pool is still above 90% of its maximum after a garbage
 * collection. One listener at a time: a later build's listener replaces an earlier build's.
 */
public final class DaemonHealthMonitor {

    private final List<MemoryPoolMXBean> pools;
    private volatile Consumer<String> listener = reason -> { };

    public DaemonHealthMonitor(List<MemoryPoolMXBean> pools) {
        this.pools = pools;
        pools.forEach(pool -> pool.setCollectionUsageThreshold(pool.getUsage().getMax() / 10 * 9));
        ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener((notification, handback) -> {
            if (notification.getType().equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED)) {
                MemoryNotificationInfo info = MemoryNotificationInfo.from((CompositeData) notification.getUserData());
                listener.accept(reason(info.getPoolName(), info.getUsage()));
            }
        }, null, null);
    }

    public DaemonState_1_0 currentStatus() {
        for (MemoryPoolMXBean pool : pools) {
            if (pool.isCollectionUsageThresholdExceeded()) {
                return new DaemonState_1_0(false, reason(pool.getName(), pool.getCollectionUsage()));
            }
        }
        return new DaemonState_1_0(true, null);
    }

    public void onUnhealthy(Consumer<String> listener) {
        this.listener = listener;
    }

    private static String reason(String pool, MemoryUsage usage) {
        return pool + " is " + usage.getUsed() * 100 / usage.getMax() + "% full after garbage collection";
    }

}
