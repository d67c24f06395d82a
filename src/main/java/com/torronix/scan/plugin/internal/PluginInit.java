/*
 * One-time setup for the whole process. The first initialize call selects the heap pools that
 * support collection-usage thresholds and report a defined maximum, then builds the shared
 * DaemonHealthMonitor from them, or leaves the monitor null if no pool qualifies. Later calls do
 * nothing, so every build in the JVM shares one monitor.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.capture.daemon.DaemonHealthMonitor;

import java.lang.management.*;
import java.util.List;

public final class PluginInit {

    @Nullable
    public static DaemonHealthMonitor daemonHealthMonitor;
    private static boolean initialized;

    /**
     * Synchronized so that two concurrent callers cannot both see initialized as false and create
     * two monitors.
     */
    public static synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            // A positive maximum is needed because the monitor sets each threshold at 90% of it; a
            // pool with no defined maximum reports -1.
            List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans().stream()
                .filter(pool -> pool.getType() == MemoryType.HEAP && pool.isCollectionUsageThresholdSupported() && pool.getUsage().getMax() > 0)
                .toList();
            daemonHealthMonitor = pools.isEmpty() ? null : new DaemonHealthMonitor(pools);
        }
    }

}
