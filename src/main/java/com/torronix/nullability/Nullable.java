/*
 * Marker annotation for values that may be null, as on PluginInit's monitor.
 */
package com.torronix.nullability;

public @interface Nullable {
}
