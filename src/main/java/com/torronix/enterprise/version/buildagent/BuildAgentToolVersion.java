/*
 * Immutable group of agent kind, tool version and agent version. MultiBuildBootstrap checks
 * toolVersion against the minimum and passes agentVersion on.
 */
package com.torronix.enterprise.version.buildagent;

public final class BuildAgentToolVersion {

    public final BuildAgentType agentType;
    public final ToolVersion toolVersion;
    public final String agentVersion;

    public BuildAgentToolVersion(BuildAgentType agentType, ToolVersion toolVersion, String agentVersion) {
        this.agentType = agentType;
        this.toolVersion = toolVersion;
        this.agentVersion = agentVersion;
    }

}
