package com.torronix.scan.plugin.internal.bootstrap;

import com.torronix.nullability.Nullable;

/**
 * Exactly one of state and unsupportedMessage is set.
 */
public record BuildInitOutcome(@Nullable BuildCapture state, @Nullable String unsupportedMessage) {
}
