/*
 * Lists finished tests for the lessons the game definition makes available, one row per test from
 * a cursor. As on the detail screen, an empty lesson set sends the user back to the main menu. The
 * test cursor stays open in mTests, because the list reads from it, and is closed in onDestroy;
 * the database adapter is closed right after setup. Tapping a row opens StatDetailActivity with
 * that row's id as test_id. Each row's fixing button starts GameActivity in fixing mode from
 * values stored in the button's tags.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

public class StatListActivity extends GameAbstractActivity {
	private static final String TAG = "StatListActivity";
	private Cursor mTests;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty lesson set is taken to mean the process was restarted; the method returns
        // before any view or cursor exists, leaving mTests null.
        if ((mGameDef.getLessonCount() == 0 && !mGameDef.twoLevelMenuEnabled) ||
                (mGameDef.getLessonTopCount() == 0 && mGameDef.twoLevelMenuEnabled)) {
	      Log.w(TAG, "Application was killed while inactive, restarting the app from scratch!");
	      Intent intent = new Intent(this, MainMenuActivity.class);
	      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      startActivity(intent);
	      return;
	    }
        
        setContentView(R.layout.activity_stat_list);
        
        forceKeepScreenOrientation();
        
        // This could potentially be a big task, so be open to move it to its own thread
        StatisticsDbAdapter dbAdapter = new StatisticsDbAdapter(this);
        // Only tests for lessons currently available in the game definition are queried.
        Cursor cur = dbAdapter.getTests(mGameDef.getAvailableLessonIds());
        mTests = cur;
        StatListAdapter adapter = new StatListAdapter(this, cur);
        ListView view = (ListView)findViewById(R.id.list);
        view.setAdapter (adapter);
        dbAdapter.close();
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long test_id) {
				Intent intent = new Intent(StatListActivity.this, StatDetailActivity.class);
				intent.putExtra("test_id", test_id);
				startActivity(intent);
			}
        });

        ((TextView)findViewById(R.id.lesson_name)).setTypeface(mFontAmatic);
    }

    @Override
    protected void onDestroy() {
        // The list reads its rows from the cursor until the screen goes; null when onCreate
        // returned early.
        if (mTests != null) {
            mTests.close();
        }
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainMenuActivity.class);
		// clear the back-button stack - user want to close whole application probably
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private static class StatListAdapter extends CursorAdapter {
		
		private LayoutInflater mInflater;
		/**
		 * Column positions are resolved once in the constructor and reused for every row.
		 */
		private int mIdxLessonId, mIdxFinishedTs, mIdxDuration, mIdxSteps, mIdxNrFailures, mIdxTense;
		/**
		 * One Date is reused for every row and reset via setTime before formatting.
		 */
		private Date mDate;
		private String mUnknownLessonName;
		private int mErrColor;
		private Context mContext;
		private Typeface mFont;
		
		
		static class ViewHolder {
			TextView dateTime, lessonName, nrFailures, steps, duration;
			Button button;
		}
		
		public StatListAdapter(GameAbstractActivity activity, Cursor cur) {
			super(activity, cur);
			mContext = activity;
			mInflater = LayoutInflater.from(activity);
			mIdxLessonId = cur.getColumnIndex("lesson_id") ;
			mIdxFinishedTs = cur.getColumnIndex("finished_ts") ;
			mIdxDuration = cur.getColumnIndex("duration") ;
			mIdxSteps = cur.getColumnIndex("steps") ;
			mIdxNrFailures = cur.getColumnIndex("nr_failures");
            mIdxTense = cur.getColumnIndex("tense");
			mDate = new Date();
			mUnknownLessonName = activity.getString(R.string.unknown_lesson_name);
			mFont = activity.mFontAmatic;
			mErrColor = activity.getResources().getColor(R.color.error_color_simple);
		}
		
		/**
		 * newView and bindView are unused because getView is overridden and builds and fills rows
		 * itself.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null; // we do the task here in getView()
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// we do the task here in getView()
		}
		
		/**
		 * Reuses a recycled row through its ViewHolder tag or inflates li_test, then moves the
		 * cursor to pos and fills every field. A position the cursor cannot reach throws
		 * IllegalStateException.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_test, null);
				holder = new ViewHolder();
				holder.dateTime = (TextView)convertView.findViewById(R.id.lbl_datetime);
				holder.dateTime.setTypeface(mFont);
				holder.lessonName = (TextView)convertView.findViewById(R.id.lbl_lesson_name);
				holder.lessonName.setTypeface(mFont);
				holder.nrFailures = (TextView)convertView.findViewById(R.id.lbl_nr_failures);
                holder.nrFailures.setTypeface(mFont);
				holder.steps = (TextView)convertView.findViewById(R.id.lbl_steps);
                holder.steps.setTypeface(mFont);
				holder.duration = (TextView)convertView.findViewById(R.id.lbl_duration);
                holder.duration.setTypeface(mFont);
				holder.button = (Button)convertView.findViewById(R.id.btn_fixing);
				// All rows share one listener; the row's data travels in the button's tags, which
				// each getView call rewrites, so a recycled row never keeps stale values.
				holder.button.setOnClickListener(mOnButtonClickListener);
                holder.button.setTypeface(mFont);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			Cursor cursor = getCursor();
			if (cursor.moveToPosition(pos)) {
				int nr_failures = cursor.getInt(mIdxNrFailures);
				
				int lesson_id = cursor.getInt(mIdxLessonId);
				Lesson lesson = GameDefinition.getInstance().getLessonById(lesson_id);
				
				// Stored seconds are scaled to milliseconds as a long before formatting.
				mDate.setTime(cursor.getLong(mIdxFinishedTs)*1000L);
				holder.dateTime.setText(StatDetailActivity.mDateFormat.format(mDate));
				holder.lessonName.setText(lesson != null ? lesson.name : mUnknownLessonName);
				holder.nrFailures.setText(String.valueOf(nr_failures));
				holder.nrFailures.setTextColor(nr_failures > 0 ? mErrColor : Color.WHITE);
				// Steps are shown after a slash, as the total next to the failure count.
				holder.steps.setText("/"+cursor.getInt(mIdxSteps));
				holder.duration.setText(GameAbstractActivity.fmtTime(cursor.getInt(mIdxDuration), false));
				// The tags are stored as Long, Integer and Integer, matching the casts in
				// mOnButtonClickListener; changing one type breaks the click.
				holder.button.setTag(R.id.tag_test_id, getItemId(pos));
				holder.button.setTag(R.id.tag_lesson_id, lesson_id);
				holder.button.setTag(R.id.tag_past_tense, cursor.getInt(mIdxTense));
				// TODO maybe better to show button all the time, but display "already fixed"
				//       when there is 0 failures
				holder.button.setVisibility(nr_failures > 0 ? View.VISIBLE : View.INVISIBLE);
			}
			else {
				throw new IllegalStateException("couldn't move cursor to position " + pos);
			}
			return convertView;
		}
	
		/**
		 * Reads the tags set by getView and starts GameActivity in fixing mode with CLEAR_TOP; a
		 * stored tense of 1 becomes USE_PAST_TENSE true.
		 */
		private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GameActivity.class);
				intent.putExtra("fixing_mode", true);
				intent.putExtra("test_id", (Long)v.getTag(R.id.tag_test_id));
				intent.putExtra("lesson_id", (Integer)v.getTag(R.id.tag_lesson_id));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.putExtra("USE_PAST_TENSE", ((Integer)v.getTag(R.id.tag_past_tense)).intValue() == 1);
				mContext.startActivity(intent);
			}
		};
	}
}
