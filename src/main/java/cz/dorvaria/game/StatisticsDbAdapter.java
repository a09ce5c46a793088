/*
 * Stores each finished test and its per-question answers in a local SQLite database, with one row
 * per test in the test table and one row per answer in the answer table, linked by test_id.
 * storeTestResults writes a test row and all its answers in one transaction. The query methods
 * read them back as yes/no summaries, a single Test object, cursors, or a ranked list of questions
 * to practise again. The nested DatabaseHelper creates the current schema on first open and
 * upgrades older databases by running the mDbUpdates entries in version order. Methods that return
 * a Cursor leave the database open so the caller can read it, while the others close it before
 * returning.
 */
package cz.dorvaria.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Arrays;
import java.util.List;

public class StatisticsDbAdapter {

	/**
	 * Every method gets its database from this helper, and close() releases it.
	 */
	private SQLiteOpenHelper mOpenHelper;

	protected static final String COL_ID = "_id";

	protected static final String COL_TEST_ID = "test_id";

	protected static final String COL_LESSON_ID = "lesson_id";

	protected static final String COL_FINISHED_TS = "finished_ts";
	protected static final String COL_STEPS = "steps";
	protected static final String COL_NR_FAILURES = "nr_failures";
	protected static final String COL_DURATION = "duration";
	protected static final String COL_TENSE = "tense";

	protected static final String COL_QUESTION = "question";
	protected static final String COL_ANSWER = "answer";
	protected static final String COL_FAILED = "failed";
	protected static final String COL_MILLIS = "millis";

	/**
	 * Projection for test rows; getTests cursors expose the columns in this order, while getTest
	 * looks them up by name.
	 */
	private static final String[] cols_list_test = { COL_ID, COL_LESSON_ID, COL_FINISHED_TS, COL_DURATION, COL_STEPS, COL_NR_FAILURES, COL_TENSE };

	private static final String[] cols_list_answer = { COL_ID, COL_TEST_ID, COL_QUESTION, COL_ANSWER, COL_FAILED, COL_MILLIS };

	/**
	 * These indexes match the first three result columns of getQuestionsForFixingMode: question,
	 * lesson_id, tense.
	 */
	protected static final int CIDX_QUESTION = 0;
	protected static final int CIDX_LESSON_ID = 1;
	protected static final int CIDX_TENSE = 2;

	public StatisticsDbAdapter(Context ctx) {
		mOpenHelper = new DatabaseHelper(ctx);
	}

	/**
	 * Counts tests with at least one failure; the compiled statement is closed before the
	 * database.
	 */
	public boolean haveFailedAnswers() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		SQLiteStatement st = db.compileStatement("SELECT COUNT(*) FROM " + TBL_TEST + " WHERE " + COL_NR_FAILURES + " > 0");
		long count = st.simpleQueryForLong();
		st.close();

		db.close();
		return count > 0;
	}

	/**
	 * Counts all rows in the test table, so any stored test makes this true.
	 */
	public boolean haveSomeTestResults() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		long count = DatabaseUtils.queryNumEntries(db, TBL_TEST);
		db.close();

		return count > 0;
	}

	/**
	 * Inserts the test row first so its generated id can be written as test_id on each answer row,
	 * then returns that id. steps is the number of answers, tense is stored as 1 or 0, and
	 * finished_ts is in seconds.
	 */
	public long storeTestResults(List<UserAnswer> userAnswers, int lesson_id, int nr_failures, int duration, boolean gameTense) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();

		// store in table test
		ContentValues cvTest = new ContentValues();
		cvTest.put(COL_LESSON_ID, lesson_id);
		cvTest.put(COL_FINISHED_TS, System.currentTimeMillis() / 1000L); // milliseconds to seconds
		cvTest.put(COL_DURATION, duration);
		cvTest.put(COL_NR_FAILURES, nr_failures);
		cvTest.put(COL_STEPS, userAnswers.size());
		cvTest.put(COL_TENSE, gameTense ? 1 : 0);

		long testId = db.insert(TBL_TEST, null, cvTest);

		// store in table answer
		ContentValues cvAnswer = new ContentValues();
		// A single ContentValues is reused, and each pass overwrites all five keys, so no value
		// carries over from the previous answer.
		for (UserAnswer ua : userAnswers) {
			cvAnswer.put(COL_TEST_ID, testId);
			cvAnswer.put(COL_QUESTION, ua.question);
			cvAnswer.put(COL_ANSWER, ua.answer);
			cvAnswer.put(COL_FAILED, ua.result);
			cvAnswer.put(COL_MILLIS, ua.time);
			db.insert(TBL_ANSWER, null, cvAnswer);
		}

		db.setTransactionSuccessful();
		db.endTransaction(); // finish transaction, if setTransactionSuccessful() not called -> rollback

		return testId;
	}

	public Cursor getTests(int[] lesson_ids) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Builds the IN list from the ids, for example {3, 5} gives "[3, 5]" and removing the
		// brackets leaves "3, 5".
		String lessonList = Arrays.toString(lesson_ids).replaceAll("[\\[\\]]", "");

		// Newest tests come first by descending id; the caller closes the returned cursor.
		return db.query(TBL_TEST, cols_list_test, COL_LESSON_ID + " IN (" + lessonList + ")", null, null, null, COL_ID + " DESC");
	}

	/**
	 * Returns null when no test row has this id.
	 */
	public Test getTest(long test_id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cur = db.query(TBL_TEST, cols_list_test, COL_ID + " = " + test_id, null, null, null, null);
		Test t = null;

		if (cur.moveToFirst()) {
			t = new Test();
			t.test_id = test_id;
			t.lesson_id = cur.getInt(cur.getColumnIndex(COL_LESSON_ID));
			t.finished_ts = cur.getLong(cur.getColumnIndex(COL_FINISHED_TS));
			t.nr_failures = cur.getInt(cur.getColumnIndex(COL_NR_FAILURES));
			t.steps = cur.getInt(cur.getColumnIndex(COL_STEPS));
			t.duration = cur.getInt(cur.getColumnIndex(COL_DURATION));
			t.tense = cur.getInt(cur.getColumnIndex(COL_TENSE));
		}
		cur.close();
		db.close();

		return t;
	}

	public Cursor getAnswers(long test_id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Answers come back in insertion order by ascending id.
		return db.query(TBL_ANSWER, cols_list_answer, COL_TEST_ID + " = " + test_id, null, null, null, COL_ID + " ASC");
	}

	/**
	 * Picks distinct questions for practice. When either id is 0, it ranks answers from all
	 * lessons; otherwise it keeps only the selected lesson and adds testmatch so answers from that
	 * test rank higher. Order is failed first, then testmatch, then newest answer. For example,
	 * 10, 42, 3 gives WHERE lesson_id = 3 ORDER BY isfailed DESC, testmatch DESC, a._id DESC LIMIT
	 * 10. DISTINCT applies to the whole row, so a question both failed and passed can appear
	 * twice.
	 */
	public Cursor getQuestionsForFixingMode(int nr_questions, long enqueued_test_id, int selectedLessonId) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		boolean isRepeatTest = enqueued_test_id == 0L || selectedLessonId == 0;

		StringBuilder sql = new StringBuilder() //
				.append("SELECT DISTINCT a.").append(COL_QUESTION).append(", ") //
				.append(COL_LESSON_ID).append(", ") //
				.append("t.").append(COL_TENSE).append(", ") //
				.append("(").append(COL_FAILED).append(" > 0)") //
				.append(" AS ").append("isfailed") //
				.append(isRepeatTest ? "" : ", (" + COL_TEST_ID + " == " + enqueued_test_id + ") AS testmatch") //
				.append(" FROM ").append(TBL_ANSWER) //
				.append(" a LEFT JOIN ").append(TBL_TEST) //
				.append(" t ON (t.").append(COL_ID).append(" = a.").append(COL_TEST_ID).append(") ") //
				.append(isRepeatTest ? "" : "WHERE " + COL_LESSON_ID + " = " + selectedLessonId) //
				.append(" ORDER BY ") // last failed answers, prefer questions from relevant test
				.append("isfailed").append(" DESC, ") //
				.append(isRepeatTest ? "" : "testmatch DESC,") //
				.append(" a.").append(COL_ID).append(" DESC") //
				.append(" LIMIT ").append(nr_questions);

		return db.rawQuery(sql.toString(), null);
	}

	public void close() {
		mOpenHelper.close();
	}

	private static final String DATABASE_NAME = "statistics.db";

	/**
	 * onUpgrade runs mDbUpdates[version], so raising this number needs a statement at the new
	 * index.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String TBL_TEST = "test";

	private static final String TBL_ANSWER = "answer";

	// upgrade statements indexed by the db version they upgrade to; entries 0 and 1 are empty placeholders
	private static String[] mDbUpdates = {
	"",
			"",
			"ALTER TABLE " + TBL_TEST + " ADD COLUMN " + COL_TENSE + " INTEGER NOT NULL DEFAULT 0", // add column for a test-based tense
	};

	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the full current schema, including tense, so a fresh database never runs
			// mDbUpdates.
			db.execSQL("CREATE TABLE " + TBL_TEST + " (" + //
					COL_ID + " INTEGER NOT NULL PRIMARY KEY," + //
					COL_LESSON_ID + " INTEGER NOT NULL," + //
					COL_FINISHED_TS + " INTEGER NOT NULL," + //
					COL_DURATION + " INTEGER NOT NULL," + //
					COL_STEPS + " INTEGER NOT NULL," + //
					COL_NR_FAILURES + " INTEGER NOT NULL," + //
					COL_TENSE + " INTEGER NOT NULL" + //
					");");
			db.execSQL("CREATE INDEX " + COL_LESSON_ID + " ON " + TBL_TEST + "(" + COL_LESSON_ID + ");");
			db.execSQL("CREATE TABLE " + TBL_ANSWER + " (" + //
					COL_ID + " INTEGER NOT NULL PRIMARY KEY," + //
					COL_TEST_ID + " INTEGER NOT NULL," + //
					COL_QUESTION + " TEXT NOT NULL," + //
					COL_ANSWER + " TEXT NOT NULL," + //
					COL_FAILED + " INTEGER NOT NULL," + //
					COL_MILLIS + " INTEGER NOT NULL" + //
					");");
			db.execSQL("CREATE INDEX " + COL_TEST_ID + " ON " + TBL_ANSWER + "(" + COL_TEST_ID + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// apply all upgrades after oldVersion up to and including newVersion, in order
			if (newVersion > oldVersion) { // do only in case of upward version change
				// Example: upgrading from 1 to 2 runs only mDbUpdates[2], which adds the tense
				// column with default 0.
				for (int vIter = oldVersion + 1; vIter <= newVersion; vIter++) {
					db.execSQL(mDbUpdates[vIter]);
				}
			}
		}
	}
}
