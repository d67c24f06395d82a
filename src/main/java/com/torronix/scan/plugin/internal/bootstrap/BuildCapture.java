/*
 * Holds one build's capture. Construction starts daemon-health reporting into an EventSink. At
 * build end the worker is drained, and the events plus the evaluated-project count are written to
 * .gradle/build-scan/previous under the root directory, unless a state task was requested.
 * StateHolder sets the two public mutable fields during the build.
 */
package com.torronix.scan.plugin.internal.bootstrap;

import com.torronix.scan.plugin.internal.PluginInit;
import com.torronix.scan.plugin.internal.capture.daemon.DaemonUnhealthyReporter;
import com.torronix.scan.plugin.internal.events.EventSink;
import com.torronix.scan.plugin.internal.events.time.EventClock;
import com.torronix.scan.plugin.internal.worker.BuildWorker;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.gradle.api.invocation.Gradle;

public final class BuildCapture {

    public final File savedData;
    public int evaluatedProjects;
    public boolean stateTaskRequested;
    private final EventSink eventSink = new EventSink();
    private final BuildWorker worker = new BuildWorker();

    BuildCapture(Gradle gradle, File rootDir) {
        savedData = new File(rootDir, ".gradle/build-scan/previous");
        EventClock eventClock = new EventClock();
        // Reporting starts from the current time and the process-wide monitor, which is null when
        // no heap pool qualified.
        DaemonUnhealthyReporter.reportUnhealthy(worker, eventSink, eventClock, eventClock.now(), PluginInit.daemonHealthMonitor);
        gradle.buildFinished(result -> {
            try {
                // Draining first lets submitted work finish, waiting at most one minute, before
                // the events are read.
                worker.drain();
                // Tasks such as the publish task read this file, so a run that requested one
                // leaves it unchanged.
                if (!stateTaskRequested) {
                    List<String> lines = eventSink.lines();
                    lines.add("evaluatedProjects " + evaluatedProjects);
                    savedData.getParentFile().mkdirs();
                    Files.write(savedData.toPath(), lines);
                }
            } catch (Exception e) {
                // An interrupted drain or a failed write becomes an unchecked exception thrown
                // from the build-finished listener.
                throw new IllegalStateException("Could not save " + savedData, e);
            }
        });
    }

}
