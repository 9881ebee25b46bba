/*
 * Receives a broadcast carrying a referrer extra, saves any non-empty value in the default shared
 * preferences, and passes every broadcast on to an InstallReceiver; getReferrer reads the saved
 * value back through Unity's current activity.
 */
package com.obtarel.a12020079;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import jp.appAdForce.android.InstallReceiver;

public class MyReceiver extends BroadcastReceiver {
	private static final String PREF_KEY = "referrer";
	private InstallReceiver mFoxReceiver = new InstallReceiver();
	/**
	 * Returns an empty string until onReceive has stored a referrer, and needs
	 * UnityPlayer.currentActivity to be set.
	 */
	public static String getReferrer() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		return preferences.getString(PREF_KEY, "");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null && !referrer.isEmpty()) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			preferences.edit().putString(PREF_KEY, referrer).commit();
		}
		// Forward the broadcast to the ad SDK's install receiver as well
		this.mFoxReceiver.onReceive(context, intent);
	}
}
