package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.BuildScanExtension;

import javax.inject.Inject;

/**
 * Without state, the server is only kept.
 */
public class GradleEnterpriseExtensionLite implements GradleEnterpriseExtensionWithHiddenFeatures {

    private final BuildScanExtension buildScan;
    private String server;

    @Inject
    public GradleEnterpriseExtensionLite(BuildScanExtension buildScan) {
        this.buildScan = buildScan;
    }

    @Nullable
    public String getServer() {
        return server;
    }

    public void setServer(@Nullable String server) {
        this.server = server;
    }

    public BuildScanExtension getBuildScan() {
        return buildScan;
    }

}
