/*
 * Reads the version key from a resource bundle in this package; a missing bundle or key throws
 * MissingResourceException.
 */
package com.torronix.scan.plugin.internal.meta;

import java.util.ResourceBundle;

public final class CurrentBuildAgentVersion {

    public static String get() {
        return ResourceBundle.getBundle("com.torronix.scan.plugin.internal.meta.version").getString("version");
    }

}
