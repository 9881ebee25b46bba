package com.torrono.movieplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.obtarel.a12020079.MyReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Does Unity's part of calling MoviePlayer, and the device's part that Robolectric leaves out.
 * Run: mvn -q test -Dtest=UnityHostExample -Dmovie=PATH ... (README lists the properties).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/** The device's player of the movie being played. */
	static ShadowMediaPlayer device;

	@Test
	public void run() throws Exception {
		String screen = System.getProperty("screen");
		if (screen != null) {
			String[] size = screen.split("x");
			RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp");
		}
		Activity activity = startActivity();
		String referrer = System.getProperty("referrer");
		if (referrer != null) {
			activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
			idle();
			System.out.println("getReferrer: " + MyReceiver.getReferrer());
		}
		String movie = System.getProperty("movie");
		if (movie == null) {
			return;
		}
		String[] video = System.getProperty("video", "1920x1080").split("x");
		int duration = Integer.parseInt(System.getProperty("duration", "2000"));
		setVideo(Integer.parseInt(video[0]), Integer.parseInt(video[1]), duration);
		MoviePlayer player = new MoviePlayer();
		float volume = Float.parseFloat(System.getProperty("volume", "-1"));
		String eventTime = System.getProperty("eventTime");
		if (eventTime != null) {
			player.setCallbackEventPosition(Integer.parseInt(eventTime), "Movie", "OnMovieEvent");
		}
		String rect = System.getProperty("rect");
		if (rect != null) {
			player.displayMovie(movie, "Movie", "OnMovieEvent", floats(rect), volume);
		} else {
			player.displayFullScreenMovie(movie, "Movie", "OnMovieEvent",
					floats(System.getProperty("heightCut", "1,1")), floats(System.getProperty("widthCut", "1,1")), volume);
		}
		SurfaceView surface = createSurface();
		playUntilEnd(duration + 3000);
		removeMovie(player, surface);
		View background = (View)surface.getParent();
		// The layout is set once the movie is prepared, which a missing file never is.
		if (background.getBackground() != null) {
			print("surface", surface);
			print("background", background);
			System.out.printf("background colour: #%08X%n", ((ColorDrawable)background.getBackground()).getColor());
		}
	}

	/** Unity's activity, which MoviePlayer and MyReceiver reach through UnityPlayer. */
	static Activity startActivity() {
		UnityPlayer.messages.clear();
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		return UnityPlayer.currentActivity;
	}

	/** The decoder's part: every MediaPlayer plays a video of this size and length. */
	static void setVideo(int width, int height, int duration) {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(duration, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", width);
			ReflectionHelpers.setField(shadow, "videoHeight", height);
			device = shadow;
		});
	}

	/** The surface's part: once MoviePlayer's view is on the screen, its surface is created. */
	static SurfaceView createSurface() {
		idle();
		ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup)content.getChildAt(content.getChildCount() - 1);
		SurfaceView surface = (SurfaceView)((ViewGroup)root.getChildAt(0)).getChildAt(0);
		SurfaceHolder holder = surface.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
		return surface;
	}

	/** MoviePlayer's timers run on real time, so the clock is moved in step with it. */
	static void playUntilEnd(long bound) throws InterruptedException {
		int messages = UnityPlayer.messages.size();
		for (long time = 0; time < bound; time += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (; messages < UnityPlayer.messages.size(); messages++) {
				if (!UnityPlayer.messages.get(messages).endsWith("Reached")) {
					return;
				}
			}
		}
	}

	/** Unity removes the movie; the surface is destroyed once its view has left the screen. */
	static void removeMovie(MoviePlayer player, SurfaceView surface) {
		player.removeMovie();
		idle();
		if (!surface.isAttachedToWindow()) {
			for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceDestroyed(surface.getHolder());
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static float[] floats(String values) {
		String[] parts = values.split(",");
		float[] result = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Float.parseFloat(parts[i]);
		}
		return result;
	}

	private static void print(String name, View view) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		System.out.println(name + ": " + params.width + "x" + params.height
				+ ", margins left " + params.leftMargin + " top " + params.topMargin);
	}
}
