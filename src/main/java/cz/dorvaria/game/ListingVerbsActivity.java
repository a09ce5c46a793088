/*
 * Shows one irregular-verb card at a time from a lesson, with its image, three forms in two text
 * rows, optional example sentences and their sounds, and an optional pronunciation drill. onCreate
 * reads the mode from the intent, wires every control to one click listener and one gesture
 * detector, and shuffles the lesson; the first card is loaded only once the window has focus and
 * real sizes. Moving between cards plays a fling animation and fills the views in onAnimationEnd.
 * In pronunciation mode a RecordingTask records the microphone, plays the reference sounds, then
 * plays the recording back, and navigation is blocked while the task exists.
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
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Aktivita v podstate zobrazujici kartu (vcetne TextView s prekladem a popisky) 
 */
public class ListingVerbsActivity extends GameAbstractActivity implements AnimationListener, MediaPlayer.OnCompletionListener {

	private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
	private static final int RECORDER_PAUSE = 200;//miliseconds !!!
	private static final int RECORDER_DURATION = 5000;//miliseconds !!!
	
	public static final String TAG = "ListingVerbsActivity";
	
    Card mCurrentCard = null;

    private ImageView mImage;
	private TextView mTxtEnSimple, mTxtEnPast, mTxtEnParticiple, mTxtCsSimple, mTxtCsPast, mTxtCsParticiple;
	private TextView[] mTexts;
	private int mCurrentCardIdx = 0;
	private int mCurrentLessonIdx;
	private int mCurrentLessonTopIdx;
    private Lesson mLesson;

    GestureDetector mGestureDetector;
    private boolean mGameJustStarted;
    
    private Button mRecordButton;
    
    /**
     * Number of 16-bit mono samples in one recording: 5000/1000 * 44100 = 220500 samples, which
     * gives 441000 bytes in mBufferSizeBytes.
     */
    private int mSamples = (int)( ((float)RECORDER_DURATION/1000) * RECORDER_SAMPLERATE );
	private int mBufferSizeBytes = mSamples*2;
	/**
	 * One buffer shared by every RecordingTask: recording fills it, and playback reads the same
	 * samples back, so only one task may run at a time.
	 */
	private short mAudioData[] = new short[mSamples];
	/**
	 * Non-null exactly while a task is running; the click and fling handlers treat it as a lock
	 * and ignore navigation until onPostExecute or onCancelled clears it.
	 */
	private RecordingTask mRecordingTask;

	/**
	 * Taken from the intent; PRONOUNCE_VALUE_SHOWONLY turns off recording, and onCreate also falls
	 * back to it when permissions are missing.
	 */
	private int mLearnPronunciation;

	private View mExamples;

	private TextView mExSimple;
	private TextView mExPast;
	private TextView mExParticiple;

	private ViewSwitcher mSwitcher;
	private Button mSwapperButton;
	
	/**
	 * Chooses how a recording is triggered: MODE_2 starts it right after the card is shown, and
	 * MODE_3 first plays the three sounds and starts it from onCompletion.
	 */
	private int mPronunciationMode;

	/**
	 * When false in pronunciation mode, the three mTxtEn views stay invisible until the reference
	 * sounds are played during recording.
	 */
	private boolean mPronunciationShowText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// && binds tighter than ||, so this tests "no lessons in a one-level menu" or "no top
    	// lessons in a two-level menu"; an empty shared definition means the activity cannot show
    	// anything, so it goes back to the main menu and stops before setContentView.
    	if (mGameDef.getLessonCount()==0 && !mGameDef.twoLevelMenuEnabled || mGameDef.getLessonTopCount()==0 && mGameDef.twoLevelMenuEnabled)
    	{
    		Log.w(TAG,"Application was killed while inactive, restarting the app from scratch!");
    		Intent mainMenuIntent = new Intent(this,MainMenuActivity.class);
    		mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(mainMenuIntent);
    		return;
    	}

        setContentView(R.layout.activity_listing);
        ((ViewGroup)findViewById(R.id.text_labels)).removeAllViews();
        LayoutInflater.from(this).inflate(R.layout.inner_verbs, (ViewGroup)findViewById(R.id.text_labels));

        this.forceKeepScreenOrientation();
        // The detector is fed from the OnTouchListener below and turns flings into card changes
        // through GestureListener.
        mGestureDetector = new GestureDetector(this.getApplicationContext(), new GestureListener());
        
        mLearnPronunciation = getIntent().getIntExtra(ListingActivity.PRONOUNCE, ListingActivity.PRONOUNCE_VALUE_SHOWONLY);
        mPronunciationShowText = getIntent().getBooleanExtra(ListingActivity.PRONOUNCE_SHOW_TEXT, true);
        mPronunciationMode = getIntent().getIntExtra(ListingActivity.PRONOUNCE_MODE, GameDefinition.PRONUNCIATION_MODE_3);
        
        mImage = ((ImageView)findViewById(R.id.card));
        mTxtEnSimple = ((TextView)findViewById(R.id.text_en_simple));
        mTxtEnPast = ((TextView)findViewById(R.id.text_en_past));
        mTxtEnParticiple = ((TextView)findViewById(R.id.text_en_participle));
        mTxtCsSimple = ((TextView)findViewById(R.id.text_cs_simple));
        mTxtCsPast = ((TextView)findViewById(R.id.text_cs_past));
        mTxtCsParticiple = ((TextView)findViewById(R.id.text_cs_participle));
        mExamples = ((LinearLayout)findViewById(R.id.examples));
        mExSimple = ((TextView)findViewById(R.id.example_simple));
        mExPast = ((TextView)findViewById(R.id.example_past));
        mExParticiple = ((TextView)findViewById(R.id.example_participle));
        mSwapperButton = ((Button)findViewById(R.id.button_swapper));
        
        mRecordButton = ((Button)findViewById(R.id.button_record));
        mTexts = new TextView[] { mTxtEnSimple, mTxtEnPast, mTxtEnParticiple, mTxtCsSimple, mTxtCsPast, mTxtCsParticiple };
        Typeface f = getFont(this,"freesans.otf");
        if (f != null)
	        for (TextView tv : mTexts)
	        	tv.setTypeface(f);
        
        // Recording needs both the microphone and storage permissions; if either is denied this
        // session drops to show-only mode and only asks for them, so the drill becomes available
        // only on a later launch.
        if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY)//sound recording requested
        {
        	int permissionRecord = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        	int permissionSave = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        	if (permissionRecord==PackageManager.PERMISSION_DENIED || permissionSave==PackageManager.PERMISSION_DENIED)
        	{
        		Log.w(TAG,"Recording not started - missing permissions!");
        		mLearnPronunciation=ListingActivity.PRONOUNCE_VALUE_SHOWONLY;
        		ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
        	}
        }
        
        // In pronunciation mode the swapper's container is hidden, so the examples page cannot be
        // reached; otherwise the record button, and its RelativeLayout parent if it has one, is
        // removed from the layout.
        if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY)
        {
        	mRecordButton.setSoundEffectsEnabled(false);
        	if (mSwapperButton!=null)
        		((View)mSwapperButton.getParent()).setVisibility(View.GONE);
        }
        else
        {
        	mRecordButton.setVisibility(View.GONE);
        	if (mRecordButton.getParent() instanceof RelativeLayout)
        		((View)mRecordButton.getParent()).setVisibility(View.GONE);
        }
        
        hideTexts();
        
    	((GestureOverlayView) findViewById(R.id.full_screen)).setGestureVisible(false);
    	
    	// One listener serves every control: it dispatches by view id for the arrows and the
    	// record button, and by identity for the six text views, where the number passed to
    	// speakImage is the form position 1, 2 or 3.
    	OnClickListener ocl = new OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
	    		  if (mRecordingTask != null)//do nothing while recording
	    			  return;
	    		  
	    	      if(R.id.bigarrow_next == v.getId()) 
	    	    	  loadNextScreen(true);
	    	      else if(R.id.bigarrow_prev == v.getId()) 
	    	    	  loadNextScreen(false);
	    	      else if(v == mTxtEnSimple) 
	    	    	  speakImage(false, 1);
	    	      else if(v == mTxtEnPast) 
	    	    	  speakImage(false, 2);
	    	      else if(v == mTxtEnParticiple) 
	    	    	  speakImage(false, 3);
	    	      else if(v == mTxtCsSimple) 
	    	    	  speakImage(true, 1);
	    	      else if(v == mTxtCsPast) 
	    	    	  speakImage(true, 2);
	    	      else if(v == mTxtCsParticiple) 
	    	    	  speakImage(true, 3);
	    	      else if (R.id.button_record == v.getId())
	    	    	  startRecordingTask();
	    	      else if (v == mSwapperButton && mSwitcher!=null)
	    	      {
	    	    	  getSoundPlayer().stopPlayingIfCan();
	    	    	  mSwitcher.showNext();
	    	    	  // The label shows which page of the switcher is visible: "2/2" for the
	    	    	  // examples, "1/2" for the verb forms.
	    	    	  mSwapperButton.setText(mSwitcher.getCurrentView()==mExamples?"2/2":"1/2");
	    	      }
	    	  }
	    	};
    	
    	OnTouchListener otl = new View.OnTouchListener() {
	    	  @Override
	    	  public boolean onTouch(View v, MotionEvent e) {
	    	      return mGestureDetector.onTouchEvent(e);
	    	  }
	    	};

        findViewById(R.id.bigarrow_next).setOnClickListener(ocl);
        findViewById(R.id.bigarrow_prev).setOnClickListener(ocl);
        mImage.setOnClickListener(ocl);
        mRecordButton.setOnClickListener(ocl);
        if (mSwapperButton!=null)
        	mSwapperButton.setOnClickListener(ocl);
        if ((mSwitcher = ((ViewSwitcher)findViewById(R.id.switcher_words_examples)))!=null)
        	mSwitcher.getInAnimation().setAnimationListener(new AnimationListener()
        	{
        		@Override
        		public void onAnimationEnd(Animation animation) { sayThreeSounds();  }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
        	});
        
        for (TextView tv : mTexts)
        	tv.setOnClickListener(ocl);

        mImage.setOnTouchListener(otl);
        findViewById(R.id.full_screen).setOnTouchListener(otl);
        findViewById(R.id.bigarrow_next).setOnTouchListener(otl);
        findViewById(R.id.bigarrow_prev).setOnTouchListener(otl);
        
        mCurrentLessonIdx = this.getIntent().getIntExtra("lesson_idx", 0);
        mCurrentLessonTopIdx = this.getIntent().getIntExtra("lessontop_idx", 0);
        if (mGameDef.twoLevelMenuEnabled)
        	mLesson = mGameDef.getLessonTop(mCurrentLessonTopIdx).getLesson(mCurrentLessonIdx);
        else
        	mLesson = mGameDef.getLesson(mCurrentLessonIdx);
        // Cards are reordered each time the activity is created, so mCurrentCardIdx indexes the
        // shuffled order.
        mLesson.shuffleCards();
		mLessonName = (TextView) findViewById(R.id.lesson_name);
		if (mLessonName!=null)
		{
			mLessonName.setTypeface(mFontAmatic);
			mLessonName.setText(mLesson.name);
		}
		playInvitation(mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY?R.raw.invitation_pronounce:R.raw.invitation_listing);

		// The flag makes the first loadNextScreen show the card without a fling animation and
		// stops MODE_2 from starting a recording for that first card.
		mGameJustStarted = true;
        mIsGameStarted = false;
    }

    
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Image sizes are zero until layout, so the first card is loaded here instead of in
        // onCreate; the image is squared to its shorter side, e.g. 720x500 gives 500x500.
        if (hasFocus && !mIsGameStarted)
        {
        	int imgw = mImage.getWidth();
        	int imgh = mImage.getHeight();
        	int maxw = (imgh <= imgw ? imgh : imgw);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(maxw, maxw, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            mImage.setLayoutParams(params);
        	fixLessonNamePosition(true);
        	
        	// Starting at -1 so that the forward step in loadNextScreen lands on index 0.
        	mCurrentCardIdx = -1;
        	loadNextScreen(true);
        	mIsGameStarted = true;
        }
    }
    

    @Override
    protected void onPause() {
        // cancel(true) interrupts the task thread, which ends any of its sleeps; the isCancelled
        // checks then make doInBackground return early.
        if (mRecordingTask!=null)
			mRecordingTask.cancel(true);
        super.onPause();
    }
    

    protected void speakImage(boolean czech, int which) {
        // The sound can be skipped, so a tap on another text replaces it instead of queueing
        // behind it.
        getSoundPlayer().enqueueSoundWhichCanBeSkipped(getActualSoundToBePlayed(czech,which));
    }

    private String getActualSoundToBePlayed(boolean czech, int which) {
    	// While pronunciation learning is on, the first argument to getSound is false whatever
    	// czech says, so every text in that mode plays the same kind of sound.
    	return mCurrentCard.getSound(czech && mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY,which);
	}
    
    private void loadNextScreen (boolean next)
    {
    	// The index wraps both ways: with 10 cards, next from 9 gives 10 and resets to 0, and
    	// previous from 0 gives -1 and resets to 9.
    	mCurrentCardIdx += (next ? 1 : -1);
        if (mCurrentCardIdx >= mLesson.getCardCount()) mCurrentCardIdx=0;//when overflow to start
        if (mCurrentCardIdx < 0) mCurrentCardIdx=mLesson.getCardCount()-1;//when underflow just to end
        mCurrentCard = mLesson.getCard(mCurrentCardIdx);

        if (mGameJustStarted)
        {
        	showCurrentImages();
        	mGameJustStarted = false;
        }
        else
        {
            // Current speech is stopped before the fling; the new card's texts, image and sounds
            // appear only in onAnimationEnd, because this activity is the animation's listener.
            getSoundPlayer().stopPlayingIfCan();
        	Animation a = AnimationUtils.loadAnimation(getApplicationContext(), next ? R.anim.card_fling_left : R.anim.card_fling_right);
        	a.setAnimationListener(this);
        	mImage.startAnimation(a);
            if (mExamples!=null && mSwitcher.getCurrentView()==mExamples)
            	mExamples.startAnimation(a);
            else
            	mImage.startAnimation(a);
        }
    }
    
    @Override
    public void onAnimationEnd (Animation animation)
    {
    	showCurrentImages();
    }

    private void showCurrentImages()
    {
        String picture = mCurrentCard.picture;
        // Makes this activity the completion listener again, since a finished RecordingTask leaves
        // its own thread-waking listener installed.
        if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY)
        	getSoundPlayer().setOnCompletionListener(this);
        // Show-only mode and MODE_3 both play the three sounds on arrival; in MODE_3 their
        // completion then starts the recording through onCompletion.
        if (mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY || mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_3)
        	sayThreeSounds();
        
        mTxtEnSimple.setText(mCurrentCard.name_en);
        mTxtEnPast.setText(mCurrentCard.name_en_past);
        mTxtEnParticiple.setText(mCurrentCard.name_en_participle);
        mTxtCsSimple.setText(mCurrentCard.name_cs);
        mTxtCsPast.setText(mCurrentCard.name_cs_past);
        mTxtCsParticiple.setText(mCurrentCard.name_cs_participle);

        // The example views exist only in layouts that have them, so one null check covers all
        // three.
        if (mExSimple!=null)
        {
	        mExSimple.setText(mCurrentCard.example_en);
	        mExPast.setText(mCurrentCard.example_en_past);
	        mExParticiple.setText(mCurrentCard.example_en_participle);
        }
        
        hideTexts();

        setImageToView(mImage, picture);
        
        // mGameJustStarted is still true during the first call from loadNextScreen, so MODE_2
        // records automatically only from the second card shown onward.
        if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_2 && !mGameJustStarted)
        	startRecordingTask();
    }

	@Override
	public void onAnimationRepeat(Animation animation) {	}
	@Override
	public void onAnimationStart(Animation animation) {	}
	


	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mLearnPronunciation!=ListingActivity.PRONOUNCE_VALUE_SHOWONLY && (mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_2 || mPronunciationMode==GameDefinition.PRONUNCIATION_MODE_3))
			startRecordingTask();
	}
	
	private void startRecordingTask ()
	{
		// The null check keeps a second task from starting while one runs, because both would
		// write into mAudioData.
		if (mRecordingTask==null)
			(mRecordingTask = new RecordingTask()).execute();		
	}

	@Override
	public void onBackPressed() {
		// Goes back to game selection with the same lesson indexes; CLEAR_TOP removes the
		// activities stacked above it.
		Intent gameSelectionIntent = new Intent(this,GameSelectionActivity.class);
		gameSelectionIntent.putExtra("lesson_idx", mCurrentLessonIdx);
		gameSelectionIntent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
		gameSelectionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(gameSelectionIntent);
	}

	/**
	 * Runs one drill cycle: a pause, a 5 s recording, the reference sounds, another pause, then
	 * playback of the recording. Each step is reported through publishProgress so that
	 * onProgressUpdate updates the button on the UI thread.
	 */
	private final class RecordingTask extends AsyncTask<Void, Integer, Void>
	{
		

		@Override
		protected void onPreExecute() {
			// Stops any card sound before recording so the speaker does not get into the
			// microphone input.
			getSoundPlayer().forceStopPlaying();
		}

		@Override
		protected Void doInBackground(Void... params) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			//short pause before recording
			try {Thread.sleep(RECORDER_PAUSE);} catch (InterruptedException e1) {}

			// The internal buffer is made as large as the whole 441000-byte recording.
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_ENCODING, mBufferSizeBytes);
			publishProgress(0);
			audioRecord.startRecording();
			debLog("recording started");
			
			int offset = 0;
			while (offset < mSamples) {
				// read returns the number of shorts stored, which may be fewer than asked for, so
				// the loop keeps filling from offset until all 220500 samples are in.
				int read = audioRecord.read(mAudioData, offset, mSamples-offset);
				// A negative count is an error of the microphone (another app may hold it): the
				// cycle ends here.
				if (read < 0) {
					audioRecord.release();
					return null;
				}
				offset += read;
			}
			debLog("samples read: "+offset);

			audioRecord.stop();
			audioRecord.release();
			
			publishProgress(1);
			
			// A cancel during recording skips all playback; the recorder has already been released
			// above.
			if (isCancelled())
			{
				debLog("interrupted during recording");
				return null;
			}
			
			//wake up this thread as soon as the original sound has been played
			final Thread taskThread = Thread.currentThread();
			// Replaces the activity as completion listener so that the end of the reference sounds
			// interrupts this thread; it is set before publishProgress(2) queues those sounds, so
			// their completion cannot arrive before the listener is in place.
			getSoundPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					taskThread.interrupt();
				}
			});
			publishProgress(2);
			debLog("playback original");
			{
				// The 30 s limit only caps the wait if no completion ever arrives; an interrupt
				// from cancel(true) or from the listener ends it earlier.
				try {Thread.sleep(30000);} catch (InterruptedException e) {
					//interrupted either by cancelling the task or by completion of the mp3
					debLog("interrupted in sleep()/playback original mp3 "+(isCancelled()?"(by user)":"(by mp3 completion)"));
				}
			}
			if (isCancelled())
				return null;
			
			publishProgress(3);
			//short pause before playing back the recording
			try {Thread.sleep(RECORDER_PAUSE);} catch (InterruptedException e1) { debLog("interrupted in sleep()/pause2"); }
			if (isCancelled())
				return null;

			publishProgress(4);
			// A static track with a buffer the size of the recording holds all samples at once;
			// only the samples actually read (offset) are written before play.
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, PLAYER_CHANNELS, RECORDER_ENCODING, mBufferSizeBytes, AudioTrack.MODE_STATIC);
			int samplesWritten = audioTrack.write(mAudioData, 0, offset);
			audioTrack.play();
			debLog("playback of "+samplesWritten+" samples started");
			
			// Waits the full recording length, 5000 ms, so that stop and release do not cut off
			// playback.
			try { Thread.sleep(RECORDER_DURATION); } catch (InterruptedException e) { debLog("interrupted in sleep()/playback recorded"); }
			debLog("wait for playback completed");
			audioTrack.stop();
			audioTrack.release();
			return null;
		}

		private void debLog(String s) {
		}

		@Override
		protected void onProgressUpdate(Integer... state) {			
			// State codes from doInBackground: 0 recording, 1 recording done, 2 play the reference
			// sounds and reveal the texts, 3 pause with no change, 4 play the recording.
			switch (state[0])
			{			
			case 0: setDrawableToRecordingButton(R.drawable.blinking_record_button); break;
			case 1: setDrawableToRecordingButton(R.drawable.microphone_record_white); break;
			case 2:
				setDrawableToRecordingButton(R.drawable.microphone_play_orig);
				getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(getActualSoundToBePlayed(true, 1),true);
				getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(getActualSoundToBePlayed(true, 2),false);
				getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(getActualSoundToBePlayed(true, 3),false);
				showTexts();
				break;
			case 3:
				break;
			case 4: setDrawableToRecordingButton(R.drawable.microphone_play_recorded); break;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			setDrawableToRecordingButton(R.drawable.microphone_record_red);
			// Clearing the field re-enables navigation and allows a new task; onCancelled does the
			// same so that a cancelled task does not leave the screen locked.
			mRecordingTask=null;
		}

		@Override
		protected void onCancelled(Void result) {
			setDrawableToRecordingButton(R.drawable.microphone_record_red);
			mRecordingTask=null;
		}

	};
	
	void setDrawableToRecordingButton(int drawable)
	{
    	// Element 3 of getCompoundDrawables is the bottom drawable, so the button must already
    	// have one; the new drawable copies its bounds to keep the same size and place.
    	Rect bounds = mRecordButton.getCompoundDrawables()[3].getBounds();
    	Drawable nextDrawable = getResources().getDrawable(drawable);
    	nextDrawable.setBounds(bounds);
    	mRecordButton.setCompoundDrawables(null, null, null, nextDrawable);
    	// Only the blinking resource is an AnimationDrawable, and it must be started explicitly to
    	// animate.
    	if (drawable==R.drawable.blinking_record_button)
    		((AnimationDrawable)nextDrawable).start();
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
        	if (mRecordingTask==null)
	            loadNextScreen(velocityX < 0);
            return true;
        }
    }
	
	private void hideTexts ()
	{
		// Hiding applies only in pronunciation mode with hidden text; showTexts uses the same
		// test, so the pair stays symmetric.
		if (mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY || mPronunciationShowText)
			return;
		mTxtEnSimple.setVisibility(View.INVISIBLE);
		mTxtEnPast.setVisibility(View.INVISIBLE);
		mTxtEnParticiple.setVisibility(View.INVISIBLE);
	}
	private void showTexts ()
	{
		if (mLearnPronunciation==ListingActivity.PRONOUNCE_VALUE_SHOWONLY || mPronunciationShowText)
			return;
		mTxtEnSimple.setVisibility(View.VISIBLE);
		mTxtEnPast.setVisibility(View.VISIBLE);
		mTxtEnParticiple.setVisibility(View.VISIBLE);
	}

	private void sayThreeSounds() {
		// Plays the example sentence sounds when the examples page is visible, and the three
		// verb-form sounds otherwise; both sets are queued in order simple, past, participle.
		if (mSwitcher!=null && mSwitcher.getCurrentView() == mExamples)
		{
	        getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.ex_sound_en, false);
	        getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.ex_sound_en_past, false);
	        getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.ex_sound_en_participle, false);
		}
		else
		{
	        getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.sound_en, false);
	        getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.sound_en_past, false);
	        getSoundPlayer().enqueueSoundWhichCanBeInterruptedButNotSkipped(mCurrentCard.sound_en_participle, false);
		}
	}
    
}
