/*
 * Walks the lesson screen from the launched menu: the buttons each lesson offers, the volume and
 * back keys, the sound toggle, the game start after a button's animation, the theory page, and the
 * back path in the two-level menu. Screens are reached through Host.tapRow and Host.tapAndFollow,
 * and what they show is read as the texts of the visible text views, buttons included, in layout
 * order.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import cz.dorvaria.game.controls.CheckableImageView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameSelectionActivityTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	/** Each open lesson offers its own games; back and volume keys. */
	@org.junit.Test
	public void eachLessonOffersItsGames() throws Exception {
		Activity menu = Host.launch();
		Activity colours = Host.tapRow(menu, R.id.list_lessons, 0);
		// The lesson name comes first, then the game buttons, then "?" for the lesson's theory.
		assertEquals(Arrays.asList("Barvy", "Listing", "Pronunciation", "Pronunciation 2", "Identify", "Pexeso", "?"), Host.shownTexts(colours));
		// Row 1 has irregular verbs, so the past-tense variants of identify and pexeso appear as
		// well.
		assertEquals(Arrays.asList("Nepravidelná slovesa", "Listing", "Pronunciation", "Pronunciation 2", "Identify",
				"Identify, past tense", "Pexeso", "Pexeso, past tense"), Host.shownTexts(Host.tapRow(menu, R.id.list_lessons, 1)));
		// Row 2 offers only listing and pronunciation, and no "?".
		assertEquals(Arrays.asList("Věty", "Listing", "Pronunciation"), Host.shownTexts(Host.tapRow(menu, R.id.list_lessons, 2)));

		AudioManager audio = (AudioManager) colours.getSystemService(Context.AUDIO_SERVICE);
		// Each key moves the music stream one step, 3 to 4 and back to 3, and onKeyDown reports it
		// handled.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		assertTrue(colours.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(colours.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		colours.onBackPressed();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(colours).getNextStartedActivity().getComponent().getClassName());
	}

	/** The sound toggle shows and sets the invitations; a game starts when its button's animation ends. */
	@org.junit.Test
	public void soundToggleAndGameStart() throws Exception {
		// Recording starts before launch so every sound given to a MediaPlayer from here on is
		// noted.
		List<DataSource> sounds = Host.recordSounds();
		Activity selection = Host.tapRow(Host.launch(), R.id.list_lessons, 0);
		CheckableImageView toggle = selection.findViewById(R.id.sound_on_off);
		assertTrue(toggle.isChecked());
		// getCurrent gives the drawable that the view's state selects when the drawable holds
		// several, here sound_on for the checked state.
		assertEquals(R.drawable.sound_on, Host.resourceOf(toggle.getDrawable().getCurrent()));

		toggle.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(GameAbstractActivity.invitationsEnabled);
		assertEquals(R.drawable.sound_off, Host.resourceOf(toggle.getDrawable().getCurrent()));
		// Tapping the toggle starts no activity.
		assertNull(shadowOf(selection).peekNextStartedActivity());

		selection.findViewById(R.id.btn_game_listing).performClick();
		// Nothing starts at the tap itself; the game starts only when the button's animation has
		// ended.
		assertNull(shadowOf(selection).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity listing = Host.follow(selection);
		assertTrue(listing instanceof ListingActivity);
		// With invitations off, the listing's invitation is never handed to a player.
		assertFalse(sounds.contains(Host.sound(listing, R.raw.invitation_listing)));

		listing.onBackPressed();
		toggle = Host.follow(listing).findViewById(R.id.sound_on_off);
		// invitationsEnabled is static, so a new selection screen still shows the toggle as off.
		assertFalse(toggle.isChecked());
	}

	/** `?` shows the lesson's theory; back returns to the lesson's games. */
	@org.junit.Test
	public void theory() throws Exception {
		Activity theory = Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, 0), R.id.help_questionmark);
		WebView web = theory.findViewById(R.id.webview);
		// The expected page is built with the same font size the activity reads from the dimension
		// resource.
		String html = GameDefinition.getInstance().getLesson(0).getTheoryHtml(theory.getResources().getDimensionPixelSize(R.dimen.fontsize_webview));
		assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(html.contains("přídavná jména"));
		theory.onBackPressed();
		// Back from theory opens the same lesson, whose name "Barvy" is the first text.
		assertEquals("Barvy", Host.shownTexts(Host.follow(theory)).get(0));
	}

	/** Pexeso needs ten cards; without a pronunciation mode there are no pronunciation games. */
	@org.junit.Test
	public void gamesNeedTenCardsAndAPronunciationMode() throws Exception {
		Host.useDefinition("/cz/dorvaria/game/two_level_games.xml");
		Activity menu = Host.launch();
		// The first tap opens top lesson 0, the second its first sublesson.
		Activity nine = Host.tapRow(Host.tapRow(menu, R.id.list_lessons, 0), R.id.list_sublessons, 0);
		// The definition has no pronunciation mode, and nine cards give no pexeso.
		assertEquals(Arrays.asList("Devet", "Listing", "Identify"), Host.shownTexts(nine));
		Activity ten = Host.tapRow(Host.tapRow(menu, R.id.list_lessons, 1), R.id.list_sublessons, 0);
		// Ten cards add pexeso, and this lesson also shows "?".
		assertEquals(Arrays.asList("Deset", "Listing", "Identify", "Pexeso", "?"), Host.shownTexts(ten));
	}

	/** Back from theory and each listing returns to the same lesson of the two-level menu. */
	@org.junit.Test
	public void backKeepsTheTopLesson() throws Exception {
		Host.useDefinition("/cz/dorvaria/game/two_level_games.xml");
		Activity top = Host.tapRow(Host.launch(), R.id.list_lessons, 1);
		// Each pair is a sublesson row of top lesson 1 and the button tapped there.
		int[][] lessonsAndButtons = { { 0, R.id.help_questionmark }, { 0, R.id.btn_game_listing }, { 1, R.id.btn_game_listing },
				{ 2, R.id.btn_game_listing } };
		for (int[] lessonAndButton : lessonsAndButtons) {
			Activity game = Host.tapAndFollow(Host.tapRow(top, R.id.list_sublessons, lessonAndButton[0]), lessonAndButton[1]);
			game.onBackPressed();
			Intent back = shadowOf(game).peekNextStartedActivity();
			// The back intent carries both indexes, so the lesson screen opened from it shows the
			// same sublesson.
			assertEquals(game.getClass().getSimpleName(), 1, back.getIntExtra("lessontop_idx", -1));
			assertEquals(lessonAndButton[0], back.getIntExtra("lesson_idx", -1));
			String name = GameDefinition.getInstance().getLessonTop(1).getLesson(lessonAndButton[0]).name;
			assertEquals(name, Host.shownTexts(Host.follow(game)).get(0));
		}
	}
}
