/*
 * Internal extension type that adds nothing to the public contract; both extension classes
 * implement it.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseExtension;

public interface GradleEnterpriseExtensionWithHiddenFeatures extends GradleEnterpriseExtension {
}
