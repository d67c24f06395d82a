/*
 * Functional shape for applying one action to projects.
 */
package com.torronix.scan.plugin.internal;

import org.gradle.api.*;

public interface ProjectConfigApplicator {

    void apply(Action<? super Project> action);

}
