/*
 * Task that sends the previous build's saved data to server/scans with the stored access key and
 * logs the server's reply. It finds its StateAccess from the suffix of its own name, so
 * buildScanPublishPreviousSecondary reads the Secondary instance's state.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.plugin.internal.StateAccess;

import java.io.*;
import java.nio.file.*;

import org.gradle.api.*;
import org.gradle.api.tasks.TaskAction;

public class BuildScanPublishPreviousTask extends DefaultTask {

    @TaskAction
    void publish() throws IOException {
        StateAccess state = ProvisionAccessKeyTask.state(this, "buildScanPublishPrevious");
        String server = state.getServer();
        Path keyFile = ProvisionAccessKeyTask.keyFile(this, server);
        File data = state.getPreviousBuildData();
        // Without saved data there is nothing to send; the error names the file that was expected.
        if (!data.isFile()) {
            throw new GradleException("No build has saved its data at " + data + " yet.");
        }
        // Before any key file exists, the request goes out with an empty key; PluginTest expects
        // the server to answer 401 then.
        String key = Files.isRegularFile(keyFile) ? Files.readString(keyFile) : "";
        getLogger().lifecycle("Build scan: " + ProvisionAccessKeyTask.post(server + "/scans", key, Files.readAllBytes(data.toPath())));
    }

}
