/*
 * Plays identify games to their end with GameActivityTest's openGame and playToEnd and checks the
 * score screen that follows. The screen shows stars as the level of the mouse_score drawable,
 * along with its error and time texts. The best score is kept in the launcher activity's
 * preferences. The tests also check where the replay, next-lesson, detail and back buttons lead.
 * starRulesAndTheBestScoreKept restarts the screen from a copy of its own intent with a different
 * failure_ratio, which probes the star limits without playing more games.
 */
package cz.dorvaria.game;

import static cz.dorvaria.game.GameActivityTest.openGame;
import static cz.dorvaria.game.GameActivityTest.playToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The score screen at the end of the identify game. */
@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	@org.junit.Test
	public void scoreAfterAGame() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Registered before launch, so every player created is captured; the last one created is
		// taken below to be the closing sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Activity menu = Host.launch();
		Activity score = playToEnd(openGame(menu, 0, R.id.btn_game_identify), 0, new ArrayList<Card>());
		assertEquals(3, stars(score)); // no card repeated
		// the closing sound plays to its end, then its player is released
		ShadowMediaPlayer closing = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, closing.getState());
		// The state is still STARTED before this wait, which shows the sound keeps playing after
		// the screen appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, closing.getState());
		// Lesson 0 with no wrong clicks takes 11 steps.
		assertEquals("0 ERRORS IN 11 WORDS", text(score, R.id.result_text_stat));
		int time = score.getIntent().getIntExtra("total_time", 0);
		// A lower bound of 900 ms for each of the 11 steps. The exact value is read back from the
		// intent for the text check.
		assertTrue(time >= 11 * 900);
		// Minutes are time / 60000 and seconds are time / 1000 % 60; for example, 75400 ms gives
		// "TOTAL TIME 01:15".
		assertEquals(String.format("TOTAL TIME %02d:%02d", time / 60000, time / 1000 % 60), text(score, R.id.result_text_time));
		// getPreferences is private to the activity's class, so the launcher is needed to read the
		// saved stars.
		assertEquals(3, prefs(menu).getInt("score_1", 0));

		score.findViewById(R.id.btn_replay).performClick();
		Activity replay = Host.follow(score);
		assertTrue(replay instanceof GameActivity);
		assertEquals(0, replay.getIntent().getIntExtra("lesson_idx", -1));
		score.findViewById(R.id.btn_next_level).performClick();
		Activity next = Host.follow(score);
		assertTrue(next instanceof GameActivity);
		assertEquals(1, next.getIntent().getIntExtra("lesson_idx", -1)); // the verbs, the next open lesson
		score.findViewById(R.id.btn_stat_detail).performClick();
		Intent detail = shadowOf(score).getNextStartedActivity();
		assertEquals(StatDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(score.getIntent().getLongExtra("test_id", 0), detail.getLongExtra("test_id", -1));
		// A positive id shows that a stored test stands behind the score screen.
		assertTrue(detail.getLongExtra("test_id", 0) > 0);

		score.onBackPressed();
		Activity back = Host.follow(score);
		ListView list = back.findViewById(R.id.list_lessons);
		ImageView status = list.getChildAt(0).findViewById(R.id.lesson_status);
		// After going back, the lesson list shows the first lesson with the three-star status
		// image.
		assertEquals(R.drawable.status_3star, shadowOf(((BitmapDrawable) status.getDrawable()).getBitmap()).getCreatedFromResId());
	}

	@org.junit.Test
	public void starRulesAndTheBestScoreKept() throws Exception {
		Activity menu = Host.launch();
		// two wrong clicks: 11 cards in 13 steps, a ratio of 0.85, two stars
		Activity score = playToEnd(openGame(menu, 0, R.id.btn_game_identify), 2, new ArrayList<Card>());
		assertEquals(2, stars(score));
		assertEquals("2 ERRORS IN 13 WORDS", text(score, R.id.result_text_stat));
		assertEquals(2, prefs(menu).getInt("score_1", 0));
		// the game's own intent at the limits, which need more: stars shown / score saved, which only goes up
		List<String> seen = new ArrayList<String>();
		for (double ratio : new double[] { 0.5, 0.9 }) {
			// 0.5 shows one star and leaves the saved 2. 0.9 shows two, equal to the saved 2, so
			// nothing changes.
			Activity again = Host.start(new Intent(score.getIntent()).putExtra("failure_ratio", ratio));
			seen.add(stars(again) + "/" + prefs(menu).getInt("score_1", 0));
		}
		assertEquals(Arrays.asList("1/2", "2/2"), seen);
	}

	/** "Next lesson" after a past-tense game keeps the past tense only for a lesson with irregular verbs. */
	@org.junit.Test
	public void nextLessonAfterPastTenseWithoutIrregularVerbs() throws Exception {
		Host.useDefinition("/cz/dorvaria/game/verbs_then_words.xml");
		Activity score = playToEnd(openGame(Host.launch(), 0, R.id.btn_game_identify2), 0, new ArrayList<Card>());
		score.findViewById(R.id.btn_next_level).performClick();
		Activity next = Host.follow(score);
		assertEquals(1, next.getIntent().getIntExtra("lesson_idx", -1));
		String asked = text(next, R.id.lbl_word);
		// The asked word must be among lesson 1's present-tense names, which shows the past tense
		// was not carried over.
		assertTrue(asked, StatisticsTest.words(1, false).contains(asked));
	}

	private static int stars(Activity score) {
		return ((ImageView) score.findViewById(R.id.mouse_score)).getDrawable().getLevel();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs(Activity menu) {
		// The launcher's class-private preferences, where the test finds score_1.
		return menu.getPreferences(Context.MODE_PRIVATE);
	}
}
