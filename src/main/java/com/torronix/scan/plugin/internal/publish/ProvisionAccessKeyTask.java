/*
 * Task that requests an access key with an empty POST to server/keys and writes the reply to a
 * per-server file under the Gradle user home. Its static helpers are shared with the publish task:
 * finding the instance's state from a task name, locating the key file, and sending POSTs that
 * carry the key.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.plugin.internal.StateAccess;

import java.io.IOException;
import java.net.*;
import java.nio.file.*;

import org.gradle.api.*;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.tasks.TaskAction;

public class ProvisionAccessKeyTask extends DefaultTask {

    @TaskAction
    void provision() throws IOException {
        String server = state(this, "provisionGradleEnterpriseAccessKey").getServer();
        Path keyFile = keyFile(this, server);
        // createDirectories does nothing when the directories already exist.
        Files.createDirectories(keyFile.getParent());
        Files.writeString(keyFile, post(server + "/keys", "", new byte[0]));
        getLogger().lifecycle("The access key for " + server + " is stored in " + keyFile);
    }

    /**
     * The extension name is gradleEnterpriseStateAccess plus whatever follows baseName in the task
     * name. provisionGradleEnterpriseAccessKeySecondary maps to
     * gradleEnterpriseStateAccessSecondary, and the bare base name maps to the unsuffixed one.
     * getByName throws if no such extension is registered.
     */
    static StateAccess state(DefaultTask task, String baseName) {
        return (StateAccess) ((ExtensionAware) task.getProject().getGradle()).getExtensions()
            .getByName("gradleEnterpriseStateAccess" + task.getName().substring(baseName.length()));
    }

    static Path keyFile(DefaultTask task, String server) throws IOException {
        // Checked first so that an unset server fails with a hint instead of a URL parsing error.
        if (server == null) {
            throw new GradleException("No Gradle Enterprise server is set: set gradleEnterprise.server in settings.gradle.");
        }
        // The file is named after the server's host and port with the colon replaced, so host:8080
        // becomes host_8080 and each server keeps its own key.
        return task.getProject().getGradle().getGradleUserHomeDir().toPath().resolve("enterprise/keys/" + new URL(server).getAuthority().replace(':', '_'));
    }

    static String post(String url, String key, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The header is sent even when the key is empty, as it is during provisioning.
        connection.setRequestProperty("Authorization", "Bearer " + key);
        connection.setDoOutput(true);
        // Writing the body and then reading the status sends the request; any status other than
        // 200 fails and points to provisioning.
        connection.getOutputStream().write(body);
        if (connection.getResponseCode() != 200) {
            throw new GradleException("The server refused " + url + " (HTTP " + connection.getResponseCode() + "): run provisionGradleEnterpriseAccessKey for a valid access key.");
        }
        // The reply is decoded with the platform default charset.
        return new String(connection.getInputStream().readAllBytes());
    }

}
