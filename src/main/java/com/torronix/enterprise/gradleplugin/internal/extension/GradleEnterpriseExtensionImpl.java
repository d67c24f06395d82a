/*
 * Extension variant that keeps the server in the shared StateAccess instead of the inherited
 * field. The publish and key tasks read the server through StateAccess, so they see the value a
 * settings script sets here.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.StateAccess;

import javax.inject.Inject;

/**
 * The server is kept by the instance's state.
 */
public class GradleEnterpriseExtensionImpl extends GradleEnterpriseExtensionLite {

    private final StateAccess stateAccess;

    @Inject
    public GradleEnterpriseExtensionImpl(StateAccess stateAccess, BuildScanExtension buildScan) {
        super(buildScan);
        this.stateAccess = stateAccess;
    }

    /**
     * Both accessors bypass the parent's field, which therefore stays null for this class.
     */
    public String getServer() {
        return stateAccess.getServer();
    }

    public void setServer(String server) {
        stateAccess.setServer(server);
    }

}
