/*
 * Plays a video file in an Android view layered over the Unity activity and reports the outcome as
 * a string to a Unity object through UnitySendMessage. A display call records the target and
 * builds the views on the UI thread. surfaceCreated then opens the file and prepares a MediaPlayer
 * asynchronously. onPrepared sizes the layouts, starts playback and arms the timers. The mState
 * field decides which public calls are accepted, and teardown reaches Destroyed only after both
 * destroyMovie and surfaceDestroyed have run, in either order.
 */
package com.torrono.movieplayer;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MoviePlayer implements
	SurfaceHolder.Callback,
	OnPreparedListener,
	OnErrorListener,
	OnCompletionListener {

	private static final String TAG = "MoviePlayer";
	private static final String FINISHED = "Finished";
	private static final String FAILED = "Failed";
	private static final String FILE_NOT_FOUND = "FileNotFound"; 
	private static final String REACHED = "Reached";
	private static final String TIMEOUT = "Timeout";

	private static final boolean DEBUG = false;

	/**
	 * SurfaceDestroyed and RootLayoutDestroyed record which half of teardown finished first, and
	 * the other half then moves to Destroyed.
	 */
	enum State {
		Preparing,
		Playing,
		Finished,
		Removing,
		SurfaceDestroyed,
		RootLayoutDestroyed,
		Destroyed,
	}

	private RelativeLayout rootLayout = null;
	private SurfaceView surfaceView;
	private RelativeLayout videoBackgroundLayout;

	private MediaPlayer mediaPlayer;
	private RelativeLayout.LayoutParams rootLayoutParams;
	private RelativeLayout.LayoutParams videoBackgroundLayoutParams;
	private RelativeLayout.LayoutParams surfaceViewLayoutParams;
	private String videoPath;
	/**
	 * Null selects full-screen layout; displayMovieLayer derives isFullScreen from it.
	 */
	private Rect videoRect;
	private String objName;
	private String funcName;
	private Timer videoPositionTimer;
	private Timer invalidVideoPositionCheckTimer;
	private VideoEventProperties videoEventProperties;
	/**
	 * Each cut-border array is read as element 0 divided by element 1, a height/width proportion;
	 * only setupFullScreenLayout reads them.
	 */
	private float[] widthCutBorder;
	private float[] heightCutBorder;
	/**
	 * -1.0 means the player's volume is left unchanged.
	 */
	private float videoVolume;
	/**
	 * Lets the anonymous UI-thread Runnable register this object as the SurfaceHolder callback.
	 */
	private MoviePlayer self;
	private Boolean isFullScreen = false;
	/**
	 * Starts at -1 so the stall check's first tick never matches a real position.
	 */
	private int lastPosition = -1;
	private State mState = State.Destroyed;
	/**
	 * Consumed in onPrepared, which calls removeMovie once the state has become Playing.
	 */
	private Boolean isRemoveRequestActive = false; /* remove request received before playback started */

	/**
	 * Accepted only in Destroyed, and it moves straight to Preparing so a second call is rejected.
	 * Both arrays need at least two elements, read later in onPrepared. A true result only means
	 * view creation was queued, and the playback outcome arrives later as a Unity message.
	 */
	public boolean displayFullScreenMovie(String path, String objName, String funcName, float[] heightCutBorder, float[] widthCutBorder, float volume) {
		boolean retValue = false;
		do {
			if (mState != State.Destroyed) {
				Log.w(TAG, "Please call displayFullScreenMovie after removeMovie. Current state is invalid " + mState);
				break;
			}
			mState = State.Preparing;
			this.objName = objName;
			this.funcName = funcName;
			this.heightCutBorder = heightCutBorder;
			this.widthCutBorder = widthCutBorder;
			retValue = displayMovieLayer(path, null, volume);
		} while(false);

		return retValue;
	}

	/**
	 * rect holds x, y, width and height in pixels, truncated to int by Rect; the cut-border arrays
	 * are not used in this mode.
	 */
	public boolean displayMovie(String path, String objName, String funcName, float[] rect, float volume) {
		boolean retValue = false;
		do {
			if (mState != State.Destroyed) {
				Log.w(TAG, "Please call displayMovie after removeMovie. Current state is invalid " + mState);
				break;
			}
			mState = State.Preparing;
			this.objName = objName;
			this.funcName = funcName;
			retValue = displayMovieLayer(path, new Rect(rect), volume);
		} while(false);

		return retValue;
	}
	
	/**
	 * Must come before the display call because only Destroyed is accepted; removeMovie clears the
	 * properties again.
	 */
	public boolean setCallbackEventPosition(int eventTime, String objName, String funcName) {
		boolean retValue = false;
		do {
			if (mState != State.Destroyed) {
				Log.w(TAG, "Please call setCallbackEventPosition before displayMovie or after removeMovie. Current state is invalid " + mState);
				break;
			}
			retValue = true;
			videoEventProperties = new VideoEventProperties(eventTime, objName, funcName);
		} while(false);

		return retValue;
	}

	/**
	 * From Playing or Finished it stops the timers and the player, then detaches the views on the
	 * UI thread.
	 */
	public void removeMovie() {
		do {
			if (!((mState == State.Playing) || (mState == State.Finished))) {
				Log.w(TAG, "Please call removeMovie after DisplayMovie. Current State is invalid " + mState);
				// In Preparing the request is deferred to onPrepared; in any other rejected state
				// a pending request is dropped.
				isRemoveRequestActive = (mState == State.Preparing);
				break;
			}
			mState = State.Removing;
			removeAllTimer();
			releaseMediaPlayer();
			videoEventProperties = null;
			widthCutBorder = null;
			heightCutBorder = null;
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					destroyMovie();
				}
			});
		} while(false);
	}

	/**
	 * The timers are cancelled so that the unchanging position during a pause is not reported as a
	 * TIMEOUT.
	 */
	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
		removeAllTimer();
	}

	/**
	 * Only Playing is resumed, so a finished movie is not restarted; setAllTimer builds new Timer
	 * objects because cancelled ones cannot schedule again.
	 */
	public void resume() {
		if ((mediaPlayer != null) && (mState == State.Playing)) {
			mediaPlayer.start();
			setAllTimer();
		}
	}

	/**
	 * The layouts are created on the caller's thread, but the SurfaceView is built and attached on
	 * the UI thread, and surfaceCreated follows from that.
	 */
	private boolean displayMovieLayer(String path, Rect rect, float volume) {
		boolean retValue = false;
		do {
			self = this;
			videoPath = path;
			videoRect = rect;
			isFullScreen = (videoRect == null);
			videoVolume = volume;
			rootLayout = new RelativeLayout(UnityPlayer.currentActivity);
			videoBackgroundLayout = new RelativeLayout(UnityPlayer.currentActivity);
			rootLayoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					surfaceView = new SurfaceView(UnityPlayer.currentActivity);
					// Places the video surface above the activity window, including Unity's own
					// rendering.
					surfaceView.setZOrderOnTop(true);
					surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					surfaceView.getHolder().addCallback(self);
					videoBackgroundLayout.addView(surfaceView);

					rootLayout.addView(videoBackgroundLayout);
					UnityPlayer.currentActivity.addContentView(rootLayout, rootLayoutParams);
				}
			});

			retValue = true;
		} while(false);

		return retValue;
	}

	/**
	 * Scales the video to cover the screen with its aspect kept, limited by the cut-border
	 * proportion, and centres it with margins. Example on a 1080x1920 screen (ratio 1.78) with a
	 * 1920x1080 video (0.5625) and a width border of 2/1: the else branch sets width 1080 and
	 * height 1920 (1.78 <= 2), scale 1.78, width 3413, moveWidth -1167.
	 */
	private void setupFullScreenLayout(int videoWidth, int videoHeight, DisplayMetrics metrics) {

		float videoProportion = (float)videoHeight/videoWidth;
		float screenProportion = (float)metrics.heightPixels/metrics.widthPixels;
		float preventBlackBorderHeightProportion = heightCutBorder[0]/heightCutBorder[1];
		float preventBlackBorderWidthProportion = widthCutBorder[0]/widthCutBorder[1];

		int moveHeight = 0;
		int moveWidth = 0;
		int layoutWidth;
		int layoutHeight;

		// This is an exact float comparison, so the screen is filled with no margins only on an
		// exact match.
		if(videoProportion == screenProportion)
		{
			layoutWidth = metrics.widthPixels;
			layoutHeight = metrics.heightPixels;
		}

		else
		{
			float videoViewWidth;
			float videoViewHeight;

			if( screenProportion < videoProportion)
			{
				videoViewHeight = metrics.heightPixels;

				if(preventBlackBorderHeightProportion <= screenProportion)
				{
					videoViewWidth = videoViewHeight * metrics.widthPixels / metrics.heightPixels;
				}

				else
				{
					videoViewWidth = videoViewHeight * heightCutBorder[1] / heightCutBorder[0];
				}

				float videoViewScaleRate = videoViewWidth / videoWidth;

				videoViewHeight = videoHeight * videoViewScaleRate;
			}

			else
			{
				videoViewWidth = metrics.widthPixels;

				if(screenProportion <= preventBlackBorderWidthProportion)
				{
					videoViewHeight = videoViewWidth * metrics.heightPixels / metrics.widthPixels;
				}

				else
				{
					// A screen taller than the border proportion caps the crop; for example, a
					// border of 1.5 gives height 1620 and a top margin of 150 bars.
					videoViewHeight = videoViewWidth * widthCutBorder[0] / widthCutBorder[1];
				}

				float videoViewScaleRate = videoViewHeight / videoHeight;

				videoViewWidth = videoWidth * videoViewScaleRate;
			}

			// The margins are negative when the view is larger than the screen, which centres it
			// and pushes the overflow off-screen.
			moveHeight = Math.round((metrics.heightPixels - videoViewHeight) / 2);
			moveWidth = Math.round((metrics.widthPixels - videoViewWidth) / 2);
			layoutWidth = Math.round(videoViewWidth);
			layoutHeight = Math.round(videoViewHeight);
		}

		rootLayoutParams = new LayoutParams(layoutWidth, layoutHeight);
		videoBackgroundLayoutParams = new LayoutParams(layoutWidth, layoutHeight);
		surfaceViewLayoutParams = new LayoutParams(layoutWidth, layoutHeight);

		videoBackgroundLayoutParams.setMargins(moveWidth, moveHeight, 0, 0);
		surfaceView.setLayoutParams(surfaceViewLayoutParams);
		videoBackgroundLayout.setLayoutParams(videoBackgroundLayoutParams);
		// The root layout is added through addContentView, so it takes FrameLayout parameters from
		// the content frame.
		rootLayout.setLayoutParams( new FrameLayout.LayoutParams(
						layoutWidth,
						layoutHeight));
	}

	/**
	 * The background fills videoRect, and the surface fits inside it with its aspect kept and
	 * centred. Example: a rect of 800x600 with a 1920x1080 video gives scales 0.417 and 0.556, so
	 * the minimum yields 800x450 with top margin 75 and left margin 0.
	 */
	private void setupRectLayout(int videoWidth, int videoHeight)
	{
		videoBackgroundLayoutParams = new LayoutParams(videoRect.width, videoRect.height);
		videoBackgroundLayoutParams.leftMargin = videoRect.x;
		videoBackgroundLayoutParams.topMargin = videoRect.y;
		surfaceViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		float scaleXrate = (float)videoBackgroundLayoutParams.width / videoWidth;
		float scaleYrate = (float)videoBackgroundLayoutParams.height / videoHeight;

		float scaleRate = Math.min(scaleXrate, scaleYrate);

		int scaleWidth = (int)(videoWidth * scaleRate);
		int scaleHeight = (int)(videoHeight * scaleRate);

		surfaceViewLayoutParams.width = scaleWidth;
		surfaceViewLayoutParams.height = scaleHeight;

		int topMarginSize = (videoBackgroundLayoutParams.height - surfaceViewLayoutParams.height) / 2;
		int leftMarginSize = (videoBackgroundLayoutParams.width - surfaceViewLayoutParams.width) / 2;

		surfaceViewLayoutParams.setMargins(leftMarginSize, topMarginSize, 0, 0);
		surfaceView.setLayoutParams(surfaceViewLayoutParams);
		videoBackgroundLayout.setLayoutParams(videoBackgroundLayoutParams);
	}

	/**
	 * Polls every 100 ms from the start and sends REACHED once, then cancels itself.
	 */
	private void setVideoPositionTimer() {
		do {
			if(videoEventProperties == null) {
				break;
			}
			if (videoPositionTimer != null) {
				destroyTimer(videoPositionTimer);
			}

			videoPositionTimer = new Timer(false);
			// If the position is already at or past eventTime (for example on resume), no task is
			// scheduled and no message is sent.
			if(mediaPlayer.getCurrentPosition() < videoEventProperties.eventTime) {
				videoPositionTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (MoviePlayer.this) {
							if ((mediaPlayer == null) || (mState != State.Playing)) {
								Log.w(TAG, "Skip video position timer. State is invalid " + mState);
								return;
							}
							int videoPosition = mediaPlayer.getCurrentPosition();
							// The test is strictly greater, so the message arrives on the first
							// tick after eventTime, up to about 100 ms late.
							if(videoPosition > videoEventProperties.eventTime) {
								UnityPlayer.UnitySendMessage(videoEventProperties.objName, videoEventProperties.funcName, REACHED);
								if (videoPositionTimer != null) {
									destroyTimer(videoPositionTimer);
								}
							}
						}
					}
				}, 0, 100);
			}
		} while(false);
	}

	/**
	 * Every 2000 ms it compares the position with the previous tick, and a repeat is treated as a
	 * stall that is reported as TIMEOUT. For example, positions 0, 1990, 1990 report at the third
	 * tick, about 4 s in.
	 */
	private void setInvalidVideoPositionCheckTimer() {
		lastPosition = -1;
		if (invalidVideoPositionCheckTimer != null) {
			destroyTimer(invalidVideoPositionCheckTimer);
		}

		invalidVideoPositionCheckTimer = new Timer(false);
		invalidVideoPositionCheckTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (MoviePlayer.this) {
					// After completion the state is Finished, so ticks here skip instead of
					// reporting the frozen end position.
					if ((mediaPlayer == null) || (mState != State.Playing)) {
						Log.w(TAG, "Skip video position check timer. State is invalid " + mState);
						return;
					}
					int currentPosition = mediaPlayer.getCurrentPosition();
					if(lastPosition != currentPosition) {
						lastPosition = currentPosition;
					} else {
						destroyTimer(invalidVideoPositionCheckTimer);
						onMediaPlayerError();
					}
				}
			}
		}, 0, 2000);
	}

	/**
	 * Each call replaces any existing timers rather than adding new ones.
	 */
	private void setAllTimer() {
		if (videoEventProperties != null) {
			setVideoPositionTimer();
		}
		setInvalidVideoPositionCheckTimer();
	}

	private void removeAllTimer() {
		if (videoPositionTimer != null) {
			destroyTimer(videoPositionTimer);
		}
		if (invalidVideoPositionCheckTimer != null) {
			destroyTimer(invalidVideoPositionCheckTimer);
		}
	}

	/**
	 * cancel stops future runs, and purge drops the cancelled tasks from the queue; the fields
	 * keep the dead Timer, and cancelling it again has no effect.
	 */
	private void destroyTimer(Timer targetTimer) {
		do {
			targetTimer.cancel();
			targetTimer.purge();
		} while(false);

	}

	/**
	 * Called from removeMovie, surfaceDestroyed and both error paths.
	 */
	private synchronized void releaseMediaPlayer() {
		do {
			if (mediaPlayer == null) {
				break;
			}
			// Listeners are cleared before stop and reset so those calls deliver no callbacks
			// here. A second call does nothing because mediaPlayer is nulled. The timer ticks hold
			// the same lock, so none of them uses a player released here.
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		} while(false);
	}

	/**
	 * Runs on the UI thread; whichever of this and surfaceDestroyed runs second sets Destroyed.
	 */
	private void destroyMovie() {
		do{
			if(rootLayout != null) {
				rootLayout.removeAllViews();
				rootLayout.setVisibility(View.GONE);
			}
			rootLayout = null;
			surfaceView = null;
			if (mState == State.SurfaceDestroyed) {
				mState = State.Destroyed;
			} else {
				mState = State.RootLayoutDestroyed;
			}
		} while(false);
	}

	//SurfaceHolder.Callback//////////////////////
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each failure path reports through finishMoviePlayer, leaving mediaPlayer null and the
		// state Finished so that removeMovie is accepted.
		do {
			File file = new File(videoPath);
			if (!file.exists()) {
				Log.e(TAG, "Couldn't create MediaPlayer. Movie file isn't found.");
				finishMoviePlayer(FILE_NOT_FOUND);
				break;
			}
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				finishMoviePlayer(FILE_NOT_FOUND);
				break;
			}
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(inputStream.getFD());
				// MediaPlayer lets the caller close the descriptor once setDataSource has
				// returned.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				releaseMediaPlayer();
				try {
					inputStream.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
				finishMoviePlayer(FAILED);
				break;
			}

			if(videoVolume != -1.0) {
				mediaPlayer.setVolume(videoVolume, videoVolume);
			}

			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setDisplay(holder);
			// Returns at once, and onPrepared or onError follows later.
			mediaPlayer.prepareAsync();
		} while(false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Clears any deferred remove request, because the player it targeted is gone.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		removeAllTimer();
		releaseMediaPlayer();
		isRemoveRequestActive = false;
		if (mState == State.RootLayoutDestroyed) {
			mState = State.Destroyed;
		} else {
			mState = State.SurfaceDestroyed;
		}
	}

	//MediaPlayer.OnPreparedListener/////////////////
	@Override
	public void onPrepared(MediaPlayer mp) {
		// If the player was already released, the size getters throw, and that is reported as
		// FAILED.
		do {
			int videoWidth;
			int videoHeight;
			try {
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
			} catch (Exception e) {
				e.printStackTrace();
				finishMoviePlayer(FAILED);
				Log.e(TAG, "MediaPlayer is already released");
				return;
			}
			// In full-screen mode the layout matches the scaled video, so the background is
			// transparent; in rect mode black fills the bars around the fitted surface.
			int color = Color.BLACK;
			if(isFullScreen) {
				color = Color.TRANSPARENT;
				DisplayMetrics metrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
				setupFullScreenLayout(videoWidth, videoHeight, metrics);
			} else {
				setupRectLayout(videoWidth, videoHeight);
			}

			videoBackgroundLayout.setBackgroundColor(color);
		} while(false);
		
		mediaPlayer.start();
		setAllTimer();
		mState = State.Playing;
		// Applies a removal that arrived during Preparing, now that the Playing state lets
		// removeMovie proceed.
		if (isRemoveRequestActive) {
			removeMovie();
		}
	}

	//MediaPlayer.OnErrorListener///////////////////
	public void onMediaPlayerError() {
		// Called by the stall timer on its thread while it holds this object's lock;
		// releaseMediaPlayer takes the same lock again, which Java allows.
		Log.e(TAG, "MEDIA_PlAYER_ERROR MediaPlayer position is invalid");
		removeAllTimer();
		releaseMediaPlayer();
		finishMoviePlayer(TIMEOUT);
	}

	/**
	 * Returning false would normally lead to a completion callback, but releaseMediaPlayer has
	 * already cleared that listener, so no FINISHED follows.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "MEDIA_PlAYER_ERROR what: " + what + ", extra: " + extra);
		removeAllTimer();
		releaseMediaPlayer();
		finishMoviePlayer(FAILED);
		return false;
	}

	//MediaPlayer.OnCompletionListener//////////////
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The timers keep running but skip each tick because the state is Finished, and the views
		// stay until removeMovie.
		finishMoviePlayer(FINISHED);
	}

	/**
	 * Setting Finished makes removeMovie valid, and clearing the flag means a removal deferred
	 * during Preparing must be requested again.
	 */
	private void finishMoviePlayer(String message) {
		do {
			isRemoveRequestActive = false;
			mState = State.Finished;
			UnityPlayer.UnitySendMessage(objName, funcName, message);
		} while(false);
	}
}
