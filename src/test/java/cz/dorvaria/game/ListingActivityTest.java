/*
 * Runs the listing and pronunciation games of the first lesson, reached from the launched menu by
 * tapping the lesson row and then a game button. The Speaker shadow counts played samples in a
 * static field, and Host.recordSounds collects each sound's source in order, so setUp resets both
 * before any tap. Tests move through cards with clicks and flings, idling the main looper after
 * each so posted work and sounds run. The static helpers take a listing that is already open and
 * are reused by the sentence and verb tests.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Speaker.class)
public class ListingActivityTest {
	/**
	 * The list from Host.recordSounds; tests compare it in order with the expected sources and
	 * clear it to look only at the sounds that follow.
	 */
	private List<DataSource> sounds;

	@Before
	public void setUp() {
		Host.reset();
		// played is static, so without zeroing it would still hold the samples counted by earlier
		// tests.
		Host.Speaker.played = 0;
		sounds = Host.recordSounds();
	}

	/** One card at a time, arrows and flings with wrap-around, the card's sounds; volume and back keys. */
	@org.junit.Test
	public void listing() throws Exception {
		Activity listing = Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, 0), R.id.btn_game_listing);
		assertEquals(Arrays.asList("Barvy", "Back", "Next", "červená", "red [red]", "1/11"), Host.shownTexts(listing));
		assertTrue(Host.shows(listing.findViewById(R.id.card), "pic/colours/red.png"));
		// One second of main-looper time lets the card's own sound follow the invitation before
		// the list is compared.
		idle();
		assertEquals(Arrays.asList(Host.sound(listing, R.raw.invitation_listing), Host.sound(listing, "snd/tone_03.wav")), sounds);

		tap(listing, R.id.bigarrow_next);
		assertEquals(Arrays.asList("zelená", "green [ɡriːn]", "2/11"), Host.shownTexts(listing).subList(3, 6));
		assertTrue(Host.shows(listing.findViewById(R.id.card), "pic/colours/green.png"));
		assertEquals(Host.sound(listing, "snd/tone_05.wav"), sounds.get(sounds.size() - 1));
		// From card 2, two steps back pass card 1 and wrap to the last card, 11 of 11.
		tap(listing, R.id.bigarrow_prev);
		tap(listing, R.id.bigarrow_prev);
		assertEquals(Arrays.asList("šedá", "grey [ɡreɪ]", "11/11"), Host.shownTexts(listing).subList(3, 6));
		// Moving the finger left by 200 px goes forward and wraps from card 11 to 1; the rightward
		// fling below wraps back to 11.
		fling(listing.findViewById(R.id.full_screen), -200);
		assertEquals(Arrays.asList("červená", "red [red]", "1/11"), Host.shownTexts(listing).subList(3, 6));
		fling(listing.findViewById(R.id.full_screen), 200);
		assertEquals("11/11", Host.shownTexts(listing).get(5));

		sounds.clear();
		// On card 11 the picture and both texts each replay that card's own sound, tone_11, so
		// three equal sources are expected.
		for (int view : new int[] { R.id.card, R.id.text1, R.id.text2 }) {
			tap(listing, view);
		}
		DataSource grey = Host.sound(listing, "snd/tone_11.wav");
		assertEquals(Arrays.asList(grey, grey, grey), sounds);

		AudioManager audio = (AudioManager) listing.getSystemService(Context.AUDIO_SERVICE);
		// From volume 3 one volume-down key leaves 2, and onKeyDown must return true to show the
		// listing handled the key itself.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		assertTrue(listing.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertBackToSelection(listing, 0);
	}

	/** Pronunciation 1: after the card's sound it records, plays the original, then the recording. */
	@org.junit.Test
	public void pronunciation() throws Exception {
		grantRecording();
		Activity listing = Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, 0), R.id.btn_game_pronounce);
		assertEquals(Arrays.asList("Barvy", "Back", "Next", "red [red]", "1/11", "Record"), Host.shownTexts(listing));
		// RECORD_CYCLE ends on the same red microphone it starts from, so the button is ready for
		// the next recording when the cycle is over.
		assertEquals(RECORD_CYCLE, Host.recordCycle(listing));
		assertEquals(119070, Host.Speaker.played); // 2.7 s at 44.1 kHz
		assertEquals(Arrays.asList(Host.sound(listing, R.raw.invitation_pronounce), Host.sound(listing, "snd/tone_03.wav"),
				Host.sound(listing, "snd/tone_02.wav")), sounds);
		assertRecordsAgainAfterLeaving(listing);
		assertFailingMicrophoneEndsTheCycle(listing);
	}

	/** Pronunciation 2: shuffled order, the text hidden until the original plays, recording at once. */
	@org.junit.Test
	public void pronunciation2() throws Exception {
		grantRecording();
		Activity listing = Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, 0), R.id.btn_game_pronounce2);
		Lesson lesson = GameDefinition.getInstance().getLesson(0);
		TextView text = listing.findViewById(R.id.text1);
		// The first card of the shuffled order comes first; its English text is already set but
		// invisible, and only the invitation sounds.
		assertEquals(lesson.getShuffleCard(0).name_en, text.getText().toString());
		assertEquals(View.INVISIBLE, text.getVisibility());
		assertEquals(Arrays.asList(Host.sound(listing, R.raw.invitation_pronounce2)), sounds);

		// Back from shuffled card 0 wraps to index 10; its six-picture cycle ends with the English
		// text shown.
		listing.findViewById(R.id.bigarrow_prev).performClick();
		assertEquals(6, Host.recordCycle(listing).size());
		assertEquals(lesson.getShuffleCard(10).name_en, text.getText().toString());
		assertEquals("11/11", ((TextView) listing.findViewById(R.id.text_count)).getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
	}

	/** Without the recording permissions: plain listing, and the permissions are asked for. */
	@org.junit.Test
	public void pronunciationWithoutPermissions() throws Exception {
		Activity listing = Host.tapAndFollow(Host.tapRow(Host.launch(), R.id.list_lessons, 0), R.id.btn_game_pronounce);
		assertEquals(Arrays.asList("Barvy", "Back", "Next", "červená", "red [red]", "1/11"), Host.shownTexts(listing));
		// Both permissions are asked for in one request and in this order, while the listing falls
		// back to the plain card with the Czech text.
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(listing).getLastRequestedPermission().requestedPermissions);
	}

	/** The pictures the record button shows through one record and playback cycle. */
	static final List<Integer> RECORD_CYCLE = Arrays.asList(R.drawable.microphone_record_red, R.drawable.blinking_record_button,
			R.drawable.microphone_record_white, R.drawable.microphone_play_orig, R.drawable.microphone_play_recorded, R.drawable.microphone_record_red);

	/** Back from a listing opens the game selection of the same lesson (one-level menu). */
	static void assertBackToSelection(Activity listing, int lessonIdx) {
		// The back key starts the selection activity; a one-level menu passes the lesson index and
		// 0 as the top lesson index.
		listing.onBackPressed();
		Intent back = shadowOf(listing).getNextStartedActivity();
		assertEquals(GameSelectionActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(lessonIdx, back.getIntExtra("lesson_idx", -1));
		assertEquals(0, back.getIntExtra("lessontop_idx", -1));
	}

	/** The user leaves the screen while a recording starts and comes back: the record button works again. */
	static void assertRecordsAgainAfterLeaving(Activity listing) throws Exception {
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		// The pause comes right after the click, and Host.finishBackgroundWork lets the started
		// work end while the screen is away.
		listing.findViewById(R.id.button_record).performClick();
		android.callActivityOnPause(listing);
		Host.finishBackgroundWork();
		android.callActivityOnResume(listing);
		// After resume, a new click has to run the whole cycle again.
		listing.findViewById(R.id.button_record).performClick();
		assertEquals(RECORD_CYCLE, Host.recordCycle(listing));
	}

	/** A microphone that fails (another app holds it) ends the cycle, with nothing played back. */
	static void assertFailingMicrophoneEndsTheCycle(Activity listing) throws Exception {
		// Zeroed so the check at the end sees only samples played in this failing cycle.
		Host.Speaker.played = 0;
		listing.findViewById(R.id.button_record).performClick();
		// With the microphone failing, the button goes from blinking straight back to red,
		// skipping the white and both playback pictures.
		assertEquals(Arrays.asList(R.drawable.microphone_record_red, R.drawable.blinking_record_button, R.drawable.microphone_record_red),
				Host.recordCycle(listing, true));
		assertEquals(0, Host.Speaker.played);
	}

	static void grantRecording() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void tap(Activity a, int viewId) {
		a.findViewById(viewId).performClick();
		idle();
	}

	/** A quick horizontal swipe through the view's touch listener, as the finger gives it. */
	private static void fling(View v, float dx) {
		// Five events 10 ms apart at y 300: down at x 300, three moves and up at 300 + dx; for dx
		// -200 the up lands at x 100 at 40 ms.
		long t = SystemClock.uptimeMillis();
		View.OnTouchListener listener = shadowOf(v).getOnTouchListener();
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			listener.onTouch(v, MotionEvent.obtain(t, t + 10 * i, action, 300 + dx * i / 4, 300, 0));
		}
		idle();
	}
}
