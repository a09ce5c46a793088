/*
 * Checks the sentence lesson, the third menu row. The listing shows each sentence with its red
 * words, read back from the text's ForegroundColorSpans, under one picture or two of equal width.
 * Pronunciation runs the shared record cycle, playback length and microphone checks from
 * ListingActivityTest.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Speaker.class)
public class ListingLogo2ActivityTest {

	@Before
	public void setUp() {
		Host.reset();
		Host.Speaker.played = 0;
	}

	/** A sentence with its red words under one picture, or two pictures side by side; back. */
	@org.junit.Test
	public void sentences() throws Exception {
		Activity listing = Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, 2), R.id.btn_game_listing);
		ImageView picture = listing.findViewById(R.id.card);
		ImageView picture2 = listing.findViewById(R.id.card2);
		TextView sentence = listing.findViewById(R.id.text1);
		assertEquals(Arrays.asList("Věty", "Back", "Next", "Mám červený míč.", "1/5"), Host.shownTexts(listing));
		assertEquals(Arrays.asList("červený", "míč"), redWords(sentence));
		assertTrue(Host.shows(picture, "pic/sentences/ball_1.png"));
		assertEquals(View.GONE, picture2.getVisibility());

		// Two steps forward from sentence 1 reach sentence 3, the one with a second picture.
		for (int i = 0; i < 2; i++) {
			listing.findViewById(R.id.bigarrow_next).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(Arrays.asList("Tráva je zelená a nebe je modré.", "3/5"), Host.shownTexts(listing).subList(3, 5));
		assertEquals(Arrays.asList("zelená", "modré"), redWords(sentence));
		assertTrue(Host.shows(picture, "pic/sentences/grass_sky_1.png"));
		assertTrue(Host.shows(picture2, "pic/sentences/grass_sky_2.png"));
		assertTrue(picture2.isShown());
		// The second picture is laid out beside the first at the same width.
		assertEquals(picture.getWidth(), picture2.getWidth());

		ListingActivityTest.assertBackToSelection(listing, 2);
	}

	/** With pronunciation: after the sentence's sound it records and plays back 3.5 s. */
	@org.junit.Test
	public void sentencePronunciation() throws Exception {
		ListingActivityTest.grantRecording();
		Activity listing = Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, 2), R.id.btn_game_pronounce);
		// The sentence's playback lasts 3.5 s, longer than a single card's 2.7 s.
		assertEquals(ListingActivityTest.RECORD_CYCLE, Host.recordCycle(listing));
		assertEquals(154350, Host.Speaker.played); // 3.5 s at 44.1 kHz
		ListingActivityTest.assertRecordsAgainAfterLeaving(listing);
		ListingActivityTest.assertFailingMicrophoneEndsTheCycle(listing);
	}

	private static List<String> redWords(TextView view) {
		// The cast needs a styled text; a plain String in the view makes this throw.
		Spanned text = (Spanned) view.getText();
		List<String> words = new ArrayList<String>();
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			// Every span must use the red_text colour; a span of any other colour fails the test
			// instead of being skipped.
			assertEquals(view.getContext().getColor(R.color.red_text), span.getForegroundColor());
			words.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		}
		return words;
	}
}
