package com.torronix.scan.plugin.internal.publish;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;

public class BuildScanPublishPreviousTask extends DefaultTask {

    @TaskAction
    void publish() throws IOException {
        String server = ProvisionAccessKeyTask.server(this, "buildScanPublishPrevious");
        File data = ProvisionAccessKeyTask.state(this, "buildScanPublishPrevious").getPreviousBuildData();
        if (!data.isFile()) {
            throw new GradleException("No build has saved its data at " + data + " yet.");
        }
        Path keyFile = ProvisionAccessKeyTask.keyFile(this, server);
        getLogger().lifecycle("Build scan: " + ProvisionAccessKeyTask.send(HttpRequest.newBuilder(URI.create(server + "/scans"))
            .header("Authorization", "Bearer " + (Files.isRegularFile(keyFile) ? Files.readString(keyFile) : ""))
            .POST(HttpRequest.BodyPublishers.ofFile(data.toPath()))));
    }

}
