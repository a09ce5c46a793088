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
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android host's part, for the start command and the tests: starts the launcher activity,
 * follows the intents the app sends, runs background work to its end, decodes sounds (a short
 * duration for every source) and reads or draws the screen.
 */
final class Host {
	private Host() {}

	/** A fresh process: the definition unloaded, sound on, nothing bought. */
	static void reset() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		GameDefinition def = GameDefinition.getInstance();
		def.isLoaded = false;
		def.twoLevelMenuEnabled = false;
		def.pronunciationMode = 0;
		GameAbstractActivity.invitationsEnabled = true;
		IabHelper.clearOwnedProducts();
	}

	/** Loads another definition, as a game author ships instead of the shipped one. */
	static void useDefinition(String resource) throws Exception {
		MainMenuActivity.LoadGameDefinitionTask progress = Robolectric.buildActivity(MainMenuActivity.class).get().new LoadGameDefinitionTask();
		progress.cancel(false); // it only counts the progress here, no screen shows it
		GameDefinition.getInstance().loadFromXml(Host.class.getResourceAsStream(resource), progress);
	}

	/** Starts the manifest's launcher activity, as Android does, and lets its loading finish. */
	static Activity launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		ResolveInfo launcher = ctx.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		return start(main);
	}

	/** Starts the activity the intent names, as Android does: shown, laid out, then focused. */
	static Activity start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		controller.windowFocusChanged(true);
		finishBackgroundWork();
		return controller.get();
	}

	/** Starts the activity that the app has asked for last, and forgets the earlier requests. */
	static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		while (shadowOf(from).getNextStartedActivity() != null) {
		}
		return next == null ? null : start(next);
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	static void finishBackgroundWork() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Texts of the text views shown on the activity's screen, in layout order. */
	static List<String> shownTexts(Activity a) {
		List<String> texts = new ArrayList<String>();
		collectTexts(a.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View v, List<String> texts) {
		if (!v.isShown()) {
			return;
		}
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
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
