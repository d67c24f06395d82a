/*
 * Publishes the daemon's current health status, stamped with the build start time, then registers
 * a listener that emits a DaemonUnhealthy_1_0 event through the build worker whenever the monitor
 * reports the daemon unhealthy. With no monitor it does nothing.
 */
package com.torronix.scan.plugin.internal.capture.daemon;

import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.gradle.DaemonUnhealthy_1_0;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.events.time.BuildStartTime;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.worker.BuildWorker;

public final class DaemonUnhealthyReporter {

    public static void reportUnhealthy(
        BuildWorker worker,
        EventSink eventSink,
        EventClock eventClock,
        BuildStartTime buildStartTime,
        @Nullable DaemonHealthMonitor daemonHealthMonitor
    ) {
        if (daemonHealthMonitor == null) {
            return;
        }

        eventSink.publish(buildStartTime, daemonHealthMonitor.currentStatus());

        // Listen to daemon becoming unhealthy during the build
        daemonHealthMonitor.onUnhealthy(reason -> {
            // The time is read before submitting, so the event records when the report arrived
            // rather than when the worker ran.
            BuildStartTime timestamp = eventClock.now();
            worker.submit(() -> eventSink.emit(timestamp, new DaemonUnhealthy_1_0(reason)));
        });
    }

}
