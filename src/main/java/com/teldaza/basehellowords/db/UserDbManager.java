/*
 * Reads and writes the course a user is currently studying, kept as one user_course_record row per
 * uid. The read joins that row to course_category and its translation in the requested language
 * and builds a Course from it. The write checks whether the user already has a row and updates it,
 * or inserts a new one. Both methods use the shared database helper obtained from MyApplication.
 */
package com.teldaza.basehellowords.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.pojo.Course;

/**
 * @Description: 记录用户当前学习课程的数据库操作
 */
public class UserDbManager {

	/**
	 * 获取用户当前学习的课程
	 * @param uid 用户id
	 * @param language 翻译语言
	 * @return 课程，没有记录时为null
	 */
	public Course getUserCourseRecord(String uid,String language) {
		Course course = null;
		// language is unqualified, but only course_category_translation has that column, so it
		// filters the translation. If the user has a record but no translation exists in that
		// language, no row comes back and null is returned.
		String sql = "select * from user_course_record as ucr "
				+ "inner join course_category as cc on ucr.bid = cc.bid " +
				" inner join course_category_translation as cct on cc.bid = cct.bid " +
				"where ucr.uid = ? and language = ?";
		Cursor cursor = MyApplication.getInstance().getMyDbHelper()
				.rawQuery(sql, new String[] { uid,language });
		// Only the first joined row is read, so if several translations match, whichever the query
		// returns first wins.
		if (cursor.moveToFirst()) {
			course = new Course();
			// bid exists in all three joined tables, but the join conditions make the values
			// equal, so whichever column getColumnIndex finds gives the same id.
			int bid = cursor.getColumnIndex("bid");
			int bcid = cursor.getColumnIndex("bcid");
			int tran = cursor.getColumnIndex("translation");
			int show = cursor.getColumnIndex("show");
			int version = cursor.getColumnIndex("version");
			int locked = cursor.getColumnIndex("Locked");
			course.setBid(cursor.getString(bid));
			course.setBcid(cursor.getString(bcid));
			// The course name comes from the translation text, not from course_category.name.
			course.setName(cursor.getString(tran));
			course.setShow(cursor.getInt(show));
			course.setVersion(cursor.getString(version));
			course.setLocked(cursor.getInt(locked));
		}
		cursor.close();
		return course;
	}

	/**
	 * 插入（更新）用户学习的课程
	 * @param uid 用户id
	 * @param bid 课程id
	 */
	public void setUserCourseRecord(String uid, String bid) {
		MyDbHelper dbHelper = MyApplication.getInstance().getMyDbHelper();
		String sql = "select * from user_course_record where uid = ?";
		Cursor coursor = dbHelper.rawQuery(sql, new String[] { uid });
		// The existence check keeps user_course_record to one row per uid. The cursor is closed
		// before the write, so no read cursor is open during the update or insert.
		boolean exists = coursor.moveToFirst();
		coursor.close();
		if (exists) {
			ContentValues cv = new ContentValues();
			cv.put("bid", bid);
			String table = "user_course_record";
			String whereClause = "uid = ?";
			String[] whereArgs = new String[] { uid };
			dbHelper.update(table, cv, whereClause, whereArgs);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("bid", bid);
			cv.put("uid", uid);
			dbHelper.insert("user_course_record", cv);
		}
	}

}
