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
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Activity for game mode which shows one card (one or two pictures with text) at a time,
 * optionally with recording and playback of the user's pronunciation.
 */
public class ListingLogo2Activity extends GameAbstractActivity
               implements Animation.AnimationListener, MediaPlayer.OnCompletionListener{

	public static final String TAG = "ListingLogo2Activity";

	GestureDetector mGestureDetector;

	private Lesson mLesson;
	private int    mCurrentLessonIdx, mCurrentLessonTopIdx;
	Card           mCurrentCard = null;

	private int    mCurrentCardIdx = 0;

	private boolean mGameJustStarted;
	private boolean mIdentifyMode;
	private boolean mPronunciationShowText;
	private int     mPronunciationMode;

	private TextView mText1, mTextCount;

	private ImageView mImage, mImage2;
	LinearLayout.LayoutParams lp1xPicture, lp2xPicture;

	private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
	private static final int RECORDER_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int RECORDER_PAUSE = 200;    // [ms] pause before recording
	private static final int RECORDER_DURATION = 3500; // [ms]

	/**
	 * With 44100 Hz and 3500 ms this is 44100 * 3500 / 1000 = 154350 mono samples, so the buffer
	 * holds the whole recording and no more.
	 */
	private int     mSamples = RECORDER_SAMPLERATE * RECORDER_DURATION / 1000;
	/**
	 * Bytes for the AudioRecord and AudioTrack buffers: two bytes per 16-bit sample, so 154350 * 2
	 * = 308700.
	 */
	private int     mBufferSizeBytes = mSamples * (RECORDER_ENCODING == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
	// audio data: array of short (amplitude)
	private short[] mAudioData = new short[mSamples];

	private int mLearnPronunciation;

	private RecordingTask mRecordingTask;
	private Button        mRecordButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//verify prerequisities for loading activity are met
		if ( (mGameDef.getLessonCount()==0 && !mGameDef.twoLevelMenuEnabled) ||
			 (mGameDef.getLessonTopCount()==0 && mGameDef.twoLevelMenuEnabled) ) {
			// the app was killed while inactive and all status is gone => restart it from scratch
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			Intent intent = new Intent(this, MainMenuActivity.class);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity(intent);
			return;
		}

		setContentView(R.layout.activity_listing_logo2);

		forceKeepScreenOrientation();

		mGestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());

		mIdentifyMode = mGameDef.isIdentifyMode();
		mLearnPronunciation = getIntent().getIntExtra(ListingActivity.PRONOUNCE, ListingActivity.PRONOUNCE_VALUE_SHOWONLY);
		mPronunciationShowText = getIntent().getBooleanExtra(ListingActivity.PRONOUNCE_SHOW_TEXT, true);
		mPronunciationMode = getIntent().getIntExtra(ListingActivity.PRONOUNCE_MODE, GameDefinition.PRONUNCIATION_MODE_3); // 1: means just text without original mp3, 2: means without original mp3 but with recording, 3: means original mp3 + recording

		mImage    = (ImageView)findViewById(R.id.card);
		mImage2    = (ImageView)findViewById(R.id.card2);
		mText1    = (TextView) findViewById(R.id.text1);
		mTextCount    = (TextView) findViewById(R.id.text_count);

		//verify that recording pronunciation it is enabled and if yes, audio recording permissions were accepted
		if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY) {
			int permissionRecAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
			int permissionWrExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Missing either permission turns pronunciation practice off for this screen.
			if ( permissionRecAudio==PackageManager.PERMISSION_DENIED || permissionWrExtStorage==PackageManager.PERMISSION_DENIED ) {
				// first disable pronunciation practice to prevent recording
				Log.w(TAG, "Recording not started - missing permissions!");
				mLearnPronunciation = ListingActivity.PRONOUNCE_VALUE_SHOWONLY;
				// ask for the permissions now
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			}
		}

		mRecordButton = (Button)findViewById(R.id.button_record);
		mRecordButton.setSoundEffectsEnabled(false);

		//set custom font if the app has specified it
		Typeface tf = getFont(this, "freesans.otf");
		if (tf != null) {
			mText1.setTypeface(tf);
			mTextCount.setTypeface(tf);
		}

		if ((mIdentifyMode || mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY)) {
	        mText1.setCompoundDrawables(null, null, null, null);
	        mText1.setGravity(Gravity.CENTER_HORIZONTAL);
		}
        if (mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY)
        	mRecordButton.setVisibility(View.INVISIBLE); // do not show record button if disabled by settings

		// initially hide texts if playing only original mp3, keep mark for empty screen to be drawn (InVISIBLE instead of GONE)
		hideTexts();

		// do not show selected regions (fake gestures)
		GestureOverlayView gestureOverlayView = (GestureOverlayView) findViewById(R.id.full_screen);
		gestureOverlayView.setGestureVisible(false);

        View.OnClickListener listener = new View.OnClickListener(){
	        public void onClick(View v) {

	        	//ignore usage of other objects while playing is going on
	        	if (mRecordingTask!=null) return;

	            if (R.id.bigarrow_next == v.getId()) {
	                loadNextScreen(true);
	            } else if (R.id.bigarrow_prev == v.getId()) {
	                loadNextScreen(false);
	            }
	            else if (R.id.text1 == v.getId() || R.id.card == v.getId() || R.id.card2 == v.getId()) {
	                speakImage(true);
	            } else if (R.id.text2 == v.getId()) {
	            	speakImage();
	            } else if (R.id.button_record == v.getId()) {
	            	startRecordingTask();
	            }
	        }
        };

        View.OnTouchListener handleTouch = new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	return mGestureDetector.onTouchEvent(event);
	        }
	    };

        findViewById(R.id.bigarrow_next).setOnClickListener(listener);
        findViewById(R.id.bigarrow_prev).setOnClickListener(listener);
        mImage.setOnClickListener(listener);
        mImage2.setOnClickListener(listener);
        mText1.setOnClickListener(listener);
        mRecordButton.setOnClickListener(listener);
        // forward touches to the gesture detector to handle flings
        mImage.setOnTouchListener(handleTouch);
        findViewById(R.id.full_screen).setOnTouchListener(handleTouch);
        findViewById(R.id.bigarrow_next).setOnTouchListener(handleTouch);
        findViewById(R.id.bigarrow_prev).setOnTouchListener(handleTouch);

        mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
        mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
        if (mGameDef.twoLevelMenuEnabled) {
        	mLesson = mGameDef.getLessonTop(mCurrentLessonTopIdx).getLesson(mCurrentLessonIdx);
        } else
        	mLesson = mGameDef.getLesson(mCurrentLessonIdx);

        //show lesson name
        mLessonName = (TextView)findViewById(R.id.lesson_name);
        if (mLessonName!=null) {
	        mLessonName.setTypeface(mFontAmatic);
	        mLessonName.setText(mLesson.name);
	    }

        // play invitation sound for user
        if (mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY)
        	playInvitation(R.raw.invitation_listing_sentence);
        else if (mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_PRONOUNCE2)
        	playInvitation(R.raw.invitation_pronounce2);
        else {
        	playInvitation(R.raw.invitation_pronounce_sentence);
        }

		mGameJustStarted = true;
		mIsGameStarted = false;

	}

	/* do initialization of the game once we know exact picture dimensions
	 * where original width & height is 0 anyway in onCreate()
	 */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    	// View sizes are still 0 in onCreate; the first focus gain is the earliest point where
    	// they are known.
    	if (hasFocus && !mIsGameStarted) { // do not do the initialisation twice
            final int widthP = mImage.getWidth();
            final int heightP = mImage.getHeight();

            int size1xP;
            // The single picture is a square whose side is the smaller of width and height.
            if (heightP>widthP) size1xP=widthP; else size1xP = heightP;

            lp1xPicture = new LinearLayout.LayoutParams(size1xP, size1xP, 0);
            lp1xPicture.gravity = Gravity.CENTER;

            // Two pictures sit side by side, so each gets at most half the width; e.g. 600x400
            // gives 1x = 400 and 2x = min(400, 300) = 300.
            final int size2xP = (heightP>widthP/2)? widthP/2 : heightP;
            lp2xPicture = new LinearLayout.LayoutParams(size2xP, size2xP, 0);
            lp2xPicture.gravity = Gravity.CENTER;

            mImage.setLayoutParams(lp1xPicture);
            mImage2.setLayoutParams(lp1xPicture);

            fixLessonNamePosition(true);
            // Set to -1 so that loadNextScreen(true) increments it to the first card, 0.
            mCurrentCardIdx = -1;
            loadNextScreen(true);
    		mIsGameStarted = true;

        }
    }

	@Override
	protected void onPause() {
		// cancel(true) interrupts the background thread, so the pending sleeps end and the
		// isCancelled checks return early.
		if (mRecordingTask!=null) mRecordingTask.cancel(true);
		super.onPause();
	}

	protected void speakImage() {
		speakImage(false);
	}
	protected void speakImage(boolean playOriginalText) {

		// An optional sound_cs_past is queued first and cannot be skipped, then the main sound
		// follows.
		if (mCurrentCard.sound_cs_past != null && mCurrentCard.sound_cs_past.length()>0) {
			getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.sound_cs_past, false);
		}
        // play actual sound
		String soundToPlay = getActualSoundToBePlayed(playOriginalText);
        getSoundPlayer().enqueueSoundWhichCanBeSkipped(soundToPlay);

	}

	private String getActualSoundToBePlayed(boolean playOriginalText) {
		String soundToPlay;
		// Identify mode, or a tap on the picture or text while practising pronunciation, plays
		// sound_cs; otherwise sound_en is played.
		if (mIdentifyMode || (playOriginalText && mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY) ) {
			soundToPlay = mCurrentCard.sound_cs;
		} else {
			soundToPlay = mCurrentCard.sound_en;
		}
		return soundToPlay;
	}

	private void loadNextScreen(boolean isNext) {

		if (isNext) mCurrentCardIdx++;
		else mCurrentCardIdx--;

		//check for out of range index, jump to the beginning/end of the range
		if (mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_PRONOUNCE2) {
			// Indexes wrap around in both directions; mode 2 walks the shuffled card order, the
			// others the lesson order.
			if (mCurrentCardIdx>=mLesson.getShuffleCardCount()) mCurrentCardIdx = 0;
			if (mCurrentCardIdx<0) mCurrentCardIdx = mLesson.getShuffleCardCount()-1;
			mCurrentCard = mLesson.getShuffleCard(mCurrentCardIdx);
		}
		else {
			if (mCurrentCardIdx>=mLesson.getCardCount()) mCurrentCardIdx = 0;
			if (mCurrentCardIdx<0) mCurrentCardIdx = mLesson.getCardCount()-1;
			mCurrentCard = mLesson.getCard(mCurrentCardIdx);
		}

		// 1. load new screen
		if (mGameJustStarted) {
			showCurrentImages(); // show first picture immediately
			mGameJustStarted = false;
			return;
		}

		// stop playing audio for current example
		getSoundPlayer().stopPlayingIfCan();

		// fling the pictures out, new ones are shown when the animation ends
		Animation animFlip = AnimationUtils.loadAnimation(getApplicationContext(), (isNext)? R.anim.card_fling_left : R.anim.card_fling_right );
		animFlip.setAnimationListener(this);
		mImage.startAnimation(animFlip);
		if (mImage2.getVisibility()==View.VISIBLE)
			mImage2.startAnimation(animFlip);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		showCurrentImages();
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
    @Override
    public void onAnimationStart(Animation animation) {}

	private void showCurrentImages() {

		// note: called first from onWindowFocusChanged() & then from onAnimationEnd() (after picture switch animation)
		String czechWord = mCurrentCard.name_cs;

		// when practising pronunciation, start recording after the sound is played
        if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY) {
        	// The activity becomes the completion listener, so onCompletion starts recording once
        	// the card's sound ends.
        	getSoundPlayer().setOnCompletionListener(this);
        }

        // Modes 1 and 2 do not play the original sound when the card appears.
        if (mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY || mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_3) { // no need to play original for mPronunciationMode==1 or 2
        	speakImage(true);
        }


		// finally present texts..
        setTextWithRedWords(mText1, mCurrentCard.name_cs, mCurrentCard.red_cs);

        mTextCount.setText((mCurrentCardIdx+1)+"/"+mLesson.getCardCount());

        hideTexts();  // keep hidden when autoplay

        setImageToView(mImage, mCurrentCard.picture);

        if (mCurrentCard.picture2!=null) {
            mImage2.setVisibility(View.VISIBLE);
            if (lp2xPicture!=null) {
                mImage.setLayoutParams(lp2xPicture);
                mImage2.setLayoutParams(lp2xPicture);
            }
            setImageToView(mImage2, mCurrentCard.picture2);
        } else {
            mImage2.setVisibility(View.GONE);
            if (lp1xPicture!=null) {
                mImage.setLayoutParams(lp1xPicture);
                mImage2.setLayoutParams(lp1xPicture);
            }
        }

        // when playing only recorded audio, start recording immediately
        if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_2 && !mGameJustStarted) { // mGameJustStarted is needed in order to not to trigger recording immediately after rotating during animation
        	startRecordingTask();
        }

	}

	/**
	 * Sets the sentence to the view and colors the given space separated words red.
	 */
	private void setTextWithRedWords(TextView view, String sentence, String redWords) {
        view.setText(sentence, TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) view.getText();
        String redWordsList[] = redWords.split(" ");
        // pos moves past each found word so repeated words color later occurrences; e.g. "a dog"
        // in "a cat and a dog" colors index 0 and then "dog" at 12.
        for (int i = 0, pos = 0; i<redWordsList.length;i++) {
        	int idx=sentence.indexOf(redWordsList[i], pos);
        	pos = idx;
        	if (idx>-1) {
        		span.setSpan(
        				new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red_text)),
        				idx, // start
        				idx + redWordsList[i].length(), // end
        				Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // flag
        	}
        	// When a word is missing idx is -1, so pos becomes 0 and the next word is searched
        	// from the start.
        	pos++;
        }
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
        if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && (mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_2 || mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_3))
        	startRecordingTask();
	}


    private final class RecordingTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread before doInBackground, so no playback overlaps the recording.
        	getSoundPlayer().forceStopPlaying(); // stop current playback before recording
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Audio thread priority keeps the read loop ahead of the microphone at 44100 Hz.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            int bufferReadResult = 0; // number of read samples

            // Short pause before recording, so the button press and the previous sound are not
            // picked up by the microphone.
            try {Thread.sleep(RECORDER_PAUSE);} catch (InterruptedException e) {}

            // 1. record
            try{

                AudioRecord audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.MIC,
                            RECORDER_SAMPLERATE,
                            RECORDER_CHANNELS,
                            RECORDER_ENCODING,
                            mBufferSizeBytes);

                // Progress values: 0 recording, 1 recording done, 2 play original, 3 pause, 4 play
                // recording; onProgressUpdate maps them to button images.
                publishProgress(0);

                audioRecord.startRecording();
                debLog("recording started");
                int i=0;
                // Each read fills only part of the array, so the offset advances by the count
                // returned and the next read asks for the remaining mSamples - i samples.
                while (i<mSamples) {
                	// important - offset for reading is set on i, not 0!
                	int read = audioRecord.read(mAudioData, i, mSamples-i);
                	// A negative count is an error of the microphone (another app may hold it):
                	// the cycle ends here.
                	if (read < 0) {
                		audioRecord.release();
                		return null;
                	}
                	i += read;
                }
                // Equals mSamples when the loop ends normally, and becomes the sample count handed
                // to the AudioTrack.
                bufferReadResult = i;
                debLog("samples read: " + bufferReadResult);

                audioRecord.stop();
                audioRecord.release();

			} catch (Exception e) {
		     	debLog("Exception in recording:" + e.toString());
		     	return null;
			}
			publishProgress(1);

			// cancel(true) from onPause may arrive during recording; stop here before touching the
			// sound player or the UI.
			if (isCancelled()) { debLog("interrupted during recording"); return null; }

			// save parent task instance in another final variable, which is available from onCompletionListener anonymous class
			final Thread taskThread = Thread.currentThread();
			// handle mp3 completion in the same way as the completion of pause
			SerialSoundPlayer soundPlayer = getSoundPlayer();
			if (soundPlayer!=null) {
				// This replaces the activity as completion listener, so a finished sound no longer
				// starts a new recording; showCurrentImages registers the activity again for the
				// next card.
				soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		             public void onCompletion(MediaPlayer mp) { taskThread.interrupt(); /* force sleep() to be interrupted when playing finished before that time */ }
		        });
			}

			// play original mp3
			publishProgress(2);
			debLog("playback original");
        	try {
        		// Upper bound only: if no completion interrupts it, the task moves on after 7
        		// seconds.
        		Thread.sleep(7000); // just safety value, playback of mp3 end will interrupt this later
        	} catch (InterruptedException e) {
        		// Interruption comes either from cancel(true) or from the completion listener
        		// above; isCancelled() tells them apart.
        		debLog("interrupted in sleep()/playback original mp3 " + (isCancelled()? "(by user)" : "(by mp3 completion)"));
        	}
			if (isCancelled()) return null;

			// 2. pause
			publishProgress(3);
			try {
				Thread.sleep(RECORDER_PAUSE);
			} catch (InterruptedException e) {
				debLog("interrupted in sleep()/pause2");
			}
			if (isCancelled()) return null;

			// 3. play recorded audio
			publishProgress(4);
			final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						RECORDER_SAMPLERATE,
						PLAYER_CHANNELS,
						RECORDER_ENCODING,
						mBufferSizeBytes,
						AudioTrack.MODE_STATIC);

			// MODE_STATIC plays what was written, so only the bufferReadResult samples actually
			// recorded are written.
			final int bufferWriteResult = audioTrack.write(mAudioData, 0, bufferReadResult);
			audioTrack.play();

			debLog("playback of " + bufferWriteResult + " samples started");
			try {
				// play() returns at once, so the thread waits the full recording length before
				// stop() and release() end the playback.
				Thread.sleep(RECORDER_DURATION); // wait for the recorded audio to be played
			} catch (InterruptedException e) {
				debLog("interrupted in sleep()/playback recorded");
			}

			debLog("wait for playback completed");
			audioTrack.stop();
			audioTrack.release();

            return null;

        }

		@Override
		protected void onProgressUpdate(Integer... progress) {
			int status = progress[0];
			switch (status) {
				case 0:
					setDrawableToRecordingButton(R.drawable.blinking_record_button);
					break;
				case 1:
					setDrawableToRecordingButton(R.drawable.microphone_record_white);
					break;
				case 2:
					setDrawableToRecordingButton(R.drawable.microphone_play_orig);
					// The original sound is started here on the UI thread; its completion
					// interrupts the background sleep.
					speakImage(true);
					showTexts();
					break;
				case 3:
					break;
				case 4:
					setDrawableToRecordingButton(R.drawable.microphone_play_recorded);
					break;
				}
		}

        @Override
        protected void onPostExecute(Void result) {
        	// restore original red background of mic button
			setDrawableToRecordingButton(R.drawable.microphone_record_red);
            // Clearing the task unblocks the click and fling handlers and lets startRecordingTask
            // create a new one.
            mRecordingTask=null;
        }

        @Override
        protected void onCancelled(Void result) {
			setDrawableToRecordingButton(R.drawable.microphone_record_red);
            mRecordingTask=null;
        }

        private void debLog(String msg) {
        }

    }

	/**
	 * Start recording task for current card, unless one is already running
	 */
	private void startRecordingTask() {
		if (mRecordingTask == null) {
	    	mRecordingTask = new RecordingTask();
	    	mRecordingTask.execute();
		}
	}

	@Override
	public void onBackPressed() {
		// Returns to the lesson selection with the current lesson indexes and clears the
		// activities above it.
		Intent intent = new Intent(this, GameSelectionActivity.class);
		intent.putExtra("lesson_idx", mCurrentLessonIdx);
		intent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity(intent);
	}

    void setDrawableToRecordingButton(int drawableId) {
		// Index 3 is the bottom drawable; its bounds are reused so the new image keeps the same
		// size.
		Rect rB = mRecordButton.getCompoundDrawables()[3].getBounds();
		Drawable dr = getResources().getDrawable(drawableId);
		dr.setBounds(rB);
		mRecordButton.setCompoundDrawables(null, null, null, dr );
		// Only this resource is started as an animation, so it must be an AnimationDrawable.
		if (drawableId==R.drawable.blinking_record_button)
			((AnimationDrawable)dr).start();
    }

	private void hideTexts() {
		if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && !mPronunciationShowText)
			mText1.setVisibility(View.INVISIBLE);
	}

	private void showTexts() {
		if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && !mPronunciationShowText)
			mText1.setVisibility(View.VISIBLE);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {

	    	//ignore usage of other objects while playing is going on
	    	if (mRecordingTask!=null) return true;

	    	// right to left finger swipe means 'next'
	    	loadNextScreen(velocityX < 0);
			return true;
	    }

	}

}
