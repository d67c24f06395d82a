/*
 * Build cache configuration type whose only setting is the server base URL; both cache service
 * factories are created with it.
 */
package com.torronix.enterprise.gradleplugin;

import org.gradle.caching.configuration.AbstractBuildCache;

public class GradleEnterpriseBuildCache extends AbstractBuildCache {

    private String server;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

}
