/*
 * Launches the app through Host and checks the main menu from the rows its lists show: lesson
 * names, status icons matched by bitmap, row speakers and their sounds, the path into sublessons
 * and back, the locked lesson's purchase dialog and the info page. Every media player is collected
 * as it is created. Asset file descriptors are turned into strings by their start offset, so a
 * sound the app plays can be compared with an asset the test opens itself. Host.useDefinition
 * swaps in another game definition after Host.reset and before launch.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.test.platform.app.InstrumentationRegistry;

import com.example.android.trivialdrivesample.util.IabHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The main menu, each run from the launcher: lessons with lock and score, the two-level menu,
 * lesson sounds, the locked lesson's purchase, the info page and the volume keys.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuActivityTest {
	/**
	 * A definition on the test class path whose top lessons hold lesson lists, giving the
	 * two-level menu.
	 */
	private static final String TWO_LEVEL = "/cz/dorvaria/game/two_level_definition.xml";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every player created in the current test, oldest first; playing() searches it from the end.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		Host.reset();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// a sound opened from the assets is known by its place in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
	}

	private static void tap(ListView list, int row) {
		// The click goes to the list's item listener without touch events, and idling runs what
		// that posts, such as starting the next activity.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> rows(ListView list, int textId) {
		List<String> names = new ArrayList<String>();
		// Only rows laid out as children are read, so on a long list these are just the visible
		// rows.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return names;
	}

	/** The status icon of a row: the name of the drawable it shows, or "none". */
	private static String status(ListView list, int row) {
		ImageView v = list.getChildAt(row).findViewById(R.id.lesson_status);
		// A hidden icon and a visible one without a drawable both count as none.
		if (v.getVisibility() != View.VISIBLE || v.getDrawable() == null) {
			return "none";
		}
		Bitmap shown = ((BitmapDrawable) v.getDrawable()).getBitmap();
		for (int res : new int[] { R.drawable.status_locked, R.drawable.status_0star, R.drawable.status_1star, R.drawable.status_2star, R.drawable.status_3star }) {
			// The shown bitmap is compared pixel by pixel with each status resource decoded again;
			// the first equal one names the status.
			if (shown.sameAs(BitmapFactory.decodeResource(v.getResources(), res))) {
				return v.getResources().getResourceEntryName(res);
			}
		}
		// other means an icon is shown that matches none of the five status pictures.
		return "other";
	}

	/** The sound of the newest player that plays now. */
	private DataSource playing() {
		// Searching from the newest player means the sound started last wins, even if an older
		// player still plays.
		for (int i = players.size() - 1; i >= 0; i--) {
			if (players.get(i).getState() == ShadowMediaPlayer.State.STARTED) {
				return players.get(i).getDataSource();
			}
		}
		return null;
	}

	private DataSource asset(String path) throws Exception {
		try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
			// Builds the source from the same offset string the transform gives for the app's file
			// descriptor, so both are equal when they name the same asset.
			return DataSource.toDataSource("asset at " + afd.getStartOffset());
		}
	}

	private static ListView lessons(Activity menu) {
		return menu.findViewById(R.id.list_lessons);
	}

	@org.junit.Test
	public void menuShowsLessonsWithLockAndSavedScore() throws Exception {
		Activity menu = Host.launch();
		// The splash switcher already shows its second child when launch returns.
		assertEquals(1, ((ViewSwitcher) menu.findViewById(R.id.splash_switcher)).getDisplayedChild());
		ListView list = lessons(menu);
		assertEquals(Arrays.asList("COLOURS", "IRREGULAR VERBS", "SENTENCES", "SHAPES"), rows(list, R.id.lesson_name));
		// Row 1 starts at zero stars and row 3 is locked; with no stored test, the bottom panel
		// stays gone.
		assertEquals("status_0star", status(list, 1));
		assertEquals("status_locked", status(list, 3));
		assertEquals(View.GONE, menu.findViewById(R.id.bottompanel).getVisibility());

		// a test stored while the menu was away shows the panel with the stats button on its return
		new StatisticsDbAdapter(app).storeTestResults(Arrays.asList(new UserAnswer("red", "červená", 900)), 1, 0, 900, false);
		// Pause then resume makes the menu read the stored results again, so the panel and its
		// stats button appear without a restart.
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		android.callActivityOnPause(menu);
		android.callActivityOnResume(menu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.bottompanel).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_stat_list).getVisibility());

		// a score saved by a game shows after a restart
		MainMenuActivity.saveScoreIfBetterThanCurrent(0, 1, 2);
		// The saved score survives Host.reset: after relaunch row 1 shows two stars and row 0
		// keeps zero.
		Host.reset();
		list = lessons(Host.launch());
		assertEquals("status_2star", status(list, 1));
		assertEquals("status_0star", status(list, 0));
	}

	@org.junit.Test
	public void volumeKeysMoveMusicStream() throws Exception {
		Activity menu = Host.launch();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// From 5, one volume-up gives 6 and two volume-downs give 4, so each key moves the music
		// stream by one step.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@org.junit.Test
	public void twoLevelMenu() throws Exception {
		Host.useDefinition(TWO_LEVEL);
		Activity menu = Host.launch();
		ListView list = lessons(menu);
		assertEquals(Arrays.asList("COLOURS", "SHAPES", "VERBS"), rows(list, R.id.lesson_name));
		// SHAPES shows no status icon and VERBS is locked.
		assertEquals("none", status(list, 1));
		assertEquals("status_locked", status(list, 2));

		// Row 1, SHAPES, opens its lesson list rather than a game selection.
		tap(list, 1);
		Activity sub = Host.follow(menu);
		assertTrue(sub instanceof SublessonSelectionActivity);
		ListView subList = sub.findViewById(R.id.list_sublessons);
		assertEquals(Arrays.asList("ROUND SHAPES", "CORNER SHAPES"), rows(subList, R.id.lesson_name));

		tap(subList, 1);
		Activity selection = Host.follow(sub);
		assertTrue(selection instanceof GameSelectionActivity);
		// The second lesson of the second top lesson, so both indexes are 1.
		assertEquals(1, selection.getIntent().getIntExtra(MainMenuActivity.LESSON_IDX, -1));
		assertEquals(1, selection.getIntent().getIntExtra(MainMenuActivity.LESSONTOP_IDX, -1));
		assertTrue(Host.shownTexts(selection).contains("Corner shapes"));

		// Back goes up one level at a time: the selection returns to the same lesson list, and
		// that list returns to the main menu.
		selection.onBackPressed();
		sub = Host.follow(selection);
		assertTrue(sub instanceof SublessonSelectionActivity);
		assertEquals(Arrays.asList("ROUND SHAPES", "CORNER SHAPES"), rows(sub.findViewById(R.id.list_sublessons), R.id.lesson_name));

		sub.onBackPressed();
		menu = Host.follow(sub);
		assertTrue(menu instanceof MainMenuActivity);
		assertEquals(Arrays.asList("COLOURS", "SHAPES", "VERBS"), rows(lessons(menu), R.id.lesson_name));
	}

	@org.junit.Test
	public void speakerPlaysLessonSound() throws Exception {
		ListView list = lessons(Host.launch());
		// No player is started before a speaker is tapped.
		assertNull(playing());
		list.getChildAt(1).findViewById(R.id.lesson_speak).performClick();
		assertEquals(asset("snd/tone_12.wav"), playing());

		// two levels: a top lesson's row, then a row of its lesson list
		Host.reset();
		Host.useDefinition(TWO_LEVEL);
		Activity menu = Host.launch();
		list = lessons(menu);
		// In the two-level menu, row 0's speaker plays the top lesson's sound; inside it, row 1
		// plays its own lesson's sound.
		list.getChildAt(0).findViewById(R.id.lesson_speak).performClick();
		assertEquals(asset("snd/tone_03.wav"), playing());
		tap(list, 0);
		Activity sub = Host.follow(menu);
		((ListView) sub.findViewById(R.id.list_sublessons)).getChildAt(1).findViewById(R.id.lesson_speak).performClick();
		assertEquals(asset("snd/tone_05.wav"), playing());
	}

	/** On lists longer than the screen: a row that scrolling recycles shows its own lesson's speaker. */
	@org.junit.Test
	public void scrolledRowsKeepTheirOwnSpeaker() throws Exception {
		GameDefinition def = GameDefinition.getInstance();
		Host.useDefinition("/cz/dorvaria/game/long_menu_definition.xml");
		// First a long one-level menu, then a long two-level menu and the lesson list of its first
		// top lesson; each lambda maps a list position to the expected sound.
		assertSpeakersWhileScrolling(lessons(Host.launch()), i -> def.getLesson(i).sound);

		Host.reset();
		Host.useDefinition("/cz/dorvaria/game/long_two_level_definition.xml");
		Activity menu = Host.launch();
		assertSpeakersWhileScrolling(lessons(menu), i -> def.getLessonTop(i).sound);
		Activity sub = Host.tapRow(menu, R.id.list_lessons, 0);
		assertSpeakersWhileScrolling(sub.findViewById(R.id.list_sublessons), i -> def.getLessonTop(0).getLesson(i).sound);
	}

	/**
	 * Drags the list with a finger to its end and back to its start; there each shown row has a
	 * speaker exactly when its lesson has a sound, and the speaker plays that sound.
	 */
	private void assertSpeakersWhileScrolling(ListView list, IntFunction<String> soundOf) throws Exception {
		// First the list is dragged to its last row, then back to the first; end is the position
		// that must then be shown at that edge.
		for (int end : new int[] { list.getCount() - 1, 0 }) {
			// To reach the end, the finger moves from 10 px above the bottom to 10 px below the
			// top, and the reverse for the start; with height 800 that is 790 to 10, then 10 to
			// 790.
			float from = end == 0 ? 10 : list.getHeight() - 10, to = list.getHeight() - from;
			long t = SystemClock.uptimeMillis();
			// Eleven events 20 ms apart: a down, nine moves each a tenth of the way, and an up at
			// the target.
			for (int i = 0; i <= 10; i++) {
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 100, from + (to - from) * i / 10, 0));
			}
			// Three seconds let the scroll settle after the finger lifts, before positions are
			// read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(end, end == 0 ? list.getFirstVisiblePosition() : list.getLastVisiblePosition());
			for (int i = 0; i < list.getChildCount(); i++) {
				// Child i holds adapter position first visible plus i, so a recycled row is
				// checked against the lesson it now shows.
				String sound = soundOf.apply(list.getFirstVisiblePosition() + i);
				View speaker = list.getChildAt(i).findViewById(R.id.lesson_speak);
				// The message names the child index when a speaker's visibility and its lesson's
				// sound disagree.
				assertEquals("row " + i, sound != null, speaker.getVisibility() == View.VISIBLE);
				if (sound != null) {
					speaker.performClick();
					assertEquals(asset(sound), playing());
				}
			}
		}
	}

	@org.junit.Test
	public void lockedLessonPurchase() throws Exception {
		Activity menu = Host.launch();
		ListView list = lessons(menu);

		// the billing stand-in answers unpaid: nothing unlocks
		tap(list, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.buy_lessons_title), shadowOf(dialog).getTitle().toString());
		// With no owned product, confirming shows no toast, keeps row 3 locked and leaves
		// soundsEnabled unset.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		assertEquals("status_locked", status(list, 3));
		assertFalse(menu.getPreferences(Context.MODE_PRIVATE).getBoolean("soundsEnabled", false));

		// a purchase the store records unlocks every lesson
		IabHelper.recordOwnedProduct("game_unlock");
		// Once game_unlock is recorded as owned, the same confirm shows lessons_unlocked, sets
		// soundsEnabled and row 3 loses its lock.
		tap(list, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling 100 ms lets the purchase answer reach the menu before the toast is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(app.getString(R.string.lessons_unlocked), ShadowToast.getTextOfLatestToast());
		assertTrue(menu.getPreferences(Context.MODE_PRIVATE).getBoolean("soundsEnabled", false));
		assertEquals("status_0star", status(list, 3));

		// a fresh install: the inventory query at the start restores the unlock
		menu.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
		// Preferences, toasts and Host are cleared and the product is recorded again, so the
		// unlock below can only come from the query run by the new launch.
		ShadowToast.reset();
		Host.reset();
		IabHelper.recordOwnedProduct("game_unlock");
		menu = Host.launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(app.getString(R.string.lessons_unlocked), ShadowToast.getTextOfLatestToast());
		assertTrue(menu.getPreferences(Context.MODE_PRIVATE).getBoolean("soundsEnabled", false));
		assertEquals("status_0star", status(lessons(menu), 3));
	}

	@org.junit.Test
	public void infoPageOpensStoreOrWebPage() throws Exception {
		Activity menu = Host.launch();
		menu.findViewById(R.id.btn_info).performClick();
		Activity info = Host.follow(menu);
		assertTrue(info instanceof GameInfoActivity);
		ListView list = info.findViewById(R.id.list);
		// The info list shows three apps, and row 1 has a decoded picture.
		assertEquals(Arrays.asList("Barvy hrou", "Zvířátka", "Čísla a počty"), rows(list, R.id.name));
		assertNotNull(((BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.image)).getDrawable()).getBitmap());

		// startActivity fails, as on a device, for an intent no activity takes; a store takes the
		// first app's market: page, a browser takes the https pages
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// The colours app resolves both as a market link and as a web page, the animals app only
		// as a web page.
		String market = "market://details?id=";
		String web = "https://play.google.com/store/apps/details?id=";
		resolvable(market + "cz.example.colours");
		resolvable(web + "cz.example.colours");
		resolvable(web + "cz.example.animals");
		tap(list, 0);
		// The colours app's market link is started over its web page.
		Intent opened = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse(market + "cz.example.colours"), opened.getData());
		tap(list, 1);
		// For the animals app only the web page resolves, so that is the one started.
		assertEquals(Uri.parse(web + "cz.example.animals"), shadowOf(info).getNextStartedActivity().getData());
	}

	private void resolvable(String uri) {
		// Registers one viewing activity for exactly this ACTION_VIEW uri; with checkActivities
		// on, only registered uris can be started.
		ResolveInfo taker = new ResolveInfo();
		taker.activityInfo = new ActivityInfo();
		taker.activityInfo.packageName = "viewer";
		taker.activityInfo.name = "viewer.View";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), taker);
	}
}
