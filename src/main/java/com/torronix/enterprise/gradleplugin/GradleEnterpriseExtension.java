package com.torronix.enterprise.gradleplugin;

import com.torronix.nullability.Nullable;
import com.torronix.scan.plugin.BuildScanExtension;

public interface GradleEnterpriseExtension {

    @Nullable
    String getServer();

    void setServer(@Nullable String server);

    BuildScanExtension getBuildScan();

}
