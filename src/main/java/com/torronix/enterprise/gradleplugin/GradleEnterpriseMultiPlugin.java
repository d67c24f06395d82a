/*
 * Settings plugin that configures the same settings twice, first as FIRST_OF_MULTI and then as
 * SECOND_OF_MULTI. PluginTest expects the second instance to get Secondary-suffixed names and to
 * share the first one's capture.
 */
package com.torronix.enterprise.gradleplugin;

import com.torronix.scan.plugin.internal.PluginConfigurator.InitMode;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;

public class GradleEnterpriseMultiPlugin implements Plugin<Settings> {

    public void apply(Settings settings) {
        GradleEnterprisePlugin.configure(settings, InitMode.FIRST_OF_MULTI);
        GradleEnterprisePlugin.configure(settings, InitMode.SECOND_OF_MULTI);
    }

}
