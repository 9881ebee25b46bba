// Stand-in for the ad SDK's install receiver (an ad service is not rebuilt here): it prints the
// referrer it was handed and keeps the last intent, so that a hand-on can be seen.
package jp.appAdForce.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
	public static Intent lastIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("InstallReceiver referrer: " + intent.getStringExtra("referrer"));
		lastIntent = intent;
	}
}
