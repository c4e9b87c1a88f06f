// Stand-in for the vendor haptics engine's pattern loader (engine.*, a device library that is not
// served). The pattern format is this stand-in's own JSON:
//   {"events":[{"time":0,"duration":80,"intensity":100}, ...]}   (ms from start, ms, 0..100)
// load() parses it for the next HapticPlayer.
package engine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PatternLoader {
    /** The last loaded pattern as {time, duration, intensity} triples. */
    static int[][] loaded;

    public static void load(String pattern) {
        JsonObject root = JsonParser.parseString(pattern).getAsJsonObject();
        int[][] events = new int[root.getAsJsonArray("events").size()][];
        int i = 0;
        for (JsonElement e : root.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            events[i++] = new int[]{o.get("time").getAsInt(), o.get("duration").getAsInt(), o.get("intensity").getAsInt()};
        }
        loaded = events;
    }
}
