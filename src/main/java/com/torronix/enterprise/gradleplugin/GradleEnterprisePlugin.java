/*
 * Single-instance settings plugin: apply passes FIRST_OF_FIRST to configure. Configure gathers the
 * Gradle object and its agent tool version, the settings root directory, a facade built from this
 * class, and gradle::allprojects, and hands all of them to PluginConfigurator.
 */
package com.torronix.enterprise.gradleplugin;

import com.torronix.scan.plugin.internal.*;
import com.torronix.scan.plugin.internal.PluginConfigurator.InitMode;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;

public class GradleEnterprisePlugin implements Plugin<Settings> {

    public void apply(Settings settings) {
        configure(settings, InitMode.FIRST_OF_FIRST);
    }

    /**
     * Also called by the multi plugin, once per mode, on the same settings object.
     */
    static void configure(Settings settings, InitMode type) {
        Gradle gradle = settings.getGradle();
        PluginConfigurator.configure(settings, type, PluginConfigurator.buildAgentToolVersionOf(gradle), gradle, settings.getRootDir(), new PluginFacade(GradleEnterprisePlugin.class), gradle::allprojects);
    }

}
