/*
 * Event record of daemon health; the reason is null when the daemon is healthy.
 */
package com.torronix.scan.eventmodel.gradle;

public record DaemonState_1_0(boolean healthy, String unhealthyReason) {
}
