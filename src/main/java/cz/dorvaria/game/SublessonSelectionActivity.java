/*
 * Lists the sub-lessons of one top-level lesson, chosen by "lessontop_idx" from the launching
 * intent. Each row shows a name, a picture, an optional speaker button and a score or lock icon.
 * Tapping a row opens GameSelectionActivity with the row position and the top-lesson index.
 * Tapping a speaker plays that lesson's sound asset through a MediaPlayer owned by the activity,
 * which is created in onCreate, released in onStop and recreated in onResume. The list is hidden
 * on stop and refreshed and shown again on resume. Volume keys change the music volume, and back
 * returns to the main menu.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import utils.StringUtils;

public class SublessonSelectionActivity extends BaseAbstractActivity {
	private static final String TAG = "SublessonSelectionAct.";

	private AudioManager mAudioManager;
	private int mCurrentLessonTopIdx;
	private LessonTop mCurrentLessonTop;

	private MediaPlayer mMediaPlayer;
	private ListView mListView;

	/**
	 * Row font, assigned by the adapter constructor; rows skip setting it while it is null.
	 */
	private Typeface mFont = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sublesson_selection);
		forceKeepScreenOrientation();

		// Loaded here because the lesson-name header below uses it.
		mFontAmatic = getFont(this, "amatic.ttf");

		mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
		// Without the extra the index defaults to 0, the first top lesson.
		mCurrentLessonTop = GameDefinition.getInstance().getLessonTop(mCurrentLessonTopIdx);

		// With no sub-lessons, go back to the main menu, clearing activities above it, and skip
		// the list setup; finishing here also skips onResume, which needs the list.
		if (mCurrentLessonTop.getLessonCount() == 0) {
			Log.w(TAG, "ZERO sub lessons! restart"); // should not happen, kept as an assert

			Intent repeatInitIntent = new Intent(this, MainMenuActivity.class);
			repeatInitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(repeatInitIntent);
			finish();

			return; // skip the rest of the setup
		}

		mListView = (ListView) findViewById(R.id.list_sublessons);
		mListView.setOnItemClickListener(new SublessonClickListener());
		mListView.setAdapter(new SublessonsListAdapter(this));
		mListView.setVisibility(View.VISIBLE);

		// The player is used only by the speaker buttons in the list rows.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mLessonName = (TextView) findViewById(R.id.lesson_name);
		if (mLessonName != null) {
			mLessonName.setTypeface(mFontAmatic); // set pre-loaded amatic font
			mLessonName.setText(mCurrentLessonTop.name); // feed name of item
		}

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Reset so the first gain of window focus runs the one-time header layout fix.
		mIsGameStarted = false;
		mHeaderImage = (ImageView) findViewById(R.id.header_image);
	}

	/**
	 * Runs fixLessonNamePosition once, on the first focus gain, when the views have been laid out;
	 * later focus changes skip it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !mIsGameStarted) {
			fixLessonNamePosition();

			mIsGameStarted = true;
		}
	}

	/**
	 * Volume keys are handled here and consumed; both act on the music stream, which the player
	 * also uses.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Opens the main menu with CLEAR_TOP in place of the default back handling; super is not
	 * called.
	 */
	@Override
	public void onBackPressed() {
		Intent lessonIntent = new Intent(this, MainMenuActivity.class);
		lessonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(lessonIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onStop releases the player, so a return to the screen after it needs a new one.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		ListAdapter listAdapter = mListView.getAdapter();
		// Redraws the rows so they show the current lesson fields, such as score and locked.
		if ((listAdapter != null) && (listAdapter instanceof SublessonsListAdapter)) {
			((SublessonsListAdapter) listAdapter).notifyDataSetChanged();
		}

		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Hidden while stopped; onResume makes it visible again.
		mListView.setVisibility(View.GONE);

		super.onStop();
	}

	private final class SublessonClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent i = new Intent(SublessonSelectionActivity.this, GameSelectionActivity.class);
			// The row position is used as the lesson index within the current top lesson.
			i.putExtra("lesson_idx", position);
			i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
			startActivity(i);
		}
	}

	/**
	 * Reads lessons directly from mCurrentLessonTop; the status bitmaps are decoded once here and
	 * shared by all rows.
	 */
	private final class SublessonsListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		private final Bitmap mScore0Icon;

		private final Bitmap mScore1Icon;

		private final Bitmap mScore2Icon;

		private final Bitmap mScore3Icon;

		private final Bitmap mLockedIcon;

		private final Resources mResources;

		private final AssetManager mAM;

		public SublessonsListAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
			mScore0Icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.status_0star);
			mScore1Icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.status_1star);
			mScore2Icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.status_2star);
			mScore3Icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.status_3star);
			mLockedIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.status_locked);
			mResources = ctx.getResources();
			mAM = ctx.getAssets();
			// Also sets the activity's mFont, which getView reads for each new row.
			mFont = getFont(ctx, "londrinasolid.ttf");
		}

		@Override
		public int getCount() {
			return mCurrentLessonTop.getLessonCount();
		}

		@Override
		public Object getItem(int position) {
			return mCurrentLessonTop.getLesson(position);
		}

		@Override
		public long getItemId(int position) {
			return mCurrentLessonTop.getLesson(position).id;
		}

		/**
		 * Rows are recycled through the ViewHolder tag, so every visibility, image and text is set
		 * on each call to replace what the reused row showed before.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_game, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.lesson_name);
				if (mFont != null)
					holder.name.setTypeface(mFont);
				holder.image = (ImageView) convertView.findViewById(R.id.lesson_image);
				holder.speaker = (ImageView) convertView.findViewById(R.id.lesson_speak);
				holder.status = (ImageView) convertView.findViewById(R.id.lesson_status);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Lesson lesson = mCurrentLessonTop.getLesson(position);

			if (StringUtils.IsNullOrEmpty(lesson.sound)) {
				holder.speaker.setVisibility(View.GONE);
			} else {
				holder.speaker.setVisibility(View.VISIBLE);
				holder.speaker.setOnClickListener(mOnSpeakerClickListener);
			}

			// status image
			if (lesson.menuLev2) {
				// INVISIBLE hides the icon but keeps its space in the row, unlike GONE.
				holder.status.setVisibility(View.INVISIBLE);
			} else {
				holder.status.setVisibility(View.VISIBLE);
				// Locked takes priority over score; scores 0, 1 and 2 pick their matching icon,
				// and any other value, such as 3 or 7, shows three stars.
				holder.status.setImageBitmap(lesson.locked ? mLockedIcon : (lesson.score == 0 ? mScore0Icon : (lesson.score == 1 ? mScore1Icon : (lesson.score == 2 ? mScore2Icon : mScore3Icon))));
			}

			// lesson name
			holder.name.setText(lesson.name.toUpperCase(Locale.getDefault()));

			// image ...
			try {
				// A null or blank picture shows none. An asset that fails to open shows
				// missing_square instead.
				if (lesson.picture != null && !"".equals(lesson.picture.trim())) {
					// The stream is closed as soon as the drawable has been decoded from it.
					try (java.io.InputStream is = mAM.open(lesson.picture)) {
						holder.image.setImageDrawable(new BitmapDrawable(mResources, is));
					}
				} else {
					holder.image.setImageDrawable(null);
				}
			} catch (java.io.IOException ex) {
				holder.image.setImageResource(R.drawable.missing_square);
			}

			return convertView;
		}

		// shared click listener, resolves the item from the clicked view's parent row
		private final View.OnClickListener mOnSpeakerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The speaker sits directly in the row view, so its parent gives the adapter
				// position, which is also the lesson index.
				int position = mListView.getPositionForView((View) v.getParent()); // get position of item, on which speaker is clicked
				try {
					// Returns the player to the idle state so a new data source can be set after
					// an earlier sound.
					mMediaPlayer.reset();
					// The descriptor is closed whether playback starts or not. An IOException is
					// ignored and no sound plays.
					try (AssetFileDescriptor sound = getAssets().openFd(mCurrentLessonTop.getLesson(position).sound)) {
						// openFd gives a descriptor into the packaged file, so the asset is read
						// from its start offset and length.
						mMediaPlayer.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
						// Prepares synchronously, so start runs only once the player is ready.
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					}
				} catch (IOException e) {
				}
			}
		};

		class ViewHolder {
			TextView name;
			ImageView image;
			ImageView speaker;
			ImageView status;
		}
	}
}
