/*
 * The constructor fills one JsonObject; toString serializes it on each call.
 */
package com.obriren.gamesdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * One event as JSON under the keys type, ts and data (as GameEvent). data is placed as JSON when
 * it parses as JSON, otherwise as a string.
 */
public class GameEventBuilder {

    private final JsonObject json = new JsonObject();

    public GameEventBuilder(String type, long ts, String data) {
        json.addProperty("type", type);
        json.addProperty("ts", ts);
        // A null data leaves the data key out entirely.
        if (data != null) {
            try {
                // Text Gson rejects, such as {oops, throws a RuntimeException and is stored as a
                // string instead; 42 or {"k":1} keep their JSON types.
                json.add("data", JsonParser.parseString(data));
            } catch (RuntimeException notJson) {
                json.add("data", new JsonPrimitive(data));
            }
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
