// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here).
// It holds the current activity and prints each UnitySendMessage as one line, keeping it for tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, as {gameObject, method, param}, oldest first. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    /**
     * Only records and prints the message, where the real call delivers it to the named game
     * object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String param) {
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, method, param});
        }
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + param);
    }

    /** The last message sent with this method name, or null. */
    public static String[] lastMessage(String method) {
        synchronized (sentMessages) {
            for (int i = sentMessages.size() - 1; i >= 0; i--) {
                if (sentMessages.get(i)[1].equals(method)) return sentMessages.get(i);
            }
        }
        return null;
    }

    public void quit() {
        if (currentActivity != null) currentActivity.finish();
    }
}
