/*
 * Build scan extension with no members and no constructor dependencies.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.scan.plugin.BuildScanExtension;

public class LiteBuildScanExtension implements BuildScanExtension {
}
