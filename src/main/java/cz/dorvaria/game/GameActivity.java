package cz.dorvaria.game;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameActivity extends BaseAbstractActivity implements Animation.AnimationListener
{
	private final static String TAG = "GameActivity";

	private final static int SOUND_CORRECT = 0;
	private final static int SOUND_FAILED = 1;
	private final static int NR_SOUNDS = 2;

	private boolean mIdentifyMode;
	private Lesson mLesson;
	private int mCurrentLessonIdx;
	private int mCurrentLessonTopIdx;
	private LinkedList<Integer> mCardQueue;
	private Card mCurrentCard;
	private Integer mCurrentCardIdx;
	private TextView mWordLabel;
	private TextView mTranscriptLabel;

	private TableLayout mCardTable;
	private TableLayout.LayoutParams mLpTbl;
	private TableRow.LayoutParams mLpRow;
	private AssetManager mAM;

	private boolean mIsFailureDetected;
	private ArrayList<UserAnswer> mUserAnswers;
	private boolean mWillGotoNextStep;

	private SoundPool mSoundPool;
	private MediaPlayer mMediaPlayer;
	private AudioManager mAudioManager;
	private int[] mSounds;
	private int cheatCounter;
	private boolean mIsGameStarted;

	private ImageView mProgressMeter;
	private ImageView mTenseIndicator;
	private boolean mPortraitTable;
	private TimerWidget mTimer;
	private int mTotalStepsPassed;
	private boolean mIsFixingMode;
	private long mTestId;
	private int mFixingLessonId;
	private Cursor mFixingQuestions;
	private boolean mUsePastTense;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mTimer = null;

		//check if application wasn't killed while inactive
		if ((GameDefinition.getInstance().getLessonCount() == 0 && GameDefinition.getInstance().twoLevelMenuEnabled == false)
				|| (GameDefinition.getInstance().getLessonTopCount() == 0 && GameDefinition.getInstance().twoLevelMenuEnabled == true))
		{
			Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
			final Intent mainScreenIntent = new Intent(this, MainMenuActivity.class);
			mainScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreenIntent);
			// Returning here skips setContentView and all setup below.
			return;
		}

		mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();

		mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);

		setContentView(R.layout.activity_game);

		//disable possible screen orientation changes
		forceKeepScreenOrientation();

		//setup volume control
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		//check if game is launched in fixing mode
		mIsFixingMode = getIntent().getBooleanExtra("fixing_mode", false);
		if (!mIsFixingMode)
		{
			mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
			mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
			if (GameDefinition.getInstance().twoLevelMenuEnabled)
			{
				mLesson = GameDefinition.getInstance().getLessonTop(mCurrentLessonTopIdx).getLesson(mCurrentLessonIdx);
			}
			else
			{
				mLesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
			}

			//init timer widget
			mTimer = new TimerWidget(this);
			// 10 h = 36,000,000 ms.
			mTimer.setDuration(10 * 60 * 60 * 1000); // ten hours should be enough
		}
		else
		{
			mTestId = getIntent().getLongExtra("test_id", 0);
			mFixingLessonId = getIntent().getIntExtra("lesson_id", 0);
			StatisticsDbAdapter statsDb = new StatisticsDbAdapter(this);
			mFixingQuestions = statsDb.getQuestionsForFixingMode(15, mTestId, mFixingLessonId);
			mFixingQuestions.moveToFirst();
			statsDb.close();
		}

		mCardTable = (TableLayout)findViewById(R.id.tbl_cards);
		mLpTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 0f);

		mAM = getAssets();
		mWordLabel = (TextView)findViewById(R.id.lbl_word);
		mWordLabel.setText("");
		mTranscriptLabel = (TextView)findViewById(R.id.lbl_transcript);
		mTranscriptLabel.setText("");

		Typeface ft = getFont(this, "freesans.otf");
		if (ft != null)
		{
			mTranscriptLabel.setTypeface(ft);
		}

		if (mIdentifyMode)
		{
			//hide transcript label
			mTranscriptLabel.setVisibility(View.GONE);
		}

		//display tense indicator if needed
		mTenseIndicator = (ImageView)findViewById(R.id.tense_indicator);
		mTenseIndicator.setImageResource(mUsePastTense ? R.drawable.verb_past : R.drawable.verb_simple);

		// mLesson is still null in fixing mode, where the indicator is set for each question
		// instead.
		if (mLesson != null && !mLesson.irregular_verbs)
		{
			mTenseIndicator.setVisibility(View.GONE);
		}


		mProgressMeter = (ImageView)findViewById(R.id.progress_meter);
		cheatCounter = 0;
		mProgressMeter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				//hidden shortcut: ten clicks jump straight to the results
				if(++cheatCounter >= 10)
				{
					cheatCounter = 0;
					goToResultsActivity();
				}
			}
		});

		//setup all "replay sound" listeners
		final ReplaySoundClickListener clickListener = new ReplaySoundClickListener();
		View replaySoundButton = findViewById(R.id.speak_speaker);
		replaySoundButton.setOnClickListener(clickListener);
		replaySoundButton = findViewById(R.id.lbl_board);
		replaySoundButton.setOnClickListener(clickListener);
		replaySoundButton = findViewById(R.id.speak_questionmark);
		if (mIsFixingMode)
		{
			//hide and deactivate this button in fixing mode because we don't want the cards to reappear again!
			replaySoundButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			replaySoundButton.setOnClickListener(clickListener);
		}

		//init sounds
		mSounds = new int[NR_SOUNDS];
		mSoundPool = new SoundPool(NR_SOUNDS, AudioManager.STREAM_MUSIC, 0);
		mSounds[SOUND_CORRECT] = mSoundPool.load(getApplicationContext(), R.raw.snd_correct, 1);
		mSounds[SOUND_FAILED] = mSoundPool.load(getApplicationContext(), R.raw.snd_failed, 1);

		//prepare audio player
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mHeaderImage = (ImageView) findViewById(R.id.header_image);

		//initialize game
		startGame();
	}


	@Override
	protected void onPause()
	{
		if (mTimer != null)
		{
			mTimer.stop();
		}

		super.onPause();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// onStop releases the player, so it is recreated when the activity comes back.
		if (mMediaPlayer == null)
		{
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		//restart timer
		if (mIsGameStarted && !mIsFixingMode)
		{
			if (mTimer != null)
			{
				mTimer.start();
			}
		}
		cheatCounter = 0;
	}


	/**
	 * Initialize game data
	 */
	private void startGame()
	{
		// create vector of user answers
		mUserAnswers = new ArrayList<UserAnswer>(30);

		//create queue of card indexes
		if (!mIsFixingMode)
		{
			//create queue of card indexes from the beginning
			final int cardCount = mLesson.getCardCount();
			mCardQueue = new LinkedList<Integer>();
			for (int i = 0; i < cardCount; i++)
			{
				mCardQueue.add(i);
			}

			//shuffle the collection
			Collections.shuffle(mCardQueue);
		}

		mTotalStepsPassed = 0;
		mIsGameStarted = false;
	}


	/**
	 * Called when window focus changes; lays out the card table on first focus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Sizes are read here because views have no width or height until laid out; the flag keeps
		// later focus changes from rebuilding the game.
		if (hasFocus && !mIsGameStarted)
		{
			//init progress meter
			initProgressMeter();

			//calculate card size
			final int tblWidth = mCardTable.getWidth();
			final int tblHeight = mCardTable.getHeight();
			int cardSize, margin;
			mPortraitTable = tblHeight > tblWidth;
			if (mPortraitTable)
			{
				// Portrait grid is 2 columns by 3 rows. When width/height is below 2/3, the width
				// limits card size, so the margin comes from the width. Each card has a margin on
				// both sides: 2 cards need 4 margins across, 3 rows need 6 down. For example,
				// 660x1200 gives 1980 < 2400, margin 10 and cardSize (660-40)/2 = 310.
				if (tblWidth * 3 < tblHeight * 2)
					margin = tblWidth / 66;
				else
					margin = tblHeight / 100;

				if (tblWidth * 3 < tblHeight * 2)
					cardSize = (tblWidth - (margin * 4)) / 2;
				else
					cardSize = (tblHeight - (margin * 6)) / 3;
			}
			else
			{
				// Landscape grid is 3 columns by 2 rows; the width limits card size when
				// width/height is below 3/2. For example, 1000x800 gives 2000 < 2400, margin 10
				// and cardSize (1000-60)/3 = 313.
				if (tblWidth * 2 < tblHeight * 3)
					margin = tblWidth / 100;
				else
					margin = tblHeight / 66;

				if (tblWidth * 2 < tblHeight * 3)
					cardSize = (tblWidth - (margin * 6)) / 3;
				else
					cardSize = (tblHeight - (margin * 4)) / 2;
			}

			mLpRow = new TableRow.LayoutParams(cardSize, cardSize, 0f);
			mLpRow.setMargins(margin, margin, margin, margin);

			/* match width of the left-side bar to the header image */
			if (mHeaderImage != null)
			{
				int headerImageWidth = mHeaderImage.getWidth();

				LinearLayout sidebar = (LinearLayout)findViewById(R.id.left_bar);
				RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) sidebar.getLayoutParams();
				rlParams.width = headerImageWidth;
				sidebar.setLayoutParams(rlParams);
			}

			nextLessonStep();
			// Must stay after nextLessonStep: that first call sees mIsGameStarted false and builds
			// the rows and card views that every later step reuses through getChildAt.
			mIsGameStarted = true;
		}
	}


	/**
	 * Go to the next lesson step
	 */
	protected void nextLessonStep()
	{
		// Per-step flags start clear; they are set by wrong clicks, "?" and the reveal.
		mIsFailureDetected = false;
		mWillGotoNextStep = false;

		//check if game is finished
		boolean isGameFinished = false;
		if (mIsFixingMode)
		{
			isGameFinished = mFixingQuestions.isAfterLast();
		}
		else
		{
			// poll returns null on an empty queue, which is why the index is an Integer; null
			// means every card has been answered.
			mCurrentCardIdx = mCardQueue.poll();
			isGameFinished = (mCurrentCardIdx == null);
		}

		if (isGameFinished)
		{
			goToResultsActivity();
			return;
		}

		// The tense column holds 1 for the past tense. mLesson is null in fixing mode until the
		// first question loads it.
		if (mIsFixingMode)
		{
			//in fixing mode we must manually get into correct lesson and retrieve card idx in this lesson
			try
			{
				final int questionLessonId = mFixingQuestions.getInt(StatisticsDbAdapter.CIDX_LESSON_ID);
				if (mLesson == null || mLesson.id != questionLessonId)
				{
					mLesson = GameDefinition.getInstance().getLessonById(questionLessonId);
				}
				mCurrentCardIdx = mLesson.getCardIdxByName(mFixingQuestions.getString(StatisticsDbAdapter.CIDX_QUESTION));
				mUsePastTense = mFixingQuestions.getInt(StatisticsDbAdapter.CIDX_TENSE) == 1;
				mTenseIndicator.setImageResource(mUsePastTense ? R.drawable.verb_past : R.drawable.verb_simple);
				mTenseIndicator.setVisibility(mLesson.irregular_verbs ? View.VISIBLE : View.GONE);
				// The cursor advances only after the question is loaded; the next step's
				// isAfterLast check then decides whether the game ends.
				mFixingQuestions.moveToNext();
			}
			catch (RuntimeException re)
			{
				//something is wrong in fixing mode
				Log.e(TAG, "No such lesson or question!");
				Toast.makeText(this, R.string.lesson_not_exist, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		//get 1 needed card + other random cards
		mCurrentCard = mLesson.getCard(mCurrentCardIdx);
		// The grid loop below reads exactly six indexes (3x2 or 2x3), so this count must match
		// rows times columns.
		List<Integer> randomCardIndexes = mLesson.getRandomCards(6, mCurrentCardIdx);

		//clear previous table
		if (!mIsGameStarted)
		{
			mCardTable.removeAllViews();
		}

		//place random cards to the table
		int cardIdx = 0;
		Card card;
		ImageView cardImage;
		TableRow cardRow;

		for (int r = 0; r < (mPortraitTable ? 3 : 2); r++)
		{
			if (!mIsGameStarted)
			{
				cardRow = new TableRow(this);
				cardRow.setGravity(Gravity.CENTER);
				cardRow.setLayoutParams(mLpTbl);
				mCardTable.addView(cardRow);
			}
			else
			{
				cardRow = (TableRow) mCardTable.getChildAt(r);
			}

			for (int d = 0; d < (mPortraitTable ? 2 : 3); d++)
			{
				//new card
				if (!mIsGameStarted)
				{
					cardImage = new ImageView(this);
					cardImage.setLayoutParams(mLpRow);
					cardImage.setBackgroundResource(R.drawable.card_border);
					cardImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					cardImage.setOnClickListener(mClickListener);
					cardRow.addView(cardImage);
				}
				else
				{
					//card from previous round
					cardImage = (ImageView) cardRow.getChildAt(d);
					cardImage.setClickable(true);
					cardImage.clearAnimation();
				}

				// set correct picture to the card
				card = mLesson.getCard(randomCardIndexes.get(cardIdx++));
				cardImage.setTag(card);
				try (InputStream is = mAM.open(card.picture))
				{
					cardImage.setImageDrawable(new BitmapDrawable(getResources(), is));
				}
				catch (IOException e)
				{
					cardImage.setImageResource(R.drawable.missing_square);
				}
			}
		}
		mCardTable.invalidate();

		// set word label and transcript label
		if (mIdentifyMode)
		{
			mWordLabel.setText(mCurrentCard.getLabel(true, mUsePastTense));
			mTranscriptLabel.setText("");
		}
		else
		{
			// Splits only at the first '['. The rest has its last character dropped and is
			// rewrapped in brackets, so "cat [kat]" gives word "cat" and transcript "[kat]".
			final String[] labelParts = mCurrentCard.getLabel(false, mUsePastTense).split("\\[", 2);
			mWordLabel.setText(labelParts.length > 0 ? labelParts[0].trim() : "");
			mTranscriptLabel.setText(labelParts.length > 1 ? "[" + labelParts[1].substring(0, labelParts[1].length() - 1) + "]" : "");
		}

		//in first step, play explanation audio file first
		if (mTotalStepsPassed == 0 && GameAbstractActivity.invitationsEnabled)
		{
			playInvitationMessageAndSound(mCurrentCard.getSound(mIdentifyMode, mUsePastTense));
		}
		else
		{
			// speak the sentence
			playSound(mCurrentCard.getSound(mIdentifyMode, mUsePastTense));
		}

		// start timer
		if (!mIsFixingMode)
		{
			mTimer.start();
		}
	}


	private void goToResultsActivity()
	{
		//create new intent
		Intent resultsActivityIntent = new Intent(this, ScoreActivity.class);
		resultsActivityIntent.putExtra("fixing_mode", mIsFixingMode);

		//sum up failures and reaction time
		int totalFailures = 0;
		int totalTime = 0;
		for (UserAnswer userAnswer : mUserAnswers)
		{
			// mUserAnswers gets at most one entry per step: result 0 for a clean first click,
			// result 1 for the first wrong click. Failures therefore count steps with a wrong
			// click, not clicks.
			totalFailures += userAnswer.isCorrect() ? 0 : 1;
			totalTime += userAnswer.time;
		}

		// store test results to DB if needed
		if (!mIsFixingMode)
		{
			if (GameDefinition.getInstance().statisticsEnabled)
			{
				//open a DB connection for statistics
				StatisticsDbAdapter statsDb = new StatisticsDbAdapter(this);
				final long testID = statsDb.storeTestResults(mUserAnswers, mLesson.id, totalFailures, totalTime, mUsePastTense);
				statsDb.close();

				resultsActivityIntent.putExtra("test_id", testID);
			}
		}
		else
		{
			resultsActivityIntent.putExtra("test_id", mTestId);
			resultsActivityIntent.putExtra("lesson_id", mFixingLessonId);
		}

		//store results also for next "restart" and other activities
		resultsActivityIntent.putExtra("total_steps", mUserAnswers.size());
		resultsActivityIntent.putExtra("failures_count", totalFailures);
		resultsActivityIntent.putExtra("total_time", totalTime);

		double score;
		if (mIsFixingMode)
		{
			// Fixing mode scores the share of steps without failure, for example 3 failures in 15
			// steps gives 0.8. Otherwise every repeated card adds a step, so 10 cards over 12
			// steps gives 0.833, and 1.0 means no card was repeated.
			score = 1.0 - (double)totalFailures / (double) mTotalStepsPassed;
		}
		else
		{
			score = (double)mLesson.getCardCount() / (double) mTotalStepsPassed;
		}
		resultsActivityIntent.putExtra("failure_ratio", score);
		resultsActivityIntent.putExtra("game_type", GameActivity.class);
		resultsActivityIntent.putExtra("lesson_idx", mCurrentLessonIdx);
		resultsActivityIntent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
		resultsActivityIntent.putExtra("USE_PAST_TENSE", mUsePastTense);

		startActivity(resultsActivityIntent);
	}


	private final class ReplaySoundClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			if (mIdentifyMode)
			{
				playSound(mCurrentCard.getSound(true, mUsePastTense));

				//check if the "?" button was clicked, once a step: a second tap while the card shows adds nothing
				if (R.id.speak_questionmark == view.getId() && !mIsFixingMode && !mWillGotoNextStep)
				{
					//if card was not identified, user will have to repeat it again :-(
					mCardQueue.add(mCurrentCardIdx);
					showCorrectCard();
				}
			}
			else
			{
				// "?" counts as a failure even if the sound plays, so a later correct click adds
				// no clean answer. The card is requeued and revealed only when that sound cannot
				// be played.
				if (R.id.speak_questionmark == view.getId() && !mIsFixingMode)
				{
					//click on "?" - get error and show correct card, once a step
					if (!playSound(mCurrentCard.getSound(true, mUsePastTense)) && !mWillGotoNextStep)
					{
						//if card was not identified, user will have to repeat it again :-(
						mCardQueue.add(mCurrentCardIdx);
						showCorrectCard();
					}
					mIsFailureDetected = true;
				}
				else
				{
					//replay recorded sound
					playSound(mCurrentCard.getSound(false, mUsePastTense));
				}

			}
		}
	}


	/**
	 * Play information sound and then play sound of currently needed card
	 * @param cardSound - asset file of the card's sound
	 */
	private void playInvitationMessageAndSound(final String cardSound)
	{
		try
		{
			//prepare user message MP3
			mMediaPlayer.reset();
			AssetFileDescriptor afd = getResources().openRawResourceFd(
					(mUsePastTense ? R.raw.invitation_identify2 : R.raw.invitation_identify));
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mMediaPlayer.prepare();

			//after it's played, play the card's desired sound
			mMediaPlayer.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							playSound(cardSound);
						}
					});

			mMediaPlayer.start();
			afd.close();
		}
		catch (IOException e)
		{
			//play sound assigned directly to the card
			playSound(cardSound);
		}
	}


	/**
	 * Play asset file. Be aware: if file does not exist, nothing will be played!
	 * @param fileName - name of the audio file
	 * @return - false if player was unable to play the sound
	 */
	private boolean playSound(String fileName)
	{
		// Clears any invitation completion listener so it cannot replay a card sound over this
		// one.
		mMediaPlayer.setOnCompletionListener(null);
		if (fileName == null)
			return false;

		try
		{
			mMediaPlayer.reset();
			AssetFileDescriptor afd = getAssets().openFd(fileName);
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			afd.close();
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}


	private final class CardOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			cheatCounter = 0;
			Animation resultAnimation;
			Card clickedCard = (Card)view.getTag();

			//process user answer
			int timeReaction = (mTimer != null ? mTimer.stop() : 0);
			String correctAnswer = mCurrentCard.name_en;
			if (mUsePastTense)
			{
				correctAnswer = mCurrentCard.name_en_past;
			}
			// Falls back to name_cs when no English form exists for the tense in use.
			if (correctAnswer == null || correctAnswer.equals(""))
			{
				correctAnswer = mCurrentCard.name_cs;
			}
			UserAnswer userAnswer = new UserAnswer(correctAnswer, clickedCard.name_cs, timeReaction);

			//check if correct card is clicked
			if (clickedCard == mCurrentCard)
			{
				// if so, celebrate and get new card rows right away
				resultAnimation = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.clicked_correct);
				resultAnimation.setAnimationListener(GameActivity.this);
				mSoundPool.play(mSounds[SOUND_CORRECT], 1, 1, 1, 0, 1);

				// After a failure the card goes back to the queue and the meter stays put, so the
				// meter moves once per card. Fixing mode has no queue and moves the meter right
				// away.
				if (mIsFailureDetected)
				{
					//but put untied card back to queue
					if (!mIsFixingMode)
					{
						mCardQueue.add(mCurrentCardIdx);
					}
					else
					{
						//in fixing mode, advance the progress meter once the question is answered correctly
						moveProgressMeter();
					}
				}
				else
				{
					//no mistake detected in this step, record the answer and move the progress meter
					userAnswer.result = 0;
					mUserAnswers.add(userAnswer);
					moveProgressMeter();
				}
				// Only the correct-answer and show-correct animations carry this listener; the
				// flag makes their end advance the step.
				mWillGotoNextStep = true;
			}
			else
			{
				//otherwise feel bad and shake!
				if (!mIsFailureDetected)
				{
					//record failure only for first time a wrong card was clicked
					userAnswer.result = 1;
					mUserAnswers.add(userAnswer);
				}
				mIsFailureDetected = true;
				resultAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_wrong);
				mSoundPool.play(mSounds[SOUND_FAILED], 1, 1, 1, 0, 1);
			}

			view.startAnimation(resultAnimation);
			// Stops the same card from being answered twice in a step; nextLessonStep makes it
			// clickable again.
			view.setClickable(false);
		}
	}

	private View.OnClickListener mClickListener = new CardOnClickListener();


	private void initProgressMeter()
	{
		final float totalWidth = mProgressMeter.getWidth();
		final float bagWidth = mProgressMeter.getDrawable().getIntrinsicWidth();
		// The meter's padding moves one step per card between the two bag images. For example,
		// width 600 with a 50 px bag leaves 500, and 10 cards give 50 px per step.
		final float stepWidth = totalWidth - 2 * bagWidth;
		final int iStepWidth = (int) (stepWidth / (mIsFixingMode ? mFixingQuestions.getCount() : mLesson.getCardCount()));

		mProgressMeter.setPadding(0, 0, 0, 4);
		// The step width is stored in the tag as an Integer; moveProgressMeter casts it back.
		mProgressMeter.setTag(iStepWidth);
	}


	private void moveProgressMeter()
	{
		mProgressMeter.setPadding(mProgressMeter.getPaddingLeft() + ((Integer)mProgressMeter.getTag()), 0, 0, 4);
		mProgressMeter.invalidate();
	}


	/********************************************
	 * Animation listener methods 				*
	 ********************************************/

	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (mWillGotoNextStep)
		{
			mTotalStepsPassed++;
			nextLessonStep();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}


	/**
	 * Magical way how to show user the correct card which
	 * represents desired word
	 */
	private void showCorrectCard()
	{
		final Animation hideCards = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clicked_wrong);
		final Animation showCorrect = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_correct);
		showCorrect.setAnimationListener(this);

		//user answered wrong
		mWillGotoNextStep = true;

		//iterate through all cards, disable their click listener and show correct card
		final int rowCount = mCardTable.getChildCount();
		for (int r = 0; r < rowCount; r++)
		{
			TableRow tr = (TableRow)mCardTable.getChildAt(r);
			final int cardCount = tr.getChildCount();

			for (int c = 0; c < cardCount; c++)
			{
				ImageView card = (ImageView) tr.getChildAt(c);
				card.setClickable(false);
				// Compared by reference, so tags and mCurrentCard must both come from
				// mLesson.getCard.
				if (card.getTag() == mCurrentCard)
				{
					card.startAnimation(showCorrect);
				}
				else
				{
					card.startAnimation(hideCards);
				}
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				mAudioManager.adjustStreamVolume
				(
					AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI
				);
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.adjustStreamVolume
				(
					AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI
				);
				return true;

		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onStop()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onStop();
	}


	@Override
	protected void onDestroy()
	{
		// Null when onCreate returned early.
		if (mSoundPool != null)
		{
			mSoundPool.release();
		}
		if (mFixingQuestions != null)
		{
			mFixingQuestions.close();
		}
		super.onDestroy();
	}


	@Override
	public void onBackPressed()
	{
		// Fixing mode goes back to the main menu; CLEAR_TOP drops the activities above it instead
		// of stacking another.
		final Intent mainIntent = new Intent(this, mIsFixingMode ? MainMenuActivity.class : GameSelectionActivity.class);
		mainIntent.putExtra("lesson_idx", mCurrentLessonIdx);
		mainIntent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
	}
}
