package com.torronix.enterprise.gradleplugin;

import com.torronix.nullability.Nullable;

import org.gradle.caching.configuration.AbstractBuildCache;

public class GradleEnterpriseBuildCache extends AbstractBuildCache {

    @Nullable
    private String server;

    @Nullable
    public String getServer() {
        return server;
    }

    public void setServer(@Nullable String server) {
        this.server = server;
    }

}
