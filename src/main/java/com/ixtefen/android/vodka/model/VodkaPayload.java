/*
 * Immutable pairing of an EventType with its payload string; both are stored unchecked in the
 * constructor, so nulls pass straight through to the getters.
 */
package com.ixtefen.android.vodka.model;

/** One /LogEvent body: the event kind and its payload as a JSON string. */
public class VodkaPayload {
    private final EventType eventType;
    private final String payload;

    public VodkaPayload(EventType eventType, String payload) {
        this.eventType = eventType;
        this.payload = payload;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getPayload() {
        return payload;
    }
}
