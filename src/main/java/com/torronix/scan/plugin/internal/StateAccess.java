/*
 * View of the build capture shared by extensions and tasks. It covers the server setting, the
 * bookkeeping of project evaluation, and the previous build's saved file.
 */
package com.torronix.scan.plugin.internal;

import java.io.File;

public interface StateAccess {

    void onProjectEvaluated();

    void onProjectsEvaluated();

    void onStateTaskRequested();

    String getServer();

    void setServer(String server);

    File getPreviousBuildData();

}
