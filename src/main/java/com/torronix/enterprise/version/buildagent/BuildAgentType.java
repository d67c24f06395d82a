/*
 * Kinds of build agent; Gradle is the only one defined.
 */
package com.torronix.enterprise.version.buildagent;

public enum BuildAgentType {
    GRADLE
}
