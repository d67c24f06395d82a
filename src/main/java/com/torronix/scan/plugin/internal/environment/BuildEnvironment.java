/*
 * Immutable bundle of what bootstrapping needs about one build: versions, the facade, the home and
 * root directories, and whether two instances share the build.
 */
package com.torronix.scan.plugin.internal.environment;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.PluginFacade;

import java.io.File;

public record BuildEnvironment(
    BuildAgentToolVersion buildAgentToolVersion,
    PluginFacade pluginFacade,
    File gradleHomeDir,
    File gradleUserHomeDir,
    File userHomeDir,
    File rootDir,
    boolean multi
) {
}
