/*
 * Plays one audio file at a time through a bound service whose callers get it from
 * AudioPlayerBinder. playAudio discards any earlier player, builds a fresh one and prepares it
 * asynchronously, and onPrepared starts playback. A numeric state field records the last
 * transition. On completion, a local broadcast carries the optional delay given with the file. The
 * player is held in a static field, so it is shared by every instance and by any code reading it
 * directly.
 */
package com.teldaza.basehellowords.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

public class AudioPlayerService extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Static, so the same player is seen across service instances. Null means no player exists,
	 * which holds at first and after release, error or destroy.
	 */
	public static MediaPlayer mMediaPlayer = null;

	private static final String TAG = "AudioPlayerService---------------";

	private AudioPlayerBinder myBinder = new AudioPlayerBinder();

	/**
	 * State codes set in this class: -1 initial, 0 started, 1 paused, 2 stopped, 3 released, 4
	 * completed, 5 error.
	 */
	private int state = -1;

	/**
	 * An optional value passed through unchanged as the TASK_DELAY extra of the completion
	 * broadcast.
	 */
	private Long mDelay = null;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Returns true only if a player exists and was playing at the time. Otherwise, or if pause
	 * throws, it returns false and leaves the state unchanged.
	 */
	public boolean pauseMediaPlayer() {
		boolean pause = false;
		try {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				pause = true;
				setState(1);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return pause;
	}

	public boolean startPlayer() {
		boolean start = false;
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.start();
				start = true;
				setState(0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return start;
	}

	public void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			setState(2);
		}
	}

	public void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			setState(3);
		}
	}

	/**
	 * Returns before playback starts. The actual start happens later in onPrepared, or onError
	 * runs if preparation fails. If setDataSource throws, the new player stays unprepared and
	 * nothing plays.
	 */
	public void playAudio(String audioFile) {
		// A playback cut off takes its delay with it.
		mDelay = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		createNewMediaPlayer();
		try {
			mMediaPlayer.setDataSource(audioFile);
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void playAudio(String audioFile, Long delay) {
		playAudio(audioFile);
		// Must be set after playAudio, because that call clears mDelay.
		this.mDelay = delay;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The broadcast goes through LocalBroadcastManager, so only receivers in this app
		// registered for ACTION_PLAY_COMPLETE get it. mDelay is cleared afterwards, so a later
		// playback without a delay sends null.
		mp.stop();
		setState(4);
		Intent intent = new Intent("ACTION_PLAY_COMPLETE");
		intent.putExtra("ACTION_PLAY_COMPLETE", true);
		intent.putExtra("TASK_DELAY", mDelay);

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.sendBroadcast(intent);

		mDelay = null;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.release();
		// The static field is cleared only if it still points at this player, so a failure on a
		// player that has already been replaced leaves the current one in place.
		if (mp == mMediaPlayer) {
			mMediaPlayer = null;
		}
		setState(5);
		// Handled here, so the released player is not also completed.
		return true;
	}

	@Override
	public void sendBroadcast(Intent intent) {
		super.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	private void createNewMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);

		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				try {
					mp.start();
					setState(0);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					Log.e(TAG, "can't start mediaPlayer!");
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Returned from onBind. Bound clients call getService to reach this service instance directly.
	 */
	public class AudioPlayerBinder extends Binder {
		public AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}
}
