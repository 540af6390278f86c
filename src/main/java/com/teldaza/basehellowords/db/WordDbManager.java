/*
 * Stores and reads one user's word-learning data in a local SQLite database, using the helper from
 * MyApplication. It covers four areas: the new-word (collection) table, per-word right/wrong
 * counters in word_learnt_info, cached checkpoint progress in check_point_progress, and the last
 * checkpoint per book in user_later_progress. In new_word, a first collection inserts status 0,
 * and collecting again sets status 1. Cancelling a status-0 row deletes it, while cancelling any
 * other row sets status 2, which the listing queries filter out. Checkpoint progress is the mean
 * of per-word scores, each rounded to one decimal. Every method opens and closes its own cursors.
 */
package com.teldaza.basehellowords.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.pojo.CheckPoint;
import com.teldaza.basehellowords.pojo.PageData;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.pojo.TranslationItem;
import com.teldaza.basehellowords.pojo.WordItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The class has no fields, so instances hold no state, and every method looks up the shared helper
 * through MyApplication.getInstance() on each call.
 */
public class WordDbManager {

	/**
	 * 1代表收藏，0代表取消收藏
	 * @param collected
	 * @param wordItem
	 * @return
	 */
	public Long updateOrInsertNewWord(String uid, WordItem wordItem,String data,int collected) {
		// The lookup is keyed on uid, wid and cpid, and -1 means no row. The method returns 0 when
		// a cancel was applied, 1 when a collect was applied, and -1 when a cancel was asked for a
		// word that has no row. Example: collect a new word (insert status 0, returns 1), then
		// cancel it (row deleted, returns 0), then collect again (no row, so insert 0 again).
		int status;
		status = isSelectNewWord(uid,wordItem.getWid(),wordItem.getCpid());
		if (collected == 0) {	//选择取消收藏的操作
			if (-1 != status) {
				// A status-0 row is removed outright, and the item's status is set to 1. The
				// delete matches only uid and wid, so rows for this word under other checkpoints
				// go too.
				if(status == 0){	//表示已经收藏，取消收藏
					wordItem.setStatus(1);
					deleteNewWord(uid,wordItem.getWid());
				}else{//状态为1，表示已经取消
					// Any non-zero status, such as 1, keeps the row but marks it 2, so queries
					// that filter on status != 2 stop showing it.
					wordItem.setStatus(2);
					upDataWord(uid, wordItem.getWid(), data,"2");
				}
				return 0l;
			}
		} else {	//选择收藏词语的操作
			if (-1 == status) {
				wordItem.setStatus(0);
				insertNewWord(uid,wordItem.getWid(), data, "0",wordItem.getCpid());
			} else {	//曾经取消了收藏，则修改标志为1
				wordItem.setStatus(1);
				upDataWord(uid, wordItem.getWid(), data,"1");
			}
			return 1l;
		}
		return -1l;
	}
	
	/**
	 * 更新单词状态
	 * @param wordItems
	 * @param uid
	 */
	public void updateWordStatus(List<WordItem> wordItems,String uid){
		// Each word is matched by uid and wid only. If the word has rows in several checkpoints,
		// the loop leaves the values from the last row. Words with no row keep their current
		// fields.
		String getWordLearnInfo = "select * from word_learnt_info where uid = ? and wid = ?";
		Cursor cursor = null;
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		for(WordItem word:wordItems){
			cursor = manage.rawQuery(getWordLearnInfo, new String[]{uid,word.getWid()});
			if(cursor.moveToFirst()){
				while (!cursor.isAfterLast()) {
					int rightsColum = cursor.getColumnIndex("rights");
					int wrongsColum = cursor.getColumnIndex("wrongs");
					int statusColum = cursor.getColumnIndex("status");
					word.setRights(cursor.getInt(rightsColum));
					word.setWrongs(cursor.getInt(wrongsColum));
					word.setStatusPlace(cursor.getInt(statusColum));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * The where clause has no cpid, so created and status are overwritten on every row of this
	 * word for the user.
	 */
	public void upDataWord(String uid, String wid, String data,String status) {
		ContentValues value = new ContentValues();
		value.put("created", data);
		value.put("status", status);
		String uWhere = "uid = ? and wid = ?";
		String[] uArgs = {uid,wid};
		MyApplication.getInstance().getMyDbHelper().update("new_word", value, uWhere, uArgs);
	}

	/**
	 * 插入新收藏词语 
	 * @param wid
	 * @param data
	 * @param status
	 */
	public void insertNewWord(String uid, String wid, String data, String status, String cpid) {
		ContentValues value = new ContentValues();
		value.put("created", data);
		value.put("status", status);
		value.put("uid", uid);
		value.put("wid", wid);
		value.put("cpid", cpid);
		MyApplication.getInstance().getMyDbHelper().insert("new_word", value);
	}
	
	/**
	 * 存在则更新状态为1，否则插入状态为1的记录
	 * @param wid
	 * @param data
	 */
	public void insertOrUpdate(String uid, String wid, String data,String cpid) {
		// Existence is checked with cpid, but the update matches on uid and wid only, across all
		// checkpoints.
		if (-1 != isSelectNewWord(uid,wid,cpid)) {
			upDataWord(uid, wid,data,"1");
		} else {
			insertNewWord(uid,wid,data,"1",cpid);
		}
	}

	
	/**
	 * 根据uid、wid和cpid判断相应的单词是否存在，存在返回状态，否则返回-1
	 * 
	 * @param wid
	 * @return
	 */
	public int isSelectNewWord(String uid, String wid,String cpid) {
		// Only the first matching row's status is returned. A missing row gives -1, which callers
		// treat as not collected.
		String addSql = "select status from new_word where uid = ? and wid = ? and cpid = ?";
		Cursor cursor = MyApplication.getInstance().getMyDbHelper().rawQuery(addSql, new String[] { uid, wid, cpid} );
		if (cursor.moveToFirst()) {
			int status = cursor.getInt(0);
			cursor.close();
			return status;
		}else{
			cursor.close();
			return -1;
		}
			
	}

	/**
	 * 删除收藏词语
	 * 
	 * @param wid
	 */
	public void deleteNewWord(String uid, String wid) {
		// Without cpid, this removes the word from the user's new-word table in every checkpoint.
		String dWhere = "uid = ? and wid = ?";
		String[] dArgs = { uid,wid };
		MyApplication.getInstance().getMyDbHelper().delete("new_word", dWhere, dArgs);
	}
	
	/**
	 * 删除所有的新生词表中的单词
	 * @param uid
	 */
	public void deleteAllNewWord(String uid) {
		// Removes every new_word row of the user, whatever the status or checkpoint.
		String dWhere = "uid = ?";
		String[] dArgs = { uid };
		MyApplication.getInstance().getMyDbHelper().delete("new_word", dWhere, dArgs);
	}

	/**
	 * 分页查询用户收藏的词语 按收藏时间降序顺序
	 * 
	 * @param uid
	 * @param pageNumer
	 * @param pageSize
	 * @return
	 */
	public PageData queryNewWordByStatus(String uid, String language,
			int pageNumer, int pageSize, String bid) {
		PageData pageData = null;
		// Counts all visible rows for the book, using the same joins and filter but no limit, so
		// the caller gets the total for paging.
		String allSql = "select nw.oid from check_point as cp inner join word_check_point as wcp on cp.cpid = wcp.cpid inner join new_word as nw on (wcp.wid = nw.wid and wcp.cpid = nw.cpid) where cp.bid = ? and uid = ? and status != 2";
		StringBuilder buffer = new StringBuilder();
		buffer.append("select * from check_point as cp inner join word_check_point as wcp on cp.cpid = wcp.cpid " +
				"inner join new_word as nw on (wcp.wid = nw.wid and wcp.cpid = nw.cpid) where cp.bid = ? and uid = ? " +
				"and status != 2 order by created desc");
		// Page numbers start at zero. For example, pageSize 20 and pageNumer 2 give limit 20
		// offset 40, which is rows 41 to 60 in newest-first order.
		buffer.append(" limit ").append(pageSize).append(" offset ")
				.append(pageNumer * pageSize);
		String sql = buffer.toString();
		String wSql = "select * from word as w inner join word_translation as wt on w.wid = wt.wid where w.wid = ? and wt.language = ?";
		String widSql = "select * from word_sentence as wrd inner join sentence as sent on wrd.sid = sent.sid inner join sentence_translation as str on sent.sid = str.sid where wrd.wid = ? and str.language = ?";
		Cursor cursor = null;
		Cursor ceCursor = null;
		Cursor wordCursor = null;
		Cursor sentenceCursor = null;
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		cursor = manage.rawQuery(sql, new String[] { bid, uid });
		// When the page has no rows, including a page past the end, the method skips all work and
		// returns null.
		if (cursor.moveToFirst()) {
			ceCursor = manage.rawQuery(allSql, new String[] { bid, uid });
			int allWordsNum = ceCursor.getCount();
			ceCursor.close();
			pageData = new PageData();
			List<WordItem> items = new ArrayList<WordItem>();
			List<WordItem> tmpItem = new ArrayList<WordItem>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int widColum = cursor.getColumnIndex("wid");
				int cpidColum = cursor.getColumnIndex("cpid");
				String wid = cursor.getString(widColum);
				// The word is joined with its translation in the requested language. If that join
				// finds no row, the item keeps only its wid and cpid and is put in the no-word
				// list as well as the main list.
				wordCursor = manage.rawQuery(wSql, new String[] { wid, language });
				WordItem item = new WordItem();
				item.setCpid(cursor.getString(cpidColum));
					if (wordCursor.moveToFirst()) {
						int chineseColum = wordCursor.getColumnIndex("chinese");
						int pinyinColum = wordCursor.getColumnIndex("pinyin");
						int audioColum = wordCursor.getColumnIndex("audio");
						int pictureColum = wordCursor.getColumnIndex("picture");
						int translationColum = wordCursor.getColumnIndex("translation");
						sentenceCursor = manage.rawQuery(widSql, new String[]{wid,language});
						List<SentenceItem> sentence = new ArrayList<SentenceItem>();
						// On an empty sentence cursor, moveToFirst fails and isAfterLast is true,
						// so the word gets an empty sentence list.
						sentenceCursor.moveToFirst();
						while (!sentenceCursor.isAfterLast()) {
							SentenceItem sentenceItem = new SentenceItem();
							int sidColum = sentenceCursor.getColumnIndex("sid");
							int schineseColum = sentenceCursor.getColumnIndex("chinese");
							int spinyinColum = sentenceCursor.getColumnIndex("pinyin");
							int sauidioColum = sentenceCursor.getColumnIndex("audio");
							int stransColum = sentenceCursor.getColumnIndex("translation");
							sentenceItem.setSid(sentenceCursor.getString(sidColum));
							sentenceItem.setChinese(sentenceCursor.getString(schineseColum));
							sentenceItem.setPinyin(sentenceCursor.getString(spinyinColum));
							sentenceItem.setAudio(sentenceCursor.getString(sauidioColum));
							sentenceItem.setTranslate(new TranslationItem(language, sentenceCursor.getString(stransColum)));
							sentence.add(sentenceItem);
							sentenceCursor.moveToNext();
						}
						sentenceCursor.close();
						item.setSentence(sentence);
						item.setWid(wid);
						item.setChinese(wordCursor.getString(chineseColum));
						item.setPinyin(wordCursor.getString(pinyinColum));
						item.setAudio(wordCursor.getString(audioColum));
						item.setPicture(wordCursor.getString(pictureColum));
						item.setTranslation(new TranslationItem(language, wordCursor.getString(translationColum)));
						// The property value is taken from the last column of the joined word row,
						// so it depends on the column order of word_translation.
						item.setProperty(wordCursor.getString(wordCursor.getColumnCount()-1));
				} else {
					item.setWid(wid);
					tmpItem.add(item);
				}
				wordCursor.close();
				items.add(item);
				cursor.moveToNext();
			}
			pageData.setAllNum(allWordsNum);
			pageData.setNoWordItems(tmpItem);
			pageData.setWordItems(items);
			if(null != wordCursor){
				wordCursor.close();
			}
			if(null != sentenceCursor){
				sentenceCursor.close();
			}
		}
		cursor.close();
		return pageData;

	}
	
	/**
	 * 根据单元获取生词本单词列表
	 */
	public List<WordItem> queryNewWordBySys(String uid,String bid){
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		// Unlike the paged query, this does not exclude status 2, so cancelled words appear with
		// their status. It returns null, not an empty list, when there are no rows.
		String sql = "select * from check_point as cp inner join new_word as nw on cp.cpid = nw.cpid where cp.bid = ? and uid = ?";
		Cursor cursor = manage.rawQuery(sql, new String[]{bid,uid});
		if(cursor.moveToFirst()){
			List<WordItem> items = new ArrayList<WordItem>();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				WordItem wordItem = new WordItem();
				int widColum = cursor.getColumnIndex("wid");
				int statusColum = cursor.getColumnIndex("status");
				int createColum = cursor.getColumnIndex("created");
				int cpidColum = cursor.getColumnIndex("cpid");
				wordItem.setWid(cursor.getString(widColum));
				wordItem.setStatus(cursor.getInt(statusColum));
				wordItem.setCreated(cursor.getString(createColum));
				wordItem.setCpid(cursor.getString(cpidColum));
				items.add(wordItem);
				cursor.moveToNext();
			}
			cursor.close();
			return items;
		}else{
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Returns an empty list when nothing matches. The single-answer update sets alterstatus to 1
	 * and the list update sets it to 0, which lets callers pick out rows changed one answer at a
	 * time.
	 */
	public List<WordItem> queryWordLearntInfoAlterStatus(String uid, String alterstatus){
		String alterSql = "select * from word_learnt_info where uid = ? and alterstatus = ?";
		List<WordItem> items = new ArrayList<WordItem>();
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		Cursor cursor = manage.rawQuery(alterSql, new String[]{uid,alterstatus});
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			WordItem item = new WordItem();
			int widColum = cursor.getColumnIndex("wid");
			int cpidColum = cursor.getColumnIndex("cpid");
			int rightsColum = cursor.getColumnIndex("rights");
			int wrongsColum = cursor.getColumnIndex("wrongs");
			int statusColum = cursor.getColumnIndex("status");
			item.setWid(cursor.getString(widColum));
			item.setCpid(cursor.getString(cpidColum));
			item.setRights(cursor.getInt(rightsColum));
			item.setWrongs(cursor.getInt(wrongsColum));
			item.setStatusPlace(cursor.getInt(statusColum));
			items.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return items;
	}
	
	/**
	 * Same as the method above, but limited to one checkpoint.
	 */
	public List<WordItem> queryWordLearntInfoAlterStatusByCpid(String uid, String alterstatus,String cpid){
		String alterSql = "select * from word_learnt_info where uid = ? and alterstatus = ? and cpid = ?";
		List<WordItem> items = new ArrayList<WordItem>();
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		Cursor cursor = manage.rawQuery(alterSql, new String[]{uid,alterstatus, cpid});
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			WordItem item = new WordItem();
			int widColum = cursor.getColumnIndex("wid");
			int cpidColum = cursor.getColumnIndex("cpid");
			int rightsColum = cursor.getColumnIndex("rights");
			int wrongsColum = cursor.getColumnIndex("wrongs");
			int statusColum = cursor.getColumnIndex("status");
			item.setWid(cursor.getString(widColum));
			item.setCpid(cursor.getString(cpidColum));
			item.setRights(cursor.getInt(rightsColum));
			item.setWrongs(cursor.getInt(wrongsColum));
			item.setStatusPlace(cursor.getInt(statusColum));
			items.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return items;
	}
	
	/**
	 * 列表更新词语学习信息
	 */
	public void updateWordLearntInfoLists(List<WordItem> items,String uid){
		// This upsert is keyed on uid, wid and cpid. The counts from each item replace the stored
		// ones rather than add to them, and alterstatus is reset to 0.
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		for(WordItem item:items){
			String sql = "select oid from word_learnt_info where uid = ? and wid = ? and cpid = ?";
		    Cursor cursor = manage.rawQuery(sql, new String[]{uid,item.getWid(),item.getCpid()});
		    if(cursor.moveToFirst()){
			    cursor.close();
			    ContentValues valus = new ContentValues();
			    valus.put("rights", item.getRights());
			    valus.put("wrongs", item.getWrongs());
			    valus.put("alterstatus", 0);
			    valus.put("status", item.getStatusPlace());
			    String where = "uid = ? and wid = ? and cpid = ?";
			    String[] whereValue = {uid, item.getWid(), item.getCpid()};
			    manage.update("word_learnt_info", valus, where, whereValue);
		    }else{
		    	ContentValues value = new ContentValues();
		    	value.put("rights", item.getRights());
		    	value.put("wrongs", item.getWrongs());
		    	value.put("status", item.getStatusPlace());
		    	value.put("cpid", item.getCpid());
		    	value.put("wid", item.getWid());
		    	value.put("alterstatus",0);
		    	value.put("uid", uid);
		    	manage.insert("word_learnt_info", value);
		    }
			if(null != cursor){
				cursor.close();
			}
		}
	}
	
	/**
	 * Records one answer. A getIsCorrect of 0 counts as wrong and any other value counts as right.
	 * A new row starts at rights 1/wrongs 0 or rights 0/wrongs 1, with alterstatus 1.
	 */
	public void updapteOrInsertSingleWordLearntInfo(WordItem wordItem,String uid,String cpid,int placeNum,float placePro){
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		String where = "uid = ? and wid = ? and cpid = ?";
		WordItem item = selectWordLearnInfo(uid, wordItem.getWid(), cpid);
		if(item == null){
			ContentValues value = new ContentValues();
			if(wordItem.getIsCorrect()==0){
				value.put("rights", 0);
				value.put("wrongs", 1);
			}else{
				value.put("rights", 1);
				value.put("wrongs", 0);
			}
			value.put("status", wordItem.getStatusPlace());
			value.put("cpid", cpid);
			value.put("wid", wordItem.getWid());
			value.put("alterstatus",1);
			value.put("uid", uid);
			value.put("alterstatus",1);
			manage.insert("word_learnt_info", value);
		}else{
			ContentValues valus = new ContentValues();
			int wrongs = item.getWrongs();
			int rights = item.getRights();
			if(wordItem.getIsCorrect()==0){
				valus.put("rights", rights);
				wrongs ++ ;
				valus.put("wrongs", wrongs);
			}else{
				rights++;
				valus.put("rights", rights);
				valus.put("wrongs", wrongs);
			}
			// A stored status of 1 is never recomputed here. Otherwise status is written only on
			// promotion, and when it is not written the old value stays.
			if(item.getStatusPlace()!=1){
				int totalNum = rights + wrongs;
				// Promotion needs at least placeNum answers and a right-ratio, rounded to one
				// decimal, of at least placePro. Example: rights 4 and wrongs 1 with placeNum 5
				// and placePro 0.8 give 4/5 = 0.8, so status becomes 1. Rights 3 and wrongs 1 give
				// a total of 4, which is below 5, so nothing changes.
				if(totalNum>=placeNum){
					BigDecimal proBig = new BigDecimal((float)rights/totalNum);
				    float scale = proBig.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				    if(scale>=placePro){
				    	valus.put("status", 1);
				    }
				}
			}
			valus.put("alterstatus",1);
			manage.update("word_learnt_info", valus, where, new String[]{uid,wordItem.getWid(),cpid});
		}
	}
	
	/**
	 * Returns null when the user has no row for this word in this checkpoint. Otherwise it fills
	 * only rights, wrongs and status.
	 */
	public WordItem selectWordLearnInfo(String uid,String wid,String cpid){
		WordItem item = null;
		String addSql = "select * from word_learnt_info where uid = ? and wid = ? and cpid = ?";
		Cursor cursor = MyApplication.getInstance().getMyDbHelper().rawQuery(addSql, new String[]{uid,wid,cpid});
		if(cursor.moveToFirst()){
			item = new WordItem();
			int wrongsColum = cursor.getColumnIndex("wrongs");
			int rightsColum = cursor.getColumnIndex("rights");
			int statusColum = cursor.getColumnIndex("status");
			item.setRights(cursor.getInt(rightsColum));
			item.setWrongs(cursor.getInt(wrongsColum));
			item.setStatusPlace(cursor.getInt(statusColum));
		}
		cursor.close();
		return item;
	}
	
	/**
	 * 计算进度
	 */
	public List<CheckPoint> calProgress(String bid,String uid,String language){
		// One CheckPoint is built for each checkpoint of the book that has a name in the given
		// language, ordered by subScipt. Any checkpoint with learning rows has its computed
		// progress written back to check_point_progress.
		List<CheckPoint> cps = new ArrayList<CheckPoint>();
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		String sql = "select * from check_point as cp inner join check_point_translation as cpt on "
				+ "cp.cpid = cpt.cpid where cp.bid = ? and cpt.language = ? order by cp.subScipt asc";
		String cpSql = "select * from word_check_point where cpid = ?";
		String wSql = "select * from word_learnt_info where uid = ? and wid = ? and cpid = ?";
		Cursor cursor;
		Cursor cpCursor = null;
		Cursor wCursor = null;
		cursor = manage.rawQuery(sql, new String[]{bid,language});
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			CheckPoint cpObject = new CheckPoint();
			int cpidColum = cursor.getColumnIndex("cpid");
			int nameColum = cursor.getColumnIndex("translation");
			int bidColum = cursor.getColumnIndex("bid");
			int versionColum = cursor.getColumnIndex("version");
			String cpid = cursor.getString(cpidColum);
			cpObject.setCpid(cpid);
			cpObject.setBid(cursor.getString(bidColum));
			cpObject.setName(cursor.getString(nameColum));
			cpObject.setVersion(cursor.getString(versionColum));
			cpObject.setStatus(0);
			float result;
			boolean insertFlag = false;
			String pro = selectCheckPointProgress(bid,cpid,uid);	//当前关的进度
			float proFloat;
			cpCursor = manage.rawQuery(cpSql, new String[]{cpid});
			float cpResult = 0;
			int wordNum = 0;
			cpCursor.moveToFirst();
			while(!cpCursor.isAfterLast()){
				wordNum++;
				int widColum = cpCursor.getColumnIndex("wid");
				String wid = cpCursor.getString(widColum);
				wCursor = manage.rawQuery(wSql, new String[]{uid,wid,cpid});
				if(wCursor.moveToFirst()){
					insertFlag = true;
					int rightsColum = wCursor.getColumnIndex("rights");
					int wrongsColum = wCursor.getColumnIndex("wrongs");
					int statusColum = wCursor.getColumnIndex("status");
					int rights = wCursor.getInt(rightsColum);
					int wrongs = wCursor.getInt(wrongsColum);
					int status = wCursor.getInt(statusColum);
					// A word with status 1 scores 1. Any other word scores rights/(rights+wrongs)
					// rounded to one decimal. Words with no learning row add nothing to cpResult
					// but still count in wordNum.
					if(status == 1){
						cpResult += 1;
					}else{
						result = (float)rights/(float)(rights+wrongs);
						BigDecimal resultDecimal = new BigDecimal(result);
						result = resultDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();		//将当前词的进度连同当前单位的进度统计在一起
						cpResult += result;
					}
				}
				wCursor.close();
				cpCursor.moveToNext();
			}
			cpCursor.close();
			if(pro != null){
				cpObject.setStatus(1);
			}
			// Example with three words: one has status 1, one has 2 right and 1 wrong (0.67 rounds
			// to 0.7), and one has no row. That gives cpResult 1.7 over 3, which is 0.567 and
			// rounds to 0.6.
			if(insertFlag){
				cpObject.setStatus(1);
				if(cpResult == 0 || wordNum == 0){
					result = 0;
				}else{
					BigDecimal resultDecimal = new BigDecimal(new Float(cpResult/(float)wordNum));
					result = resultDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				}
				// A stored value that differs is overwritten even when the new result is lower,
				// unlike insertOrUpdateSingleCheckPointProgress, which only raises.
				if(pro == null){		//尚无此关进度记录，插入
					insertCheckPointProgress(uid, cpid, result,bid);
				}else{
					proFloat = Float.valueOf(pro);
					if(result != proFloat){
						updateCheckPointPro(uid,cpid, result,bid);	//更新到本地
					}
				}
				cpObject.setProgress(result);
			}else{		//此关没有学习记录
				if(pro != null){	//表示已经插入过此关记录
					cpObject.setProgress(Float.valueOf(pro));
				}
			}
			cps.add(cpObject);
			cursor.moveToNext();
		}
		cursor.close();
		if(null != cpCursor){
			cpCursor.close();
		}
		if(null != wCursor){
			wCursor.close();
		}
		return cps;
	}
	
	/**
	 * 插入或更新单个关卡的进度（只在进度变大时更新）
	 */
	public void insertOrUpdateSingleCheckPointProgress(String uid,String bid,String cpid, float pro){
		String prod = selectCheckPointProgress(bid,cpid,uid);
		if(prod == null){
			insertCheckPointProgress(uid, cpid, pro,bid);
		}else{
			float proFloat = Float.valueOf(prod);
			if(pro > proFloat){
				updateCheckPointPro(uid, cpid, pro,bid);
			}	
		}
	}
	
	/**
	 * Uses the same scoring and write-back as calProgress for one checkpoint. It returns 0 when
	 * the checkpoint is not in the book or the user has no learning rows for it.
	 */
	public float calSingleProgress(String bid,String uid,String cpid){
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		String sql = "select * from check_point where bid = ? and cpid = ?";
		String cpSql = "select * from word_check_point where cpid = ?";
		String wSql = "select * from word_learnt_info where uid = ? and wid = ? and cpid = ?";
		Cursor cursor;
		Cursor cpCursor = null;
		Cursor wCursor = null;
		float proResult = 0;
		cursor = manage.rawQuery(sql, new String[]{bid,cpid});
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			float result;
			boolean insertFlag = false;
			String pro = selectCheckPointProgress(bid,cpid,uid);	//当前关的进度
			float proFloat;
			cpCursor = manage.rawQuery(cpSql, new String[]{cpid});
			float cpResult = 0;
			int wordNum = 0;
			cpCursor.moveToFirst();
			while(!cpCursor.isAfterLast()){
				wordNum++;
				int widColum = cpCursor.getColumnIndex("wid");
				String wid = cpCursor.getString(widColum);
				wCursor = manage.rawQuery(wSql, new String[]{uid,wid,cpid});
				if(wCursor.moveToFirst()){
					insertFlag = true;
					int rightsColum = wCursor.getColumnIndex("rights");
					int wrongsColum = wCursor.getColumnIndex("wrongs");
					int statusColum = wCursor.getColumnIndex("status");
					int rights = wCursor.getInt(rightsColum);
					int wrongs = wCursor.getInt(wrongsColum);
					int status = wCursor.getInt(statusColum);
					if(status == 1){
						cpResult += 1;
					}else{
						result = (float)rights/(float)(rights+wrongs);
						BigDecimal resultDecimal = new BigDecimal(result);
						result = resultDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();		//将当前词的进度连同当前单位的进度统计在一起
						cpResult += result;
					}
				}
				wCursor.close();
				cpCursor.moveToNext();
			}
			if(insertFlag){
				if(cpResult == 0 || wordNum == 0){
					result = 0;
				}else{
					BigDecimal resultDecimal = new BigDecimal(new Float(cpResult/(float)wordNum));
					result = resultDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				}
				if(pro == null){		//尚无此关进度记录，插入
					insertCheckPointProgress(uid, cpid, result,bid);
				}else{
					proFloat = Float.valueOf(pro);
					if(result != proFloat){
						updateCheckPointPro(uid,cpid, result,bid);	//更新到本地
					}
				}
				proResult = result;
			}
			cursor.moveToNext();
		}
		cursor.close();
		if(null != cpCursor){
			cpCursor.close();
		}
		if(null != wCursor){
			wCursor.close();
		}
		return proResult;
	}
	
	/**
	 * 更新关卡进度
	 */
	public void updateCheckPointPro(String uid,String cpid, float result,String bid){
		// Progress is written as the text form of the float, for example 0.6f becomes "0.6". The
		// row is also marked with status 1 and ischange "1".
		ContentValues value = new ContentValues();
		value.put("progress", ""+result);
		value.put("status", 1);
		value.put("ischange", "1");
		String uWhere = "uid = ? and bid = ? and cpid = ?";
		String[] uArgs = {uid,bid,cpid};
		MyApplication.getInstance().getMyDbHelper().update("check_point_progress", value, uWhere, uArgs);
	}
	
	/**
	 * 插入关卡进度
	 */
	public void insertCheckPointProgress(String uid,String cpid,float result,String bid){
		ContentValues contentValues = new ContentValues();
		contentValues.put("cpid", cpid);
		contentValues.put("bid", bid);
		contentValues.put("uid", uid);
		// Here progress is put as a float, while the update path stores text. Readers fetch it
		// with getString and parse it with Float.valueOf.
		contentValues.put("progress", result);
		contentValues.put("ischange", "1");
		contentValues.put("status", true);
		MyApplication.getInstance().getMyDbHelper().insert("check_point_progress", contentValues);
	}
	
	/**
	 * 获取关卡进度
	 */
	public String selectCheckPointProgress(String bid,String cpid,String uid){
		// Returns the stored progress as text, or null when no row exists. The finally block
		// closes the cursor on both return paths.
		String addSql = "select progress from check_point_progress where uid = ? and bid = ? and cpid = ?";
		Cursor cursor=null;
		try{
			cursor = MyApplication.getInstance().getMyDbHelper().rawQuery(addSql, new String[]{uid,bid,cpid});
			if(cursor.moveToFirst()){
				int proColum = cursor.getColumnIndex("progress");
				String result =cursor.getString(proColum);
				return result;
			}else{
				return null;
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
			
		}
		
	}
	
	/**
	 * 插入关卡记录
	 */
	public void updateOrInsertCheckPointProgress(String bid,String cpid,String uid){
		// Inserts a "0.0" progress row only when none exists. An existing row is left unchanged.
		String pro = selectCheckPointProgress(bid,cpid,uid);
		if(pro == null){
			ContentValues value = new ContentValues();
			value.put("cpid", cpid);
			value.put("bid", bid);
			value.put("uid", uid);
			value.put("progress", "0.0");
			value.put("ischange", 1);
			value.put("status", true);
			MyApplication.getInstance().getMyDbHelper().insert("check_point_progress", value);
		}
		
	}
	
	/**
	 * 查询单词是否在生词本中
	 */
	public boolean queryNewWordStatus(String uid,String wid,String bid){
		// The bid argument is not used in the query, so a match in any checkpoint counts. Rows
		// with status 2 (cancelled) count as not in the new-word book.
		String addSql = "select status from new_word where uid = ? and wid = ? and status != 2";
		Cursor cursor = MyApplication.getInstance().getMyDbHelper().rawQuery(addSql, new String[]{uid,wid});
		if(cursor.moveToFirst()){
			cursor.close();
			return true;
		}else{
			cursor.close();
			return false;
		}
	}
	
	/**
	 * Keeps one row per bid, uid and bcid that holds the latest cpid. The row is updated in place
	 * if present and inserted otherwise, and the cursor is closed after the write.
	 */
	public void insertOrUpdateUserLaterProgress(String bid , String cpid ,String uid,String bcid){
		MyDbHelper manage = MyApplication.getInstance().getMyDbHelper();
		String sql = "select * from user_later_progress where bid = ? and uid = ? and bcid = ?";
		Cursor cursor = manage.rawQuery(sql, new String[]{bid,uid,bcid});
		if(cursor.moveToFirst()){
			ContentValues value = new ContentValues();
			value.put("cpid", cpid);
			String where = "bid = ? and uid = ? and bcid = ?";
			manage.update("user_later_progress", value, where, new String[]{bid,uid,bcid});
		}else{
			ContentValues value = new ContentValues();
			value.put("bid", bid);
			value.put("uid", uid);
			value.put("bcid", bcid);
			value.put("cpid", cpid);
			manage.insert("user_later_progress", value);
		}
		cursor.close();
	}
}
