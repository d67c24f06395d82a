/*
 * Public build scan extension type; it declares no members, so implementations need none.
 */
package com.torronix.scan.plugin;

public interface BuildScanExtension {
}
