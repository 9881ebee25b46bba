/*
 * Checks under Robolectric that MyReceiver stores an install-referrer broadcast and hands it on to
 * the ad SDK's receiver, and that a later empty or missing referrer keeps the stored one. Each
 * broadcast goes through Unity's activity.
 */
package com.obtarel.a12020079;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import jp.appAdForce.android.InstallReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
	@Test
	public void referrerIsStoredHandedOnAndKept() {
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		// Before any broadcast the stored referrer reads as an empty string, not null.
		assertEquals("", MyReceiver.getReferrer());

		send("utm_source=test");
		assertEquals("utm_source=test", MyReceiver.getReferrer());
		assertEquals("utm_source=test", InstallReceiver.lastIntent.getStringExtra("referrer"));

		send("");
		send(null);
		assertEquals("utm_source=test", MyReceiver.getReferrer());
	}

	private static void send(String referrer) {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		if (referrer != null) {
			intent.putExtra("referrer", referrer);
		}
		UnityPlayer.currentActivity.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so it is drained before the asserts read
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
