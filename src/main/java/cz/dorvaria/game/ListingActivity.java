/*
 * Shows a lesson's cards one at a time; swipes and arrows step forward or back through an index
 * that wraps at both ends. In the pronunciation modes it also runs a record-and-compare cycle for
 * each card. onCreate reads the mode extras and picks the lesson, and the first window focus sizes
 * the card and shows the first card without animation. Later moves animate the card out and show
 * the next one in onAnimationEnd. A RecordingTask is started by the sound player's completion
 * callback, or by showing a card in mode 2; while it exists, clicks and flings are ignored.
 */
package cz.dorvaria.game;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.gesture.GestureOverlayView;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ListingActivity extends GameAbstractActivity implements AnimationListener, OnCompletionListener {

	private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO; 
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int RECORDER_DURATION = 2700;
	private static final int RECORDER_PAUSE = 200;
	
    public static final String PRONOUNCE = "PRONOUNCE";
    public static final String INTRO_INSTRUCTION = "INTROINSTRUCTION";
    public static final String PRONOUNCE_SHOW_TEXT = "PRONOUNCESHOWTEXT";
    public static final String PRONOUNCE_MODE = "PRONOUNCEMODE";
    
    public static final int PRONOUNCE_VALUE_SHOWONLY = 0;
    public static final int PRONOUNCE_VALUE_PRONOUNCE = 1;
    public static final int PRONOUNCE_VALUE_PRONOUNCE2 = 2;
    
	public static final String TAG = "ListingActivity";
	
    private boolean mGameJustStarted;
	private boolean mIdentifyMode;
	private int mLearnPronunciation;
	private int mPronunciationMode;
	private boolean mPronunciationShowText;
    Card mCurrentCard = null;
	private Lesson mLesson;
	private ImageView mImage;
	private TextView mText1;
	private TextView mText2;
	private TextView mTextCount;
	private Button mRecordButton;
	/**
	 * 2700 ms at 44100 Hz gives 119070 mono samples, and at two bytes per sample the record and
	 * playback buffers are 238140 bytes. mAudioData is reused by every recording.
	 */
	private int mSamples = RECORDER_DURATION * RECORDER_SAMPLERATE / 1000;
	private int mBufferSizeBytes = mSamples * 2 /* for 16bit */;
	private short mAudioData[] = new short[mSamples];
	GestureDetector mGestureDetector;
	/**
	 * Indexes the shuffled list in mode PRONOUNCE2 and the lesson's own order otherwise. It is set
	 * to -1 before the first card, so the first forward step lands on 0.
	 */
	private int mCurrentCardIdx = 0;
	private RecordingTask mRecordingTask;
	private int mCurrentLessonIdx;
	private int mCurrentLessonTopIdx;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// An empty lesson list for the active menu style is treated as the app having been killed.
		// The main menu is reopened and setup stops here, so none of the views below are
		// initialized.
		if (mGameDef.getLessonCount() == 0 && mGameDef.twoLevelMenuEnabled == false
		        || 
		    mGameDef.getLessonTopCount() == 0 && mGameDef.twoLevelMenuEnabled == true ) {
		    Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
		    
		    // restart entire app
		            
            Intent newIntent = new Intent(this, MainMenuActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
            
		    return;
		}
		
		
		setContentView(R.layout.activity_listing);
		
		forceKeepScreenOrientation();
		
		mGestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
		
		mIdentifyMode = mGameDef.isIdentifyMode();
		mLearnPronunciation = getIntent().getIntExtra(PRONOUNCE, PRONOUNCE_VALUE_SHOWONLY);
		mPronunciationShowText = getIntent().getBooleanExtra(PRONOUNCE_SHOW_TEXT, true);
		// In mode 3 the card sound plays first and recording starts when it completes. In mode
		// 2 recording starts as soon as a card is shown.
		mPronunciationMode = getIntent().getIntExtra(PRONOUNCE_MODE, GameDefinition.PRONUNCIATION_MODE_3);

		mImage = (ImageView) findViewById(R.id.card);
		mText1 = (TextView) findViewById(R.id.text1);
		mTextCount = (TextView) findViewById(R.id.text_count);
		mText2 = (TextView) findViewById(R.id.text2);
		if ( findViewById(R.id.button_swapper) != null ) {
			View swapper = findViewById(R.id.button_swapper);
			((View)swapper.getParent()).setVisibility(View.GONE);
		}
		
		// Recording needs both microphone and storage permission. If either is denied, the mode is
		// switched to show-only before the request, so the rest of onCreate sets up the
		// non-recording layout.
		if ( mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY ) {
			int perm1 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
			int perm2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (perm1 == PackageManager.PERMISSION_DENIED 
				|| perm2 == PackageManager.PERMISSION_DENIED ) {
			    Log.w(TAG, "Recording not started - missing permissions!");
				mLearnPronunciation = PRONOUNCE_VALUE_SHOWONLY;
				ActivityCompat.requestPermissions(this, new String[]{
				        Manifest.permission.RECORD_AUDIO, 
				        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			  
			}
		}
		
		mRecordButton = (Button) findViewById(R.id.button_record);
		mRecordButton.setSoundEffectsEnabled(false);
		
		Typeface fontCs = getFont(this, "freesans.otf");
		if (fontCs != null) {
			mText1.setTypeface(fontCs);
			mText2.setTypeface(fontCs);
			mTextCount.setTypeface(fontCs);
		}

		// Identify and recording modes show a single centered text line without its drawables, and
		// text2 is hidden.
		if ( mIdentifyMode || mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY ) {
			mText1.setCompoundDrawables(null, null, null, null);
			mText1.setGravity(Gravity.CENTER_HORIZONTAL);
			mText2.setVisibility(View.GONE);
			mTextCount.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		
		if (mLearnPronunciation == PRONOUNCE_VALUE_SHOWONLY) {
			mRecordButton.setVisibility(View.INVISIBLE);
		}
		
		hideTexts();
		
		GestureOverlayView gestureView = (GestureOverlayView) findViewById(R.id.full_screen);
		gestureView.setGestureVisible(false);
		
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Every tap is ignored while a recording cycle exists.
				if ( mRecordingTask != null ) {
					// suppress
					return;
				}
				
				if ( R.id.bigarrow_next == v.getId() ) {
					loadNextScreen(true);
				} else if ( R.id.bigarrow_prev == v.getId() ) {
					loadNextScreen(false);
				} else if ( R.id.text1 == v.getId() ) {
					speakImage(true);
				} else if ( R.id.card == v.getId() ) {
					speakImage(true);
				} else if ( R.id.text2 == v.getId() ) {
					speakImage();
				} else if ( R.id.button_record == v.getId() ) {
					startRecordingTask();
				}
			}
		};
		
		OnTouchListener onTouchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		};
		
		findViewById(R.id.bigarrow_next).setOnClickListener(onClickListener);
		findViewById(R.id.bigarrow_prev).setOnClickListener(onClickListener);
		mImage.setOnClickListener(onClickListener);
		mText1.setOnClickListener(onClickListener);
		mText2.setOnClickListener(onClickListener);
		mRecordButton.setOnClickListener(onClickListener);
	
		mImage.setOnTouchListener(onTouchListener);
		findViewById(R.id.full_screen).setOnTouchListener(onTouchListener);
		findViewById(R.id.bigarrow_next).setOnTouchListener(onTouchListener);
		findViewById(R.id.bigarrow_prev).setOnTouchListener(onTouchListener);
		
		mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
		mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
		
		if (mGameDef.twoLevelMenuEnabled) {

			mLesson = mGameDef.getLessonTop(mCurrentLessonTopIdx).getLesson(mCurrentLessonIdx);

		} else {

			mLesson = mGameDef.getLesson(mCurrentLessonIdx);
		}
		
		// The lesson's shared shuffled list is reordered each time this screen opens, but only
		// mode PRONOUNCE2 reads it.
		mLesson.shuffleCards();

		
	      
		mLessonName = (TextView) findViewById(R.id.lesson_name);
		if (mLessonName != null) {
			mLessonName.setTypeface(mFontAmatic);
			mLessonName.setText(mLesson.name);
		}
		
		if (mLearnPronunciation == PRONOUNCE_VALUE_SHOWONLY) {
			playInvitation(R.raw.invitation_listing);
		} else {
			if (mLearnPronunciation == PRONOUNCE_VALUE_PRONOUNCE2) {
				playInvitation(R.raw.invitation_pronounce2);
			} else {
				playInvitation(R.raw.invitation_pronounce);
			}
		}
		
		// mGameJustStarted makes the first loadNextScreen show its card without animation or
		// recording. mIsGameStarted defers that first card until the window has focus and the
		// image has its measured size.
		mGameJustStarted = true;
		mIsGameStarted = false;
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs only until mIsGameStarted is set below, so later focus changes do nothing.
		if ( hasFocus && ! mIsGameStarted ) {
			
			int w = mImage.getWidth();
			int h = mImage.getHeight();
			// Squares the card to the smaller side: a 600×900 view becomes 600×600.
			if ( h > w ) h = w;

			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(h, h, 0.0f);
			lparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			mImage.setLayoutParams(lparams);

			fixLessonNamePosition(true);

			mCurrentCardIdx = -1;
			loadNextScreen(true);
			
			mIsGameStarted = true;
		}
	}
	
	@Override
	protected void onPause() {
		// cancel(true) interrupts the task thread and ends any of its sleeps early. Its
		// isCancelled checks then stop the cycle, and onCancelled resets the button.
		if (mRecordingTask != null) {
			mRecordingTask.cancel(true);
		}
		super.onPause();
	}

	protected void speakImage() {
		speakImage(false);
	}
	
	protected void speakImage(boolean forceEnglish) {
		getSoundPlayer().enqueueSoundWhichCanBeSkipped(getActualSoundToBePlayed(forceEnglish));
	}
	
	/**
	 * Returns sound_cs in identify mode, or when forceEnglish is true in a recording mode;
	 * otherwise sound_en. For example, in show-only mode outside identify mode it returns sound_en
	 * for either argument.
	 */
	private String getActualSoundToBePlayed(boolean forceEnglish) {
		String soundToPlay = mCurrentCard.sound_en;
		if ( mIdentifyMode == false && (forceEnglish == false || mLearnPronunciation == PRONOUNCE_VALUE_SHOWONLY) ) {
			soundToPlay = mCurrentCard.sound_en;
		} else {
			soundToPlay = mCurrentCard.sound_cs;
		}
		return soundToPlay;
	}
		
	private void loadNextScreen(boolean forward) {
		
		// Wraps at both ends: with 10 cards, stepping forward from 9 gives 0 and stepping back
		// from 0 gives 9.
		mCurrentCardIdx += forward ? 1 : -1;
		if ( mLearnPronunciation == PRONOUNCE_VALUE_PRONOUNCE2 ) {
			if ( mCurrentCardIdx >= mLesson.getShuffleCardCount() ) mCurrentCardIdx = 0;
			if ( mCurrentCardIdx < 0 ) mCurrentCardIdx = mLesson.getShuffleCardCount() - 1;
			mCurrentCard = mLesson.getShuffleCard(mCurrentCardIdx);
		} else {
			if ( mCurrentCardIdx >= mLesson.getCardCount() ) mCurrentCardIdx = 0;
			if ( mCurrentCardIdx < 0 ) mCurrentCardIdx = mLesson.getCardCount() - 1;
			mCurrentCard = mLesson.getCard(mCurrentCardIdx);
		}
		
		if ( mGameJustStarted ) {
			showCurrentImages();
			mGameJustStarted = false;
			return;
		}
		
		// mCurrentCard already points to the new card, but the view only changes when the fling
		// animation ends and onAnimationEnd calls showCurrentImages.
		getSoundPlayer().stopPlayingIfCan();
		
		Animation trIn = AnimationUtils.loadAnimation(
				getApplicationContext(), 
				forward ? R.anim.card_fling_left : R.anim.card_fling_right);
		trIn.setAnimationListener(this);
		mImage.startAnimation(trIn);
	}

	@Override
    public void onAnimationEnd(Animation animation) {
		showCurrentImages();
    }

	private void showCurrentImages() {
		String imgFile = mCurrentCard.picture;
		String text_cs = mCurrentCard.name_cs;
		String text_en = mCurrentCard.name_en;
		
		// Registering again is needed because a recording cycle replaces the player's listener
		// with its own.
		if ( mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY ) {
			getSoundPlayer().setOnCompletionListener(this);
		}
		
		// The card sound plays automatically in show-only mode and mode 3; in mode 2 it plays only
		// inside the cycle.
		if ( mLearnPronunciation == PRONOUNCE_VALUE_SHOWONLY || mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_3 ) {
			getSoundPlayer().enqueueSoundWhichCanBeSkipped(mIdentifyMode ? mCurrentCard.sound_cs : mCurrentCard.sound_en);
		}
		
		// Shows name_en in recording modes outside identify mode, and name_cs otherwise. The count
		// uses getCardCount, which equals the shuffled count because addCard fills both lists.
		mText1.setText(!mIdentifyMode && ( mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY ) ? text_en : text_cs);
		mText2.setText(text_en);
		mTextCount.setText((mCurrentCardIdx + 1) + "/" + mLesson.getCardCount());
		
		hideTexts();
		
		setImageToView(mImage, imgFile);
		
		// mGameJustStarted is still true while the first card is shown, so mode 2 starts recording
		// only from the second card shown.
		if ( mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY  
				&& mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_2
				&& ! mGameJustStarted) {	
			// start recording task, which consists of following phases: recording, playback, recording playback
			startRecordingTask();
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The player calls this while this activity is its completion listener. In mode 3 it
		// starts the cycle once the card sound has finished.
		if ( mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY ) {
			if ( mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_3 || mPronunciationMode == GameDefinition.PRONUNCIATION_MODE_2 ) {
				startRecordingTask();
			}
		}
	}

	private void startRecordingTask() {
		// Allows only one task at a time. The field is cleared in onPostExecute or onCancelled,
		// which also re-enables clicks and flings.
		if ( mRecordingTask == null ) {
			mRecordingTask = new RecordingTask();
			mRecordingTask.execute();
		}
	}
	
	@Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}
    
  

	/**
	 * Returns to game selection with the same lesson indices, clearing the activities above it.
	 */
	@Override
	public void onBackPressed() {

		Intent newIntent = new Intent(this, GameSelectionActivity.class);
		newIntent.putExtra("lesson_idx", mCurrentLessonIdx);
		newIntent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
	}

	void setDrawableToRecordingButton(int drawableId) {
			Drawable[] currDrawables = mRecordButton.getCompoundDrawables();
			// Index 3 is the bottom compound drawable, so the button must already have one. The
			// new image takes its bounds, and only the blinking one is started as an animation.
			Rect oldBounds = currDrawables[3].getBounds();
			Drawable nextDrw = getResources().getDrawable(drawableId);
			nextDrw.setBounds(oldBounds);
			mRecordButton.setCompoundDrawables(null, null, null, nextDrw);
			if ( drawableId == R.drawable.blinking_record_button ) {
				((AnimationDrawable) nextDrw).start();
			}
	}

	/**
	 * Runs one cycle: record, play the card sound, pause, then play back the recording. Each phase
	 * number 0 to 4 sent through publishProgress updates the button icon on the UI thread.
	 */
	final private class RecordingTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {

			// Any playing sound is stopped before the microphone opens.
			getSoundPlayer().forceStopPlaying();

		}

		@Override
		protected Void doInBackground(Void... params) {

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			try {
				// A short 200 ms pause comes before recording starts.
				Thread.sleep(RECORDER_PAUSE);
			} catch (InterruptedException e1) {
			}

			// record
			
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					RECORDER_SAMPLERATE, RECORDER_CHANNELS,
					RECORDER_ENCODING, mBufferSizeBytes);
			
			publishProgress(0);
			
			audioRecord.startRecording();
			
			debLog("recording started");

			int read = 0;
			// read can return fewer samples than asked, so reading continues at offset read until
			// all 119070 samples are filled.
			while ( read < mSamples ) {
				int toProcess = mSamples - read;
				int chunk = audioRecord.read(mAudioData, read, toProcess );
				// A negative count is an error of the microphone (another app may hold it): the
				// cycle ends here.
				if ( chunk < 0 ) {
					audioRecord.release();
					return null;
				}
				read += chunk;
			}
			
			debLog("samples read: " + read);

			audioRecord.stop();
			audioRecord.release();

			publishProgress(1);

			// Cancellation is checked only after the whole recording has been read.
			if ( this.isCancelled() ) {
				debLog("interrupted during recording");
				return null;
			}

			// playback back original

			final Thread taskThread = Thread.currentThread();
			// The player's completion now interrupts this thread, so the sleep below ends as soon
			// as the card sound finishes. The listener is set before phase 2 starts that sound, so
			// its completion cannot be missed.
			getSoundPlayer().setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					taskThread.interrupt();
				}
			});

			
			publishProgress(2);

			debLog("playback original");
			
			try {
				// 5400 ms is only an upper bound, used when no completion arrives.
				Thread.sleep(RECORDER_DURATION*2);
			} catch (InterruptedException e1) {
				debLog("interrupted in sleep()/playback original mp3 " + (this.isCancelled() ? "(by user)" : "(by mp3 completion)"));
			}

			if ( this.isCancelled() ) {
				return null;
			}
			
			// pause2
			
			publishProgress(3);

			try {
				Thread.sleep(RECORDER_PAUSE);
			} catch (InterruptedException e1) {
				debLog("interrupted in sleep()/pause2");
			}

			if ( this.isCancelled() ) {
				return null;
			}

			// playback the recorded voice
			
			publishProgress(4);

			// Static mode plays from a buffer filled once; the buffer holds exactly the recorded
			// samples, which are written before play().
			AudioTrack audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC,
					RECORDER_SAMPLERATE, 
            		PLAYER_CHANNELS,
                    RECORDER_ENCODING, mBufferSizeBytes,
                    AudioTrack.MODE_STATIC);
			
			int written = audioPlayer.write(mAudioData, 0, read);

            audioPlayer.play();

            debLog("playback of " + written + " samples started");

            try {
            	// Waits the recording's length, 2700 ms, before stopping the track.
            	Thread.sleep(RECORDER_DURATION);
            } catch (InterruptedException e) {
            	debLog("interrupted in sleep()/playback recorded");
            }

            debLog("wait for playback completed");

            audioPlayer.stop();
            audioPlayer.release();

            return null;
		}
		
		private void debLog(String s) {
		}

		protected void onProgressUpdate(Integer... args) {

			int ix = args[0];
			
			switch(ix){
			case 0:
				setDrawableToRecordingButton(R.drawable.blinking_record_button);
			break;
			case 1:
				setDrawableToRecordingButton(R.drawable.microphone_record_white);
			break;
			case 2:
				setDrawableToRecordingButton(R.drawable.microphone_play_orig);
				// Phase 2 plays the card sound chosen with true and reveals text1 if it was
				// hidden.
				getSoundPlayer().playImmediatelyOrNever(getActualSoundToBePlayed(true));
				showTexts();
			break;
			case 3:

			break;
			case 4:
				setDrawableToRecordingButton(R.drawable.microphone_play_recorded);
			break;
			}
		}

		protected void onPostExecute(Void result) {
			// This also runs after a microphone error, because doInBackground then returns
			// normally. Clearing the field re-enables clicks and flings.
			setDrawableToRecordingButton(R.drawable.microphone_record_red);
			mRecordingTask = null;
		}

		protected void onCancelled(Void result) {
			setDrawableToRecordingButton(R.drawable.microphone_record_red);
			mRecordingTask = null;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
   		@Override 
   		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
   			
   			// A negative velocityX, a leftward swipe, moves forward. Flings are consumed but
   			// ignored during a cycle.
   			if ( mRecordingTask == null ) {
	   			loadNextScreen(velocityX < 0);
   			}
   			
   			return true;
   		}
   	}
	
	private void hideTexts() {
		// Text1 stays hidden for each new card only in recording modes with text display off;
		// showTexts reveals it in phase 2, after the recording.
		if ( mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY && !mPronunciationShowText ) {
			mText1.setVisibility(View.INVISIBLE);
		}
	}

	private void showTexts() {
		if ( mLearnPronunciation != PRONOUNCE_VALUE_SHOWONLY && !mPronunciationShowText ) {
			mText1.setVisibility(View.VISIBLE);
		}
	}
	
}
