package com.torronix.scan.plugin.internal.environment;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.internal.PluginFacade;

import java.io.File;

public record BuildEnvironment(
    BuildAgentToolVersion buildAgentToolVersion,
    PluginFacade pluginFacade,
    @Nullable File gradleHomeDir,
    File gradleUserHomeDir,
    @Nullable File userHomeDir,
    File rootDir,
    boolean multi
) {
}
