// Stand-in for Unity's player: prints and keeps each message sent to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new ArrayList<>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(gameObject + "." + method + "(" + message + ")");
		System.out.println(messages.get(messages.size() - 1));
	}
}
