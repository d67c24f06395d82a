/*
 * Wraps one class, which each plugin entry point passes in as its own class.
 */
package com.torronix.scan.plugin.internal;

public final class PluginFacade {

    public final Class<?> logSource;

    public PluginFacade(Class<?> logSource) {
        this.logSource = logSource;
    }

}
