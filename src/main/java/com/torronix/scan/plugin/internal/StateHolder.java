/*
 * StateAccess over a BuildCapture. It counts evaluated projects locally and copies the count into
 * the capture only when onProjectsEvaluated runs, so that call must come after the last project is
 * evaluated. The server is held here, not in the capture.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.scan.plugin.internal.bootstrap.BuildCapture;

import java.io.File;

final class StateHolder implements StateAccess {

    private final BuildCapture state;
    private int evaluatedProjects;
    private String server;

    StateHolder(BuildCapture state) {
        this.state = state;
    }

    public void onProjectEvaluated() {
        evaluatedProjects++;
    }

    public void onProjectsEvaluated() {
        state.evaluatedProjects = evaluatedProjects;
    }

    public void onStateTaskRequested() {
        // With this flag set, the capture skips saving at build end, so the run that requested the
        // task keeps the previous build's file.
        state.stateTaskRequested = true;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public File getPreviousBuildData() {
        return state.savedData;
    }

}
