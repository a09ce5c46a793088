/*
 * Checks GameDefinition's parse on small XML documents built by string helpers: cards, lessons and
 * top lessons go into an app element, load parses them into the shared singleton, and each
 * assertion reads back the lessons, menu flags, inherited attributes and the search for the next
 * open lesson. Every load replaces the previous definition, so a test can load several documents
 * in turn.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of GameDefinition's parse that the menu, the game selection and the score screen rest
 * on, on small definitions written here. Lesson ids start at 100 so that no lesson of the shipped
 * definition, which other tests load in the same process, is mistaken for one of these.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDefinitionTest {
	/**
	 * The field holds the same singleton the app and the other tests use.
	 */
	private final GameDefinition def = GameDefinition.getInstance();

	@Before
	public void setUp() {
		Host.reset();
	}

	/** Loads the definition as MainMenuActivity's task does, with a task no screen shows. */
	private GameDefinition load(String appAttributes, String body) throws Exception {
		// Clearing isLoaded before each parse makes the check after loadFromXml show that this
		// parse set it.
		Host.reset();
		MainMenuActivity.LoadGameDefinitionTask task = Robolectric.buildActivity(MainMenuActivity.class).get().new LoadGameDefinitionTask();
		// Cancelled before use, as in Host.useDefinition, so it only receives the parse's
		// progress.
		task.cancel(false);
		// The app element needs its own name and description before the lessons.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><app id=\"7\" " + appAttributes + "><nm>Game</nm><dsc>About</dsc>" + body + "</app>";
		def.loadFromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), task);
		assertTrue(def.isLoaded);
		return def;
	}

	/** n cards with both names, ids from 1. */
	private static String cards(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			// Card i gets the Czech name "cs"+i and the English name "en"+i.
			s.append("<eve id=\"").append(i).append("\"><nm>cs").append(i).append("</nm><dsc2>en").append(i).append("</dsc2></eve>");
		}
		return s.toString();
	}

	private static String lesson(int id, String attributes, String body) {
		return "<lsn id=\"" + id + "\" " + attributes + "><nm>n" + id + "</nm><dsc>d" + id + "</dsc>" + body + "</lsn>";
	}

	@org.junit.Test
	public void identifyModeTwoLevelMenuAndPaths() throws Exception {
		// every card has a <dsc2>, an empty one counts; a lesson without cards changes nothing
		load("", lesson(100, "", cards(2) + "<eve id=\"3\"><nm>x</nm><dsc2/></eve>") + lesson(101, "", ""));
		assertFalse(def.isIdentifyMode());
		assertFalse(def.twoLevelMenuEnabled);
		// The lesson without cards is still counted.
		assertEquals(2, def.getLessonCount());

		// one card without <dsc2> in a later lesson switches the whole game to identify mode
		load("", lesson(100, "", cards(2)) + lesson(101, "", cards(1) + "<eve id=\"9\"><nm>x</nm></eve>") + lesson(102, "", cards(1)));
		// The card without <dsc2> sits in the second of three lessons, and the lesson after it
		// does not turn identify mode off.
		assertTrue(def.isIdentifyMode());
		// the next load starts again in translate mode
		load("", lesson(100, "", cards(2)));
		assertFalse(def.isIdentifyMode());

		// two levels: nested lessons live only in their LessonTop; a top-level <lsn> after an
		// <lsntop> is flagged as second level, one before it is not
		load("", lesson(110, "", cards(1))
				+ "<lsntop id=\"120\" free_lesson=\"1\"><nm>Top</nm><pic>/pic/top.png</pic><snd>/snd/top.wav</snd>"
				+ lesson(121, "", "<pic>/pic/a.png</pic><snd>/snd/a.wav</snd>"
						+ "<eve id=\"1\"><pic1>/p1.png</pic1><pic2>/p2.png</pic2><nm>a</nm><dsc2>b</dsc2><snd1>/s1.wav</snd1><snd2>/s2.wav</snd2><snd0>/s0.wav</snd0><snd3>/s3.wav</snd3><snd4>/s4.wav</snd4></eve>")
				+ lesson(122, "", cards(1)) + "</lsntop>"
				+ "<lsntop id=\"125\"><nm>Locked</nm>" + lesson(126, "free_lesson=\"1\"", cards(1)) + "</lsntop>"
				+ lesson(130, "", cards(1)));
		assertTrue(def.twoLevelMenuEnabled);
		assertEquals(2, def.getLessonTopCount());
		LessonTop top = def.getLessonTop(0);
		assertEquals("Top", top.name);
		// Top 125 stays locked without its own free_lesson even though its lesson 126 is free.
		assertFalse(top.locked);
		assertTrue(def.getLessonTop(1).locked);
		assertTrue(top.menuLev2);
		assertEquals(2, top.getLessonCount());
		assertEquals(121, top.getLesson(0).id);
		assertTrue(top.getLesson(0).menuLev2);
		assertEquals(2, def.getLessons().size());
		assertEquals(110, def.getLessons().get(0).id);
		// Lesson 110 comes before the first <lsntop>, lesson 130 after one.
		assertFalse(def.getLessons().get(0).menuLev2);
		assertEquals(130, def.getLessons().get(1).id);
		assertTrue(def.getLessons().get(1).menuLev2);
		// getLessonById searches only the top-level lessons, so nested 121 is not found while 130
		// is.
		assertNull(def.getLessonById(121));
		assertEquals(130, def.getLessonById(130).id);

		// one leading slash is dropped from every path
		assertEquals("pic/top.png", top.picture);
		assertEquals("snd/top.wav", top.sound);
		Lesson l = top.getLesson(0);
		assertEquals("pic/a.png", l.picture);
		assertEquals("snd/a.wav", l.sound);
		Card c = l.getCard(0);
		// The tags map as pic1 to picture, pic2 to picture2, snd1 to sound_cs, snd2 to sound_en,
		// snd0 to sound_cs_past, snd3 to sound_en_past and snd4 to sound_en_participle.
		assertEquals("p1.png p2.png s1.wav s2.wav s0.wav s3.wav s4.wav", c.picture + " " + c.picture2 + " " + c.sound_cs + " "
				+ c.sound_en + " " + c.sound_cs_past + " " + c.sound_en_past + " " + c.sound_en_participle);
	}

	@org.junit.Test
	public void gamesIrregularVerbsAndLocking() throws Exception {
		// app values are inherited; a lesson's own integer or "0"/"1" overrides them
		load("games_enabled=\"5\" irregular_verbs=\"1\"",
				lesson(100, "", "") + lesson(101, "games_enabled=\"48\" irregular_verbs=\"0\"", "")
						+ lesson(102, "games_enabled=\"x\" irregular_verbs=\"\"", "")
						+ "<lsntop id=\"110\" free_lesson=\"1\">" + lesson(111, "", "") + "</lsntop>");
		// Lesson 100 inherits 5 and 1, lesson 101 overrides with 48 and 0, and lesson 102's
		// unreadable "x" and empty value fall back to 5 and 1.
		int[][] expected = { { 5, 1 }, { 48, 0 }, { 5, 1 } };
		for (int i = 0; i < expected.length; i++) {
			Lesson l = def.getLesson(i);
			assertEquals("lesson " + l.id, expected[i][0], l.games_enabled);
			assertEquals("lesson " + l.id, expected[i][1] == 1, l.irregular_verbs);
		}
		// A lesson inside a top lesson inherits the app values too.
		assertEquals(5, def.getLessonTop(0).getLesson(0).games_enabled);
		assertTrue(def.getLessonTop(0).getLesson(0).irregular_verbs);

		// without app values: the default games, no irregular verbs; only "1" turns them on
		load("", lesson(100, "", "") + lesson(101, "irregular_verbs=\"1\"", "") + lesson(102, "irregular_verbs=\"yes\"", ""));
		assertEquals(Lesson.DEFAULT_GAMES, def.getLesson(0).games_enabled);
		assertFalse(def.getLesson(0).irregular_verbs);
		assertTrue(def.getLesson(1).irregular_verbs);
		// "yes" is not "1", so lesson 102 gets no irregular verbs.
		assertFalse(def.getLesson(2).irregular_verbs);

		// free_lesson: only a positive integer opens a lesson or a top lesson
		String[] values = { null, "0", "yes", "1" };
		StringBuilder body = new StringBuilder();
		StringBuilder tops = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			String attribute = values[i] == null ? "" : "free_lesson=\"" + values[i] + "\"";
			body.append(lesson(100 + i, attribute, ""));
			tops.append("<lsntop id=\"").append(120 + i).append("\" ").append(attribute).append("><nm>t</nm>").append(lesson(130 + i, "", "")).append("</lsntop>");
		}
		load("", body.toString());
		for (int i = 0; i < values.length; i++) {
			// The values null, "0" and "yes" leave lessons 0 to 2 locked, and only "1" opens
			// lesson 3.
			assertEquals("free_lesson=" + values[i], i < 3, def.getLesson(i).locked);
		}
		// Each top lesson gets the free_lesson value that the plain lesson of the same index had.
		load("", tops.toString());
		for (int i = 0; i < values.length; i++) {
			assertEquals("lsntop free_lesson=" + values[i], i < 3, def.getLessonTop(i).locked);
		}
	}

	@org.junit.Test
	public void nextUnlockedLesson() throws Exception {
		load("", lesson(100, "free_lesson=\"1\"", cards(10))
				+ lesson(101, "", cards(10)) // locked
				+ lesson(102, "free_lesson=\"1\"", cards(9)) // too few cards for pexeso
				+ lesson(103, "free_lesson=\"1\" games_enabled=\"" + 0xEF + "\"", cards(10)) // no pexeso bit
				+ lesson(104, "free_lesson=\"1\"", cards(10)));
		// The search starts after the second argument, so -1 starts at index 0; the first argument
		// picks the top lesson and is 0 in a one-level menu.
		assertEquals(0, def.getNextUnlockedLessonIdx(0, -1, false));
		assertEquals(2, def.getNextUnlockedLessonIdx(0, 0, false));
		assertEquals(4, def.getNextUnlockedLessonIdx(0, 0, true));
		// From index 0, false stops at 102 with its nine cards while true also passes it and 103;
		// from 2 even false passes 103, so 4 follows.
		assertEquals(4, def.getNextUnlockedLessonIdx(0, 2, false));
		// -1 means no open lesson follows.
		assertEquals(-1, def.getNextUnlockedLessonIdx(0, 4, false));

		// two levels: the search runs within the given top lesson
		load("", "<lsntop id=\"110\" free_lesson=\"1\">" + lesson(111, "free_lesson=\"1\"", cards(10)) + "</lsntop>"
				+ "<lsntop id=\"120\" free_lesson=\"1\">" + lesson(121, "", cards(10)) + lesson(122, "free_lesson=\"1\"", cards(9))
				+ lesson(123, "free_lesson=\"1\"", cards(10)) + "</lsntop>");
		assertEquals(0, def.getNextUnlockedLessonIdx(0, -1, true));
		assertEquals(-1, def.getNextUnlockedLessonIdx(0, 0, false));
		// In top 1, locked 121 is passed and 122 is returned under false; under true its nine
		// cards are passed too and 123 at index 2 is found.
		assertEquals(1, def.getNextUnlockedLessonIdx(1, -1, false));
		assertEquals(2, def.getNextUnlockedLessonIdx(1, -1, true));
		// Index 2 is the last lesson of top 1, so nothing follows it.
		assertEquals(-1, def.getNextUnlockedLessonIdx(1, 2, false));
	}
}
