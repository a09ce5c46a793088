/*
 * Shows the game's main menu: onCreate wires the buttons and starts LoadGameDefinitionTask, which
 * parses the game XML on a background thread and reports progress to the splash screen. When
 * loading ends, it picks a licensing regime from a GameSpecificSetup class found by reflection,
 * restores saved scores and installs one of two list adapters, depending on twoLevelMenuEnabled.
 * Unlock state is kept in mGameUnlocked and a preferences flag. The billing callbacks and the
 * remote licence listener all end in unlockTheGame, which clears the lock flags in the shared
 * GameDefinition and refreshes the list. The MediaPlayer exists only between onResume and onStop
 * and plays the sounds behind the speaker icons in list rows.
 */
package cz.dorvaria.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.pmqsoftware.remoteapi.PmqRemoteApiHelper;
import com.pmqsoftware.remoteapi.PmqRemoteApiListener;

import cz.dorvaria.game.GameSpecificSetupBase.GameRegime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import utils.StringUtils;

/**
 * Menu screen; its nested adapters and listeners read the activity fields directly, so unlock
 * state and the player are shared with every row.
 */
public class MainMenuActivity extends Activity {

    private final static String TAG = "MainMenuActivity";
    /**
     * Intent extra carrying the clicked row position for GameSelectionActivity in single-level
     * menu mode.
     */
    public final static String LESSON_IDX = "lesson_idx";
    /**
     * Intent extra carrying the clicked row position for SublessonSelectionActivity in two-level
     * menu mode.
     */
    public final static String LESSONTOP_IDX = "lessontop_idx";

    /**
     * Preferences key for the unlocked flag; onCreate and onPostExecute read it, and unlockTheGame
     * writes true under it.
     */
    private final static String GAME_UNLOCKED = "soundsEnabled";
    /**
     * Prefix joined with a lesson id to form that lesson's best-score key, so lesson id 7 is
     * stored under "score_7".
     */
    private final static String SCORE_PREFIX = "score_";

    /**
     * Asset file names passed to getFont; both adapters load the Londrina font for row titles.
     */
    public final static String FONT_LONDRINA = "londrinasolid.ttf";
    public final static String FONT_FREESANS = "freesans.otf";

    /**
     * Set in onPostExecute to DEMO unless GameSpecificSetup supplies a regime; it decides whether
     * billing, remote licensing or neither is used and whether the screen closes.
     */
    private GameRegime mGameRegime;
    /**
     * When true, rows show the lesson name; otherwise they show the lesson description.
     */
    private boolean mIdentifyMode;
    /**
     * True when the regime is FULL, the stored flag is set, or an unlock callback has run; the
     * adapters and the click listener test it before treating a lesson as locked.
     */
    private boolean mGameUnlocked;
    /**
     * Product id used to launch the purchase and to match purchased SKUs; replaced by the
     * GameSpecificSetup value when that class loads.
     */
    private String mProductGameUnlock = "game_unlock";
    private AudioManager mAudioManager;
    private ListView mListView;
    /**
     * Null from onStop until the next onResume.
     */
    private MediaPlayer mMediaPlayer;
    private View mButtonStats;
    private View mButtonInfo;
    private View mButtonFixing;
    /**
     * Shared by both adapters; each adapter constructor reloads it.
     */
    private Typeface mFont = null;
    /**
     * Static so that the static saveScoreIfBetterThanCurrent can write scores; it is only valid
     * after onCreate has assigned it.
     */
    private static SharedPreferences mPreferences;

    /**
     * Created only for a locked game in the DEMO regime and reset to null if setup fails; while it
     * is null, locked rows do not offer the purchase dialog.
     */
    private IabHelper mIabHelper = null;
    /**
     * Created in onPostExecute, so it is null until loading ends; the lesson click listener checks
     * for that.
     */
    private PmqRemoteApiHelper mPmqHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainmenu);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mListView = (ListView) findViewById(R.id.list_lessons);
        // Row clicks open lessons or unlock dialogs.
        mListView.setOnItemClickListener(new LessonClickListener());

        mButtonStats = findViewById(R.id.btn_stat_list);
        mButtonFixing = findViewById(R.id.btn_fixing);
        mButtonInfo = findViewById(R.id.btn_info);
        
        mButtonInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Create an intent to start the Information page activity
		        Intent intent = new Intent(MainMenuActivity.this, GameInfoActivity.class);
		        startActivity(intent);
			}
		});

        // One listener serves both bottom buttons and tells them apart by view identity.
        final NavigationClickListener clickListener = new NavigationClickListener();
        mButtonFixing.setOnClickListener(clickListener);
        mButtonStats.setOnClickListener(clickListener);
        // The typeface is applied only when the fixing view is a Button, and the stats view is
        // then cast to Button as well.
        if (mButtonFixing instanceof Button) {
            final Typeface font = getFont(this, "amatic.ttf");
            ((Button) mButtonFixing).setTypeface(font);
            ((Button) mButtonStats).setTypeface(font);
        }

        boolean enableAds = false;
        // Reads the "adverts" flag from the manifest metadata; if the metadata or key is missing,
        // the exception is swallowed and the banner is left as it is.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            enableAds = (Boolean) ai.metaData.get("adverts");
            if (!enableAds) {
                hideBanner();
            }
        } catch (Exception e) {
        }

        // The activity-private preferences must be set before the task's onPostExecute reads
        // scores and the unlock flag from them.
        mPreferences = getPreferences(MODE_PRIVATE);
        if (mPreferences.getBoolean(GAME_UNLOCKED, false)) {
            hideBanner();
        }

        // The list stays hidden until the task finishes and installs an adapter.
        new LoadGameDefinitionTask().execute();

        // Requests microphone and storage access with request code 1; this class does not handle
        // the result.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh player is created on the first resume and after onStop has released it; the
        // speaker buttons use it only while the activity is visible.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // Redraws the rows after returning from a game, so scores saved by
        // saveScoreIfBetterThanCurrent show up.
        ListAdapter a = mListView.getAdapter();
        if (a != null && a instanceof LessonsListAdapter) {
            ((LessonsListAdapter) a).notifyDataSetChanged();
        }
        if (a != null && a instanceof LessonsTopListAdapter) {
            ((LessonsTopListAdapter) a).notifyDataSetChanged();
        }

        // On the first resume this can run before the XML has finished loading; onPostExecute
        // hides the buttons again when statistics are disabled.
        if (GameDefinition.getInstance().statisticsEnabled) {

            final StatisticsDbAdapter dbAdapter = new StatisticsDbAdapter(this);
            // Each button is shown only when the statistics database has matching data; INVISIBLE
            // keeps its layout space.
            mButtonFixing.setVisibility(dbAdapter.haveFailedAnswers() ? View.VISIBLE : View.INVISIBLE);
            mButtonStats.setVisibility(dbAdapter.haveSomeTestResults() ? View.VISIBLE : View.INVISIBLE);

            // The adapter is opened only for these two queries on each resume.
            dbAdapter.close();

            // Hide whole bottom panel if no buttons are visible, show it again once one is
            final View v = findViewById(R.id.bottompanel);
            if (v != null) {
                // With both buttons INVISIBLE the panel becomes GONE; if either is VISIBLE the
                // panel is shown again.
                v.setVisibility(mButtonFixing.getVisibility() == View.INVISIBLE && mButtonStats.getVisibility() == View.INVISIBLE
                        ? View.GONE : View.VISIBLE);
            }

        } else {
            mButtonFixing.setVisibility(View.GONE);
            mButtonStats.setVisibility(View.GONE);

            // Hide whole bottom panel if no buttons are visible
            final View v = findViewById(R.id.bottompanel);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        // Undoes the GONE set in onStop.
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the user whether to buy the unlock; the lesson click listener shows it only when
     * mIabHelper exists.
     */
    public void showGoogleUnlockDialog() {
        AlertDialog d = new AlertDialog.Builder(this).create();
        d.setTitle(R.string.buy_lessons_title);
        d.setMessage(getString(R.string.buy_lessons));
        d.setIcon(R.drawable.ic_launcher);
        d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoGooglePlay();
            }
        });
        // A null listener means "no" only dismisses the dialog.
        d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);

        d.show();
    }

    /**
     * Starts the billing purchase for mProductGameUnlock with request code 0. The result returns
     * through onActivityResult into mPurchaseFinishedListener. Any exception, including a busy
     * helper, shows the cannot-buy dialog instead.
     */
    public void gotoGooglePlay() {
        try {
            mIabHelper.launchPurchaseFlow(this, mProductGameUnlock, 0, mPurchaseFinishedListener, "");
        } catch (IabHelper.IabAsyncInProgressException e1) {
            Log.i(TAG, "Can't purchase on this device: " + e1.getMessage());
            showCantUnlockDialog();
        } catch (Exception e1) {
            Log.i(TAG, "Problem with purchase: " + e1.getMessage());
            showCantUnlockDialog();
        }
    }

    /**
     * Plain error dialog with a single acknowledge button.
     */
    public void showCantUnlockDialog() {
        AlertDialog d = new AlertDialog.Builder(this).create();
        d.setTitle(R.string.error);
        d.setMessage(getString(R.string.cant_buy));
        d.setIcon(R.drawable.ic_launcher);
        d.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener) null);

        d.show();
    }
    
    /**
     * Shown when the regime is FORBIDDEN; dismissing it by any means finishes the activity.
     */
    public void showForbiddenDialog() {
        AlertDialog d = new AlertDialog.Builder(this).create();
        d.setTitle(R.string.error);
        d.setMessage(getString(R.string.forbidden));
        d.setIcon(R.drawable.ic_launcher);
        d.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener) null);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
	            // Close activity
	            MainMenuActivity.this.finish();
			}
		});

        d.show();
    }

    /**
     * Releases the player so the next onResume builds a fresh one, and hides the list until the
     * screen is visible again.
     */
    @Override
    protected void onStop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mListView.setVisibility(View.GONE);
        super.onStop();
    }

    /**
     * Disposing while a billing operation is still running throws; that case is only logged, and
     * both helpers are dropped either way.
     */
    @Override
    protected void onDestroy() {
        if (mIabHelper != null) {
            try {
                mIabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.e(TAG, "Error disposing mIabHelper: " + e.getMessage());
            }
        }
        mIabHelper = null;
        mPmqHelper = null;
        super.onDestroy();
    }

    /**
     * Stats opens StatListActivity and any other view opens GameActivity; both intents carry
     * fixing_mode set to true.
     */
    private final class NavigationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Class<?> c;
            if (v == mButtonStats) {
                c = StatListActivity.class;
            } else {
                c = GameActivity.class;
            }
            Intent intent = new Intent(MainMenuActivity.this, c);
            intent.putExtra("fixing_mode", true);
            startActivity(intent);
        }
    }

    /**
     * The billing helper gets the first look at every result. super is called only when a helper
     * exists and declines the result; with no helper, only the log line runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + responseCode + "," + intent);
        if (mIabHelper != null && !mIabHelper.handleActivityResult(requestCode, responseCode, intent)) {
            super.onActivityResult(requestCode, responseCode, intent);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Purchase callback: a failure is logged and ignored. A success whose SKU matches the unlock
     * product unlocks the game, and the mGameUnlocked check prevents a repeated toast and
     * preference write.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            } else {
                Log.i(TAG, "Purchase completed");
                Log.i(TAG, "Item purchased is: " + purchase.getSku());
            }

            if (!mGameUnlocked && purchase.getSku().equals(mProductGameUnlock)) {
                unlockTheGame();
            }
        }
    };
    /**
     * Runs after a successful billing setup; an unlock bought earlier is found in the inventory
     * and applied without a new purchase.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.d(TAG, "Error querying inventory: " + result);
                return;
            }

            // Do we have the "game unlock" product?
            if (!mGameUnlocked && inventory.hasPurchase(mProductGameUnlock)) {
                unlockTheGame();
            }
        }
    };

    /**
     * Loads game definition from XML file.
     */
    class LoadGameDefinitionTask extends AsyncTask<Void, Double, Void> {
        /**
         * Hides the list while the XML loads behind the splash screen.
         */
        @Override
        protected void onPreExecute() {
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.i(TAG, "Loading game XML");
                GameDefinition.getInstance()
                        .loadFromXml(getResources().openRawResource(R.raw.game_definition), this);
                Log.i(TAG, "Game XML loaded OK");
            } catch (Exception e) {
                Log.e(TAG, "Cannot load game XML definition!", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            // Default key, replaced when GameSpecificSetup loads.
            String base64EncodedPublicKey = "dummy-key";
            // DEMO is the regime used when no setup class is found.
            mGameRegime = GameRegime.DEMO;

            // A successful licence validation unlocks the game by the same path as a purchase.
            mPmqHelper = new PmqRemoteApiHelper(MainMenuActivity.this, String.valueOf(GameDefinition.getInstance().getGameId()), R.drawable.ic_launcher, new PmqRemoteApiListener() {

                @Override
                public void onLicenseValidationSuccess() {
                    unlockTheGame();
                }
            });

            try {
                // Load GameSpecific setup
                Class<?> gameSetupClass = Class.forName(getPackageName() + ".GameSpecificSetup");
                GameSpecificSetupBase gameSpecificSetup = (GameSpecificSetupBase) gameSetupClass.newInstance();

                base64EncodedPublicKey = gameSpecificSetup.getBase64EncodedPublicKey();
                Log.i(TAG, "Got public key from " + gameSetupClass.getCanonicalName());
                mProductGameUnlock = gameSpecificSetup.getGameUnlockProductName();
                Log.i(TAG, "Got game-unlock product name: " + mProductGameUnlock);

                mGameRegime = gameSpecificSetup.getGameRegime();

            } catch (Exception ex) {
                Log.e(TAG, "Cannot find valid \"GameSpecificSetup\" class: " + ex.getMessage() + ". Using default values.");
            }
            
            // This branch does not return, so the menu is still built; the dialog's dismiss
            // listener closes the screen.
            if (mGameRegime == GameRegime.FORBIDDEN) {
            	Log.w(TAG, "Game Regime is FORBIDDEN! Quitting");
            	showForbiddenDialog();
            }

            // The promo message is checked only when checkForUpdates returns false.
            if (mGameRegime == GameRegime.PMQ_LICENSING && !mPmqHelper.checkForUpdates()) {
                mPmqHelper.checkForPromoMessage();
            }

            mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();
            // The FULL regime unlocks without writing the preferences flag, so the flag only
            // records purchases and licence validations.
            mGameUnlocked = (mGameRegime == GameRegime.FULL) || mPreferences.getBoolean(GAME_UNLOCKED, false);
            Log.i(TAG, "Game is " + (mGameUnlocked ? "UNLOCKED" : "LOCKED"));

            // Every lesson gets its stored best score, or 0 if none is stored. Only Lesson entries
            // are unlocked here; LessonTop rows rely on the mGameUnlocked checks in the adapter
            // and the click listener.
            for (Lesson l : GameDefinition.getInstance().getLessons()) {
                // Restore scores
                l.score = mPreferences.getInt(SCORE_PREFIX + String.valueOf(l.id), 0);
                // And unlocks
                if (mGameUnlocked) {
                    l.locked = false;
                }
            }

            // Show menu
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
            ((ViewSwitcher) findViewById(R.id.splash_switcher)).showNext();

            // Set up a dynamic list adapter. The list adapter is backed by a
            // custom DTO object
            // that reads the lessons, their levels and their associated icons.
            if (GameDefinition.getInstance().twoLevelMenuEnabled) {
                mListView.setAdapter(new LessonsTopListAdapter(MainMenuActivity.this));
            } else {
                mListView.setAdapter(new LessonsListAdapter(MainMenuActivity.this));
            }

            mListView.setVisibility(View.VISIBLE);

            // Billing or licensing is started only for a locked game; FULL and stored unlocks skip
            // both.
            if (!mGameUnlocked) {

                if (mGameRegime == GameRegime.DEMO) {
                    try {
                        // Try to set up IAB helper
                        mIabHelper = new IabHelper(MainMenuActivity.this, base64EncodedPublicKey);
                        // Setup is asynchronous. On failure the helper is set back to null, so
                        // locked rows then do nothing on click; on success the inventory query may
                        // unlock the game at once.
                        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                            public void onIabSetupFinished(IabResult result) {
                                if (!result.isSuccess()) {
                                    Log.d(TAG, "Problem setting up IAB: " + result);
                                    mIabHelper = null;
                                } else {
                                    try {
                                        // Load products and their prices
                                        mIabHelper.queryInventoryAsync(mGotInventoryListener);
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        Log.e(TAG, "Problem starting queryInventoryAsync", e);
                                    }
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG, "Problem starting IabHelper", e);
                    }
                } else  if (mGameRegime == GameRegime.PMQ_LICENSING) {
                    mPmqHelper.showLicenseDialog();
                }
            }

            // Repeats the onResume hiding, because the first onResume may have run before
            // statisticsEnabled was loaded.
            if (!GameDefinition.getInstance().statisticsEnabled) {
                mButtonFixing.setVisibility(View.GONE);
                mButtonStats.setVisibility(View.GONE);

                // Hide whole bottom panel if no buttons are visible
                final View v = findViewById(R.id.bottompanel);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Called by the loader on the background thread; publishProgress hands the value to
         * onProgressUpdate on the UI thread.
         */
        public void moveProgress(double progress) {
            publishProgress(progress);
        }

        /**
         * Sets the level of the splash progress image from the reported value.
         */
        @Override
        protected void onProgressUpdate(Double... values) {
            ((ImageView) findViewById(R.id.loading_progress)).setImageLevel((int) values[0].doubleValue() * 100);

        }
    }

    /**
     * The click position indexes lesson tops or lessons, in line with the adapter. A locked row
     * under PMQ licensing shows the licence dialog; otherwise the purchase dialog appears only if
     * the billing helper exists, and if neither applies nothing happens.
     */
    private final class LessonClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (GameDefinition.getInstance().twoLevelMenuEnabled) {
                LessonTop l = GameDefinition.getInstance().getLessonTop(position);
                if (l.locked && !mGameUnlocked) {
                    if (mPmqHelper != null && mGameRegime == GameRegime.PMQ_LICENSING) {
                        mPmqHelper.showLicenseDialog();
                    } else if (mIabHelper != null) {
                        showGoogleUnlockDialog();
                    }
                } else {
                    // Create an intent to start the lesson activity
                    Intent newIntent = new Intent(MainMenuActivity.this, SublessonSelectionActivity.class);
                    newIntent.putExtra(LESSONTOP_IDX, position);
                    startActivity(newIntent);
                }
            } else {

                Lesson l = GameDefinition.getInstance().getLesson(position);
                if (l.locked && !mGameUnlocked) {
                    if (mPmqHelper != null && mGameRegime == GameRegime.PMQ_LICENSING) {
                        mPmqHelper.showLicenseDialog();
                    } else if (mIabHelper != null) {
                        showGoogleUnlockDialog();
                    }
                } else {
                    // Create an intent to start the lesson activity
                    Intent newIntent = new Intent(MainMenuActivity.this, GameSelectionActivity.class);
                    newIntent.putExtra(LESSON_IDX, position);
                    startActivity(newIntent);
                }
            }
        }
    }

    /**
     * Rows come straight from GameDefinition's lesson list; the status icons are decoded once per
     * adapter and reused for every row.
     */
    private final class LessonsListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final AssetManager mAM;
        private final Resources mResources;
        private final Bitmap mScore0Icon;
        private final Bitmap mScore1Icon;
        private final Bitmap mScore2Icon;
        private final Bitmap mScore3Icon;
        private final Bitmap mLockedIcon;

        public LessonsListAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
            mScore0Icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_0star);
            mScore1Icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_1star);
            mScore2Icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_2star);
            mScore3Icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_3star);
            mLockedIcon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_locked);
            mResources = c.getResources();
            mAM = c.getAssets();

            // prepare font
            mFont = getFont(c, FONT_LONDRINA);
        }

        @Override
        public int getCount() {
            return GameDefinition.getInstance().getLessonCount();
        }

        @Override
        public Object getItem(int position) {
            return GameDefinition.getInstance().getLesson(position);
        }

        @Override
        public long getItemId(int position) {
            return GameDefinition.getInstance().getLesson(position).id;
        }

        /**
         * Recycles rows through a ViewHolder stored as the view tag; the typeface is set only when
         * a row is first inflated, and every other field is rebound on each call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_game, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.lesson_name);
                if (mFont != null) {
                    holder.name.setTypeface(mFont);
                }
                holder.image = ((ImageView) convertView.findViewById(R.id.lesson_image));
                holder.speaker = ((ImageView) convertView.findViewById(R.id.lesson_speak));
                holder.status = ((ImageView) convertView.findViewById(R.id.lesson_status));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Lesson l = GameDefinition.getInstance().getLesson(position);
            // Speaker visibility and its listener are set for every row, a recycled one too.
            if (StringUtils.IsNullOrEmpty(l.sound)) {
                holder.speaker.setVisibility(View.GONE);
            } else {
                holder.speaker.setVisibility(View.VISIBLE);
                holder.speaker.setOnClickListener(mOnSpeakerClickListener);
            }

            if (l.menuLev2) {
                // Second level menu items have no status
                holder.status.setVisibility(View.INVISIBLE);
            } else {
                // Lesson status
                holder.status.setVisibility(View.VISIBLE);
                // Scores 0, 1 and 2 pick the matching icon and any other value shows three stars,
                // so a score of 5 shows three stars; the lock icon wins only while the game is
                // locked.
                holder.status.setImageBitmap(
                        l.locked && !mGameUnlocked ? mLockedIcon :
                                (l.score == 0 ? mScore0Icon :
                                (l.score == 1 ? mScore1Icon :
                                (l.score == 2 ? mScore2Icon : mScore3Icon))));
            }

            // Name
            holder.name.setText((mIdentifyMode ? l.name : l.description).toUpperCase(Locale.getDefault()));
            // Picture
            try (InputStream is = mAM.open(l.picture)) {

                // Each bind decodes the picture from assets again, and the stream closes after the
                // drawable is built.
                final Drawable d = new BitmapDrawable(mResources, is);
                holder.image.setImageDrawable(d);

            } catch (IOException e) {
                // A missing or unreadable asset shows the missing-picture resource instead.
                holder.image.setImageResource(R.drawable.missing_square);
            }

            return convertView;
        }

        /**
         * One listener serves all rows. It finds the row from the speaker's parent view, so the
         * speaker must sit directly inside the row layout.
         */
        private final View.OnClickListener mOnSpeakerClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = mListView.getPositionForView((View) v.getParent());
                try {
                    // reset lets a new data source be set even while an earlier sound is still
                    // playing.
                    mMediaPlayer.reset();
                    // The descriptor is closed whether playback starts or not.
                    try (AssetFileDescriptor afd = getAssets().openFd(GameDefinition.getInstance().getLesson(position).sound)) {
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }

                } catch (IOException e) {
                    // That's OK, the sound just failed
                }
            }
        };

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView name;
            ImageView image;
            ImageView speaker;
            ImageView status;
        }
    }

    /**
     * Same row scheme as LessonsListAdapter, but over the lesson tops. Names always use l.name,
     * whatever the identify mode, and second-level entries show only a lock icon.
     */
    private final class LessonsTopListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final AssetManager mAM;
        private final Resources mResources;
        private final Bitmap mScore0Icon;
        private final Bitmap mScore1Icon;
        private final Bitmap mScore2Icon;
        private final Bitmap mScore3Icon;
        private final Bitmap mLockedIcon;

        public LessonsTopListAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
            mScore0Icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_0star);
            mScore1Icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_1star);
            mScore2Icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_2star);
            mScore3Icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_3star);
            mLockedIcon = BitmapFactory.decodeResource(c.getResources(), R.drawable.status_locked);
            mResources = c.getResources();
            mAM = c.getAssets();

            // prepare font
            mFont = getFont(c, FONT_LONDRINA);
        }

        @Override
        public int getCount() {
            return GameDefinition.getInstance().getLessonTopCount();
        }

        @Override
        public Object getItem(int position) {
            return GameDefinition.getInstance().getLessonTop(position);
        }

        @Override
        public long getItemId(int position) {
            return GameDefinition.getInstance().getLessonTop(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewTopHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_gametop, null);
                holder = new ViewTopHolder();
                holder.name = (TextView) convertView.findViewById(R.id.lesson_name);

                if (mFont != null) {
                    holder.name.setTypeface(mFont);
                }
                holder.image = ((ImageView) convertView.findViewById(R.id.lesson_image));
                holder.speaker = ((ImageView) convertView.findViewById(R.id.lesson_speak));
                holder.status = ((ImageView) convertView.findViewById(R.id.lesson_status));

                convertView.setTag(holder);
            } else {
                holder = (ViewTopHolder) convertView.getTag();
            }

            LessonTop l = GameDefinition.getInstance().getLessonTop(position);
            // Speaker visibility and its listener are set on every bind, so a recycled row does
            // not keep a stale speaker.
            if (StringUtils.IsNullOrEmpty(l.sound)) {
                holder.speaker.setVisibility(View.GONE);
            } else {
                holder.speaker.setVisibility(View.VISIBLE);
                holder.speaker.setOnClickListener(mOnSpeakerClickListener);
            }

            if (l.menuLev2) {
                // Second level menu items only show the locked status
                if (l.locked && !mGameUnlocked) {
                    // The lock icon is set again on each bind, because a recycled row may hold a
                    // score icon.
                    holder.status.setImageBitmap(mLockedIcon);
                    holder.status.setVisibility(View.VISIBLE);
                } else {
                    holder.status.setVisibility(View.INVISIBLE);
                }
            } else {
                // Lesson status
                holder.status.setImageBitmap(
                        l.locked && !mGameUnlocked ? mLockedIcon :
                                (l.score == 0 ? mScore0Icon :
                                (l.score == 1 ? mScore1Icon :
                                (l.score == 2 ? mScore2Icon : mScore3Icon))));
            }

            // Name
            holder.name.setText(l.name.toUpperCase(Locale.getDefault()));
            // Picture
            try {
                // A null or blank picture path skips loading entirely and shows no picture, not
                // the missing-picture icon.
                if (l.picture != null && !"".equals(l.picture.trim())) {

                    try (InputStream is = mAM.open(l.picture)) {
                        // Decoded on every bind; the stream closes when the try block ends.
                        final Drawable d = new BitmapDrawable(mResources, is);
                        holder.image.setImageDrawable(d);
                    }

                } else {
                    // Clears any picture left over from a recycled row.
                    holder.image.setImageDrawable(null);
                }
            } catch (IOException e) {
                // An asset that cannot be opened shows the missing-picture resource.
                holder.image.setImageResource(R.drawable.missing_square);
            }

            return convertView;
        }

        /**
         * Like the lesson speaker listener, but it reads the sound path from the lesson top at the
         * row position.
         */
        private final View.OnClickListener mOnSpeakerClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = mListView.getPositionForView((View) v.getParent());
                try {
                    mMediaPlayer.reset();
                    // The asset descriptor is closed whether or not playback starts.
                    try (AssetFileDescriptor afd = getAssets().openFd(GameDefinition.getInstance().getLessonTop(position).sound)) {
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }

                } catch (IOException e) {
                    // That's OK, the sound just failed
                }
            }
        };

        /**
         * Per-row view cache for the two-level menu layout.
         */
        class ViewTopHolder {
            TextView name;
            ImageView image;
            ImageView speaker;
            ImageView status;
        }
    }

    /**
     * Saves score for lesson at index <em>lessonIndex</em> but only if achieved
     * <em>score</em> is bigger than current lesson score
     */
    public static void saveScoreIfBetterThanCurrent(int lessonTopIndex, int lessonIndex, int score) {
        // lessonTopIndex is used only in two-level mode, where it selects the top entry that
        // lessonIndex is counted within. Only a strictly higher score is stored: a current score
        // of 1 and a new score of 2 writes 2, while a new score of 1 writes nothing. mPreferences
        // must already be set by onCreate, and commit writes synchronously.
        Lesson l;
        if (GameDefinition.getInstance().twoLevelMenuEnabled) {
            l = GameDefinition.getInstance().getLessonTop(lessonTopIndex).getLesson(lessonIndex);
        } else {
            l = GameDefinition.getInstance().getLesson(lessonIndex);
        }
        if (score > l.score) {
            l.score = score;
            mPreferences.edit().putInt(SCORE_PREFIX + String.valueOf(l.id), score).commit();
        }
    }

    /**
     * Volume keys always change the music stream, the one the lesson sounds use, even when nothing
     * is playing; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Convenient method to get custom font
     * 
     * @param f
     *            - the font to use
     * @return initialized font
     */
    protected static Typeface getFont(Context c, String f) {
        // Loads a new Typeface from assets on every call; nothing is cached here.
        return Typeface.createFromAsset(c.getAssets(), f);
    }

    /**
     * Unlocks the game
     */
    private void unlockTheGame() {
        // Stores the unlock flag, unlocks every lesson and lesson top in GameDefinition and
        // redraws the list. Purchase, inventory and licence callbacks all reach it, and the first
        // two skip it when mGameUnlocked is already set.
        Log.i(TAG, "Unlocking the game...");
        Toast.makeText(MainMenuActivity.this, getString(R.string.lessons_unlocked), Toast.LENGTH_LONG).show();
        mPreferences.edit().putBoolean(GAME_UNLOCKED, true).commit();
        mGameUnlocked = true;
        for (Lesson l : GameDefinition.getInstance().getLessons()) {
            l.locked = false;
        }
        for (LessonTop l : GameDefinition.getInstance().getLessonsTop()) {
            l.locked = false;
        }

        hideBanner();

        // refresh list
        ListAdapter a = mListView.getAdapter();
        // Only the installed adapter type is notified, so the lock icons disappear without
        // recreating it.
        if (a != null && a instanceof LessonsListAdapter) {
            ((LessonsListAdapter) a).notifyDataSetChanged();
        }
        if (a != null && a instanceof LessonsTopListAdapter) {
            ((LessonsTopListAdapter) a).notifyDataSetChanged();
        }

    }

    /**
     * Hides the banner. Does nothing.
     */
    private void hideBanner() {
    }

}
