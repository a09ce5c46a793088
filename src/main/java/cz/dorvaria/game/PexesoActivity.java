/*
 * Runs a memory game on a grid of 20 face-down cards that hold 10 randomly chosen pairs from one
 * lesson. onCreate reads the lesson and tense from the intent. The grid itself is dealt on the
 * first window-focus gain, when the table's measured size fixes the card size and orientation.
 * Each click starts a two-half 3D flip, and this activity's onAnimationEnd then fades a matched
 * pair or re-enables clicks. The click listener and the animation callbacks share the turn state
 * in mUncoveredCard1, mUncoveredCard2, mRemoveCards and mListenersEnabled.
 */
package cz.dorvaria.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PexesoActivity extends GameAbstractActivity implements Animation.AnimationListener
{
    public static final String TAG = "PexesoActivity";

    private Lesson mLesson;
    private TableLayout mCardTable;
    private TableLayout.LayoutParams mLpTbl;
    private TableRow.LayoutParams mLpRow;
    private TextView mNrTriesLabel;
    /**
     * One try is counted per second card flipped, matched or not; the count is shown on screen and
     * sent to the score screen.
     */
    private int mNrTries;
    /**
     * Grows by 2 per matched pair; 20 means the grid is cleared.
     */
    private int mNrRemovedCards;

    /**
     * First face-up card of the current turn, null when none; together with mUncoveredCard2 it
     * selects the click listener's branch.
     */
    private ImageView mUncoveredCard1;
    /**
     * Stays set after a mismatch, so the wrong pair remains visible until the next click.
     */
    private ImageView mUncoveredCard2;

    /**
     * Set on a match and read when the second card's flip ends, so the pair fades only after it
     * has been shown.
     */
    public boolean mRemoveCards;
    private ImageView mTenseIndicator;
    /**
     * True when the table is taller than wide: 5 rows of 4 cards; otherwise 4 rows of 5.
     */
    private boolean mPortraitTable;

    private boolean mUsePastTense;
    private boolean mIdentifyMode;

    private int mCurrentLessonIdx;
    private int mCurrentLessonTopIdx;

    private View.OnClickListener mClickListener = new CardOnClickListener();
    /**
     * Off from the start of a flip until onAnimationEnd, so clicks are ignored during flips and
     * fade-outs.
     */
    private boolean mListenersEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // An empty lesson list for the active menu mode means the definition is not loaded, so the
        // app returns to the main menu and skips the rest of setup.
        if (mGameDef.getLessonCount() == 0 && !mGameDef.twoLevelMenuEnabled || 
            mGameDef.getLessonTopCount() == 0 && mGameDef.twoLevelMenuEnabled)
        {
            Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
            Intent intent = new Intent(this, MainMenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        setContentView(R.layout.activity_pexeso);
        forceKeepScreenOrientation();

        mIdentifyMode = mGameDef.isIdentifyMode();
        mUsePastTense = getIntent().getBooleanExtra("USE_PAST_TENSE", false);

        mNrTriesLabel = (TextView) findViewById(R.id.nr_tries);
        mNrTriesLabel.setTypeface(mFontLondrina);
        mNrTriesLabel.setText("0");
        mCardTable = (TableLayout) findViewById(R.id.tbl_cards);
        mLpTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT, 0f);

        mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
        mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);

        // In two-level mode lesson_idx indexes into the lesson top given by lessontop_idx;
        // otherwise it indexes the flat list. Both default to 0.
        if (mGameDef.twoLevelMenuEnabled)
        {
            LessonTop lessonTop = mGameDef.getLessonTop(mCurrentLessonTopIdx);
            mLesson = lessonTop.getLesson(mCurrentLessonIdx);
        }
        else
        {
            mLesson = mGameDef.getLesson(mCurrentLessonIdx);
        }
        
        mLessonName = (TextView) findViewById(R.id.lesson_name);
        if (null != mLessonName)
        {
            mLessonName.setTypeface(mFontAmatic);
            mLessonName.setText(mLesson.name);
        }

        mTenseIndicator = (ImageView) findViewById(R.id.tense_indicator);
        mTenseIndicator.setImageResource(mUsePastTense ? R.drawable.verb_past : R.drawable.verb_simple);

        // The tense picture only applies to irregular-verb lessons.
        if (null != mLesson && !mLesson.irregular_verbs)
        {
            mTenseIndicator.setVisibility(View.GONE);
        }

        playInvitation(mUsePastTense ? R.raw.invitation_pexeso2 : R.raw.invitation_pexeso);

        mIsGameStarted = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Sizing waits for focus because the table has no size until laid out; the flag stops
        // later focus changes from re-dealing.
        if (hasFocus && !mIsGameStarted)
        {
            fixLessonNamePosition();

            int width = mCardTable.getWidth();
            int height = mCardTable.getHeight();
            mPortraitTable = (height > width);
            int margin;
            int cardSize;

            // Setup layout parameters for image table depend on window orientation (portrait / landscape screen)
            if (mPortraitTable)
            {
                // width*5 < height*4 tests width/height below 4/5 without division, in which case
                // the 4 columns limit the size. For 800x1200: margin = 800/133 = 6, cardSize =
                // (800 - 8*6)/4 = 188. Each card has a margin on both sides, hence 8 or 10
                // margins.
                if (width * 5 < height * 4)
                {
                    margin = width / 133;
                }
                else
                {
                    margin = height / 200;
                }
                if (width * 5 < height * 4)
                {
                    cardSize = (width - 8 * margin) / 4;
                }
                else
                {
                    cardSize = (height - 10 * margin) / 5;
                }
            }
            else
            {
                // Landscape mirrors portrait. For 1280x720, 5120 is not below 3600, so the 4 rows
                // limit the size: margin = 720/133 = 5, cardSize = (720 - 40)/4 = 170.
                if (width * 4 < height * 5)
                {
                    margin = width / 200;
                }
                else
                {
                    margin = height / 133;
                }
                if (width * 4 < height * 5)
                {
                    cardSize = (width - 10 * margin) / 5;
                }
                else
                {
                    cardSize = (height - 8 * margin) / 4;
                }
            }

            // Must exist before startNewGame, which gives it to every new card view.
            mLpRow = new TableRow.LayoutParams(cardSize, cardSize, 0f);
            mLpRow.setMargins(margin, margin, margin, margin);

            startNewGame();

            mIsGameStarted = true;
        }
    }

    /**
     * Deals a new shuffled layout into the 20 cells; on the first call it also creates the rows
     * and card views, and later calls reuse them.
     */
    protected void startNewGame()
    {
        // Sample 10 cards out of all available, construct a list of 20 cards and shuffle the list.
        List<Integer> cardList = new LinkedList<Integer>();
        for(int i = 0; i < mLesson.getCardCount(); ++i)
        {
            cardList.add(i);
        }
        Collections.shuffle(cardList);
        // The lesson needs at least 10 cards, or subList throws; the result is a view over the
        // shuffled list.
        cardList = cardList.subList(0, 10);
        // Adding a copy through the view places it after the first 10 entries, giving 20 indices
        // with each chosen card twice.
        cardList.addAll(new LinkedList<Integer>(cardList));
        Collections.shuffle(cardList);
        
        //  Make sure the table content is created only once
        if(!mIsGameStarted)
        {
            mCardTable.removeAllViews();
        }

        // 5x4 or 4x5 is always 20 cells, one per dealt index.
        for (int i = 0; i < (mPortraitTable ? 5 : 4); ++i)
        {
            TableRow row = null;
            if(!mIsGameStarted)
            {
                row = new TableRow(this);
                row.setGravity(Gravity.CENTER);
                row.setLayoutParams(mLpTbl);
                mCardTable.addView(row);
            }
            else
            {
                row = (TableRow)mCardTable.getChildAt(i);
            }

            for (int j = 0; j < (mPortraitTable ? 4 : 5); ++j)
            {
                ImageView card = null;
                // Create a new 3rd level ImageView object only the first time
                if (!mIsGameStarted)
                {
                    card = new ImageView(this);
                    card.setLayoutParams(mLpRow);
                    card.setBackgroundResource(
                            R.drawable.card_border);
                    card.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    card.setOnClickListener(mClickListener);
                    row.addView(card);
                }
                else
                {
                    // Re-use the view. Just reset the clickable state and yes, don't forget to clear the animation.
                    card = (ImageView)row.getChildAt(j);
                    card.setClickable(true);
                    card.clearAnimation();
                }

                // Row-major index 0 to 19; in portrait, row 2, column 3 is 4*2+3 = 11.
                int idx = (mPortraitTable ? 4 : 5) * i + j;
                int cardIdx = cardList.get(idx);
                // Both cells of a pair get the card for the same index; the click listener detects
                // a match by comparing these tags by identity.
                card.setTag(mLesson.getCard(cardIdx)); // Set card for clicklistener
                card.setImageResource(R.drawable.pexeso_back);
            }
        }

        mCardTable.invalidate();

        mUncoveredCard1 = null;
        mUncoveredCard2 = null;
    }

    /**
     * Shows a card's face in two 200 ms halves: 0 to 90 degrees, then the face is set while the
     * card is edge-on and it turns from -90 to 0. The second half reports to this activity's
     * onAnimationEnd.
     */
    private void flipCard(final ImageView card)
    {
        mListenersEnabled = false;
        
        // Integer division happens before widening, so a width of 171 gives 85.
        final float centerX = card.getWidth() / 2;
        final float centerY = card.getHeight() / 2;

        Animation rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 0.0f, false);
        rotation.setDuration(200);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation)
            {
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
                Card sign = (Card)card.getTag();
                setImageToView(card, sign.picture);
                Animation rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0.0f, false);
                rotation.setDuration(200);
                rotation.setInterpolator(new DecelerateInterpolator());
                rotation.setAnimationListener(PexesoActivity.this);
                card.startAnimation(rotation);
            }
        });
        card.startAnimation(rotation);
    }

    /**
     * Called after each flip's second half and after a pair's fade-out, since both use this
     * activity as listener.
     */
    public void onAnimationEnd(Animation a)
    {
        // Listeners stay off here; when the shared fade-out ends, it returns through the else
        // branch.
        if (mRemoveCards)
        {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pexeso_fadeout);
            anim.setAnimationListener(this);
            mUncoveredCard1.setClickable(false);
            mUncoveredCard2.setClickable(false);
            mUncoveredCard1.startAnimation(anim);
            mUncoveredCard2.startAnimation(anim);
            mRemoveCards = false;
            mUncoveredCard1 = null;
            mUncoveredCard2 = null;
            mNrRemovedCards += 2;
        }
        else
        {
            // After the last pair fades, the score screen gets the tries, this game type, and the
            // lesson and tense needed to replay.
            if (mNrRemovedCards >= 20)
            {
                Intent intent = new Intent(this, ScoreActivity.class);
                intent.putExtra(ScoreActivity.NR_TURNS, mNrTries);
                intent.putExtra(ScoreActivity.GAME_TYPE, PexesoActivity.class);
                intent.putExtra("lesson_idx", mCurrentLessonIdx);
                intent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
                intent.putExtra("USE_PAST_TENSE", mUsePastTense);
                startActivity(intent);
            }

            // Also reached after a first card or a mismatched second card flips.
            mListenersEnabled = true;
        }
    }

    public void onAnimationRepeat(Animation a)
    {
    }

    public void onAnimationStart(Animation a)
    {
    }

    private final class CardOnClickListener implements View.OnClickListener
    {
        public void onClick(View view)
        {
            ImageView card = (ImageView) view;

            if (!mListenersEnabled)
            {
                return;
            }

            Card sign = (Card)card.getTag();

            // Stops the previous sound so each click's sound plays at once.
            getSoundPlayer().stopPlayingIfCan();
            
            // Click on first card or click on the same card twice, in this case play its name
            if (mUncoveredCard1 == null)
            {
                mUncoveredCard1 = card;
                flipCard(card);
                getSoundPlayer().enqueueSoundWhichCanBeInterrupted(sign.getSound(mIdentifyMode, 
                    mUsePastTense));
                return;
            }
            else if (mUncoveredCard1 == card && mUncoveredCard2 == null)
            {
                // This is just repetition of card's name
                getSoundPlayer().enqueueSoundWhichCanBeInterrupted(sign.getSound(mIdentifyMode, 
                    mUsePastTense));
                return;
            }

            // Click on the second card, indicate success / failure.
            if(mUncoveredCard1 != card && mUncoveredCard2 == null)
            {
                mUncoveredCard2 = card;
                flipCard(card);

                // A match plays sound_cs and leaves removal to onAnimationEnd.
                if (sign == mUncoveredCard1.getTag())
                {
                    getSoundPlayer().enqueueSoundWhichCanBeInterrupted(sign.sound_cs);
                    mRemoveCards = true;
                }
                else
                {
                    getSoundPlayer().enqueueSoundWhichCanBeInterrupted(sign.getSound(mIdentifyMode,
                        mUsePastTense));
                }

                mNrTries += 1;
                mNrTriesLabel.setText(String.valueOf(mNrTries));
                return;
            }

            // Click on any card, but mUncoveredCard1 and mUncoveredCard2 are both set.
            // Turn back the incorrect pair of cards and play sound of which card we turned now.
            mUncoveredCard1.setImageResource(R.drawable.pexeso_back);
            mUncoveredCard2.setImageResource(R.drawable.pexeso_back);
            mUncoveredCard2 = null;
            // The pair was turned back with no animation; if the clicked card was one of them, it
            // flips up again as the new first card.
            mUncoveredCard1 = card;
            flipCard(card);
            getSoundPlayer().enqueueSoundWhichCanBeInterrupted(sign.getSound(mIdentifyMode, mUsePastTense));
            return;
        }
    }

    /**
     * Goes back to game selection for the same lesson instead of using the default back action.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(this, GameSelectionActivity.class);
        intent.putExtra("lesson_idx", mCurrentLessonIdx);
        intent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
