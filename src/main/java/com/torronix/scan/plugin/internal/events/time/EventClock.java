/*
 * Produces event times from the wall clock in epoch milliseconds.
 */
package com.torronix.scan.plugin.internal.events.time;

public final class EventClock {

    public BuildStartTime now() {
        return new BuildStartTime(System.currentTimeMillis());
    }

}
