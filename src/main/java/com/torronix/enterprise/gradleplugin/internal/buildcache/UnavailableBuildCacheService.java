package com.torronix.enterprise.gradleplugin.internal.buildcache;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache;

import org.gradle.caching.BuildCacheEntryReader;
import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.BuildCacheServiceFactory;

public final class UnavailableBuildCacheService implements BuildCacheServiceFactory<GradleEnterpriseBuildCache> {

    @Override
    public BuildCacheService createBuildCacheService(GradleEnterpriseBuildCache configuration, Describer describer) {
        describer.type("Gradle Enterprise (unavailable)");
        return new BuildCacheService() {
            @Override
            public boolean load(BuildCacheKey key, BuildCacheEntryReader reader) {
                return false;
            }

            @Override
            public void store(BuildCacheKey key, BuildCacheEntryWriter writer) {
            }

            @Override
            public void close() {
            }
        };
    }

}
