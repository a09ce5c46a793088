/*
 * Shows the game buttons for one lesson and starts the chosen game after a short button animation.
 * onCreate finds the lesson through the GameDefinition singleton, using the indices in its intent.
 * It hides the buttons for games the lesson or definition does not allow, and wires the clicks. A
 * click stores a pending intent in mStartGameIntent and starts the animation, and onAnimationEnd
 * starts that intent. mAnimationInProgress makes clicks during the animation ignored. Back returns
 * to the main menu or to the sublesson list, depending on whether the two-level menu is on.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvaria.game.controls.CheckableImageView;

/**
 * Lets the user choose which game to play with the current lesson.
 *
 */
public class GameSelectionActivity extends BaseAbstractActivity implements Animation.AnimationListener {

	private static final String TAG = "GameSelectionActivity"; // LogCat tag

	/**
	 * Game intent waiting for the running animation to end. When it is null, the animation ends
	 * without launching anything.
	 */
	Intent mStartGameIntent;

	private int mCurrentLessonIdx;
	private int mCurrentLessonTopIdx;
	private Lesson mCurrentLesson;
	private AudioManager mAudioManager;

	/**
	 * True from startAnimation until onAnimationEnd. While it is set, both the game buttons and
	 * the sound toggle ignore clicks.
	 */
	boolean mAnimationInProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// if game definitions cannot be found, most probably app was killed while inactive - restart
		if ((GameDefinition.getInstance().getLessonCount() == 0 && !GameDefinition.getInstance().twoLevelMenuEnabled) || (GameDefinition.getInstance().getLessonTopCount() == 0 && GameDefinition.getInstance().twoLevelMenuEnabled)) {
			// The check uses the list that matches the menu mode: top-level lessons in two-level
			// mode, flat lessons otherwise. An empty list means the definition is not loaded in
			// this process. onCreate returns before setContentView, so none of the setup below
			// runs.
			Log.w(TAG, "Application was killed while inactive, restart");

			final Intent intent = new Intent(this, MainMenuActivity.class);
			// CLEAR_TOP brings an existing main menu forward and removes the activities above it,
			// instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			return;
		}

		mFontAmatic = getFont(this, "amatic.ttf");

		// Lesson indices as passed from parent activity
		mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
		// Both indices default to 0 when the caller omits them. getLessonTop also falls back to
		// top index 0 when the index is out of range.
		mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);

		// Setup layout and action bar setup
		setContentView(R.layout.activity_game_selection);
		forceKeepScreenOrientation();

		// Obtain current lesson based on indices passed from parent activity
		if (GameDefinition.getInstance().twoLevelMenuEnabled) {
			mCurrentLesson = GameDefinition.getInstance().getLessonTop(mCurrentLessonTopIdx).getLesson(mCurrentLessonIdx);
		} else {
			mCurrentLesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
		}
		// Hide buttons of games not enabled for this lesson
		if (!mCurrentLesson.isGameEnabled(Lesson.GAME_LISTING)) findViewById(R.id.btn_game_listing).setVisibility(View.GONE);
		// Both memory-game buttons need at least 10 cards as well as the enabled bit. A lesson
		// with 8 cards hides them even if its games_enabled value allows them.
		// getNextUnlockedLessonIdx uses the same threshold.
		if (mCurrentLesson.getCardCount() < 10 || !mCurrentLesson.isGameEnabled(Lesson.GAME_PEXESO)) { findViewById(R.id.btn_game_pexeso).setVisibility(View.GONE); }
		if (mCurrentLesson.getCardCount() < 10 || !mCurrentLesson.isGameEnabled(Lesson.GAME_PEXESO2)) { findViewById(R.id.btn_game_pexeso2).setVisibility(View.GONE); }
		// pronunciationMode stays 0 when the definition's pronunciation attribute is missing or
		// not a number. In that case both pronunciation buttons are hidden, whatever the lesson's
		// bits say.
		if (GameDefinition.getInstance().pronunciationMode == 0 || !mCurrentLesson.isGameEnabled(Lesson.GAME_PRONUNCIATION)) { findViewById(R.id.btn_game_pronounce).setVisibility(View.GONE); }
		if (GameDefinition.getInstance().pronunciationMode == 0 || !mCurrentLesson.isGameEnabled(Lesson.GAME_PRONUNCIATION_SAY)) { findViewById(R.id.btn_game_pronounce2).setVisibility(View.GONE); }
		findViewById(R.id.btn_game_identify).setVisibility(mCurrentLesson.isGameEnabled(Lesson.GAME_IDENTIFY) ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_game_identify2).setVisibility(mCurrentLesson.isGameEnabled(Lesson.GAME_IDENTIFY2) ? View.VISIBLE : View.GONE);
		// The help button opens TheoryActivity, so it is hidden when the lesson has no theory
		// text.
		if (mCurrentLesson.theory == null || "".equals(mCurrentLesson.theory)) { findViewById(R.id.help_questionmark).setVisibility(View.GONE); }

		mLessonName = (TextView) findViewById(R.id.lesson_name);
		if (mLessonName != null) {
			mLessonName.setTypeface(mFontAmatic);
			mLessonName.setText(mCurrentLesson.name);
		}

		// setup sound volume of players using system audio key
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		((CheckableImageView)findViewById(R.id.sound_on_off)).setChecked(GameAbstractActivity.invitationsEnabled);

		// Add navigation listener to the game buttons
		final View.OnClickListener listener = new NavigationClickListener();
		// One listener serves every game button and the help button, and tells them apart by view
		// id.
		findViewById(R.id.btn_game_identify).setOnClickListener(listener);
		findViewById(R.id.btn_game_identify2).setOnClickListener(listener);
		findViewById(R.id.btn_game_listing).setOnClickListener(listener);
		findViewById(R.id.btn_game_pexeso).setOnClickListener(listener);
		findViewById(R.id.btn_game_pexeso2).setOnClickListener(listener);
		findViewById(R.id.btn_game_pronounce).setOnClickListener(listener);
		findViewById(R.id.btn_game_pronounce2).setOnClickListener(listener);
		findViewById(R.id.help_questionmark).setOnClickListener(listener);

		findViewById(R.id.sound_on_off).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!mAnimationInProgress) {
					// Clearing the pending intent makes the toggle's own animation end without
					// launching a game left over from an earlier click.
					mStartGameIntent = null;
					((CheckableImageView)v).toggle();
					// The toggle writes a static flag on GameAbstractActivity, so the choice also
					// holds in game activities started afterwards.
					GameAbstractActivity.invitationsEnabled = ((CheckableImageView)v).isChecked();

					startAnimation(v);
				}
			}
		});

		// init
		mIsGameStarted = false;
		mHeaderImage = (ImageView) findViewById(R.id.header_image);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// position the lesson name once the window first gains focus
		if (hasFocus && !mIsGameStarted) {
			// mIsGameStarted works here as a once-only flag, so the name is positioned only on the
			// first focus gain.
			fixLessonNamePosition();
			mIsGameStarted = true;
		}
	}

	protected void startAnimation(final View view) {
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.game_selection_effect);
		animation.setAnimationListener(this);
		// The flag is set before the animation starts, so a second tap during it is ignored.
		mAnimationInProgress = true;
		view.startAnimation(animation);
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		// The game starts only after the button animation has played. The flag is cleared whether
		// or not an intent was pending.
		if (mStartGameIntent != null) {
			startActivity(mStartGameIntent);
		}
		mAnimationInProgress = false;
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
	}

	@Override
	public void onAnimationStart(final Animation animation) {
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys change the music stream, show the system volume UI and consume the
			// event. All other keys get the default handling.
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is replaced and super is not called. Flat menus go to the main menu, and two-level
		// menus go to the sublesson list of the same top lesson.
		if (!GameDefinition.getInstance().twoLevelMenuEnabled) {
			final Intent intent = new Intent(this, MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// return back to list of lessonTop
			final Intent intent = new Intent(this, SublessonSelectionActivity.class);
			intent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Builds the game intent according to the button pressed
	 */
	private final class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			// Clicks during a running animation are dropped, so a second tap cannot replace the
			// pending intent.
			if (mAnimationInProgress) return;

			// Any button not matched explicitly, meaning listing and both pronunciation buttons,
			// falls through to a listing activity. irregular_verbs is checked before
			// isGameEnabled(GAME_SENTENCE_MODE).
			final Class<?> mGameClass;
			// Based on which button was clicked build proper intent
			if (R.id.btn_game_identify == view.getId() || R.id.btn_game_identify2 == view.getId()) {
				mGameClass = GameActivity.class;
			} else if (R.id.btn_game_pexeso == view.getId() || R.id.btn_game_pexeso2 == view.getId()) {
				mGameClass = PexesoActivity.class;
			} else if (R.id.help_questionmark == view.getId()) {
				mGameClass = TheoryActivity.class;
			} else if(mCurrentLesson.irregular_verbs) {
				mGameClass = ListingVerbsActivity.class;
			} else if(mCurrentLesson.isGameEnabled(Lesson.GAME_SENTENCE_MODE)) {
				mGameClass = ListingLogo2Activity.class;
			} else {
				mGameClass = ListingActivity.class;
			}

			mStartGameIntent = new Intent(GameSelectionActivity.this, mGameClass);
			// The first pronunciation button passes the definition's mode and text setting. The
			// second always uses mode 2 with the text hidden.
			if (R.id.btn_game_pronounce == view.getId()) {
				mStartGameIntent.putExtra(ListingActivity.PRONOUNCE, ListingActivity.PRONOUNCE_VALUE_PRONOUNCE);
				mStartGameIntent.putExtra(ListingActivity.PRONOUNCE_MODE, GameDefinition.getInstance().pronunciationMode);
				mStartGameIntent.putExtra(ListingActivity.PRONOUNCE_SHOW_TEXT, GameDefinition.getInstance().pronunciationShowText);
			}
			if (R.id.btn_game_pronounce2 == view.getId()) {
				mStartGameIntent.putExtra(ListingActivity.PRONOUNCE, ListingActivity.PRONOUNCE_VALUE_PRONOUNCE2);
				mStartGameIntent.putExtra(ListingActivity.PRONOUNCE_MODE, GameDefinition.PRONUNCIATION_MODE_2);
				mStartGameIntent.putExtra(ListingActivity.PRONOUNCE_SHOW_TEXT, false);
			}
			// The second identify and memory buttons open the same activities as the first ones
			// and differ only by this extra.
			if (R.id.btn_game_identify2 == view.getId() || R.id.btn_game_pexeso2 == view.getId()) {
				mStartGameIntent.putExtra("USE_PAST_TENSE", true);
			}


			// Ensure that activities do not get stacked on each other
			mStartGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Both indices are passed on, so the started activity can find the same lesson in
			// either menu mode.
			mStartGameIntent.putExtra("lesson_idx", mCurrentLessonIdx);
			mStartGameIntent.putExtra("lessontop_idx", mCurrentLessonTopIdx);

			// Animate the button, the game is started when the animation ends
			startAnimation(view);
		}
	}
}
