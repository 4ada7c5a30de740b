package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player, not Unity's code: it holds the current Unity activity and takes the
 * messages that Java sends to Unity's C# objects, printing each one and keeping it for the host to read.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message Unity received, in order: game object, method, message. */
    public static final List<String[]> receivedMessages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity received " + gameObject + "." + method + "(\"" + message + "\")");
        receivedMessages.add(new String[] { gameObject, method, message });
    }
}
