/*
 * Plays asset audio clips one at a time through a single MediaPlayer, queuing requests that arrive
 * while a clip is playing. The enqueue methods start a clip at once when idle; otherwise they
 * append an SndDef to mQueue. A skippable request first cuts the queue back from its earliest
 * skippable entry. onCompletion is reached either from the MediaPlayer or, after a failed start,
 * from a post to the main looper; it starts the next queued clip. When the queue is empty,
 * onCompletion clears the playing flags and forwards to the optional outer listener. mIsPlaying
 * and mCanInterruptCurrentPlaying are shared by the enqueue, stop and play-now paths.
 */
package cz.dorvaria.game;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Serial player of audio files. Can play queue of audio files one by one. One can enqueue more files to play
 * <br/>
 * Uses MediaPlayer internally, using only one instance of it, so at one time is played only one sound (enqueued sounds
 * are played on finish)
 * <br/>
 * Also has possibility to inject listener for the player's onCompletion event (passing the invocation to inner
 * MediaPlayer callback)
 */
public class SerialSoundPlayer implements MediaPlayer.OnCompletionListener {
	public static final String TAG = "SerialSoundPlayer";
	/**
	 * Milliseconds the buffering pause in startPlaying sleeps, on whichever thread made the call.
	 */
	private static final int BUFFERING_TIME = 500;
	private MediaPlayer mMediaPlayer;
	/**
	 * True from a successful start until onCompletion finds the queue empty or forceStopPlaying
	 * runs; while true, new requests are queued instead of started.
	 */
	private boolean mIsPlaying;
	/**
	 * Set from the flag of the clip being started and read by stopPlayingIfCan to decide whether
	 * the current clip may be cut off.
	 */
	private boolean mCanInterruptCurrentPlaying = false;
	/**
	 * Called only when the queue has drained, not after each clip.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
	private LinkedList<SndDef> mQueue;
	private AssetManager mAM;

	/**
	 * Asset file names picked at random by the enqueueRandom methods, which add the folder prefix.
	 */
	private static final String [] mAdmonishes = new String [] {
		"spatnetoje.mp3", "alenetoje.mp3"
	};
	private static final String [] mFixes = new String [] {
		"chyba2_aco2.mp3", "chyba2_alekdeje2.mp3", "chyba2_aletymusisnajit.mp3",
		"chyba2_hledaspreci2.mp3", "chyba2_hledejdal2.mp3", "chyba2_kdeje.mp3",
		"chyba2_musisnajit.mp3", "chyba2_myhledame2.mp3", "chyba2_mypotrebujeme2.mp3",
		"chyba2_nevadialetednajdi2.mp3", "chyba2_pokracujanajdi.mp3", "chyba2_potrebujesnajit.mp3",
		"chyba2_snazsedalpotrebujeme.mp3", "chyba2_zkusmeznovunajit.mp3",
	};

	private static final String [] mCongratulations = new String [] {
		"bravo2.mp3", "dobraprace.mp3", "dobry2.mp3", "fantasticky2.mp3", "hezky2.mp3", "jedemedal2.mp3", "jentakdal.mp3",
		"jsihlavicka2.mp3", "jsijednicka2.mp3", "jsipasak2.mp3", "jsisikulka3.mp3", "jupi2.mp3",
		"palitito2.mp3", "parada.mp3", "perfektni.mp3", "spravne2.mp3", "super.mp3",
		"taksetodela2.mp3", "tobetojde3.mp3", "tonenispatne3.mp3", "vyborne2.mp3", "vydrzjdetitodobre2.mp3"
	};

	private static final String [] mAnother = new String [] {
		"najdidalsipismeno.mp3", "pokracujanajdipismeno.mp3"
	};

	private static final String[] mFanfares = new String [] {
		"fanfara_05.mp3", "fanfara_07.mp3", "fanfara_10.mp3",
		"fanfara_12.mp3", "spravne_01.mp3"
	};

	/**
	 * The single player is kept for the object's lifetime, and this object is its completion
	 * listener, which is what advances the queue.
	 */
	public SerialSoundPlayer(AssetManager am) {
		mAM = am;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnCompletionListener(this);

		mQueue = new LinkedList<SndDef>();
		mIsPlaying = false;
	}

	/**
	 * Skippable (a later skippable request may drop it from the queue) but not interruptible.
	 */
	public void enqueueSoundWhichCanBeSkipped(String resId) {
		enqueueSound(resId, true, false);
	}

	/**
	 * Both skippable and interruptible.
	 */
	public void enqueueSoundWhichCanBeInterrupted(String resId) {
    enqueueSound(resId, true, true);
  }

  /**
   * The buffer flag only matters if the sound starts at once; queued entries never use the
   * buffering pause.
   */
  public void enqueueSoundWhichCanBeInterruptedButNotSkipped(String resId, boolean buffer) {
    enqueueSound(resId, false, true, buffer);
  }

	/**
	 * Neither skippable nor interruptible.
	 */
	public void enqueueSound(String resId) {
		enqueueSound(resId, false, false);
	}

  /**
   * end current playing and clear queue, if the current sound may be interrupted
   */
	public void stopPlayingIfCan() {
      // The interrupt check uses the flag of the clip currently playing, not of anything queued.
      if (mIsPlaying && mCanInterruptCurrentPlaying) {
        forceStopPlaying();
      }
  }

  /**
   * Only starts when idle, always with the buffering pause and marked interruptible; when busy the
   * request is dropped rather than queued.
   */
  public void playImmediatelyOrNever(String resId) {
    if (!mIsPlaying) {
      mCanInterruptCurrentPlaying = true;
      startPlaying(resId, true);
      Log.d(TAG, "play now-or-never: " + resId);
    }
  }

  /**
   * Empties the queue so no pending clip starts afterwards; the outer listener is not called from
   * here.
   */
  public void forceStopPlaying() {
    mCanInterruptCurrentPlaying = false;
    mIsPlaying = false;
    mQueue.clear();
    mMediaPlayer.reset();
    Log.d(TAG, "interrupted current playing");
  }

  private void enqueueSound(String resId, boolean mayBeOverriden, boolean mayBeInterrupted) {
    enqueueSound(resId, mayBeOverriden, mayBeInterrupted, false);
  }

	/**
	 * When busy, a skippable request removes the first skippable queue entry and everything after
	 * it, then appends itself. Example: queue [A, B(skip), C] plus skippable D finds B at index 1
	 * and removes 3 - 1 = 2 items, leaving [A, D]. Non-skippable requests never trim the queue.
	 */
	private void enqueueSound(String resId, boolean mayBeOverriden, boolean mayBeInterrupted, boolean buffer) {
		// When idle the sound starts at once; the skip flag is then only logged, since nothing is
		// queued.
		if (!mIsPlaying) {
		  mCanInterruptCurrentPlaying = mayBeInterrupted;
			startPlaying(resId, buffer);
			Log.d(TAG, "play direct (override:"+mayBeOverriden+", interrupt:"+mayBeInterrupted+"): " + resId);
		}
		else {
			Log.d(TAG, "enqueueing (override:"+mayBeOverriden+", interrupt:"+mayBeInterrupted+"): " + resId);
			Log.v(TAG, "current queue: " + mQueue);
			if (mayBeOverriden) {
				Iterator<SndDef> iter = mQueue.iterator();
				// index stays -1 when no entry is skippable, and then nothing is removed.
				int index = -1, currentOverridePoint = 0;
				while (iter.hasNext()) {
					SndDef def = iter.next();
					if (def.may_be_overriden) {
						index = currentOverridePoint;
						break;
					}
					else {
						currentOverridePoint++;
					}
				}
				
				if (index > -1) {
					// Counts from the override point to the tail, so removeLast drops exactly the
					// entries from the override point onward.
					int to_remove = mQueue.size() - index;
					Log.v(TAG, "find override point at index: "+index+", removing " + to_remove + " items");
					for (int i=0; i<to_remove; i++) {
						mQueue.removeLast();
					}
				}
			}
			mQueue.add(new SndDef(resId, mayBeOverriden, mayBeInterrupted));
			Log.v(TAG, "final queue: " + mQueue);
		}
	}

	/**
	 * Plays a caller-supplied descriptor at once, bypassing the queue, and closes it after the
	 * start. On IOException the descriptor is closed and a completion is posted, so the queue
	 * advances as if the clip had finished.
	 */
	public void playRawFile(AssetFileDescriptor afd) {
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), 
					afd.getStartOffset(), afd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			afd.close();
			mIsPlaying = true;
			mCanInterruptCurrentPlaying = true; // default
		}
		catch (IOException e) {
			closeQuietly(afd);
			notifyOnCompletionListenerAsync();
		}
	}
	
	/**
	 * Resets the shared player before reusing it, prepares synchronously and starts. With buffer
	 * set, playback is paused for BUFFERING_TIME and then resumed. mIsPlaying becomes true only
	 * after every step succeeds.
	 */
	private void startPlaying(String soundFilePath, boolean buffer) {
		AssetFileDescriptor afd = null;
		try {
			mMediaPlayer.reset();
			afd = mAM.openFd(soundFilePath);
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), 
					afd.getStartOffset(), afd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			if (buffer) {
			  // buffering for half a second
        mMediaPlayer.pause();
        try {
          Thread.sleep(BUFFERING_TIME);
        } catch (InterruptedException e) { // ignore
        }
        mMediaPlayer.start();
      }
			afd.close();
			mIsPlaying = true;
		}
		catch (IOException|RuntimeException e) {
			/*
			 * probably asset not found - just make a round-trip by
			 * notifying our onCompletionListener
			 */
			closeQuietly(afd);
			// The failure is handled as a finished clip, later on the main thread: the next queued
			// entry is tried, or, with an empty queue, the outer listener is notified.
			notifyOnCompletionListenerAsync();
		}
	}

	/** Closes a descriptor that a failed start left open; null when the asset did not open. */
	private static void closeQuietly(AssetFileDescriptor afd) {
		try {
			if (afd != null) {
				afd.close();
			}
		} catch (IOException e) { // ignore
		}
	}
	
	/**
	 * A new Handler bound to the main looper is created per call, so the callback runs on the main
	 * thread whatever thread failed.
	 */
	private void notifyOnCompletionListenerAsync() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				onCompletion(mMediaPlayer);
			}
		});
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After release mMediaPlayer is null, so completions posted earlier do nothing.
		if (mMediaPlayer != null && mp != null) {
			// play from queue- if any
			SndDef sound = mQueue.poll();
			if (sound != null) {
			  mCanInterruptCurrentPlaying = sound.may_be_interrupted;
				// Clips taken from the queue never get the buffering pause.
				startPlaying(sound.soundfile, false);
			}
			else {
				mIsPlaying = false;
				mCanInterruptCurrentPlaying = false;

				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mp);
				}
			}
		}
	}
	
	/**
	 * Clears the queue, then releases and nulls the player and drops the outer listener; the null
	 * player makes later onCompletion calls no-ops.
	 */
	public void release() {
		mQueue.clear();
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
      mOnCompletionListener = null;
    }
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void enqueueRandomCongratulation() {
		// The index comes from RandomGenerator bounded by the array length; congratulations are
		// queued as skippable and interruptible.
		int idx = RandomGenerator.getInstance().nextInt(mCongratulations.length);
		String soundName = mCongratulations[idx];
    enqueueSoundWhichCanBeInterrupted("snd/game4/" + soundName);
	}

	public void enqueueRandomAdmonish() {
		int idx = RandomGenerator.getInstance().nextInt(mAdmonishes.length);
    // Admonishments come from the snd/game folder, unlike the others, and are skippable only.
    enqueueSoundWhichCanBeSkipped("snd/game/" + mAdmonishes[idx]);
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	public void enqueueRandomG4FixSound() {
		int idx = RandomGenerator.getInstance().nextInt(mFixes.length);
		enqueueSoundWhichCanBeSkipped("snd/game4/" + mFixes[idx]);
	}

	public void enqueueRandomG4FindAnotherLetter() {
    int idx = RandomGenerator.getInstance().nextInt(mAnother.length);
    enqueueSoundWhichCanBeInterrupted("snd/game4/" + mAnother[idx]);
	}

  public void enqueueRandomFanfare() {
    int idx = RandomGenerator.getInstance().nextInt(mFanfares.length);
    // Fanfares are neither skippable nor interruptible, so they always stay queued and a later
    // skippable request cannot trim them away.
    enqueueSound("snd/game4/" + mFanfares[idx]);
  }

	/**
	 * One queued request: the asset path plus the two flags it was enqueued with; toString exists
	 * for the queue log lines.
	 */
	private class SndDef {
		String soundfile;
		boolean may_be_overriden;
		boolean may_be_interrupted;
		public SndDef(String sound_file, boolean override, boolean interrupt) {
			soundfile = sound_file;
			may_be_overriden = override;
			may_be_interrupted = interrupt;
		}
    @Override
    public String toString() {
      return soundfile + "(o:" + may_be_overriden + ", i:" + may_be_interrupted + ")";
    }
	}
	
}
