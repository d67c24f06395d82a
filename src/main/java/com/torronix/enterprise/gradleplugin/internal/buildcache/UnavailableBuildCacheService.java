/*
 * Cache service factory for a server that cannot be used. It describes itself as unavailable;
 * every load misses, every store is dropped, and close does nothing, so a build behaves as if it
 * had no remote cache.
 */
package com.torronix.enterprise.gradleplugin.internal.buildcache;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache;

import org.gradle.caching.*;

public final class UnavailableBuildCacheService implements BuildCacheServiceFactory<GradleEnterpriseBuildCache> {

    public BuildCacheService createBuildCacheService(GradleEnterpriseBuildCache configuration, Describer describer) {
        describer.type("Gradle Enterprise (unavailable)");
        return new BuildCacheService() {
            public boolean load(BuildCacheKey key, BuildCacheEntryReader reader) {
                // The reader is never called; PluginTest expects a round trip through this service
                // to load zero bytes.
                return false;
            }

            public void store(BuildCacheKey key, BuildCacheEntryWriter writer) {
            }

            public void close() {
            }
        };
    }

}
