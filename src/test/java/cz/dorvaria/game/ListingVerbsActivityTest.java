/*
 * Checks the irregular verbs lesson, the second menu row. Each page shows three English forms with
 * phonetics and two Czech forms, a swapper shows example sentences, and the arrows step through
 * the verbs with wrap-around. Expected sounds are built by sounds() from raw ids or asset paths
 * and compared in order with what Host.recordSounds collected.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ViewSwitcher;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Speaker.class)
public class ListingVerbsActivityTest {
	private List<DataSource> sounds;

	@Before
	public void setUp() {
		Host.reset();
		Host.Speaker.played = 0;
		sounds = Host.recordSounds();
	}

	/** The three forms from the first verb on, their sounds, the examples page; back. */
	@org.junit.Test
	public void verbs() throws Exception {
		Activity listing = Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, 1), R.id.btn_game_listing);
		assertEquals(Arrays.asList("Nepravidelná slovesa", "Back", "Next", "go [ɡəʊ]", "went [went]", "gone [ɡɒn]", "jít", "šel", "1/2"),
				Host.shownTexts(listing));
		idle();
		// At start the invitation plays, then the three English forms in order, tone_03 to
		// tone_05.
		assertEquals(sounds(listing, R.raw.invitation_listing, "snd/tone_03.wav", "snd/tone_04.wav", "snd/tone_05.wav"), sounds);

		sounds.clear();
		swap(listing);
		assertEquals(Arrays.asList("I go home.", "I went home.", "I have gone home.", "2/2"), Host.shownTexts(listing).subList(3, 7));
		swap(listing);
		assertEquals(Arrays.asList("go [ɡəʊ]", "went [went]", "gone [ɡɒn]", "jít", "šel", "1/2"), Host.shownTexts(listing).subList(3, 9));
		// Swapping there and back gives the examples' tone_06 to 08 and the forms' tone_03 to 05;
		// the two taps then add tone_01 and tone_04.
		tap(listing, R.id.text_cs_simple);
		tap(listing, R.id.text_en_past);
		assertEquals(sounds(listing, "snd/tone_06.wav", "snd/tone_07.wav", "snd/tone_08.wav", "snd/tone_03.wav", "snd/tone_04.wav",
				"snd/tone_05.wav", "snd/tone_01.wav", "snd/tone_04.wav"), sounds);

		// Back from the first verb reaches buy, whose past and participle are both bought; next
		// from there returns to go.
		tap(listing, R.id.bigarrow_prev);
		assertEquals(Arrays.asList("buy [baɪ]", "bought [bɔːt]", "bought [bɔːt]", "koupit", "koupil"), Host.shownTexts(listing).subList(3, 8));
		tap(listing, R.id.bigarrow_next);
		assertEquals("go [ɡəʊ]", Host.shownTexts(listing).get(3));

		ListingActivityTest.assertBackToSelection(listing, 1);
	}

	/** With pronunciation: after the three forms it records, says them again, plays back 5 s. */
	@org.junit.Test
	public void verbPronunciation() throws Exception {
		ListingActivityTest.grantRecording();
		Activity listing = Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, 1), R.id.btn_game_pronounce);
		assertEquals(Arrays.asList("Nepravidelná slovesa", "Back", "Next", "go [ɡəʊ]", "went [went]", "gone [ɡɒn]", "jít", "šel", "Record"),
				Host.shownTexts(listing));
		assertEquals(ListingActivityTest.RECORD_CYCLE, Host.recordCycle(listing));
		assertEquals(220500, Host.Speaker.played); // 5 s at 44.1 kHz
		// In pronunciation the three forms sound once before the recording and once more after it,
		// following the invitation.
		assertEquals(sounds(listing, R.raw.invitation_pronounce, "snd/tone_03.wav", "snd/tone_04.wav", "snd/tone_05.wav",
				"snd/tone_03.wav", "snd/tone_04.wav", "snd/tone_05.wav"), sounds);
		ListingActivityTest.assertFailingMicrophoneEndsTheCycle(listing);
	}

	/**
	 * Each name goes to Host.sound unchanged, an Integer raw id or an asset path, so both kinds
	 * can be mixed in one call.
	 */
	private static List<DataSource> sounds(Activity a, Object... names) throws Exception {
		DataSource[] list = new DataSource[names.length];
		for (int i = 0; i < names.length; i++) {
			list[i] = Host.sound(a, names[i]);
		}
		return Arrays.asList(list);
	}

	private static void idle() {
		// Two seconds of main-looper time; a page's three form sounds are expected to have played
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Taps the swapper; runs the switcher's in-animation as Android does (Robolectric's switcher skips it). */
	private static void swap(Activity a) {
		a.findViewById(R.id.button_swapper).performClick();
		ViewSwitcher switcher = a.findViewById(R.id.switcher_words_examples);
		// The in-animation is started by hand on the view now shown, and idling then runs it to
		// its end before texts are read.
		switcher.getCurrentView().startAnimation(switcher.getInAnimation());
		idle();
	}

	private static void tap(Activity a, int viewId) {
		a.findViewById(viewId).performClick();
		idle();
	}
}
