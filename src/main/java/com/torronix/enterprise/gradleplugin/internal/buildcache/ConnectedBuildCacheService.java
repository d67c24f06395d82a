/*
 * Cache service factory that reaches the configured server over HTTP. Each entry lives at server +
 * "/cache/" + the key's hash code: load sends a plain GET and store sends a PUT with the entry
 * bytes. The describer records the type and the server for Gradle's cache reporting.
 */
package com.torronix.enterprise.gradleplugin.internal.buildcache;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache;

import java.io.IOException;
import java.net.*;

import org.gradle.caching.*;

public final class ConnectedBuildCacheService implements BuildCacheServiceFactory<GradleEnterpriseBuildCache> {

    public BuildCacheService createBuildCacheService(GradleEnterpriseBuildCache configuration, Describer describer) {
        // String.valueOf turns a null server into the text null instead of failing here.
        describer.type("Gradle Enterprise").config("server", String.valueOf(configuration.getServer()));
        return new BuildCacheService() {
            public boolean load(BuildCacheKey key, BuildCacheEntryReader reader) {
                try {
                    HttpURLConnection connection = entry(key);
                    // Only a 404 counts as a miss, and then the reader is never called. Other
                    // error statuses make getInputStream throw an IOException, which is rethrown
                    // below.
                    if (connection.getResponseCode() == 404) {
                        return false;
                    }
                    reader.readFrom(connection.getInputStream());
                    return true;
                } catch (IOException e) {
                    // The BuildCacheService methods cannot throw checked IOException, so it is
                    // wrapped in the unchecked BuildCacheException.
                    throw new BuildCacheException(e.getMessage(), e);
                }
            }

            public void store(BuildCacheKey key, BuildCacheEntryWriter writer) {
                try {
                    HttpURLConnection connection = entry(key);
                    // PUT with output enabled; the body is whatever the writer streams into the
                    // connection.
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    writer.writeTo(connection.getOutputStream());
                    // HttpURLConnection buffers the body and sends the request when the response
                    // is read. Without this call the entry would not reach the server.
                    connection.getResponseCode();
                } catch (IOException e) {
                    throw new BuildCacheException(e.getMessage(), e);
                }
            }

            // Nothing to release, because each load and store opens its own connection.
            public void close() {
            }

            private HttpURLConnection entry(BuildCacheKey key) throws IOException {
                // Server S and hash H give S/cache/H. A null server yields a string beginning with
                // null, which new URL rejects with MalformedURLException, an IOException.
                return (HttpURLConnection) new URL(configuration.getServer() + "/cache/" + key.getHashCode()).openConnection();
            }
        };
    }

}
