/*
 * The events array is attached to the root object in the constructor. Every later addEvent
 * therefore shows up in toString without re-adding.
 */
package com.obriren.gamesdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * One upload batch: the stream and game identity plus up to MAX_EVENTS events. toString() is the
 * request body.
 */
public class SdkEventBuilder {

    static final int MAX_EVENTS = 10;

    private final JsonObject json = new JsonObject();
    private final JsonArray events = new JsonArray();

    public SdkEventBuilder(String packageName, String streamId, String streamKey, String packageVersion, String gameAccountId, String deviceId) {
        json.addProperty("package_name", packageName);
        json.addProperty("stream_id", streamId);
        json.addProperty("stream_key", streamKey);
        json.addProperty("package_version", packageVersion);
        json.addProperty("game_account_id", gameAccountId);
        json.addProperty("device_id", deviceId);
        json.add("events", events);
    }

    /**
     * Adds one event (a GameEventBuilder's JSON). Returns true once the batch is full and ready to send.
     */
    public boolean addEvent(String gameEventJson) {
        // Malformed event JSON throws here, before anything is added.
        events.add(JsonParser.parseString(gameEventJson));
        // The tenth event returns true. The array is not capped, so further adds still go in and
        // keep returning true.
        return events.size() >= MAX_EVENTS;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
