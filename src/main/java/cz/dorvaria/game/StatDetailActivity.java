/*
 * Shows one finished test's summary and a row per answer, loaded from StatisticsDbAdapter by the
 * test_id extra. onCreate first checks that the game definition still holds lessons and, if not,
 * sends the user to the main menu before building any views. It then fills the summary labels and
 * inflates answer rows through addAnswerView while walking the answer cursor. It closes the cursor
 * and database adapter before wiring the buttons. NavigationClickListener opens GameActivity in
 * fixing mode for this test, or returns to StatListActivity.
 */
package cz.dorvaria.game;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatDetailActivity extends GameAbstractActivity {
	private static final String TAG = "StatDetailActivity";
	/**
	 * Static so StatListActivity formats its row dates with the same day.month.year time pattern.
	 */
	static SimpleDateFormat mDateFormat = new SimpleDateFormat("d.M.yyyy HH:mm:ss");

	private Test mTest;
	private Lesson mLesson;
	private int mErrColor, mErrBorderColor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No lessons (counted by top level when the two-level menu is on) is taken to mean the
		// process was restarted; the method returns before setContentView.
		if ((mGameDef.getLessonCount() == 0 && !mGameDef.twoLevelMenuEnabled) ||
		        (mGameDef.getLessonTopCount() == 0 && mGameDef.twoLevelMenuEnabled)) {
	      Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
	      Intent intent = new Intent(this, MainMenuActivity.class);
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      startActivity(intent);
	      return;
	    }
		
		setContentView(R.layout.activity_stat_detail);
		
		forceKeepScreenOrientation();

		StatisticsDbAdapter dbAdapter = new StatisticsDbAdapter(this);
		// Falls back to 1 when the extra is missing.
		long test_id = getIntent().getLongExtra("test_id", 1);

		mTest = dbAdapter.getTest(test_id);
		// An unknown id closes the adapter and finishes the screen, so none of the views below are
		// filled.
		if (mTest == null) {
			Log.e(TAG, "No such test_id = "+test_id);
			dbAdapter.close();
			finish();
			return;
		}
		mLesson = mGameDef.getLessonById(mTest.lesson_id);
		
		TextView txtLessonName = (TextView)findViewById(R.id.lbl_lesson_name);
		// Tense value 1 appends the past-tense label; a lesson missing from the definition shows
		// the unknown-lesson string.
		txtLessonName.setText(mLesson != null ? mLesson.name + (mTest.tense == 1 ? " (" + getString(R.string.past_tense) + ")" : "") :
				getString(R.string.unknown_lesson_name));
		((TextView)findViewById(R.id.lbl_date)).setText(mDateFormat.format(new Date(mTest.finished_ts*1000L)));
		((TextView)findViewById(R.id.lbl_nr_failures)).setText(String.valueOf(mTest.nr_failures));
		((TextView)findViewById(R.id.lbl_test_length)).setText(getString(R.string.stat_detail_test_length, mTest.steps));
		((TextView)findViewById(R.id.lbl_duration)).setText(fmtTime(mTest.duration, false));
		// finished_ts is in seconds; multiplying by 1000L keeps the product a long, so the scaled
		// value cannot overflow int.
		LinearLayout list = (LinearLayout)findViewById(R.id.list);
		// Cleared first so the list holds only rows built from the cursor.
		list.removeAllViews();
		mErrColor = getResources().getColor(R.color.error_color);
		mErrBorderColor = getResources().getColor(R.color.error_border);
		
		Cursor cur = dbAdapter.getAnswers(test_id);
		while (cur.moveToNext()) {
			addAnswerView(list, cur);
		}
		cur.close();
		dbAdapter.close();
		
		NavigationClickListener navListener = new NavigationClickListener(); 
		
		findViewById(R.id.btn_stat_list).setOnClickListener(navListener);

    ((TextView)findViewById(R.id.textView1)).setTypeface(mFontAmatic);
    ((TextView)findViewById(R.id.textView2)).setTypeface(mFontAmatic);
    ((TextView)findViewById(R.id.textView3)).setTypeface(mFontAmatic);
    ((TextView)findViewById(R.id.textView4)).setTypeface(mFontAmatic);
    ((TextView)findViewById(R.id.lbl_date)).setTypeface(mFontAmatic);
    ((TextView)findViewById(R.id.lbl_lesson_name)).setTypeface(mFontAmatic);
    ((TextView)findViewById(R.id.lbl_nr_failures)).setTypeface(mFontAmatic);
    ((TextView)findViewById(R.id.lbl_test_length)).setTypeface(mFontAmatic);
    ((TextView)findViewById(R.id.lbl_duration)).setTypeface(mFontAmatic);

		View view = findViewById(R.id.btn_fixing);
		// The fixing button only works when the test had failures; INVISIBLE hides it but keeps
		// its space in the layout.
		if (mTest.nr_failures > 0) {
		  view.setOnClickListener(navListener);
		}
		else {
		  view.setVisibility(View.INVISIBLE);
		}
		
		((TextView)findViewById(R.id.lesson_name)).setTypeface(mFontAmatic);
		// Both buttons get the font only when btn_fixing is a Button.
		if (view instanceof Button) {
	    ((Button) view).setTypeface(mFontAmatic);
	    ((Button)findViewById(R.id.btn_stat_list)).setTypeface(mFontAmatic);
		}
	}
	
	private void addAnswerView (LinearLayout list, Cursor cur) {
		// Any failed value above 0 counts as an error.
		boolean error = cur.getInt(cur.getColumnIndex("failed")) > 0;
		int millis = cur.getInt(cur.getColumnIndex("millis"));
		LinearLayout item = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.li_answer, null);
		
		TextView txt = (TextView)item.findViewById(R.id.lbl_question);
		String question = cur.getString(cur.getColumnIndex("question"));
		if (question != null) {
		  // The question is cut at the first '[' unless that is its first character: "abc[x]"
		  // becomes "abc", while "[x]" is left whole.
		  int cutPos = question.indexOf("[");
		  if (cutPos > 0) {
		    question = question.substring(0, cutPos);
		  }
		}
		txt.setText(question);
		txt.setTextColor(error ? mErrColor : Color.WHITE);
		txt.setTypeface(mFontAmatic);
    if (error) {
      txt.setShadowLayer(2, 0, 0, mErrBorderColor); // border in colour for wrong answer
    }
		
		txt = (TextView)item.findViewById(R.id.lbl_millis);
		// Times over 30000 ms are shown as "> 30 s" in the error colour with a border; 45000 gives
		// "> 30 s", while 12000 is formatted by fmtTime.
		txt.setText(millis > 30*1000 ? "> 30 s" : fmtTime(millis, true));
    txt.setTextColor(millis > 30*1000 ? mErrColor : Color.WHITE);
    txt.setTypeface(mFontAmatic);
    if (millis > 30*1000) {
      txt.setShadowLayer(2, 0, 0, mErrBorderColor); // border in colour for long time
    }
		
		ImageView img = (ImageView)item.findViewById(R.id.img_bar);
		img.setImageResource(error ? R.drawable.fg_answer_wrong : R.drawable.fg_answer_correct);
		// The drawable level is the answer time in milliseconds, since millis*10/10 gives back
		// millis for ordinary values.
		img.getDrawable().setLevel(millis*10/10);
		
		list.addView(item);
	}

	/**
	 * Both targets are started with CLEAR_TOP. Fixing mode passes the test id, the lesson id and
	 * whether tense is 1; any other clicked view leads to the list.
	 */
	private final class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent it;
			if (v.getId() == R.id.btn_fixing) {
				it = new Intent(StatDetailActivity.this, GameActivity.class);
	            it.putExtra("fixing_mode", true);
	            it.putExtra("test_id", mTest.test_id);
	            it.putExtra("lesson_id", mTest.lesson_id);
	            it.putExtra("USE_PAST_TENSE", mTest.tense == 1);
			}
			else {
				it = new Intent(StatDetailActivity.this, StatListActivity.class);
			}
			
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
		}
	}
}
