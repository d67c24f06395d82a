/*
 * Millisecond timestamp that EventSink puts in front of each event line.
 */
package com.torronix.scan.plugin.internal.events.time;

public record BuildStartTime(long timestamp) {
}
