/*
 * Creates the build capture when the Gradle version is at least 6.0; otherwise it returns only an
 * unsupported-version message.
 */
package com.torronix.scan.plugin.internal.bootstrap;

import com.torronix.enterprise.version.buildagent.ToolVersion;
import com.torronix.scan.plugin.internal.GradleServices;
import com.torronix.scan.plugin.internal.environment.BuildEnvironment;

import org.gradle.api.invocation.Gradle;

public final class SingleBuildBootstrap {

    public static final ToolVersion MINIMUM_GRADLE_VERSION = ToolVersion.parse("6.0");

    public static BuildInitOutcome bootstrap(
        Gradle gradle,
        GradleServices gradleServices,
        ToolVersion toolVersion,
        String agentVersion,
        BuildEnvironment buildEnvironment
    ) {
        // By ToolVersion ordering, 6.0-rc-1 falls below 6.0 and is rejected, while 8.10 passes.
        if (toolVersion.compareTo(MINIMUM_GRADLE_VERSION) < 0) {
            return new BuildInitOutcome(null, "Gradle " + toolVersion + " is not supported: the Gradle Enterprise plugin needs Gradle " + MINIMUM_GRADLE_VERSION + " or later.");
        }
        return new BuildInitOutcome(new BuildCapture(gradle, buildEnvironment.rootDir()), null);
    }

}
