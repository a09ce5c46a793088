/*
 * Stands in for Android around the app in Robolectric tests: reset clears the static state the app
 * keeps, launch and start bring an activity up as the system would and let its background loading
 * finish, and follow and the tap helpers go on to whatever activity the app asked for. A typical
 * path is launch, tapRow and tapAndFollow, then reading the screen with shownTexts. Sounds are
 * given a fixed 300 ms length, and recordSounds and sound name them by file offset so played
 * sounds can be compared.
 */
package cz.dorvaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host's part, for the start command and the tests: starts the launcher activity,
 * follows the intents the app sends, runs background work to its end, decodes sounds (a short
 * duration for every source) and reads or draws the screen.
 */
final class Host {
	private Host() {}

	/** A fresh process: the definition unloaded, sound on, nothing bought. */
	static void reset() {
		// Every sound reports 300 ms and no preparation delay, so a second of looper time plays it
		// to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		GameDefinition def = GameDefinition.getInstance();
		def.isLoaded = false;
		def.twoLevelMenuEnabled = false;
		def.pronunciationMode = 0;
		GameAbstractActivity.invitationsEnabled = true;
		// Purchases are static in IabHelper, so they are cleared like the definition.
		IabHelper.clearOwnedProducts();
	}

	/** Loads another definition, as a game author ships instead of the shipped one. */
	static void useDefinition(String resource) throws Exception {
		MainMenuActivity.LoadGameDefinitionTask progress = Robolectric.buildActivity(MainMenuActivity.class).get().new LoadGameDefinitionTask();
		progress.cancel(false); // it only counts the progress here, no screen shows it
		// The XML is read from the test classpath, so the resource name starts with a slash.
		GameDefinition.getInstance().loadFromXml(Host.class.getResourceAsStream(resource), progress);
	}

	/** Starts the manifest's launcher activity, as Android does, and lets its loading finish. */
	static Activity launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		// The first activity that answers MAIN with LAUNCHER in the manifest is the one started.
		ResolveInfo launcher = ctx.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		return start(main);
	}

	/** Starts the activity the intent names, as Android does: shown, laid out, then focused. */
	static Activity start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start, resume and visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
		// Runs what the activity posted while starting, before focus arrives.
		shadowOf(Looper.getMainLooper()).idle();
		controller.windowFocusChanged(true);
		// Loading that runs in AsyncTasks is finished and its results delivered before the
		// activity is handed back.
		finishBackgroundWork();
		return controller.get();
	}

	/** Starts the activity that the app has asked for last, and forgets the earlier requests. */
	static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Robolectric hands out the newest request first; the empty loop drains the older ones so
		// a later follow cannot pick them up.
		while (shadowOf(from).getNextStartedActivity() != null) {
		}
		return next == null ? null : start(next);
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	static void finishBackgroundWork() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this countdown runs only after the
		// AsyncTasks queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20, TimeUnit.SECONDS);
		// onPostExecute and other results are posted to the main looper, so it is idled last.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Texts of the text views shown on the activity's screen, in layout order. */
	static List<String> shownTexts(Activity a) {
		List<String> texts = new ArrayList<String>();
		collectTexts(a.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View v, List<String> texts) {
		// Hidden subtrees are skipped, so gone views such as a hidden transcript leave no text.
		if (!v.isShown()) {
			return;
		}
		// Buttons are TextViews too, so their labels are collected; empty texts are left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's screen into a PNG file. */
	static void screenshot(Activity a, File file) throws IOException {
		View root = a.getWindow().getDecorView();
		// The decor view must already be laid out, since a bitmap of zero width or height cannot
		// be created.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Taps row i of a list and starts the activity the tap asked for. */
	static Activity tapRow(Activity a, int listId, int i) throws Exception {
		ListView list = a.findViewById(listId);
		// getChildAt counts the list's visible children, so row i must be on screen.
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		return follow(a);
	}

	/** Taps a shown view, lets the animations it starts end (1 s), then starts what the app asked for. */
	static Activity tapAndFollow(Activity a, int viewId) throws Exception {
		View v = a.findViewById(viewId);
		if (!v.isShown()) {
			throw new AssertionError("no user can tap the hidden " + a.getResources().getResourceEntryName(viewId));
		}
		v.performClick();
		// One second of looper time lets a tapped button's animation end before the app starts the
		// next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return follow(a);
	}

	/** From now on notes each sound given to a MediaPlayer, named as sound(...) names it. */
	static List<DataSource> recordSounds() {
		List<DataSource> sounds = new ArrayList<DataSource>();
		// The "@" prefix here must match the one sound() uses, or no DataSource would ever compare
		// equal.
		DataSource.setFileDescriptorTransform((fd, offset) -> "@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			// Each noted source still gets the 300 ms length that reset gives.
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		return sounds;
	}

	/** An asset sound ("snd/x.wav") or a raw resource sound (Integer id), by where it starts. */
	static DataSource sound(Context c, Object asset) throws IOException {
		// An Integer is taken as a raw resource id, anything else is cast to an asset name.
		try (android.content.res.AssetFileDescriptor fd = asset instanceof Integer
				? c.getResources().openRawResourceFd((Integer) asset) : c.getAssets().openFd((String) asset)) {
			return DataSource.toDataSource("@" + fd.getStartOffset());
		}
	}

	/** Whether the image view shows the (plain coloured) picture asset: their centres match. */
	static boolean shows(android.widget.ImageView v, String asset) throws IOException {
		Bitmap shown = ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap();
		try (java.io.InputStream in = v.getContext().getAssets().open(asset)) {
			Bitmap pic = android.graphics.BitmapFactory.decodeStream(in);
			// Only the centre pixels are compared, which holds for plain one-coloured pictures at
			// any scale.
			return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == pic.getPixel(pic.getWidth() / 2, pic.getHeight() / 2);
		}
	}

	/** The drawable resource a view's drawable was made from. */
	static int resourceOf(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	static List<Integer> recordCycle(Activity a) throws InterruptedException {
		return recordCycle(a, false);
	}

	/**
	 * Lets a listing's record and playback cycle run, started by the app or by a tap just before:
	 * the microphone gives silence once the record button blinks, or an error when micFails. Runs
	 * the main thread's work one task at a time and returns the pictures the button showed at its
	 * bottom, in turn, until it is red again.
	 */
	static List<Integer> recordCycle(Activity a, boolean micFails) throws InterruptedException {
		CountDownLatch blinking = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					// The fake microphone's read waits until the button has blinked, so recording
					// cannot run ahead of what the loop watches.
					blinking.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				// Returning size reports the whole buffer as read; micFails returns an error code
				// instead.
				return micFails ? android.media.AudioRecord.ERROR_INVALID_OPERATION : size;
			}
		});
		Button button = a.findViewById(R.id.button_record);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		List<Integer> shown = new ArrayList<Integer>();
		// 30 s of wall-clock time bound the loop in case the button never turns red again.
		long end = System.currentTimeMillis() + 30000;
		// At least two pictures are required, so a button that is red at the start does not end
		// the loop at once.
		while (System.currentTimeMillis() < end && !(shown.size() > 1 && shown.get(shown.size() - 1) == R.drawable.microphone_record_red)) {
			// The short sleep gives the recording thread time between main-thread tasks.
			Thread.sleep(2);
			looper.runOneTask();
			// Index 3 of the compound drawables is the bottom one.
			int now = resourceOf(button.getCompoundDrawables()[3]);
			// Only changes are recorded, so a picture shown for many tasks appears once.
			if (shown.isEmpty() || shown.get(shown.size() - 1) != now) {
				shown.add(now);
			}
			if (now == R.drawable.blinking_record_button) {
				blinking.countDown();
			}
		}
		// The latch is released in any case so a reader still waiting is let go.
		blinking.countDown();
		return shown;
	}

	/**
	 * The loudspeaker for AudioTrack.write(short[]), which Robolectric's own shadow leaves out (a
	 * static track then refuses to play). Use with @Config(shadows = Host.Speaker.class).
	 */
	@Implements(android.media.AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/** Samples written since the test began. */
		static int played;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Every sample is counted as written and size is returned, as if the device had taken
			// all of them.
			played += size;
			return size;
		}
	}
}
