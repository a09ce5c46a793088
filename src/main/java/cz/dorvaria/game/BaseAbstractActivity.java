/*
 * Shared base for the app's activities, holding key strings, font asset names and small helpers.
 * The helpers load a typeface from assets, lock the screen to its current orientation, place the
 * lesson title over the header image and format times. Subclasses must assign mHeaderImage and
 * mLessonName before calling fixLessonNamePosition. That method reads the header's measured width,
 * which is zero until the header has been laid out.
 */
package cz.dorvaria.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

// Additional methods and components, which are common for all Activities
public abstract class BaseAbstractActivity extends Activity {
	public final static String IK_TOTAL_STEPS = "total_steps";
	public final static String IK_FAILURES_COUNT = "failures_count";
	public final static String IK_TOTAL_TIME = "total_time";
	public final static String IK_TEST_ID = "test_id";
	public final static String IK_LESSON_ID = "lesson_id";
	public final static String IK_FIXING_MODE = "fixing_mode";
	
	public final static String USE_PAST_TENSE = "USE_PAST_TENSE";
	public final static String FONT_FREESANS = "freesans.otf";
	public final static String FONT_AMATIC = "amatic.ttf";
	public final static String FONT_LONDRINA = "londrinasolid.ttf";

	protected ImageView mHeaderImage;
	protected TextView mLessonName;
	
	protected Typeface mFontLondrina = null;
	protected Typeface mFontAmatic = null;
	
	protected boolean mIsGameStarted = false;

	protected static Typeface getFont(Context c, String mFontName) {
		// Each call creates a new Typeface from the asset, so callers keep the result in fields
		// such as mFontAmatic rather than loading it per view.
		return Typeface.createFromAsset(c.getAssets(), mFontName);
	}
	
	/**
	 * Requests the sensor variant of the current orientation, so the screen can still flip 180
	 * degrees but cannot switch between portrait and landscape. An undefined orientation leaves
	 * the request unchanged.
	 */
	protected void forceKeepScreenOrientation() {
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	protected void fixLessonNamePosition() {
		fixLessonNamePosition(false);
	}
	
	protected void fixLessonNamePosition(boolean assumePortraitOnly) {
		int width = mHeaderImage.getWidth();
		LayoutParams params = (LayoutParams) mLessonName.getLayoutParams();
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The integer resource is a per-thousand factor of the header width. A value of 250
			// with a 1080-pixel header gives a top margin of 1080 * 250 / 1000 = 270. Multiplying
			// before dividing avoids integer truncation to zero.
			int fix = getResources().getInteger(R.integer.fix_lesson_name_position);
			params.topMargin = width * fix / 1000;
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the title is made exactly as wide as the header image.
			params.width = width;
		}
		// With assumePortraitOnly set, a landscape width change is written into the params object
		// but not passed to setLayoutParams, so no new layout is requested for it.
		if (!assumePortraitOnly || orientation == Configuration.ORIENTATION_PORTRAIT) {
			mLessonName.setLayoutParams(params);
		}
	}
	
	static String fmtTime(final int milliseconds, boolean decimal) {
		// Decimal mode shows seconds with one decimal place, so 12345 ms gives "12.3 s". Otherwise
		// 125000 ms gives minutes 125000/60000 = 2 and seconds (125000 % 60000)/1000 = 5, which is
		// "02:05".
		return decimal ? String.format("%.1f s", milliseconds/1000.0f) : String.format("%02d:%02d", milliseconds/60000, (milliseconds%60000)/1000);
	}
}
