/*
 * Event record carrying the reason a daemon became unhealthy.
 */
package com.torronix.scan.eventmodel.gradle;

public record DaemonUnhealthy_1_0(String reason) {
}
