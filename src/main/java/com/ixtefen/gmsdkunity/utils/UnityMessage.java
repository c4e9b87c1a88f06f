/*
 * Singleton that turns a result into JSON with one shared Gson and hands it to UnitySendMessage
 * under a static target name.
 */
package com.ixtefen.gmsdkunity.utils;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

/**
 * Sends SDK results to the game: the object as JSON, to the method named by the message, on the
 * game object the game sets.
 */
public class UnityMessage {
    private static final UnityMessage INSTANCE = new UnityMessage();
    /**
     * Volatile, so a name set on one thread is seen by sends from other threads; it stays null
     * until set.
     */
    private static volatile String gameObjectName;

    private final Gson gson = new Gson();

    public static UnityMessage getInstance() {
        return INSTANCE;
    }

    public static void setUnitySendMessageGameObjectName(String name) {
        gameObjectName = name;
    }

    public void sendToUnity(String method, Object result) {
        // A null result goes out as an empty string, not as JSON null.
        UnityPlayer.UnitySendMessage(gameObjectName, method, result == null ? "" : gson.toJson(result));
    }
}
