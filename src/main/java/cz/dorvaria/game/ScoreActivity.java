/*
 * Shows the result of a finished round and turns the intent's figures into one to three stars,
 * which pick the picture, end sound and score to save. The game type extra chooses the rule: a
 * ratio threshold for GameActivity, a turn count for the pexeso game. For GameActivity rounds
 * outside fixing mode, the stars go to MainMenuActivity.saveScoreIfBetterThanCurrent. The buttons
 * lead to a replay, the next unlocked lesson or a statistics detail, carrying the lesson indices,
 * tense and test id forward.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

public class ScoreActivity extends BaseAbstractActivity
{

    private static final String TAG = "ScoreActivity";
    /**
     * Intent extra keys shared with the game activities that open this screen.
     */
    public static final String GAME_TYPE = "game_type";
    public static final String NR_TURNS = "nr_turns";
    public static final String FAILURE_RATIO = "failure_ratio";

    /**
     * Negative when no next lesson is unlocked, which hides the next-level button.
     */
    private int mNextLessonIdx = -1;

    private AudioManager mAudioManager;
    private Class<?> mGameType;
    private TextView mTextStat;
    private TextView mTextTime;
    private long mTestId;
    private boolean mIsFixingMode;
    private boolean mUsePastTense;
    private Typeface mFontAmatic;
    private int mCurrentLessonIdx;
    private int mCurrentLessonTopIdx;
    /**
     * Guards the one-time lesson name adjustment in onWindowFocusChanged.
     */
    private boolean mIsGameStarted;

    /**
     * Percent values, compared against FAILURE_RATIO after dividing by 100.
     */
    private static final int THRESHOLD_3_STARS_PERCENT = 90;
    private static final int THRESHOLD_2_STARS_PERCENT = 50;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without loaded lessons, the app restarts from the main menu and none of the rest runs.
        if (GameDefinition.getInstance().getLessonCount() == 0 && !GameDefinition.getInstance().twoLevelMenuEnabled || 
            GameDefinition.getInstance().getLessonTopCount() == 0 && GameDefinition.getInstance().twoLevelMenuEnabled)
        {
            Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
            Intent intent = new Intent(this, MainMenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        mFontAmatic = getFont(this, "amatic.ttf");

        mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
        mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
        
        Lesson lesson;
        if (GameDefinition.getInstance().twoLevelMenuEnabled)
        {
            LessonTop lessonTop = GameDefinition.getInstance().getLessonTop(mCurrentLessonTopIdx);
            lesson = lessonTop.getLesson(mCurrentLessonIdx);
        }
        else
        {
            lesson = GameDefinition.getInstance().getLesson(mCurrentLessonIdx);
        }
        
        mTestId = getIntent().getLongExtra("test_id", 0);
        mIsFixingMode = getIntent().getBooleanExtra("fixing_mode", false);
        mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);

        // Used only in the texts for GameActivity rounds; each defaults to 0.
        int totalTime = getIntent().getIntExtra("total_time", 0);
        int failuresCount = getIntent().getIntExtra("failures_count", 0);
        int totalSteps = getIntent().getIntExtra("total_steps", 0);

        int nStars = 1;

        mGameType = (Class<?>) getIntent().getSerializableExtra(GAME_TYPE);
        // A missing game type is scored as a GameActivity round.
        mGameType = (null != mGameType) ? mGameType : GameActivity.class;
        
        setContentView(R.layout.activity_score);
        
        ImageView mouse = (ImageView) findViewById(R.id.mouse_score);
        
        if (GameActivity.class == mGameType)
        {
            double failureRatio = getIntent().getDoubleExtra(FAILURE_RATIO, 0);
            // Both tests are strict and a higher ratio earns more stars: 0.95 gives 3, exactly 0.9
            // or 0.75 gives 2, and 0.5 or a missing extra gives 1.
            if (failureRatio > THRESHOLD_3_STARS_PERCENT / 100.0)
            {
                nStars = 3;
            }
            else if (failureRatio > THRESHOLD_2_STARS_PERCENT / 100.0)
            {
                nStars = 2;
            }

            // Only GameActivity results are saved. Pexeso scores are shown but not stored here, nor
            // a fixing round's, whose questions come from other lessons.
            if (!mIsFixingMode)
            {
                MainMenuActivity.saveScoreIfBetterThanCurrent(mCurrentLessonTopIdx, mCurrentLessonIdx, nStars);
            }
            
            mouse.setImageResource(R.drawable.mouse);
        }
        else // pexeso
        {
            // 10 tries is the minimum for 10 pairs. Under 21 gives 3 stars, 21 to 28 gives 2, and
            // 29 or more gives 1. A missing extra defaults to 21, which gives 2 stars.
            int nrTurns = getIntent().getIntExtra(NR_TURNS,21);
            if (nrTurns >= 29)
            {
                nStars = 1;
            }
            else if (nrTurns >= 21)
            {
                nStars = 2;
            }
            else
            {
                nStars = 3;
            }
            
            mouse.setImageResource(R.drawable.cat);
        }

        // The star count becomes the drawable level of the cat or mouse picture.
        mouse.setImageLevel(nStars);
        
        forceKeepScreenOrientation();

        mLessonName = (TextView) findViewById(R.id.lesson_name);
        if (null != mLessonName)
        {
            mLessonName.setTypeface(mFontAmatic);
            mLessonName.setText(mIsFixingMode ? "" : lesson.name);
        }

        Typeface londrinaSolid = MainMenuActivity.getFont(this, "londrinasolid.ttf");
        mTextStat = (TextView) findViewById(R.id.result_text_stat);
        mTextTime = (TextView) findViewById(R.id.result_text_time);
        // The statistics and time texts apply only to GameActivity rounds; they are still filled
        // in below while hidden.
        if (mGameType == GameActivity.class)
        {
            mTextStat.setTypeface(londrinaSolid);
            mTextTime.setTypeface(londrinaSolid);
        }
        else
        {
            mTextStat.setVisibility(View.GONE);
            mTextTime.setVisibility(View.GONE);
        }

        final String timeText = " " + fmtTime(totalTime, false);
        mTextTime.setText(getString(R.string.result_total_time).toUpperCase() + timeText);

        String[] errHints = getResources().getStringArray(R.array.error_n);
        String[] samplesHints = getResources().getStringArray(R.array.samples_n);
        // Counts beyond a hint array use its last entry; with 5 entries, 7 failures pick index 4.
        int errHintsIdx = Math.min(failuresCount, errHints.length - 1);
        int samplesHintsIdx = Math.min(totalSteps, samplesHints.length - 1);

        String errHint = errHints[errHintsIdx];
        String samplesHint = samplesHints[samplesHintsIdx];
        // The text is upper-cased before Html.fromHtml parses its markup.
        String statText = getString(R.string.result_sentence, errHint, failuresCount, samplesHint, totalSteps);
        mTextStat.setText(Html.fromHtml(statText.toUpperCase()));

        // A fixing round offers no replay and no statistics detail, and its time is hidden.
        if (mIsFixingMode)
        {
            findViewById(R.id.btn_replay).setVisibility(View.GONE);
            findViewById(R.id.btn_stat_detail).setVisibility(View.GONE);
            mTextTime.setVisibility(View.GONE);
        }

        if (mGameType == PexesoActivity.class || !GameDefinition.getInstance().statisticsEnabled)
        {
            findViewById(R.id.btn_stat_detail).setVisibility(View.GONE);
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        final NavigationClickListener navigationListener = new NavigationClickListener();
        findViewById(R.id.btn_replay).setOnClickListener(navigationListener);
        findViewById(R.id.btn_stat_detail).setOnClickListener(navigationListener);

        // The last argument tells the lookup whether the round was a pexeso game.
        mNextLessonIdx = GameDefinition.getInstance().getNextUnlockedLessonIdx(mCurrentLessonTopIdx, mCurrentLessonIdx, 
            mGameType == PexesoActivity.class);

        if (mNextLessonIdx >= 0)
        {
            findViewById(R.id.btn_next_level).setOnClickListener(navigationListener);
        }
        else
        {
            findViewById(R.id.btn_next_level).setVisibility(View.GONE);
        }
        
        // Only IOException is handled. The player stays local, keeps playing after onCreate
        // returns and is released when the sound ends.
        try
        {
            MediaPlayer finalSoundPlayer = new MediaPlayer();
            finalSoundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            
            // 3 stars play end_3, 2 play end_2, and anything else plays end_1.
            final int resource = (nStars == 3) ? R.raw.end_3 : ( (nStars == 2) ? R.raw.end_2 : R.raw.end_1 );
            
            AssetFileDescriptor descriptor = getResources().openRawResourceFd(resource);
            finalSoundPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), 
                descriptor.getLength());
            // prepare blocks until the sound is ready, so start can follow directly.
            finalSoundPlayer.prepare();
            finalSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });
            finalSoundPlayer.start();
            descriptor.close();
        }
        catch (IOException e)
        {
            // The final sound is optional, ignore failures.
        }

        mIsGameStarted = false;

        mHeaderImage = (ImageView) findViewById(R.id.header_image);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // fixLessonNamePosition needs laid-out views, so it runs on the first focus gain only.
        if (hasFocus && !mIsGameStarted)
        {
            fixLessonNamePosition();
            mIsGameStarted = true;
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // Back leads to the main menu in one-level mode, or to the sublesson list of the current
        // top in two-level mode.
        if (!GameDefinition.getInstance().twoLevelMenuEnabled)
        {
            Intent intent = new Intent(this, MainMenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, SublessonSelectionActivity.class);
            intent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * One listener serves the replay, next-level and statistics buttons and tells them apart by
     * view id.
     */
    private final class NavigationClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.btn_stat_detail)
            {
                final Intent intent = new Intent(ScoreActivity.this, StatDetailActivity.class);
                intent.putExtra("test_id", mTestId);
                intent.putExtra("USE_PAST_TENSE", mUsePastTense);
                startActivity(intent);
            }
            else
            {
                Class<?> goToNextActivity;
                // From a fixing round, replay or next level always leads to the main menu;
                // otherwise the same game type starts again.
                if (mIsFixingMode)
                {
                    goToNextActivity = MainMenuActivity.class;
                }
                else
                {
                    goToNextActivity = mGameType;
                }
                Intent intent = new Intent(ScoreActivity.this, goToNextActivity);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("USE_PAST_TENSE", mUsePastTense);
                if (R.id.btn_replay == v.getId())
                {
                    // Replay forwards the lesson, fixing mode, test id and incoming lesson_id (0
                    // when absent), so the same round is rebuilt.
                    intent.putExtra("lesson_idx", mCurrentLessonIdx);
                    if (GameDefinition.getInstance().twoLevelMenuEnabled)
                    {
                        intent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
                    }
                    intent.putExtra("fixing_mode", mIsFixingMode);
                    intent.putExtra("test_id", mTestId);
                    intent.putExtra("lesson_id", getIntent().getIntExtra("lesson_id", 0));
                }
                else if (R.id.btn_next_level == v.getId())
                {
                    // Next level keeps the lesson top and uses the next lesson index; the tense
                    // extra put above is overwritten below.
                    intent.putExtra("lesson_idx", mNextLessonIdx);
                    Lesson nextLesson;
                    if (GameDefinition.getInstance().twoLevelMenuEnabled)
                    {
                        intent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
                        nextLesson = GameDefinition.getInstance().getLessonTop(mCurrentLessonTopIdx).getLesson(mNextLessonIdx);
                    }
                    else
                    {
                        nextLesson = GameDefinition.getInstance().getLesson(mNextLessonIdx);
                    }
                    // The past tense goes on only into a lesson with irregular verbs.
                    intent.putExtra("USE_PAST_TENSE", mUsePastTense && nextLesson.irregular_verbs);
                }
                startActivity(intent);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys change the music stream, which the end sound plays on, and show the system
        // volume UI; returning true consumes the key.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI);
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each call creates a new Typeface from the app asset file with that name.
     */
    protected static Typeface getFont(final Context ctx, final String assetName)
    {
        return Typeface.createFromAsset(ctx.getAssets(), assetName);
    }
}
