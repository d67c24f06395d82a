package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.plugin.internal.StateAccess;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.tasks.TaskAction;

public class ProvisionAccessKeyTask extends DefaultTask {

    @TaskAction
    void provision() throws IOException {
        String server = server(this, "provisionGradleEnterpriseAccessKey");
        Path keyFile = keyFile(this, server);
        Files.createDirectories(keyFile.getParent());
        Files.writeString(keyFile, send(HttpRequest.newBuilder(URI.create(server + "/keys")).POST(HttpRequest.BodyPublishers.noBody())));
        getLogger().lifecycle("The access key for " + server + " is stored in " + keyFile);
    }

    /**
     * A task's name is its base name and its instance's suffix, e.g. "Secondary".
     */
    static StateAccess state(DefaultTask task, String baseName) {
        return (StateAccess) ((ExtensionAware) task.getProject().getGradle()).getExtensions()
            .getByName("gradleEnterpriseStateAccess" + task.getName().substring(baseName.length()));
    }

    static String server(DefaultTask task, String baseName) {
        String server = state(task, baseName).getServer();
        if (server == null) {
            throw new GradleException("No Gradle Enterprise server is set: set gradleEnterprise.server in settings.gradle.");
        }
        return server;
    }

    /**
     * One key for each server's host and port, in the Gradle user home.
     */
    static Path keyFile(DefaultTask task, String server) {
        return task.getProject().getGradle().getGradleUserHomeDir().toPath().resolve("enterprise/keys/" + URI.create(server).getAuthority().replace(':', '_'));
    }

    static String send(HttpRequest.Builder request) {
        var response = HttpClient.newHttpClient().sendAsync(request.build(), BodyHandlers.ofString()).join();
        if (response.statusCode() != 200) {
            throw new GradleException("The server refused " + response.uri() + " (HTTP " + response.statusCode() + "): run provisionGradleEnterpriseAccessKey for a valid access key.");
        }
        return response.body();
    }

}
