/*
 * Wraps one SQLiteOpenHelper behind a lazily made singleton and forwards raw queries, inserts,
 * updates and deletes to the database that open() obtains. The tables are created on first open
 * and recreated where missing on upgrade.
 */
package com.teldaza.basehellowords.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database ({@link DbConstants#DB_NAME}); open() must be called before the other methods.
 */
public class MyDbHelper {

	/**
	 * Run in this order by onCreate; a statement for a new table must be added here so that both
	 * fresh installs and upgrades create it.
	 */
	private static final String[] CREATE_TABLES = { DbConstants.BOOK_CATEGORY, DbConstants.COURSE_CATEGORY,
			DbConstants.COURSE_CATEGORY_TRANSLATION, DbConstants.CHECK_POINT, DbConstants.CHECK_POINT_TRANSLATION,
			DbConstants.WORD_CHECK_POINT, DbConstants.WORD_LEARNT_INFO, DbConstants.USER_COURSE_RECORD,
			DbConstants.BOOK_CATEGORY_TRANSLATION, DbConstants.USER_LATER_PROGRESS, DbConstants.CHECK_POINT_PROGRESS,
			DbConstants.WORD, DbConstants.WORD_BOOK, DbConstants.WORD_TRANSLATION, DbConstants.NEW_WORD,
			DbConstants.WORD_SENTENCE, DbConstants.SENTENCE, DbConstants.SENTENCE_TRANSLATION };

	private static MyDbHelper myDbHelper = null;

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	private MyDbHelper(Context ctx) {
		dbHelper = new DatabaseHelper(ctx);
	}

	/**
	 * The first caller's context is the one the helper keeps; contexts passed later are ignored.
	 */
	public static MyDbHelper getInstance(Context ctx) {
		if (myDbHelper == null) {
			synchronized (MyDbHelper.class) {
				if (myDbHelper == null) {
					myDbHelper = new MyDbHelper(ctx);
				}
			}
		}
		return myDbHelper;
	}

	public void open() {
		// getWritableDatabase is what triggers onCreate or onUpgrade, so the tables exist only
		// after the first open().
		db = dbHelper.getWritableDatabase();
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 when SQLite rejects the row; with no null column hack,
		// empty values are rejected.
		return db.insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DbConstants.DB_NAME, null, DbConstants.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : CREATE_TABLES) {
				db.execSQL(sql);
			}
		}

		/**
		 * Every statement is "if not exists", so this only adds tables missing from the old version.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}
}
