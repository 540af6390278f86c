/*
 * Reads and writes the app's SQLite content tables through the MyDbHelper held by MyApplication.
 * The tables cover book categories, courses, check points, words with their sentences, their
 * per-language translations and per-user check point progress. Most insert methods first query for
 * an existing key and insert only when nothing is found, so repeated loads of the same data add no
 * duplicate rows. The boolean lookup helpers return true when the row is absent. Query methods
 * join a base table with its translation table filtered by a language code and map each cursor row
 * into a pojo. Word insertion cascades from word to word_sentence, sentence and
 * sentence_translation, and clearWordByCpid walks the same links in reverse.
 */
package com.teldaza.basehellowords.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.pojo.BookCategory;
import com.teldaza.basehellowords.pojo.CheckPoint;
import com.teldaza.basehellowords.pojo.CheckPointProgress;
import com.teldaza.basehellowords.pojo.Course;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.pojo.Translation;
import com.teldaza.basehellowords.pojo.TranslationItem;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own; each database call fetches the helper from MyApplication, so any
 * number of instances work on the same database.
 */
public class CourseDbManager {
    
    /**
     * 向course表中插入新数据
     * @param courses
     */
    public void insertCourses(List<Course> courses) {
        // For each course, the course row and each of its translation rows are checked and
        // inserted separately. A course already stored still gains any new languages: an existing
        // course arriving with translations for two languages gets only whichever of the two is
        // not yet in course_category_translation.
        MyDbHelper helper = MyApplication.getInstance().getMyDbHelper();
        int length = courses.size();
        Cursor cursor = null;
        Cursor tcursor = null;
        for (int i = 0; i < length; i++) {
            Course course = courses.get(i);
            String bid = course.getBid();
            String bcid = course.getBcid();
            // The existence check matches on both bid and bcid, so the same bid under a different
            // bcid counts as new and gets its own row.
            cursor = helper.rawQuery("select bid from course_category where bid = ? and bcid = ?", 
                    new String[] { bid, bcid });
            if (!cursor.moveToFirst()) {
                insertCourse(course);
            }
            cursor.close();
            List<Translation> translations = course.getTranslation();
            if (translations != null && translations.size() > 0) {
                int n = translations.size();
                for (int j = 0; j < n; j++) {
                    Translation t = translations.get(j);
                    // Translation rows are keyed by bid and language only, so one translation set
                    // is shared by every bcid variant of a course.
                    tcursor = helper.rawQuery(
                            "select bid from course_category_translation where bid = ? and language = ?",
                            new String[] { bid, t.getLanguage() });
                    if (!tcursor.moveToFirst()) {
                        insertCourseTranslation(t, bid);
                    }
                    tcursor.close();
                }
            }
        }
        
        // These refer to the last cursors opened in the loop; with an empty list both stay null
        // and nothing is closed.
        if(cursor != null){
            cursor.close();
        }
        
        if(tcursor != null){
            tcursor.close();
        }
    }
    
    
    /**
     * Clears both course tables without a filter; check points, words and progress rows are left
     * in place.
     */
    public void deleteAllCourse() {
        MyApplication.getInstance().getMyDbHelper().delete("course_category", null, null);
        MyApplication.getInstance().getMyDbHelper().delete("course_category_translation", null, null);
    }
    
    
    /**
     * Unlike insertCourses, translations are only looked at when the course row itself was
     * missing. isExitCourse returns true in exactly that case, so for a course already stored
     * nothing at all is written.
     */
    public void insertSingelCourses(Course course) {
        String bid = course.getBid();
        String bcid = course.getBcid();
        boolean flag = isExitCourse(bid, bcid);
        if (flag) {
            insertCourse(course);
            List<Translation> translations = course.getTranslation();
            if (translations != null && translations.size() > 0) {
                int n = translations.size();
                for (int j = 0; j < n; j++) {
                    Translation t = translations.get(j);
                    // isExitCourseTranslation returns true when no row exists for this bid and
                    // language, so only missing languages are added.
                    if (isExitCourseTranslation(bid, t.getLanguage())) {
                        insertCourseTranslation(t, bid);
                    }
                }
            }
        }
    }
    
    /**
     * 向course_category表中插入一条新数据
     * @param course
     */
    public void insertCourse(Course course) {
        // Writes the row without a prior existence check; the callers shown here, insertCourses
        // and insertSingelCourses, check first.
        ContentValues cv = new ContentValues();
        cv.put("bid", course.getBid());
        cv.put("bcid", course.getBcid());
        cv.put("name", course.getName());
        cv.put("picture", course.getPicture());
        cv.put("weight", course.getWeight());
        cv.put("count", course.getCount());
        cv.put("show", course.getShow());
        cv.put("version", course.getVersion());
        cv.put("Locked", course.getLocked());
        MyApplication.getInstance().getMyDbHelper().insert("course_category", cv);
    }
    
    
    /**
     * 查询该course 课程的word条目数
     * @param bid
     * @param bcid
     * @return
     */
    public int getCourseWordCount(String bid,String bcid){
        // Reads the stored count column rather than counting word rows. It returns 0 when no
        // course row matches the bid and bcid pair, and the first row when several match.
        MyDbHelper helper = MyApplication.getInstance().getMyDbHelper();
        String sql = "select count from course_category where bid = ? and bcid = ?";
        Cursor cursor = helper.rawQuery(sql,new String[]{bid,bcid});
        int count = 0;
        if (cursor.moveToFirst()) {
            int countd = cursor.getColumnIndex("count");
            count = cursor.getInt(countd);
        }
        cursor.close();
        return count;
    }
    
    
    /**
     * 向course_category_translation表中插入一条新数据
     * @param t
     * @param bid
     */
    public void insertCourseTranslation(Translation t, String bid) {
        // The translation's name goes into the translation column; no existence check is done
        // here.
        ContentValues cv = new ContentValues();
        cv.put("bid", bid);
        cv.put("language", t.getLanguage());
        cv.put("translation", t.getName());
        MyApplication.getInstance().getMyDbHelper().insert("course_category_translation", cv);
    }
    
    
    /**
     * 删除指定的课程
     * @param bid
     */
    public void deleteCourse(String bid) {
        // Both deletes filter by bid alone, so every bcid variant of the course goes, together
        // with all its translations; check points are not touched.
        String where = "bid = ?";
        String[] args = { bid };
        MyApplication.getInstance().getMyDbHelper().delete("course_category", where, args);
        MyApplication.getInstance().getMyDbHelper().delete("course_category_translation", where, args);
    }
    
    
    /**
     * 判断当前是否存在这门课程
     * @param bid
     * @param bcid
     * @return
     */
    public boolean isExitCourse(String bid, String bcid) {
        // Returns true when no row matches, that is when the course is absent, which is the
        // condition insertSingelCourses tests before inserting.
        boolean flag = false;
        String sql = "select bid from course_category where bid = ? and bcid = ?";
        Cursor cursor = MyApplication.getInstance().getMyDbHelper()
                .rawQuery(sql, new String[] { bid, bcid });
        if (cursor.moveToFirst()) {
           cursor.close();
        } else {
            cursor.close();
            flag = true;
        }
        return flag;
    }
    
    /**
     * 判断当前是否存在这门课程翻译
     * @param bid
     * @param language
     * @return
     */
    public boolean isExitCourseTranslation(String bid, String language) {
        // Returns true when this bid has no translation in the language, and false once one is
        // stored.
        boolean flag = false;
        String sql = "select bid from course_category_translation where bid = ? and language = ?";
        Cursor cursor = MyApplication.getInstance().getMyDbHelper().rawQuery(sql, new String[] { bid, language });
        if (cursor.moveToFirst()) {
            cursor.close();
        } else {
            cursor.close();
            flag = true;
        }
        return flag;
    }
    
    /**
     * 查询所有数据时不传bcid
     * @param rBcid
     * @param laguage
     * @return
     */
    public  List<Course> queryAllCourse(String rBcid,String laguage) {
        // An empty rBcid, as judged by StringUtil.isEmpty, lists courses of every category;
        // otherwise only courses of that bcid are listed. The inner join drops any course without
        // a translation in the requested language.
        MyDbHelper myHelper = MyApplication.getInstance().getMyDbHelper();
        List<Course> courses = new ArrayList<Course>();
        Cursor cursor = null;
        if (StringUtil.isEmpty(rBcid)) {
            // Rows are sorted by bid first, so weight only orders rows that share a bid.
            String allSql = "select * from course_category as cc inner join course_category_translation as cct on cc.bid = cct.bid where language = ? order by cc.bid,cc.weight asc";
            cursor = myHelper.rawQuery(allSql, new String[] {laguage});
        } else {
            String allSql = "select * from course_category as cc inner join course_category_translation as cct on cc.bid = cct.bid where cc.bcid = ? and language = ? order by cc.bid,cc.weight asc";
            cursor = myHelper.rawQuery(allSql, new String[] {rBcid,laguage});
        }
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Course course = new Course();
            // select * over the join returns a bid column from both tables; getColumnIndex picks
            // one, and the join condition makes their values equal.
            int bid = cursor.getColumnIndex("bid");
            int bcid = cursor.getColumnIndex("bcid");
            int picture = cursor.getColumnIndex("picture");
            int show = cursor.getColumnIndex("show");
            int translation = cursor.getColumnIndex("translation");
            int Locked = cursor.getColumnIndex("Locked");
            int version = cursor.getColumnIndex("version");
            
            // The display name comes from the translation column, not from course_category.name.
            // Weight and count are used for sorting or stored but are not copied into the result.
            course.setName(cursor.getString(translation));
            course.setBid(cursor.getString(bid));
            course.setBcid(cursor.getString(bcid));
            course.setShow(cursor.getInt(show));
            course.setPicture(cursor.getString(picture));
            course.setLocked(cursor.getInt(Locked));
            course.setVersion(cursor.getString(version));
            courses.add(course);
            cursor.moveToNext();
        }
        cursor.close();
        return courses;
    }
    
    
    public  List<BookCategory> queryAllBookCategory(String laguage) {
        // Follows the same join pattern as queryAllCourse for book categories: a category missing
        // a translation in the language is left out, and the name comes from the translation
        // column.
        MyDbHelper myHelper = MyApplication.getInstance().getMyDbHelper();
        List<BookCategory> categorys = new ArrayList<BookCategory>();
        String allSql = "select * from book_category as bc inner join book_category_translation as bct on bc.bcid = bct.bcid where language = ? order by bc.bcid,bc.weight asc";
        Cursor cursor = myHelper.rawQuery(allSql, new String[]{laguage});
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            BookCategory category = new BookCategory();
            // bcid exists in both joined tables with equal values under the join condition, so
            // either index gives the same id.
            int bcid = cursor.getColumnIndex("bcid");
            int picture = cursor.getColumnIndex("picture");
            int translation = cursor.getColumnIndex("translation");
            
            category.setBcid(cursor.getString(bcid));
            category.setPicture(cursor.getString(picture));
            category.setName(cursor.getString(translation));
            categorys.add(category);
            cursor.moveToNext();
        }
        cursor.close();
        return categorys;
    }
    
    
    /**
     * 向book_category表中插入新数据
     * @param categorys
     */
    public void insertBookCategorys(List<BookCategory> categorys) {
        // Mirrors insertCourses for categories keyed only by bcid. The category and each of its
        // translations are checked separately, so new translations are added even for a category
        // already stored.
        int size = categorys.size();
        Cursor cursor = null;
        Cursor tcursor = null;
        for (int i = 0; i < size; i++) {
            BookCategory category = categorys.get(i);
            String bcid = category.getBcid();
            cursor = MyApplication.getInstance().getMyDbHelper().rawQuery("select bcid from book_category where bcid = ?", 
                    new String[] { bcid });
            if (!cursor.moveToFirst()) {
                insertBookCategory(category);
            }
            cursor.close();
            List<Translation> translations = category.getTranslation();
            if (translations != null && translations.size() > 0) {
                int n = translations.size();
                for (int j = 0; j < n; j++) {
                    Translation t = translations.get(j);
                    tcursor = MyApplication.getInstance().getMyDbHelper().rawQuery(
                            "select bcid from book_category_translation where bcid = ? and language = ?",
                            new String[] { bcid, t.getLanguage() });
                    if (!tcursor.moveToFirst()) {
                        insertBookCategoryTranslation(t, bcid);
                    }
                    tcursor.close();
                }
            }
        }
        
        if(cursor != null){
            cursor.close();
        }
        
        if(tcursor != null){
            tcursor.close();
        }
    }
    
    
    public void insertBookSingleCategorys(BookCategory category) {
            // Translations are inserted only when the category row was absent; an existing
            // category is left as it is, including any languages it lacks.
            String bcid = category.getBcid();
            Cursor cursor = MyApplication.getInstance().getMyDbHelper()
                    .rawQuery("select bcid from book_category where bcid = ?", 
                    new String[] { bcid });
            Cursor tcursor = null;
            if (!cursor.moveToFirst()) {
                insertBookCategory(category);
                List<Translation> translations = category.getTranslation();
                if (translations != null && translations.size() > 0) {
                    int n = translations.size();
                    for (int j = 0; j < n; j++) {
                        Translation t = translations.get(j);
                        tcursor = MyApplication.getInstance().getMyDbHelper().rawQuery(
                                "select bcid from book_category_translation where bcid = ? and language = ?",
                                new String[] { bcid, t.getLanguage() });
                        if (!tcursor.moveToFirst()) {
                            insertBookCategoryTranslation(t, bcid);
                        }
                        tcursor.close();
                    }
                }
            }
            cursor.close();
            // tcursor stays null when the category existed or carried no translations.
            if (tcursor != null) {
                tcursor.close();
            }
    }
    
    
    /**
     * 向book_category表中插入一条新数据
     * @param c
     */
    public void insertBookCategory(BookCategory c) {
        // Writes the row unconditionally; duplicates are avoided only by the callers' prior bcid
        // lookup.
        ContentValues cv = new ContentValues();
        cv.put("bcid", c.getBcid());
        cv.put("name", c.getName());
        cv.put("picture", c.getPicture());
        cv.put("weight", c.getWeight());
        MyApplication.getInstance().getMyDbHelper().insert("book_category", cv);
    }
    

    /**
     * 向book_category_translation表中插入一条新数据
     * @param t
     * @param bcid
     */
    public void insertBookCategoryTranslation(Translation t, String bcid) {
        ContentValues cv = new ContentValues();
        // The translation's name is stored as the translation text for this bcid and language.
        cv.put("bcid", bcid);
        cv.put("language", t.getLanguage());
        cv.put("translation", t.getName());
        MyApplication.getInstance().getMyDbHelper().insert("book_category_translation", cv);
    }
    
    
    public void deleteBookCategory(String bcid) {
        // Removes the category and all its translations by bcid; courses in course_category that
        // carry this bcid are left in place.
        String where = "bcid = ?";
        String[] args = { bcid };
        MyApplication.getInstance().getMyDbHelper().delete("book_category", where, args);
        MyApplication.getInstance().getMyDbHelper().delete("book_category_translation", where, args);
    }
    
    
    public void deleteAllBookCategory() {
        // Empties both book category tables; course tables are not affected.
        MyApplication.getInstance().getMyDbHelper().delete("book_category", null, null);
        MyApplication.getInstance().getMyDbHelper().delete("book_category_translation", null, null);
    }
    
    
    /**
     * 查询课程下面的所有课节
     * @param id
     * @param language
     * @return
     */
    public  List<CheckPoint> queryCheckPointByBid(String id,String language) {
        // Lists the check points of one course ordered by subScipt. Check points without a
        // translation in the given language are omitted, and the name comes from that translation.
        List<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
        MyDbHelper helper = MyApplication.getInstance().getMyDbHelper();
        String sql = "select * from check_point as cp inner join check_point_translation as cpt on cp.cpid = cpt.cpid where cp.bid = ? and cpt.language = ? order by cp.subScipt asc";
        Cursor cursor = helper.rawQuery(sql,new String[] { id,language });
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CheckPoint checkPoint = new CheckPoint();
            // cpid exists in both joined tables with equal values, so the column index found is
            // safe to read either way.
            int cpid = cursor.getColumnIndex("cpid");
            int bid = cursor.getColumnIndex("bid");
            int name = cursor.getColumnIndex("translation");
            int index = cursor.getColumnIndex("subScipt");
            int version = cursor.getColumnIndex("version");
            // cpid and subScipt are read as integers and converted to strings, so a stored 7 comes
            // back as "7".
            checkPoint.setCpid(String.valueOf(cursor.getInt(cpid)));
            checkPoint.setBid(cursor.getString(bid));
            checkPoint.setName(cursor.getString(name));
            checkPoint.setIndex(String.valueOf(cursor.getInt(index)));
            checkPoint.setVersion(cursor.getString(version));
            checkPoints.add(checkPoint);
            cursor.moveToNext();
        }
        cursor.close();
        return checkPoints;
    }
    
    
    public void updateCheckPointToDownLoad(int downloadFlag,String cpid){
        // The filter is on cpid alone, so every check_point row with this cpid is updated whatever
        // its bid.
        ContentValues cv = new ContentValues();
        cv.put("downloadflag", downloadFlag);
        MyApplication.getInstance().getMyDbHelper().update("check_point",cv , "cpid = ?", new String[]{cpid});
    }
    
    
    /**
     * 查询用户在该课程下各课节的进度
     * @param uids
     * @param bids
     * @return
     */
    public  List<CheckPointProgress> queryCheckPointProgress(String uids, String bids) {
        // Returns the stored progress rows of one user in one course, or an empty list when there
        // are none.
        List<CheckPointProgress> checkPoints = new ArrayList<CheckPointProgress>();
        MyDbHelper helper = MyApplication.getInstance().getMyDbHelper();
        String sql = "select * from check_point_progress where uid = ? and bid = ?";
        Cursor cursor = helper.rawQuery(sql, new String[] { uids, bids });
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CheckPointProgress checkPoint = new CheckPointProgress();
            int cpid = cursor.getColumnIndex("cpid");
            int bid = cursor.getColumnIndex("bid");
            int uid = cursor.getColumnIndex("uid");
            int progress = cursor.getColumnIndex("progress");
            int status = cursor.getColumnIndex("status");
            int isChange = cursor.getColumnIndex("ischange");
            checkPoint.setCpid(String.valueOf(cursor.getString(cpid)));
            checkPoint.setBid(cursor.getString(bid));
            checkPoint.setUid(cursor.getString(uid));
            checkPoint.setProgress(cursor.getString(progress));
            // status and ischange are read as integers, while progress stays a string.
            checkPoint.setStatus(cursor.getInt(status));
            checkPoint.setIsChange(cursor.getInt(isChange));
            checkPoints.add(checkPoint);
            cursor.moveToNext();
        }
        cursor.close();
        return checkPoints;
    }
    
    
    /**
     * 查询该课程下所有课节的单词个数
     * @param bid
     * @return
     */
    public int queryCheckPointWordNum(String bid) {
        // Counts joined rows rather than distinct words. A word linked to one check point counts
        // once per link, so a word shared by two check points of the course counts twice.
        String select = "select * from check_point as cp inner join word_check_point as wcp on cp.cpid = wcp.cpid  where cp.bid = ?";
        Cursor cursor = MyApplication.getInstance().getMyDbHelper().rawQuery(select, new String[] { bid });
        int size = cursor.getCount();
        cursor.close();
        return size;
    }
    
    
    public int queryConditionCheckPointWordNum(String bid, String uid) {
        // Counts word_learnt_info rows of this user whose rights value is above 0 and whose check
        // point belongs to the course. It returns 0 when there are none.
        String select = "select oid from check_point as cp inner join word_learnt_info as wli on cp.cpid = wli.cpid where cp.bid = ? and wli.uid = ? and rights > 0";
        Cursor cursor = MyApplication.getInstance().getMyDbHelper().rawQuery(select, new String[] { bid, uid });
        int num = 0;
        if(cursor.moveToFirst()){
            num = cursor.getCount();
        }
        cursor.close();
        return num;
    }
    
    
    
    /**
     * 删除数据
     * @param cpid
     */
    public void deleteCheckPointByCpid(String cpid) {
        // Removes the check point row and its word links; its translation rows and the word and
        // sentence rows are kept.
        MyApplication.getInstance().getMyDbHelper().delete("check_point", "cpid = ?", new String[] { cpid });
        MyApplication.getInstance().getMyDbHelper().delete("word_check_point", "cpid = ?", new String[] { cpid });
    }
    
    
    public void deleteALlCheckPoint(String bid) {
        // Deletes only the check point rows of a course; word links, translations and progress
        // rows stay.
        MyApplication.getInstance().getMyDbHelper().delete("check_point", "bid = ?", new String[] { bid });
    }
    
    
    /**
     * 插入单条数据
     * 
     * @param cp
     * @param language
     */
    public void insertSingleCheckPoint(CheckPoint cp, String language) {
        // The check_point row is added only when isSelectCheckPoint finds no row for this cpid and
        // bid. The translation for the language is checked and added in either case, using the
        // check point's name as its text.
        MyDbHelper helper = MyApplication.getInstance().getMyDbHelper();
        String cpid = cp.getCpid();
        String name = cp.getName();
        if (isSelectCheckPoint(cpid, cp.getBid())) {
            ContentValues cv = new ContentValues();
            cv.put("cpid", cp.getCpid());
            cv.put("bid", cp.getBid());
            cv.put("name", name);
            // version and downloadflag are not written here; updateCheckPointVersion and
            // updateCheckPointToDownLoad set them on existing rows.
            cv.put("subScipt", cp.getIndex());
            helper.insert("check_point", cv);
        }
        insertCheckPointTranslation(cpid, name, language);
    }
    


    /**
     * 插入多条数据
     * 
     * @param cps
     * @param language
     */
    public void insertCheckPoints(List<CheckPoint> cps, String language) {
        // Applies the same per-element logic as insertSingleCheckPoint, with one language for the
        // whole list.
        MyDbHelper helper = MyApplication.getInstance().getMyDbHelper();
        for (CheckPoint cp : cps) {
            String cpid = cp.getCpid();
            String name = cp.getName();
            if (isSelectCheckPoint(cpid, cp.getBid())) {
                ContentValues cv = new ContentValues();
                cv.put("cpid", cp.getCpid());
                cv.put("bid", cp.getBid());
                cv.put("name", name);
                cv.put("subScipt", cp.getIndex());
                helper.insert("check_point", cv);
            }
            insertCheckPointTranslation(cpid, name, language);
        }
    }
    
    
    public void insertCheckPointTranslation(String cpid, String name, String language) {
        // Adds a translation only when none exists for this cpid and language; an existing one is
        // kept unchanged even if the name passed in differs.
        MyDbHelper helper = MyApplication.getInstance().getMyDbHelper();
        Cursor cursor = helper.rawQuery("select cpid from check_point_translation where cpid = ? and language = ?", new String[] { cpid, language });
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("cpid", cpid);
            cv.put("language", language);
            cv.put("translation", name);
            helper.insert("check_point_translation", cv);
        }
        cursor.close();
    }
    
    
    public boolean isSelectCheckPoint(String cpid, String bid) {
        // Returns true when no check point with this bid and cpid exists, which is the signal both
        // insert methods use to add one.
        boolean flag = false;
        String sql = "select oid from check_point where bid = ? and cpid = ?";
        Cursor cursor = MyApplication.getInstance().getMyDbHelper().rawQuery(sql, new String[] {bid, cpid });
        if (cursor.moveToFirst()) {
            cursor.close();
        } else {
            cursor.close();
            flag = true;
        }
        return flag;
    }
    
    
    /**
     * 只删除course表中的数据，对课程进度不进行处理
     */
    public void deleteTableData() {
        // Leaves course_category_translation intact, unlike deleteAllCourse, so translations
        // remain for courses loaded again later.
        MyApplication.getInstance().getMyDbHelper().delete("course_category", null, null);
    }
    
    
    public void updateCheckPointProgress(CheckPointProgress cps, String uid) {
    	// Updates an existing row only; when nothing matches uid, bid and cpid, nothing is
    	// written. status is forced to 1, while ischange is taken from the object.
    	ContentValues cv = new ContentValues();
    	cv.put("progress", cps.getProgress());
    	cv.put("status", 1);
    	cv.put("ischange", cps.getIsChange());
    	String where = "uid = ? and bid = ? and cpid = ?";
    	MyApplication.getInstance().getMyDbHelper()
                .update("check_point_progress", cv, where, 
                new String[] { uid, cps.getBid(), cps.getCpid() });
    }
    
    public void updateCheckPointTable(String bid, String uid) {
    	// Resets ischange to 0 for every check point row of this user in the course.
    	ContentValues cv = new ContentValues();
    	cv.put("ischange", 0);
    	String where = "uid = ? and bid = ?";
    	MyApplication.getInstance().getMyDbHelper()
                .update("check_point_progress", cv, where, new String[] { uid, bid });
    }
    
    public void updateOrInsertCheckPointProgress(CheckPointProgress cps, String uid) {
        // selectCheckPointProgress returns true when the row is missing, so that branch inserts.
        // Otherwise the row's progress is overwritten with status 1 and ischange 0, whatever
        // ischange the object carries.
        if (selectCheckPointProgress(cps, uid)) {
            insertCheckPointProgress(cps, uid);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("status", 1);
            cv.put("ischange", 0);
            cv.put("progress", cps.getProgress());
            String where = "uid = ? and bid = ? and cpid = ?";
            MyApplication.getInstance().getMyDbHelper()
                    .update("check_point_progress", cv, where,
                            new String[] { uid, cps.getBid(), cps.getCpid() });
        }
    }
    
    
    public boolean selectCheckPointProgress(CheckPointProgress cps, String uid) {
        // Returns true when no progress row exists for this user, course and check point.
        boolean flag = false;
        String sql = "select oid from check_point_progress where uid = ? and bid = ? and cpid = ?";
        Cursor cursor = MyApplication.getInstance().getMyDbHelper()
                .rawQuery(sql, new String[] { uid, cps.getBid(), cps.getCpid() });
        if (cursor.moveToFirst()) {
            cursor.close();
        } else {
            cursor.close();
            flag = true;
        }
        return flag;
    }
    
    public void insertCheckPointProgress(CheckPointProgress cps, String uid) {
        // status is put as a Boolean true here, while the update paths put the integer 1.
        ContentValues cv = new ContentValues();
        cv.put("cpid", cps.getCpid());
        cv.put("bid", cps.getBid());
        cv.put("uid", uid);
        cv.put("progress", cps.getProgress());
        cv.put("ischange", cps.getIsChange());
        cv.put("status", true);
        MyApplication.getInstance().getMyDbHelper()
                .insert("check_point_progress", cv);
    }
    
    
    /**
     * 查询主条目
     * @param cpid
     * @param language
     * @return
     */
    public List<WordItem> queryWordByLanguageAndCpid(String uid, String cpid, String language, String bid) {
        // Builds the full word items of one check point in one language. The outer join supplies
        // word and translation fields. For each word, two more queries load its property and its
        // sentences with their translations. Returns null, not an empty list, when no word of the
        // check point has a translation in this language.
        List<WordItem> wordItems = null;
        MyDbHelper myDbHelper = MyApplication.getInstance().getMyDbHelper();
        String sql = "select * from word_check_point as wcp inner join word as w on wcp.wid = w.wid inner join word_translation as wt on w.wid = wt.wid where wcp.cpid = ? and wt.language = ?";
        String widSql = "select * from word_sentence as wrd inner join sentence as sent on wrd.sid = sent.sid inner join sentence_translation as str on sent.sid = str.sid where wrd.wid = ? and str.language = ?";
        Cursor cursor = null;
        Cursor tCursor = null;
        Cursor wdCursor = null;
        // The finally block closes whichever cursors are still open if a query or read throws
        // partway through.
        try {
            cursor = myDbHelper.rawQuery(sql, new String[] { cpid, language });
            if (cursor.moveToFirst()) {
                wordItems = new ArrayList<WordItem>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    WordItem wordItem = new WordItem();
                    // wid appears in several joined tables with equal values under the join
                    // conditions, so one index serves for all of them.
                    int widD = cursor.getColumnIndex("wid");
                    int chineseD = cursor.getColumnIndex("chinese");
                    int pinyinD = cursor.getColumnIndex("pinyin");
                    int audioD = cursor.getColumnIndex("audio");
                    int pictureD = cursor.getColumnIndex("picture");
                    int translationD = cursor.getColumnIndex("translation");
                    
                    String widTranslation = cursor.getString(widD);
                    // The property comes from a separate lookup on word_translation for this wid
                    // and language, taking the first row. When no row matches, the item's property
                    // stays unset.
                    tCursor = myDbHelper.rawQuery("select property from word_translation where wid = ? and language = ?", 
                            new String[] {widTranslation, language});
                    
                    if (tCursor.moveToFirst()) {
                        String property = tCursor.getString(0);
                        wordItem.setProperty(property);
                    }
                    tCursor.close();
                    
                    // Sentences are joined with sentence_translation in the same language, so a
                    // sentence lacking that language is left out. The list is empty rather than
                    // null when none match.
                    wdCursor = myDbHelper.rawQuery(widSql, new String[] {widTranslation, language});
                    List<SentenceItem> mSentenceItems = new ArrayList<SentenceItem>();
                    wdCursor.moveToFirst();
                    while (!wdCursor.isAfterLast()) {
                        SentenceItem sentenceItem = new SentenceItem();
                        int sid = wdCursor.getColumnIndex("sid");
                        int chineses = wdCursor.getColumnIndex("chinese");
                        int pinyins = wdCursor.getColumnIndex("pinyin");
                        int audios = wdCursor.getColumnIndex("audio");
                        int translations = wdCursor.getColumnIndex("translation");
                        sentenceItem.setSid(wdCursor.getString(sid));
                        sentenceItem.setChinese(wdCursor.getString(chineses));
                        sentenceItem.setPinyin(wdCursor.getString(pinyins));
                        sentenceItem.setAudio(wdCursor.getString(audios));
                        TranslationItem wsItem = new TranslationItem(language, wdCursor.getString(translations));
                        sentenceItem.setTranslate(wsItem);
                        mSentenceItems.add(sentenceItem);
                        wdCursor.moveToNext();
                    }
                    wdCursor.close();
                    
                    wordItem.setSentence(mSentenceItems);
                    wordItem.setWid(widTranslation);
                    wordItem.setChinese(cursor.getString(chineseD));
                    wordItem.setPinyin(cursor.getString(pinyinD));
                    wordItem.setAudio(cursor.getString(audioD));
                    wordItem.setPicture(cursor.getString(pictureD));
                    TranslationItem mtItem = new TranslationItem(language, cursor.getString(translationD));
                    wordItem.setTranslation(mtItem);
                    // bid and cpid are copied from the parameters, not from the database rows.
                    wordItem.setBid(bid);
                    wordItem.setCpid(cpid);
                    wordItems.add(wordItem);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (wdCursor != null) {
                wdCursor.close();
            }
            
            if (tCursor != null) {
                tCursor.close();
            }
            
            if (cursor != null) {
                cursor.close();
            }
        }
        return wordItems;
    }
    
    
    public List<WordItem> queryQuestionByCategory(String cpid, String language, String wids, String chinesed) {
        // Picks up to three random distractor words from the same check point, excluding the
        // target wid and any word with the same chinese text. Because of RANDOM() each call can
        // return a different set. Returns null when no word qualifies.
        List<WordItem> wordItems = null;
        MyDbHelper myDbHelper = MyApplication.getInstance().getMyDbHelper();
        String sql = "select * from word_check_point as wcp inner join word as w on wcp.wid = w.wid "
                + "inner join word_translation as wt on w.wid = wt.wid where wcp.cpid = ? and wt.language = ? and wcp.wid != ? "
                + "and w.chinese != ? order by RANDOM() limit 3";

        Cursor cursor = myDbHelper.rawQuery(sql, new String[] { cpid, language, wids, chinesed });
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            wordItems = new ArrayList<WordItem>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                WordItem wordItem = new WordItem();
                int wid = cursor.getColumnIndex("wid");
                int chinese = cursor.getColumnIndex("chinese");
                int pinyin = cursor.getColumnIndex("pinyin");
                int audio = cursor.getColumnIndex("audio");
                int picture = cursor.getColumnIndex("picture");
                int translation = cursor.getColumnIndex("translation");
                // The property is read from the joined row here, whereas
                // queryWordByLanguageAndCpid looks it up with a separate query.
                int property = cursor.getColumnIndex("property");
                wordItem.setWid(cursor.getString(wid));
                wordItem.setChinese(cursor.getString(chinese));
                wordItem.setPinyin(cursor.getString(pinyin));
                wordItem.setProperty(cursor.getString(property));
                wordItem.setAudio(cursor.getString(audio));
                wordItem.setPicture(cursor.getString(picture));
                TranslationItem wt = new TranslationItem(language, cursor.getString(translation));
                wordItem.setTranslation(wt);
                wordItems.add(wordItem);
                cursor.moveToNext();
            }
            cursor.close();

            return wordItems;
        }
    }
    
    
    public List<WordItem> queryQuestionByBid(String bid, String language, String wids, String chinesed, String translate, int flag) {
        // Picks up to three random distractors from all check points of the course. With flag 0
        // the criterion is translation text: the target's translation is excluded and the subquery
        // keeps one wid per distinct translation. Any other flag applies the same rule to chinese
        // text. The subquery has no language filter, so it groups over translations stored in
        // every language.
        List<WordItem> wordItems = null;
        MyDbHelper myDbHelper = MyApplication.getInstance().getMyDbHelper();
        String[] selects = null;
        String sql = "";
        if (flag == 0) {
            sql = "select * from check_point as cp inner join word_check_point as wcp on cp.cpid = wcp.cpid " +
                    "inner join word as w on wcp.wid = w.wid inner join word_translation as wt on w.wid = wt.wid " +
                    "where w.wid in (select w.wid from check_point as cp " +
                    "inner join word_check_point as wcp on cp.cpid = wcp.cpid " +
                    "inner join word as w on wcp.wid = w.wid " +
                    "inner join word_translation as wt on w.wid = wt.wid " +
                    "where cp.bid = ? and wcp.wid != ? and wt.translation != ? " +
                    "group by wt.translation) and wt.language= ? order by RANDOM() limit 3";
            
            // The argument order must match the placeholders: bid, wids and translate in the
            // subquery, then language in the outer query.
            selects = new String[] {bid, wids, translate, language};
        } else {
            sql = "select * from check_point as cp inner join word_check_point as wcp on cp.cpid = wcp.cpid " +
                    "inner join word as w on wcp.wid = w.wid inner join word_translation as wt on w.wid = wt.wid " +
                    "where w.wid in (select w.wid from check_point as cp " +
                    "inner join word_check_point as wcp on cp.cpid = wcp.cpid " +
                    "inner join word as w on wcp.wid = w.wid " +
                    "inner join word_translation as wt on w.wid = wt.wid " +
                    "where cp.bid = ? and wcp.wid != ? and w.chinese != ? " +
                    "group by w.chinese) and wt.language= ? order by RANDOM() limit 3";
            
            selects = new String[] {bid, wids, chinesed, language};
        }
        
        Cursor cursor = myDbHelper.rawQuery(sql, selects);
        // Returns null rather than an empty list when nothing qualifies.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            wordItems = new ArrayList<WordItem>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                WordItem wordItem = new WordItem();
                int widd = cursor.getColumnIndex("wid");
                int chinese = cursor.getColumnIndex("chinese");
                int pinyin = cursor.getColumnIndex("pinyin");
                int audio = cursor.getColumnIndex("audio");
                int picture = cursor.getColumnIndex("picture");
                int translation = cursor.getColumnIndex("translation");
                wordItem.setWid(cursor.getString(widd));
                wordItem.setChinese(cursor.getString(chinese));
                wordItem.setPinyin(cursor.getString(pinyin));
                wordItem.setAudio(cursor.getString(audio));
                wordItem.setPicture(cursor.getString(picture));
                TranslationItem wt = new TranslationItem(language, cursor.getString(translation));
                wordItem.setTranslation(wt);
                wordItems.add(wordItem);
                cursor.moveToNext();
            }
            cursor.close();

            return wordItems;
        }
    }
    
    
    public void insertWordItems(List<WordItem> wordItems, String cpid, String bid) {
        // Each item is given the cpid and bid passed in, which changes the caller's objects. It is
        // then linked to the check point before its word data is stored.
        for (WordItem wordItem : wordItems) {
            wordItem.setCpid(cpid);
            wordItem.setBid(bid);
            String wid = wordItem.getWid();
            insertWordCheckPoint(wordItem, wid);
            insertWord(wordItem);
        }
    }
    
    
    public void insertNewWordItems(List<WordItem> wordItems) {
        // Stores words and their sentences and translations without adding any check point link.
        for (WordItem wordItem : wordItems) {
            insertWord(wordItem);
        }
    }
    
    
    public void insertWordCheckPoint(WordItem wordItem, String wid) {
        // Adds the cpid and wid link only if it is not already there. The cpid is taken from the
        // item, so it must be set before this is called, as insertWordItems does.
        MyDbHelper myDbHelper = MyApplication.getInstance().getMyDbHelper();
        String select = "select wid from word_check_point where cpid = ? and wid = ?";
        String cpid = wordItem.getCpid();
        Cursor cursor = myDbHelper.rawQuery(select, new String[] { cpid, wid });
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("cpid", cpid);
            cv.put("wid", wid);
            myDbHelper.insert("word_check_point", cv);
        }
        if(cursor !=null){
            cursor.close();
        }
    }
    
    
    public void insertWord(WordItem wordItem) {
        MyDbHelper myDbHelper = MyApplication.getInstance().getMyDbHelper();
        Cursor cursor = myDbHelper.rawQuery("select wid from word where wid = ?", new String[] { wordItem.getWid() });
        // wordItem.getTranslation() must not be null here, because its language is read for this
        // lookup before any null check.
        Cursor tCursor = myDbHelper.rawQuery("select wid from word_translation where wid = ? and language = ?", 
                new String[] { wordItem.getWid(), wordItem.getTranslation().getLanguage() });
        // The word row is written only when the wid is new; an existing row keeps its old fields.
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("wid", wordItem.getWid());
            cv.put("chinese", wordItem.getChinese());
            cv.put("pinyin", wordItem.getPinyin());
            cv.put("property", wordItem.getProperty());
            cv.put("audio", wordItem.getAudio());
            cv.put("picture", wordItem.getPicture());
            myDbHelper.insert("word", cv);
        } 
        cursor.close();
        // Sentences are processed whether or not the word existed, so new sentences are attached
        // to a word already stored.
        List<SentenceItem> sentenceItems = wordItem.getSentence();
        insertWordSentence(sentenceItems, wordItem.getWid());

        TranslationItem tItem = wordItem.getTranslation();
        // Copies the translation's property onto the item after the word row was written, so the
        // word table keeps the item's original property.
        wordItem.setProperty(tItem.getProperty());
        // tCursor was opened before any insert in this call, so it reflects whether the
        // translation existed beforehand.
        if (!tCursor.moveToFirst()) {
            insertWordTranslation(wordItem.getWid(), tItem);
        }
        tCursor.close();
    }
    
    
    public void insertWordTranslation(String wid, TranslationItem tItem) {
        // A null translation item is skipped. The item's getChinese value is what goes into the
        // translation column.
        if (tItem != null) {
            ContentValues cv = new ContentValues();
            cv.put("wid", wid);
            cv.put("language", tItem.getLanguage());
            cv.put("translation", tItem.getChinese());
            cv.put("property", tItem.getProperty());
            MyApplication.getInstance().getMyDbHelper().insert("word_translation", cv);
        }
    }
    
    
    public void insertWordSentence(List<SentenceItem> sentenceItems, String wid) {
        MyDbHelper myDbHelper = MyApplication.getInstance().getMyDbHelper();
        Cursor cursor = null;
        // A null or empty list writes nothing. Otherwise each sentence's link is added if missing,
        // and then the sentence itself is stored through insertSentence.
        if (sentenceItems != null && sentenceItems.size() > 0) {
            for (SentenceItem sentenceItem : sentenceItems) {
                cursor = myDbHelper.rawQuery("select sid from word_sentence where wid = ? and sid = ?", 
                        new String[] { wid, sentenceItem.getSid() });
                if (!cursor.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    cv.put("wid", wid);
                    cv.put("sid", sentenceItem.getSid());
                    myDbHelper.insert("word_sentence", cv);
                }
                cursor.close();
                insertSentence(sentenceItem);
            }
        }
        
        if(cursor != null){
            cursor.close();
        }
    }
    
    
    public void insertSentence(SentenceItem sentenceItem) {
        // Inserts the sentence row only if its sid is new, then always passes its translation to
        // insertSentenceTraslation, which does its own existence check.
        MyDbHelper myDbHelper = MyApplication.getInstance().getMyDbHelper();
        Cursor cursor = myDbHelper.rawQuery("select sid from sentence where sid = ?", 
                new String[] { sentenceItem.getSid() });
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("sid", sentenceItem.getSid());
            cv.put("chinese", sentenceItem.getChinese());
            cv.put("pinyin", sentenceItem.getPinyin());
            cv.put("audio", sentenceItem.getAudio());
            myDbHelper.insert("sentence", cv);
        } 
        cursor.close();
        TranslationItem sItem = sentenceItem.getTranslate();
        insertSentenceTraslation(sentenceItem.getSid(), sItem);
    }
    
    
    public void insertSentenceTraslation(String sid, TranslationItem sItem) {
        // Null translation items are ignored. The stored translation text comes from the item's
        // getChinese, and a row is only added when this sid has none in that language.
        if (sItem != null) {
            MyDbHelper myDbHelper = MyApplication.getInstance().getMyDbHelper();
            Cursor cursor = myDbHelper.rawQuery("select oid from sentence_translation where sid = ? and language = ?", 
                    new String[] { sid, sItem.getLanguage() });
            if (!cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("sid", sid);
                cv.put("language", sItem.getLanguage());
                cv.put("translation", sItem.getChinese());
                myDbHelper.insert("sentence_translation", cv);
            }
            
            if(cursor != null){
                cursor.close();
            }
        }
    }
    
    
    
    public String queryUserLaterProgress(String bid, String uid, String bcid){
        // Returns the cpid of the first row matching course, user and category, or null when there
        // is none.
        MyDbHelper helper = MyApplication.getInstance().getMyDbHelper();
        String[] strs = { bid, uid, bcid };
        String sql = "select * from user_later_progress where bid = ? and uid = ? and bcid = ?";
        Cursor cursor = helper.rawQuery(sql, strs);
        String result = null;
        if (cursor.moveToFirst()) {
            int cpids = cursor.getColumnIndex("cpid");
            result = cursor.getString(cpids);
        }
        
        if(cursor != null){
            cursor.close();
        }
        
        return result;
    }
    
    
    
    public void updateCheckPointVersion(String cpid, String version){
        // Updates every check_point row carrying this cpid, across courses.
        ContentValues cv = new ContentValues();
        cv.put("version", version);
        MyApplication.getInstance().getMyDbHelper().update("check_point", cv, "cpid =  ?", new String[] {cpid} );
    }
    
    
    public void clearWordCheckPointByCpid(String cpid) {
        // Only the link rows go; the words stay in word and word_translation.
        MyApplication.getInstance().getMyDbHelper().delete("word_check_point", "cpid = ?", new String[] { cpid });
    }
    
    
    public void clearWordsByCpid(String cpid) {
        
    }
    
    public void clearWordByCpid(String cpid) {
        // Deletes every word linked to the check point, along with its translations, its
        // sentences, their translations and its word_sentence links. The word_check_point rows are
        // kept. This must run before clearWordCheckPointByCpid, since that removes the links this
        // method reads to find the words. Words and sentences shared with other check points are
        // deleted too.
        MyDbHelper mDbHelper = MyApplication.getInstance().getMyDbHelper();
        Cursor cursor = mDbHelper.rawQuery("select wid from word_check_point where cpid = ? ", new String[] {cpid});
        Cursor sCursor = null;
        
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String wid = cursor.getString(0);
            mDbHelper.delete("word", "wid = ?", new String[] {wid});
            mDbHelper.delete("word_translation", "wid = ?", new String[] {wid});
            
            sCursor = mDbHelper.rawQuery("select sid from word_sentence where wid = ? ", new String[] {wid});
            sCursor.moveToFirst();
            while(!sCursor.isAfterLast()) {
                String sid = sCursor.getString(0);
                // A sentence is removed by sid even if other words still link to it.
                mDbHelper.delete("sentence", "sid = ?", new String[] {sid});
                mDbHelper.delete("sentence_translation", "sid = ?", new String[] {sid});
                sCursor.moveToNext();
            }
            sCursor.close();

            // The links are deleted only after the inner loop has read the sids they point to.
            mDbHelper.delete("word_sentence", "wid = ?", new String[] {wid});
            cursor.moveToNext();
        }
        
        if(cursor != null){
            cursor.close();
        }
        
        if (sCursor != null) {
            sCursor.close();
        }
    }
    
    
    public void updateCourseCategoryVersion(String bid, String version) {
        // Sets the version on every course_category row with this bid, whatever its bcid.
        ContentValues cv = new ContentValues();
        cv.put("version", version);
        MyApplication.getInstance().getMyDbHelper().update("course_category", cv, "bid =  ?", new String[] { bid });
    }
    
    
    
    public void clearCheckPointByBid(String bid) {
        // Has the same effect as deleteALlCheckPoint; word links, translations and progress rows
        // remain.
        MyApplication.getInstance().getMyDbHelper().delete("check_point", "bid = ?", new String[] { bid });
    }
}
