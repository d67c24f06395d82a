/*
 * Bootstrap result: a capture, or a null capture with a message saying why there is none.
 */
package com.torronix.scan.plugin.internal.bootstrap;

public record BuildInitOutcome(BuildCapture state, String unsupportedMessage) {
}
