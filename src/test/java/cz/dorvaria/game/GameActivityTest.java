/*
 * Drives GameActivity through Host: each test opens a lesson's game from the launched menu, reads
 * which card the word label asks for, taps cards and advances the main looper's clock so the
 * game's delayed steps run. setUp records every MediaPlayer in the order it is created and names
 * each sound by its file offset, so the last player's data source tells which asset played. The
 * static helpers answer steps until the game asks for the score screen; the score intent and the
 * rows StatisticsDbAdapter stored are then checked. ScoreActivityTest reuses the helpers.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The identify game, its past-tense variant and identify mode. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/** MediaPlayers in the order the app creates them. */
	private static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// Host.reset runs first because the definition, the sound switch and the purchases are
		// static and live on across tests in one process.
		Host.reset();
		players.clear();
		// The list is static, so the lambda, registered once per test, fills the list the test
		// reads.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// a sound is known by where its bytes start, so a test can tell which file was played
		DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
	}

	@org.junit.Test
	public void identifyGame() throws Exception {
		Activity menu = Host.launch();
		Activity game = openGame(menu, 0, R.id.btn_game_identify);
		TableLayout table = game.findViewById(R.id.tbl_cards);
		// The grid follows its shape: taller than wide gives 3 rows of 2, otherwise 2 rows of 3,
		// six cards either way.
		assertEquals(table.getHeight() > table.getWidth() ? 3 : 2, table.getChildCount());
		assertEquals(6, cards(game).size());
		ImageView right = wanted(game);
		Card first = (Card) right.getTag();
		TextView word = game.findViewById(R.id.lbl_word);
		TextView transcript = game.findViewById(R.id.lbl_transcript);
		assertEquals(first.name_en, word.getText() + " " + transcript.getText()); // "red [red]"
		idle(1000); // the invitation, then the card's English sound
		// Host.reset gives every source 300 ms, so after one second the invitation has ended and
		// the newest player holds the card's English sound.
		assertEquals(asset(game, first.sound_en), shadowOf(players.get(players.size() - 1)).getDataSource());

		SoundPool pool = (SoundPool) field(game, "mSoundPool");
		View meter = game.findViewById(R.id.progress_meter);
		right.performClick();
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd_correct));
		assertTrue(right.getAnimation() instanceof ScaleAnimation);
		// The meter's left padding grows with each clean answer, so after the first right tap it
		// is above zero.
		int step = meter.getPaddingLeft();
		assertTrue(step > 0);
		idle(1500);
		right = wanted(game);
		Card failed = (Card) right.getTag();
		// After the 1.5 s pause a new step asks for a different card.
		assertNotEquals(first, failed);

		ImageView wrong = other(game, right);
		Card clicked = (Card) wrong.getTag();
		wrong.performClick();
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd_failed));
		assertTrue(wrong.getAnimation() instanceof TranslateAnimation);
		// A wrongly tapped card is shaken and can no longer be tapped within the step.
		assertFalse(wrong.isClickable());
		right.performClick();
		// The right tap after a miss ends the step without moving the meter.
		assertEquals(step, meter.getPaddingLeft());
		idle(1500);

		List<Card> asked = new ArrayList<Card>();
		Activity score = playToEnd(game, 0, asked);
		// The missed card is asked once more among the remaining steps, and the card answered
		// right is never asked again.
		assertEquals(1, Collections.frequency(asked, failed)); // it comes back once more
		assertFalse(asked.contains(first));
		assertEquals(10, asked.size());

		Intent sent = score.getIntent();
		assertEquals(ScoreActivity.class.getName(), sent.getComponent().getClassName());
		// 2 steps played above and 10 in playToEnd make 12 steps.
		assertEquals(12, sent.getIntExtra("total_steps", 0));
		assertEquals(1, sent.getIntExtra("failures_count", 0));
		// The extra holds (steps − failures) / steps, here (12 − 1) / 12.
		assertEquals(11 / 12.0, sent.getDoubleExtra("failure_ratio", 0), 1e-9);
		assertEquals(0, sent.getIntExtra("lesson_idx", -1));
		StatisticsDbAdapter db = new StatisticsDbAdapter(score);
		Test test = db.getTest(sent.getLongExtra("test_id", 0));
		// Menu row 0 is stored with the lesson id 1.
		assertEquals(1, test.lesson_id);
		assertEquals(12, test.steps);
		assertEquals(1, test.nr_failures);
		assertEquals(0, test.tense);
		assertEquals(sent.getIntExtra("total_time", 0), test.duration);
		Cursor answers = db.getAnswers(test.test_id);
		assertEquals(12, answers.getCount());
		// From the assertions below: column 2 holds the wanted card's English name, 3 the tapped
		// card's Czech name, 4 the result and 5 the time in milliseconds.
		answers.moveToFirst(); // the first answer, clicked 1 s after the step was dealt
		assertEquals(first.name_en, answers.getString(2));
		assertEquals(first.name_cs, answers.getString(3));
		// The 1000 comes from the idle(1000) before the first tap, within 60 ms.
		assertEquals(1000, answers.getInt(5), 60);
		answers.moveToNext();
		assertEquals(failed.name_en, answers.getString(2));
		// Twelve rows for twelve steps means the step with a miss keeps one row, holding the wrong
		// card and result 1.
		assertEquals(clicked.name_cs, answers.getString(3));
		assertEquals(1, answers.getInt(4));
		answers.close();
		db.close();
	}

	@org.junit.Test
	public void questionMarkCountsAFailureAndRevealsTheCardWhenItsSoundFails() throws Exception {
		Activity game = openGame(Host.launch(), 0, R.id.btn_game_identify);
		View meter = game.findViewById(R.id.progress_meter);
		// Lets the invitation and the card's sound end before "?" is tapped.
		idle(1000);
		// the Czech sound plays as the hint; the cards stay, but the step is no clean answer
		ImageView right = wanted(game);
		Card helped = (Card) right.getTag();
		game.findViewById(R.id.speak_questionmark).performClick();
		assertEquals(asset(game, helped.sound_cs), shadowOf(players.get(players.size() - 1)).getDataSource());
		assertTrue(other(game, right).isClickable());
		right.performClick();
		// A step helped by "?" does not move the meter even though the right card is then tapped.
		assertEquals(0, meter.getPaddingLeft());
		idle(1500);

		// the Czech sound cannot play: the right card is shown, the others shaken, none clickable
		right = wanted(game);
		Card revealed = (Card) right.getTag();
		// The shadow player throws this exception when given the Czech sound, so "?" cannot play
		// it.
		ShadowMediaPlayer.addException(asset(game, revealed.sound_cs), new IOException("unreadable"));
		game.findViewById(R.id.speak_questionmark).performClick();
		for (ImageView card : cards(game)) {
			assertFalse(card.isClickable());
			// The right card fades in an AlphaAnimation while every other card is shaken with a
			// TranslateAnimation.
			assertTrue((card == right ? AlphaAnimation.class : TranslateAnimation.class).isInstance(card.getAnimation()));
		}
		idle(1500);
		assertNotEquals(revealed, wanted(game).getTag());

		List<Card> asked = new ArrayList<Card>();
		Activity score = playToEnd(game, 0, asked);
		assertTrue(asked.contains(helped));
		assertTrue(asked.contains(revealed));
		// 11 steps here and 2 above make 13 steps with 2 failures, so the ratio is 11 / 13.
		assertEquals(11, asked.size());
		assertEquals(11 / 13.0, score.getIntent().getDoubleExtra("failure_ratio", 0), 1e-9);
	}

	@org.junit.Test
	public void pastTenseIdentifyOnIrregularVerbs() throws Exception {
		// Row 1 is the irregular verbs lesson, and identify2 is its past-tense game.
		Activity game = openGame(Host.launch(), 1, R.id.btn_game_identify2);
		ImageView tense = game.findViewById(R.id.tense_indicator);
		assertEquals(View.VISIBLE, tense.getVisibility());
		assertEquals(R.drawable.verb_past, shadowOf(tense.getDrawable()).getCreatedFromResId());
		Card card = (Card) wanted(game).getTag();
		TextView word = game.findViewById(R.id.lbl_word);
		TextView transcript = game.findViewById(R.id.lbl_transcript);
		assertEquals(card.name_en_past, word.getText() + " " + transcript.getText()); // "went [went]"
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(raw(game, R.raw.invitation_identify2), shadowOf(player).getDataSource());
		idle(1000);
		// The player read before idle(1000) now holds the card's sound, so one MediaPlayer plays
		// both the invitation and the card.
		assertEquals(asset(game, card.sound_en_past), shadowOf(player).getDataSource());

		Activity score = playToEnd(game, 0, new ArrayList<Card>());
		assertTrue(score.getIntent().getBooleanExtra("USE_PAST_TENSE", false));
		StatisticsDbAdapter db = new StatisticsDbAdapter(score);
		Test test = db.getTest(score.getIntent().getLongExtra("test_id", 0));
		// The past-tense game is stored with tense 1, where the plain game stores 0.
		assertEquals(1, test.tense);
		Cursor answers = db.getAnswers(test.test_id);
		answers.moveToFirst();
		assertEquals(card.name_en_past, answers.getString(2));
		answers.close();
		db.close();
	}

	@org.junit.Test
	public void identifyModeShowsCzechNamesAndSounds() throws Exception {
		// Loaded after setUp's reset, so the menu is built from this definition.
		Host.useDefinition("/cz/dorvaria/game/identify_definition.xml");
		Activity menu = Host.launch();
		List<String> texts = Host.shownTexts(menu);
		assertTrue(texts.toString(), texts.contains("ZVÍŘATA") && texts.contains("OVOCE"));
		assertFalse(texts.contains("ANIMALS"));

		Activity game = openGame(menu, 0, R.id.btn_game_identify);
		Card card = (Card) wanted(game).getTag();
		assertEquals(card.name_cs, ((TextView) game.findViewById(R.id.lbl_word)).getText().toString());
		// Identify mode hides the transcript, so shownTexts and wanted see only the Czech name.
		assertEquals(View.GONE, game.findViewById(R.id.lbl_transcript).getVisibility());
		idle(1000);
		assertEquals(asset(game, card.sound_cs), shadowOf(players.get(players.size() - 1)).getDataSource());

		// "?" shows the right card and asks for it again later
		ImageView right = wanted(game);
		game.findViewById(R.id.speak_questionmark).performClick();
		assertTrue(right.getAnimation() instanceof AlphaAnimation);
		idle(1500);
		List<Card> asked = new ArrayList<Card>();
		playToEnd(game, 0, asked);
		assertTrue(asked.contains(card));
		// The card revealed by "?" counts among the six asked cards.
		assertEquals(6, asked.size());
	}

	// ---- helpers, also used by ScoreActivityTest ----

	/** Taps the lesson's menu row and then the game button, and follows into the game. */
	static Activity openGame(Activity menu, int row, int button) throws Exception {
		Activity game = Host.tapAndFollow(Host.tapRow(menu, R.id.list_lessons, row), button);
		assertTrue(game instanceof GameActivity);
		return game;
	}

	/**
	 * Answers each step (after waiting a second) by tapping the card the word label asks for, the
	 * first `wrongFirst` steps after a wrong card; adds the asked cards to `asked`. Returns the
	 * score screen the game opens at the end.
	 */
	static Activity playToEnd(Activity game, int wrongFirst, List<Card> asked) throws Exception {
		// The loop ends once the game has asked for another activity; 50 steps is the cap that
		// turns an endless game into a failure.
		for (int steps = 0; shadowOf(game).peekNextStartedActivity() == null; steps++) {
			assertTrue("the game does not end", steps < 50);
			idle(1000);
			ImageView right = wanted(game);
			asked.add((Card) right.getTag());
			// The post-decrement gives the wrong tap to exactly the first wrongFirst steps: with
			// 2, steps 0 and 1.
			if (wrongFirst-- > 0) {
				other(game, right).performClick();
			}
			right.performClick();
			idle(1500);
		}
		// Host.follow starts the score screen from the intent the game sent.
		return Host.follow(game);
	}

	/** The six card views of the grid. */
	static List<ImageView> cards(Activity game) {
		List<ImageView> cards = new ArrayList<ImageView>();
		TableLayout table = game.findViewById(R.id.tbl_cards);
		// Cards are gathered row by row, left to right.
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				cards.add((ImageView) row.getChildAt(c));
			}
		}
		return cards;
	}

	/** The one card view whose card the word label names (in any of its forms). */
	static ImageView wanted(Activity game) {
		String word = ((TextView) game.findViewById(R.id.lbl_word)).getText().toString();
		ImageView found = null;
		for (ImageView view : cards(game)) {
			Card c = (Card) view.getTag();
			// The English names carry their transcript after "[", so "red [red]" is cut to "red"
			// before it is compared.
			if (word.equals(c.name_cs) || word.equals(c.name_en.split("\\[")[0].trim()) || word.equals(c.name_en_past.split("\\[")[0].trim())) {
				// The same card may match by two of its names, but two different cards may not.
				assertTrue("two cards match " + word, found == null || found.getTag() == c);
				found = view;
			}
		}
		assertNotNull("no card for " + word, found);
		return found;
	}

	static ImageView other(Activity game, ImageView right) {
		for (ImageView view : cards(game)) {
			// Tags are compared by identity, so the first view holding another Card object is
			// returned.
			if (view.getTag() != right.getTag()) {
				return view;
			}
		}
		throw new AssertionError("no other card");
	}

	static void idle(long millis) {
		// Moves the main looper's clock forward and runs every task that falls due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static DataSource asset(Activity a, String name) throws IOException {
		// The "at " prefix matches setUp's transform, so the DataSource equals the one a
		// MediaPlayer was given for this asset.
		return DataSource.toDataSource("at " + a.getAssets().openFd(name).getStartOffset());
	}

	private static DataSource raw(Activity a, int id) {
		return DataSource.toDataSource("at " + a.getResources().openRawResourceFd(id).getStartOffset());
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// getDeclaredField searches only the object's own class, so the field must be declared by
		// GameActivity itself.
		return f.get(o);
	}
}
