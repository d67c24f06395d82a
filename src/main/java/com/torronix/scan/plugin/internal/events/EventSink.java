/*
 * Thread-safe in-memory event log. Each line is the time's timestamp, a space, and the event's
 * text. lines returns a copy, so BuildCapture can append the count without changing the sink.
 */
package com.torronix.scan.plugin.internal.events;

import com.torronix.scan.plugin.internal.events.time.BuildStartTime;

import java.util.*;

public final class EventSink {

    private final List<String> lines = new ArrayList<String>();

    public void publish(BuildStartTime time, Object event) {
        emit(time, event);
    }

    public synchronized void emit(BuildStartTime time, Object event) {
        lines.add(time.timestamp() + " " + event);
    }

    public synchronized List<String> lines() {
        return new ArrayList<String>(lines);
    }

}
