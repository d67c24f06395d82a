package com.torronix.enterprise.gradleplugin.internal.buildcache;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

import org.gradle.caching.BuildCacheEntryReader;
import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheException;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.BuildCacheServiceFactory;

public final class ConnectedBuildCacheService implements BuildCacheServiceFactory<GradleEnterpriseBuildCache> {

    @Override
    public BuildCacheService createBuildCacheService(GradleEnterpriseBuildCache configuration, Describer describer) {
        describer.type("Gradle Enterprise").config("server", String.valueOf(configuration.getServer()));
        HttpClient client = HttpClient.newHttpClient();
        return new BuildCacheService() {
            @Override
            public boolean load(BuildCacheKey key, BuildCacheEntryReader reader) {
                var response = client.sendAsync(HttpRequest.newBuilder(entry(key)).build(), BodyHandlers.ofByteArray()).join();
                try {
                    if (response.statusCode() == 404) {
                        return false;
                    }
                    reader.readFrom(new ByteArrayInputStream(response.body()));
                    return true;
                } catch (IOException e) {
                    throw new BuildCacheException(e.getMessage(), e);
                }
            }

            @Override
            public void store(BuildCacheKey key, BuildCacheEntryWriter writer) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    writer.writeTo(out);
                } catch (IOException e) {
                    throw new BuildCacheException(e.getMessage(), e);
                }
                client.sendAsync(HttpRequest.newBuilder(entry(key)).PUT(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build(), BodyHandlers.discarding()).join();
            }

            @Override
            public void close() {
            }

            private URI entry(BuildCacheKey key) {
                return URI.create(configuration.getServer() + "/cache/" + key.getHashCode());
            }
        };
    }

}
