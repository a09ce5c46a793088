/*
 * Plays identify games from the launcher with scripted wrong clicks and slow steps, then checks
 * what was stored: the statistics list, a test's detail rows, and the fixing rounds that the menu,
 * list and detail start. answerAll drives every round. At each step it records the shown word and
 * tense in `asked`, clicks a wrong card first or waits past 30 s when told to, then clicks the
 * right card. It stops once the game has started another activity. `asked` builds up across all
 * games of one test, so tests clear it before the round whose order they check. words turns a
 * lesson's card names into plain words, so they can be compared with the labels shown.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests stored by identify games played to the end, the statistics list and detail,
 * and the fixing rounds built from them.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	/**
	 * The text colour the assertions expect for failures and for answers over 30 s; other rows are
	 * expected in 0xFFFFFFFF.
	 */
	private static final int RED = 0xFFFF5252;

	/** What each step of the games played asked: the word, and " past" or " present" when the tense is shown. */
	private final List<String> asked = new ArrayList<String>();

	@Before
	public void setUp() {
		Host.reset();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String word(String name) {
		// Keeps the text before the first '[', trimmed: "abc [def]" becomes "abc". A null name
		// gives "" instead of failing.
		return name == null ? "" : name.split("\\[", 2)[0].trim();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The English words of a lesson's cards, present or past; also used by ScoreActivityTest. */
	static Set<String> words(int lessonIdx, boolean past) {
		Set<String> words = new HashSet<String>();
		Lesson lesson = GameDefinition.getInstance().getLesson(lessonIdx);
		for (int i = 0; i < lesson.getCardCount(); i++) {
			// A set, so cards that share a name count once.
			words.add(word(past ? lesson.getCard(i).name_en_past : lesson.getCard(i).name_en));
		}
		return words;
	}

	/** From the launcher, the lesson's row and the game button; the game is played to its score screen. */
	private Activity play(int row, int button, int failures, int slowStep) throws Exception {
		return answerAll(Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, row), button), failures, slowStep);
	}

	/**
	 * Clicks the card of the word asked at each step, after a wrong card in the first `failures`
	 * steps and after 31 s at step slowStep, until the game opens its score screen.
	 */
	private Activity answerAll(Activity game, int failures, int slowStep) throws Exception {
		// peekNextStartedActivity leaves the started intent in place, so Host.follow can still
		// open the score screen after the loop.
		for (int step = 0; shadowOf(game).peekNextStartedActivity() == null; step++) {
			// A game that finishes without starting the score screen ended its round early; the
			// latest toast is shown to explain why.
			assertFalse("the round ended early: " + ShadowToast.getTextOfLatestToast(), game.isFinishing());
			// A guard against an endless loop; the longest round here has 15 steps.
			assertTrue(step < 40);
			idle(200); // looking for the card
			String label = text(game.getWindow().getDecorView(), R.id.lbl_word);
			ImageView tense = game.findViewById(R.id.tense_indicator);
			// Nothing is appended when the indicator is hidden; otherwise the verb_past image
			// means past tense.
			asked.add(label + (!tense.isShown() ? "" : shadowOf(tense.getDrawable()).getCreatedFromResId() == R.drawable.verb_past ? " past" : " present"));
			ImageView right = GameActivityTest.wanted(game);
			if (step < failures) {
				GameActivityTest.other(game, right).performClick();
				idle(500);
			}
			if (step == slowStep) {
				// 31 s is past the 30 s the detail marks as "> 30 s".
				idle(31000);
			}
			right.performClick();
			// Gives the next question time to show before the loop reads its label.
			idle(1000);
		}
		return Host.follow(game);
	}

	@org.junit.Test
	public void statListShowsStoredTestsNewestFirst() throws Exception {
		Activity menu = Host.launch();
		// The list button appears only after a test is stored, and the fixing button only after a
		// game with a wrong click.
		assertFalse(menu.findViewById(R.id.btn_stat_list).isShown());
		play(0, R.id.btn_game_identify, 0, -1);
		menu = Host.launch();
		assertTrue(menu.findViewById(R.id.btn_stat_list).isShown());
		assertFalse(menu.findViewById(R.id.btn_fixing).isShown());
		play(1, R.id.btn_game_identify2, 1, -1);
		menu = Host.launch();
		assertTrue(menu.findViewById(R.id.btn_fixing).isShown());

		menu.findViewById(R.id.btn_stat_list).performClick();
		Activity stats = Host.follow(menu);
		ListView list = stats.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		// Newest first: the verbs game, played second, is at the top.
		View verbs = list.getChildAt(0), colours = list.getChildAt(1);
		assertEquals("Nepravidelná slovesa", text(verbs, R.id.lbl_lesson_name));
		assertEquals("1", text(verbs, R.id.lbl_nr_failures));
		assertEquals(RED, ((TextView) verbs.findViewById(R.id.lbl_nr_failures)).getCurrentTextColor());
		// Lesson 1 with one wrong click takes 13 steps, one more than with none; with two wrong
		// clicks it takes 14 (see the last test).
		assertEquals("/13", text(verbs, R.id.lbl_steps));
		assertTrue(text(verbs, R.id.lbl_duration).matches("\\d\\d:\\d\\d"));
		long shown = StatDetailActivity.mDateFormat.parse(text(verbs, R.id.lbl_datetime)).getTime();
		// The date shown must be within 10 minutes (600000 ms) of now.
		assertTrue(Math.abs(System.currentTimeMillis() - shown) < 600000);
		assertEquals("Barvy", text(colours, R.id.lbl_lesson_name));
		assertEquals("0", text(colours, R.id.lbl_nr_failures));
		assertEquals(0xFFFFFFFF, ((TextView) colours.findViewById(R.id.lbl_nr_failures)).getCurrentTextColor());
		assertEquals("/11", text(colours, R.id.lbl_steps));
		// A test without failures offers no fixing round.
		assertEquals(View.INVISIBLE, colours.findViewById(R.id.btn_fixing).getVisibility());

		// Clicking the item at position 1 opens the detail of the colours test.
		list.performItemClick(colours, 1, list.getItemIdAtPosition(1));
		Activity detail = Host.follow(stats);
		assertEquals("Barvy", text(detail.getWindow().getDecorView(), R.id.lbl_lesson_name));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_fixing).getVisibility());

		verbs.findViewById(R.id.btn_fixing).performClick();
		Intent fixing = shadowOf(stats).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), fixing.getComponent().getClassName());
		assertTrue(fixing.getBooleanExtra("fixing_mode", false));
		assertEquals(list.getItemIdAtPosition(0), fixing.getLongExtra("test_id", 0));
		assertEquals(2, fixing.getIntExtra("lesson_id", 0));
		// The round keeps the past tense of the verbs test it came from.
		assertTrue(fixing.getBooleanExtra("USE_PAST_TENSE", false));
	}

	@org.junit.Test
	public void statDetailShowsEveryAnswer() throws Exception {
		// One wrong click at step 0 and the slow answer at step 1, so row 0 shows the failure and
		// row 1 the wait.
		Activity score = play(1, R.id.btn_game_identify2, 1, 1);
		score.findViewById(R.id.btn_stat_detail).performClick();
		Activity detail = Host.follow(score);
		assertEquals("Nepravidelná slovesa (past tense)", text(detail.getWindow().getDecorView(), R.id.lbl_lesson_name));
		assertTrue(Math.abs(System.currentTimeMillis() - StatDetailActivity.mDateFormat.parse(text(detail.getWindow().getDecorView(), R.id.lbl_date)).getTime()) < 600000);
		assertEquals("1", text(detail.getWindow().getDecorView(), R.id.lbl_nr_failures));
		assertEquals("13 words", text(detail.getWindow().getDecorView(), R.id.lbl_test_length));
		// Each step idles 1.2 s, so 13 steps take 15.6 s; with the 31 s wait and the 0.5 s after
		// the wrong click that is about 47 s, inside the 30–59 s the pattern allows.
		assertTrue(text(detail.getWindow().getDecorView(), R.id.lbl_duration).matches("00:[3-5]\\d"));

		LinearLayout rows = detail.findViewById(R.id.list);
		assertEquals(13, rows.getChildCount());
		Set<String> past = words(1, true);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			TextView question = row.findViewById(R.id.lbl_question), time = row.findViewById(R.id.lbl_millis);
			ImageView bar = row.findViewById(R.id.img_bar);
			assertTrue(past.contains(question.getText().toString().trim()));
			assertEquals(i == 0 ? RED : 0xFFFFFFFF, question.getCurrentTextColor());
			assertEquals(i == 0 ? R.drawable.fg_answer_wrong : R.drawable.fg_answer_correct, shadowOf(bar.getDrawable()).getCreatedFromResId());
			if (i == 1) {
				assertEquals("> 30 s", time.getText().toString());
				assertEquals(RED, time.getCurrentTextColor());
				// Drawable levels run from 0 to 10000, so an answer over 30 s fills the whole bar.
				assertTrue(bar.getDrawable().getLevel() >= 10000);
			} else {
				assertTrue(time.getText().toString().matches("\\d\\.\\d s"));
				assertEquals(0xFFFFFFFF, time.getCurrentTextColor());
				// Every other answer fills only part of the bar.
				assertTrue(bar.getDrawable().getLevel() > 0 && bar.getDrawable().getLevel() < 10000);
			}
		}
		// The button shows because this test has a failure.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_fixing).getVisibility());
		detail.findViewById(R.id.btn_stat_list).performClick();
		assertEquals(StatListActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	/** The fixing round from the main menu: all lessons, failed questions first, each in its lesson and tense. */
	@org.junit.Test
	public void fixingRoundFromMainMenu() throws Exception {
		play(0, R.id.btn_game_identify, 1, -1);
		play(1, R.id.btn_game_identify2, 1, -1);
		// Clears the questions of the two games, so only the round's own questions remain.
		asked.clear();
		Activity menu = Host.launch();
		menu.findViewById(R.id.btn_fixing).performClick();
		Activity score = answerAll(Host.follow(menu), 0, -1);

		// 15 questions, also the total_steps the score screen gets.
		assertEquals(15, asked.size());
		assertTrue(asked.get(0).endsWith(" past"));
		assertTrue(words(1, true).contains(asked.get(0).replace(" past", "")));
		// The first question is a past-tense verb and the second a present-tense word of lesson 0,
		// so each question keeps its lesson's tense.
		assertTrue(words(0, false).contains(asked.get(1)));
		assertEquals(15, score.getIntent().getIntExtra("total_steps", 0));
		// The round has no single lesson to replay or stored detail to show, and "next" leads back
		// to the main menu.
		assertEquals(View.GONE, score.findViewById(R.id.btn_replay).getVisibility());
		assertEquals(View.GONE, score.findViewById(R.id.btn_stat_detail).getVisibility());
		score.findViewById(R.id.btn_next_level).performClick();
		assertTrue(Host.follow(score) instanceof MainMenuActivity);
	}

	/**
	 * The fixing round from a test's detail: only that lesson's questions, failed first, in the test's tense;
	 * the round's score names no lesson and leaves the first lesson's two stars alone.
	 */
	@org.junit.Test
	public void fixingRoundOfOnePastTenseTest() throws Exception {
		play(0, R.id.btn_game_identify, 2, -1);
		Activity score = play(1, R.id.btn_game_identify2, 2, -1);
		// The two wrong clicks fall at steps 0 and 1 of the 14-step verbs game, which puts them 14
		// and 13 entries from the end.
		String firstFailed = asked.get(asked.size() - 14), secondFailed = asked.get(asked.size() - 13);
		asked.clear();
		score.findViewById(R.id.btn_stat_detail).performClick();
		Activity detail = Host.follow(score);
		detail.findViewById(R.id.btn_fixing).performClick();
		Activity fixed = answerAll(Host.follow(detail), 0, -1);
		// No wrong clicks in the round, so three stars.
		assertEquals(3, ((ImageView) fixed.findViewById(R.id.mouse_score)).getDrawable().getLevel());
		assertEquals("", text(fixed.getWindow().getDecorView(), R.id.lesson_name));
		ImageView stars = ((ListView) Host.launch().findViewById(R.id.list_lessons)).getChildAt(0).findViewById(R.id.lesson_status);
		// The first lesson keeps the two stars of its game with two wrong clicks.
		assertEquals(R.drawable.status_2star, shadowOf(((BitmapDrawable) stars.getDrawable()).getBitmap()).getCreatedFromResId());

		assertEquals(14, asked.size());
		// The later failure is asked first.
		assertEquals(secondFailed, asked.get(0));
		assertEquals(firstFailed, asked.get(1));
		Set<String> past = words(1, true);
		for (String question : asked) {
			assertTrue(question, question.endsWith(" past") && past.contains(question.replace(" past", "")));
		}
	}
}
