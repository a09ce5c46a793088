/*
 * Shows one lesson's theory text in a WebView. The lesson is chosen by "lesson_idx" and
 * "lessontop_idx" from the intent, through the top lesson when the two-level menu is on and
 * directly otherwise. The lesson's HTML is built for a font size from resources and loaded over a
 * transparent background. Back reopens the game selection screen for the same lesson.
 */
package cz.dorvaria.game;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TheoryActivity extends GameAbstractActivity {

	public static final String TAG = TheoryActivity.class.getSimpleName();

	private WebView mWebView;

	private int mCurrentLessonIdx;
	private Lesson mLesson;
	private int mCurrentLessonTopIdx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theory);

		forceKeepScreenOrientation();

		mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
		mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);

		// With the two-level menu, lesson_idx counts within the chosen top lesson; otherwise it
		// indexes the flat lesson list.
		if (mGameDef.twoLevelMenuEnabled) {
			mLesson = mGameDef.getLessonTop(mCurrentLessonTopIdx).getLesson(mCurrentLessonIdx);
		} else {
			mLesson = mGameDef.getLesson(mCurrentLessonIdx);
		}

		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Clears any animation on the WebView once the page has finished loading.
				mWebView.clearAnimation();
			}
		};

		mWebView = (WebView) findViewById(R.id.webview);
		mLessonName = (TextView) findViewById(R.id.lesson_name);
		if (mLessonName != null) {
			mLessonName.setTypeface(mFontAmatic); // set pre-loaded amatic font
			mLessonName.setText(mLesson.name); // feed name of item
		}

		setupTheoryHtml(mLesson);

		Log.d(TAG, "lesson name: " + mLesson.name);
		Log.d(TAG, "lesson theory: " + mLesson.theory);
	}

	private void setupTheoryHtml(Lesson lesson) {
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// on API 11-15 switch the webview to a software layer, calling setLayerType via reflection
		if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 15) {
			// If the reflective call fails, the WebView keeps its default layer type.
			try {
				final Method setLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
				setLayerType.invoke(mWebView, View.LAYER_TYPE_SOFTWARE, new Paint());
			} catch (Exception e) { // ignored
			}
		}
		// The HTML is generated for the pixel size of fontsize_webview and loaded as a string with
		// no base URL.
		mWebView.loadDataWithBaseURL(null, lesson.getTheoryHtml(getResources().getDimensionPixelSize(R.dimen.fontsize_webview)), "text/html", "utf-8", null);
	}

	@Override
	public void onBackPressed() { // go back to the game selection of this lesson
		Intent lessonIntent = new Intent(this, GameSelectionActivity.class);
		lessonIntent.putExtra("lesson_idx", mCurrentLessonIdx);
		lessonIntent.putExtra("lessontop_idx", mCurrentLessonTopIdx);
		// CLEAR_TOP closes the activities above an existing GameSelectionActivity, so that screen
		// comes to the front.
		lessonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(lessonIntent);
	}
}
