/*
 * Drives the pexeso memory game under Robolectric, from the launcher through a lesson row and game
 * button to the score screen. Cards are flipped by clicking their image views and then advancing
 * the main looper's clock, because a flip is an animation that has to finish before the next click
 * counts. setUp records the sound asset behind every media player's data source in `played`, so a
 * test can compare it with a card's sound fields. pairs groups the 20 card views by their Card
 * tag, and play uses those groups to mismatch and then match every pair. Stars are read as the
 * level of the cat drawable on the score screen.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

/** The pexeso game and its past-tense variant, from the launcher to the score screen. */
@RunWith(RobolectricTestRunner.class)
public class PexesoActivityTest {
	/** Asset sounds the media players were given, in order (told apart by their place in the package). */
	private final List<String> played = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Host.reset();
		AssetManager am = RuntimeEnvironment.getApplication().getAssets();
		// The transform below gets only a descriptor and an offset, so the offset is the key; two
		// assets at the same offset would overwrite each other in this map.
		final Map<Long, String> byOffset = new HashMap<Long, String>();
		for (String f : am.list("snd")) {
			try (AssetFileDescriptor afd = am.openFd("snd/" + f)) {
				byOffset.put(afd.getStartOffset(), "snd/" + f);
			}
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// Offsets outside snd are recorded as "other", so every data source still adds exactly
			// one entry to `played`.
			String name = byOffset.containsKey(offset) ? byOffset.get(offset) : "other";
			played.add(name);
			// The string returned here becomes the media player's data source key; adding the
			// offset keeps the key distinct for each asset.
			return name + "@" + offset;
		});
	}

	private static void idle(long millis) {
		// Runs the animations and delayed callbacks that fall within the given time on the paused
		// main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Launcher, the lesson's menu row, then the game button of the selection screen. */
	private static PexesoActivity open(int row, int button) throws Exception {
		return (PexesoActivity) Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, row), button);
	}

	private static boolean faceDown(ImageView card) {
		// A face-down card shows the drawable built from pexeso_back, while a shown face is a
		// BitmapDrawable (see the checks in the first test).
		return shadowOf(card.getDrawable()).getCreatedFromResId() == R.drawable.pexeso_back;
	}

	private static String tries(Activity game) {
		return ((TextView) game.findViewById(R.id.nr_tries)).getText().toString();
	}

	private static void tap(ImageView card) {
		card.performClick();
		// 500 ms is enough for the flip to end. Clicks made during a flip are ignored, so without
		// this wait the next tap would be lost.
		idle(500);
	}

	/** The two card views of each dealt card, in the order of the grid (a Card is equal only to itself). */
	private static Map<Card, List<ImageView>> pairs(Activity game) {
		Map<Card, List<ImageView>> pairs = new LinkedHashMap<Card, List<ImageView>>();
		for (ImageView card : GameActivityTest.cards(game)) {
			// Because the map is a LinkedHashMap, its groups keep the order in which each card
			// first appears in the grid, so group 0 starts with the grid's first view.
			pairs.computeIfAbsent((Card) card.getTag(), k -> new ArrayList<ImageView>()).add(card);
		}
		return pairs;
	}

	/** Plays a whole game, first with the given number of mismatched pairs, and opens its score screen. */
	private static Activity play(Activity game, int mismatches) throws Exception {
		List<List<ImageView>> pairs = new ArrayList<List<ImageView>>(pairs(game).values());
		for (int i = 0; i < mismatches; i++) {
			// Taps the first views of two different cards, which costs one try and makes no match.
			// The modulo wraps past the 10 pairs: with 11 mismatches, i = 10 taps pairs 0 and 1
			// again.
			tap(pairs.get(i % 10).get(0));
			tap(pairs.get((i + 1) % 10).get(0));
		}
		for (List<ImageView> pair : pairs) {
			tap(pair.get(0));
			tap(pair.get(1));
			// Gives the matched pair's animation time to end before the next pair is tapped.
			idle(500);
		}
		// Each mismatch and each of the 10 matches counts one try. For example, 11 mismatches give
		// "21".
		assertEquals(String.valueOf(10 + mismatches), tries(game));
		return Host.follow(game);
	}

	private static int stars(Activity score) {
		ImageView cat = score.findViewById(R.id.mouse_score);
		// Checks the image first, so that the level is known to be the cat's star count.
		assertEquals(R.drawable.cat, shadowOf(cat.getDrawable()).getCreatedFromResId());
		return cat.getDrawable().getLevel();
	}

	@org.junit.Test
	public void pexesoFlipsMatchesAndScores() throws Exception {
		PexesoActivity game = open(0, R.id.btn_game_pexeso);
		TableLayout table = game.findViewById(R.id.tbl_cards);
		// 5 rows of 4 make the 20 cards, which form 10 pairs.
		assertEquals(5, table.getChildCount());
		assertEquals(4, ((TableRow) table.getChildAt(0)).getChildCount());
		List<ImageView> cards = GameActivityTest.cards(game);
		assertEquals(20, cards.size());
		for (ImageView card : cards) {
			assertTrue(faceDown(card));
		}
		Map<Card, List<ImageView>> pairs = pairs(game);
		assertEquals(10, pairs.size());
		List<List<ImageView>> p = new ArrayList<List<ImageView>>(pairs.values());
		for (List<ImageView> pair : p) {
			assertEquals(2, pair.size());
		}
		assertEquals(View.GONE, game.findViewById(R.id.tense_indicator).getVisibility());

		ImageView a = p.get(0).get(0), b = p.get(1).get(0), c = p.get(2).get(0), c2 = p.get(2).get(1);
		a.performClick();
		// The first click starts the flip and plays the card's present-tense sound at once, before
		// the face is shown.
		assertTrue(a.getAnimation() instanceof Rotate3dAnimation);
		assertEquals(((Card) a.getTag()).sound_en, played.get(played.size() - 1));
		b.performClick(); // ignored while the flip runs
		assertTrue(faceDown(b));
		// A try is counted only when a second card is turned up.
		assertEquals("0", tries(game));
		idle(500);
		assertTrue(a.getDrawable() instanceof BitmapDrawable);
		tap(b);
		assertTrue(b.getDrawable() instanceof BitmapDrawable);
		assertEquals("1", tries(game));
		// A third click after a mismatch turns both cards back without adding a try, and it also
		// turns c up, so c2 completes a match.
		tap(c); // the mismatched pair turns back
		assertTrue(faceDown(a));
		assertTrue(faceDown(b));
		assertEquals("1", tries(game));
		tap(c2);
		idle(500);
		assertEquals("2", tries(game));
		// Matched cards stop taking clicks, while unmatched ones stay clickable.
		assertFalse(c.isClickable());
		assertFalse(c2.isClickable());
		assertTrue(c.getAnimation().hasEnded());
		assertTrue(a.isClickable());

		// Pair 2 is already matched, and each of the 9 pairs left adds one try: 2 + 9 = 11, as
		// checked below.
		p.remove(2);
		for (List<ImageView> pair : p) {
			tap(pair.get(0));
			tap(pair.get(1));
			idle(500);
		}
		Intent result = shadowOf(game).peekNextStartedActivity();
		assertEquals(ScoreActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(11, result.getIntExtra(ScoreActivity.NR_TURNS, 0));
		assertSame(PexesoActivity.class, result.getSerializableExtra(ScoreActivity.GAME_TYPE));
		Activity score = Host.follow(game);
		// 11 tries is under 21, so the score is three stars.
		assertEquals(3, stars(score));
		assertEquals(View.GONE, score.findViewById(R.id.btn_stat_detail).getVisibility());
	}

	@org.junit.Test
	public void pastTensePexesoPlaysPastSoundsAndReplaysInPast() throws Exception {
		PexesoActivity game = open(1, R.id.btn_game_pexeso2);
		ImageView tense = game.findViewById(R.id.tense_indicator);
		assertEquals(View.VISIBLE, tense.getVisibility());
		assertEquals(R.drawable.verb_past, shadowOf(tense.getDrawable()).getCreatedFromResId());
		ImageView card = GameActivityTest.cards(game).get(0);
		tap(card);
		Card shown = (Card) card.getTag();
		// The two sounds differ, so the next assertion really tells the tenses apart.
		assertNotEquals(shown.sound_en, shown.sound_en_past);
		assertEquals(shown.sound_en_past, played.get(played.size() - 1));
		// Tapping the open card adds no try. play still expects exactly 10 tries, although its
		// first group starts with this same view.
		tap(card); // the same card again repeats its name
		Activity score = play(game, 0);
		score.findViewById(R.id.btn_replay).performClick();
		Intent replay = shadowOf(score).getNextStartedActivity();
		assertEquals(PexesoActivity.class.getName(), replay.getComponent().getClassName());
		assertTrue(replay.getBooleanExtra("USE_PAST_TENSE", false));
	}

	/** ScoreActivity's pexeso rules at their limits: under 21 tries three stars, 21 to 28 two, else one. */
	@org.junit.Test
	public void starsAtTheTryLimits() throws Exception {
		PexesoActivity game = open(0, R.id.btn_game_pexeso);
		// 11 mismatches give 21 tries, the first count with two stars. 19 mismatches give 29, the
		// first count with one star.
		int[][] mismatchesAndStars = { { 11, 2 }, { 19, 1 } };
		for (int[] m : mismatchesAndStars) {
			Activity score = play(game, m[0]);
			assertEquals(m[1], stars(score));
			score.findViewById(R.id.btn_replay).performClick();
			// The replay opens a fresh game, so the next row of the table starts from a full
			// face-down grid.
			game = (PexesoActivity) Host.follow(score);
		}
	}
}
