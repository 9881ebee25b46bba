/*
 * Drives MoviePlayer as Unity would, using UnityHostExample's helpers to stand in for the decoder,
 * the surface and the clock, and checks what each movie reports through UnityPlayer.messages.
 * setUp makes an empty temporary file and a fresh activity for each test. It also fixes every new
 * MediaPlayer at 1920x1080 and 1000 ms. The tests check layouts, callbacks, pause and resume,
 * removal in each state, and error reports.
 */
package com.torrono.movieplayer;

import static com.torrono.movieplayer.UnityHostExample.createSurface;
import static com.torrono.movieplayer.UnityHostExample.device;
import static com.torrono.movieplayer.UnityHostExample.playUntilEnd;
import static com.torrono.movieplayer.UnityHostExample.removeMovie;
import static com.torrono.movieplayer.UnityHostExample.setVideo;
import static com.torrono.movieplayer.UnityHostExample.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
	private String movie;
	/**
	 * A second display on the same player before its remove is refused, as the failures test
	 * shows.
	 */
	private final MoviePlayer player = new MoviePlayer();

	@Before
	public void setUp() throws Exception {
		File file = File.createTempFile("movie", ".mp4");
		file.deleteOnExit();
		movie = file.getPath();
		startActivity();
		setVideo(1920, 1080, 1000);
	}

	@Test
	public void rectFitsVideoOnBlackAndReportsPositionThenEnd() throws Exception {
		assertTrue(player.setCallbackEventPosition(500, "Events", "OnEvent"));
		assertTrue(player.displayMovie(movie, "Movie", "OnEnd", new float[] {10, 20, 800, 600}, 0.5f));
		SurfaceView surface = createSurface();
		View background = (View)surface.getParent();
		// Fitting 1920x1080 into 800x600 keeps the full width, 800*1080/1920 = 450 high, centred
		// with (600-450)/2 = 75 above it.
		assertLayout(surface, 800, 450, 0, 75);
		assertLayout(background, 800, 600, 10, 20);
		assertEquals(Color.BLACK, ((ColorDrawable)background.getBackground()).getColor());

		// The 500 ms event comes before the 1000 ms end, and playUntilEnd stops at the first
		// message that is not a Reached one.
		playUntilEnd(3000);
		assertEquals(Arrays.asList("Events.OnEvent: Reached", "Movie.OnEnd: Finished"), UnityPlayer.messages);
	}

	@Test
	@Config(qualifiers = "w2340dp-h1080dp")
	public void fullScreenFillsWidthAndCropsTopAndBottom() {
		assertTrue(player.displayFullScreenMovie(movie, "Movie", "OnEnd", new float[] {6, 13}, new float[] {1, 1}, -1));
		SurfaceView surface = createSurface();
		View background = (View)surface.getParent();
		// On a 2340x1080 dp screen the width is filled, 2340*1080/1920 = 1316 high, so
		// (1080-1316)/2 = -118 crops 118 from the top and from the bottom.
		assertLayout(background, 2340, 1316, 0, -118);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable)background.getBackground()).getColor());
		removeMovie(player, surface);
	}

	@Test
	public void removeWhilePreparingRunsOnceStartedAndTeardownAllowsANewMovie() {
		assertTrue(player.displayMovie(movie, "Movie", "OnEnd", new float[] {0, 0, 800, 600}, -1));
		// The remove arrives before the surface exists, so it must take effect once preparing
		// ends, and the view never reaches the window.
		player.removeMovie();
		SurfaceView surface = createSurface();
		assertFalse(surface.isAttachedToWindow());
		removeMovie(player, surface);
		// A remove after teardown is not kept for the next movie.
		player.removeMovie();

		assertTrue(player.setCallbackEventPosition(100, "Events", "OnEvent"));
		assertTrue(player.displayMovie(movie, "Movie", "OnEnd", new float[] {0, 0, 800, 600}, -1));
		surface = createSurface();
		// The new movie is shown, so the remove that came after teardown did not carry over.
		assertTrue(surface.isAttachedToWindow());
		removeMovie(player, surface);
	}

	@Test
	public void eventPropertiesCanBeCopied() throws Exception {
		VideoEventProperties copy = (VideoEventProperties)new VideoEventProperties(500, "Events", "OnEvent").clone();
		assertEquals(Arrays.asList(500, "Events", "OnEvent"), Arrays.asList(copy.eventTime, copy.objName, copy.funcName));
	}

	@Test
	public void pauseAndResumeThenAStalledPositionTimesOut() throws Exception {
		player.displayMovie(movie, "Movie", "OnEnd", new float[] {0, 0, 800, 600}, -1);
		createSurface();
		player.pause();
		assertFalse(device.isReallyPlaying());
		player.resume();
		assertTrue(device.isReallyPlaying());

		// The clock is not moved, so the position stands still.
		for (int wait = 0; wait < 80 && UnityPlayer.messages.isEmpty(); wait++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("Movie.OnEnd: Timeout"), UnityPlayer.messages);
	}

	@Test
	public void failuresAreReportedAndDisplayBeforeRemoveIsRefused() {
		player.displayMovie(movie + ".missing", "Movie", "OnEnd", new float[] {0, 0, 800, 600}, -1);
		createSurface();
		// The first movie was never removed, so this display is refused even though its file
		// failed.
		assertFalse(player.displayMovie(movie, "Movie", "OnEnd", new float[] {0, 0, 800, 600}, -1));

		MoviePlayer other = new MoviePlayer();
		other.displayFullScreenMovie(movie, "Other", "OnEnd", new float[] {1, 1}, new float[] {1, 1}, -1);
		createSurface();
		// device holds the shadow set by the latest create callback, here the other player's, so
		// the error reaches Other.
		device.invokeErrorListener(1, 0);
		assertEquals(Arrays.asList("Movie.OnEnd: FileNotFound", "Other.OnEnd: Failed"), UnityPlayer.messages);
	}

	private static void assertLayout(View view, int width, int height, int left, int top) {
		// Comparing one list shows all four values whenever any of them differs.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		assertEquals(Arrays.asList(width, height, left, top),
				Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
	}
}
