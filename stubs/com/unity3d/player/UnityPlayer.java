// Stand-in for Unity's player class (the engine is not rebuilt here): only the members that
// the plug-ins call. UnitySendMessage prints each message and keeps it, in order, for the
// example and the tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	/** "objName.funcName: message", in the order sent. */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String objName, String funcName, String message) {
		String line = objName + "." + funcName + ": " + message;
		System.out.println("UnitySendMessage " + line);
		messages.add(line);
	}
}
