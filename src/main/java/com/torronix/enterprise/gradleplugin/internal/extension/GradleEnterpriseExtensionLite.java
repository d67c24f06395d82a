/*
 * Extension that keeps the server in its own field and returns the build scan extension it was
 * given. PluginTest expects builds without capture state to get this class and not its
 * StateAccess-backed subclass.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.scan.plugin.BuildScanExtension;

import javax.inject.Inject;

public class GradleEnterpriseExtensionLite implements GradleEnterpriseExtensionWithHiddenFeatures {

    private final BuildScanExtension buildScan;
    /**
     * Used only by this class; the subclass overrides both accessors and never reads or writes it.
     */
    private String server;

    @Inject
    public GradleEnterpriseExtensionLite(BuildScanExtension buildScan) {
        this.buildScan = buildScan;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public BuildScanExtension getBuildScan() {
        return buildScan;
    }

}
