/*
 * Gives typed lookups into the service registry behind a Gradle instance, which it reaches by
 * casting that instance to Gradle's internal type. find turns an unknown-service failure into null
 * and wraps any other exception in an IllegalStateException, and require calls find and throws
 * when the result is null.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.nullability.Nullable;

import org.gradle.api.internal.GradleInternal;
import org.gradle.api.invocation.Gradle;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.internal.service.UnknownServiceException;

public final class GradleServices {

    private final ServiceRegistry registry;

    GradleServices(ServiceRegistry services) {
        this.registry = services;
    }

    public static GradleServices forGradle(Gradle gradle) {
        return new GradleServices(((GradleInternal) gradle).getServices());
    }

    @Nullable
    public <T> T find(Class<T> type) {
        try {
            return registry.get(type);
        } catch (UnknownServiceException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load Gradle service of type '" + type + "'.", e);
        }
    }

    public <T> T require(Class<T> type) {
        T service = find(type);
        // Null here covers both an unknown service and a registry that returned null.
        if (service == null) {
            throw new IllegalStateException("No Gradle service of type '" + type + "' was available.");
        } else {
            return service;
        }
    }

}
