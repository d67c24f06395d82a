/*
 * Bootstrap for builds where a primary and a secondary instance may share one capture. The primary
 * runs the single-build bootstrap and adds the resulting capture to the given extension container.
 * A secondary on a supported version looks that capture up and reuses it instead, so both
 * instances write a single saved file.
 */
package com.torronix.scan.plugin.internal.multibuild;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.GradleServices;
import com.torronix.scan.plugin.internal.bootstrap.*;
import com.torronix.scan.plugin.internal.environment.BuildEnvironment;

import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.ExtensionContainer;

public final class MultiBuildBootstrap {

    public static BuildInitOutcome bootstrap(
        BuildAgentToolVersion buildAgentToolVersion,
        GradleServices gradleServices,
        ExtensionContainer extensions,
        boolean first,
        BuildEnvironment buildEnvironment
    ) {
        // A secondary below 6.0 falls through to the single bootstrap, so it gets the
        // unsupported-version message rather than the missing-primary one.
        if (!first && buildAgentToolVersion.toolVersion.compareTo(SingleBuildBootstrap.MINIMUM_GRADLE_VERSION) >= 0) {
            BuildCapture capture = extensions.findByType(BuildCapture.class);
            // No capture here means no primary registered one before this call.
            return new BuildInitOutcome(capture, capture == null ? "The secondary instance has no primary instance on this build." : null);
        }
        BuildInitOutcome outcome = SingleBuildBootstrap.bootstrap(gradleServices.require(Gradle.class), gradleServices, buildAgentToolVersion.toolVersion, buildAgentToolVersion.agentVersion, buildEnvironment);
        if (outcome.state() != null) {
            // Added by type so the secondary's findByType call can find it; only a created capture
            // is added.
            extensions.add(BuildCapture.class, "gradleEnterpriseBuildCapture", outcome.state());
        }
        return outcome;
    }

}
