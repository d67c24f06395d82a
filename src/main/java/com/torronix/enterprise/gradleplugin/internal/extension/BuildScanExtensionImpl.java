/*
 * Injectable build scan extension. Its constructor accepts the instance's StateAccess but keeps
 * nothing from it, so instances hold no state.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.StateAccess;

import javax.inject.Inject;

public class BuildScanExtensionImpl implements BuildScanExtension {

    @Inject
    public BuildScanExtensionImpl(StateAccess stateAccess) {
    }

}
