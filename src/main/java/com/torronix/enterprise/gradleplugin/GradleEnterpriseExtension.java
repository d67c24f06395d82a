/*
 * Public settings-level contract: a server address that can be read and written, plus access to
 * the build scan extension.
 */
package com.torronix.enterprise.gradleplugin;

import com.torronix.scan.plugin.BuildScanExtension;

public interface GradleEnterpriseExtension {

    String getServer();

    void setServer(String server);

    BuildScanExtension getBuildScan();

}
