package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.StateAccess;

import javax.inject.Inject;

/**
 * The server is kept by the instance's state, where its tasks read it.
 */
public class GradleEnterpriseExtensionImpl implements GradleEnterpriseExtensionWithHiddenFeatures {

    private final StateAccess stateAccess;
    private final BuildScanExtension buildScan;

    @Inject
    public GradleEnterpriseExtensionImpl(StateAccess stateAccess, BuildScanExtension buildScan) {
        this.stateAccess = stateAccess;
        this.buildScan = buildScan;
    }

    @Nullable
    public String getServer() {
        return stateAccess.getServer();
    }

    public void setServer(@Nullable String server) {
        stateAccess.setServer(server);
    }

    public BuildScanExtension getBuildScan() {
        return buildScan;
    }

}
