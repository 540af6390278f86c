/*
 * Holds the state of one word-test session in a single shared instance: the full word list, the
 * items being quizzed, per-checkpoint maps, answer counts and navigation flags.
 * dealQuestionWordItems and RandomList give each word a question type drawn through RandomNum from
 * getTypeList, whose size getTypeNum reads once from an integer resource. getQuestionList picks
 * the distractor words shown beside the current item. setBack, clearZero and clear reset the state
 * in widening steps, and the map and list getters recreate empty containers afterwards, so callers
 * get no null from them.
 */
package com.teldaza.basehellowords.controller;

import android.annotation.SuppressLint;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.pojo.WordItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * WordTest的常量
 */
@SuppressLint("UseSparseArrays")
public class WordTestConstants {
	/**
	 * The one instance, created on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static WordTestConstants wordTestConstants = null;
	private HashMap<Integer, Integer> testQuestion = null;// 每个点题目对应的checkpoint
	private HashMap<Integer, List<WordItem>> questions = null;// 保存每个checkpoint的所有题目

	private HashMap<Integer, Integer> selectQuestions = null;// 每个checkpoint的题目当点已做题数


	private int currentCheckPoint = -1; // 当前点
	private int currentCategory = 0; // 当前类别
	/**
	 * The value -1 means not yet loaded; getTypeNum fills it from resources the first time it is
	 * read.
	 */
	private int typeNum = -1; // 题型所占数量
	private List<WordItem> questionWordItems;
	private int corrent = 0; // 正确数量
	private int incorrent = 0; // 错误数量
	private int isNext = 0; // 0 首页，1 下一页
	private String currentDestination;
	private boolean isNewWordAlter = false; // 是否新增生词
	private String cpid;
	private int wordShow;
	private int locked = 1;
	private List<WordItem> wordItems;

	/**
	 * Creation is lazy and unsynchronized, so every caller shares the same fields.
	 */
	public static WordTestConstants getInstance() {
		if (wordTestConstants == null) {
			wordTestConstants = new WordTestConstants();
		}
		return wordTestConstants;
	}

	private WordTestConstants() {

	}

	/**
	 * Drops only the three checkpoint maps and keeps the word lists and counters.
	 */
	public void setBack() {
		testQuestion = null;
		questions = null;
		selectQuestions = null;
	}

	/**
	 * The widest reset: besides what clearZero resets, it also drops wordItems.
	 */
	public void clear() {
		wordItems = null;
		testQuestion = null;
		questions = null;
		selectQuestions = null;
		questionWordItems = null;
		corrent = 0;
		incorrent = 0;
		isNext = 0;
	}

	/**
	 * 清除所有，重新初始化
	 */
	public void clearZero() {
		// Keeps wordItems, so a new test can start on the same words.
		testQuestion = null;
		questions = null;
		selectQuestions = null;
		questionWordItems = null;
		corrent = 0;
		incorrent = 0;
		isNext = 0;
	}

	/** 获取测试题分配表 **/
	public HashMap<Integer, Integer> getTestQuestion() {
		// A null map is replaced by an empty one, so after a reset callers get a fresh map, not
		// null.
		if (testQuestion == null) {
			testQuestion = new HashMap<Integer, Integer>();
		}
		return testQuestion;
	}

	public void setTestQuestion(HashMap<Integer, Integer> testQuestion) {
		this.testQuestion = testQuestion;
	}

	/** 获取每个点的测试题目 **/
	public HashMap<Integer, List<WordItem>> getQuestions() {
		if (questions == null) {
			questions = new HashMap<Integer, List<WordItem>>();
		}
		return questions;
	}

	public void setQuestions(HashMap<Integer, List<WordItem>> questions) {
		this.questions = questions;
	}

	public HashMap<Integer, Integer> getSelectQuestions() {
		if (selectQuestions == null) {
			selectQuestions = new HashMap<Integer, Integer>();
		}
		return selectQuestions;
	}

	public void setSelectQuestions(HashMap<Integer, Integer> selectQuestions) {
		this.selectQuestions = selectQuestions;
	}

	/**
	 * 获取当前点
	 * 
	 * @return the currentCheckPoint
	 */
	public int getCurrentCheckPoint() {
		return currentCheckPoint;
	}

	/**
	 * 设置当前点
	 * 
	 * @param currentCheckPoint
	 *            the currentCheckPoint to set
	 */
	public void setCurrentCheckPoint(int currentCheckPoint) {
		this.currentCheckPoint = currentCheckPoint;
	}

	/**
	 * 获取当前点的单词集合
	 * 
	 * @return the questionWordItems
	 */
	public List<WordItem> getQuestionWordItems() {
		if (questionWordItems == null) {
			questionWordItems = new ArrayList<WordItem>();
		}
		return questionWordItems;
	}

	/**
	 * 复制所有单词并为每个单词随机分配题型
	 * 
	 * @return 单词集合
	 */
	public List<WordItem> dealQuestionWordItems() {
		// The new list holds the same WordItem objects as wordItems, so the types set below also
		// change the items in that list.
		List<WordItem> wordItems = new ArrayList<WordItem>();
		List<WordItem> tempWordItems = getWordItems();
		if(tempWordItems == null){
			tempWordItems = new ArrayList<WordItem>();
		}
		wordItems.addAll(tempWordItems);
		for (WordItem wordItem : wordItems) {
			// -1 matches no type, so any type from the list can be drawn.
			wordItem.setQuestionType(RandomNum(-1,getTypeList()));
		}
		return wordItems;
	}
	/**
	 * 随机获取生词
	 * @param wordItems
	 * @return
	 */
	public WordItem RandomList(List<WordItem> wordItems){
		// Picks a random word; if its wid appears at least twice, both copies are removed and the
		// pick is repeated on what remains.
		WordItem item = wordItems.get(new Random().nextInt(wordItems.size()));
		List<WordItem> tempWordItems = new ArrayList<WordItem>();
		tempWordItems.addAll(wordItems);
		List<Integer> index = new ArrayList<Integer>();
		for (int i = 0, size = tempWordItems.size(); i < size; i++) {
			if(tempWordItems.get(i).getWid().equals(item.getWid())){
				index.add(i);
			}
		}
		WordItem testItem;
		if(index.size()>=2){
			// By position, the later one first, so the earlier position still holds.
			tempWordItems.remove((int) index.get(1));//删除元素
			tempWordItems.remove((int) index.get(0));
			// The recursion works on the shortened copy, so the caller's list is left unchanged.
			testItem = RandomList(tempWordItems);//递归
		}else{
			// The copy gets its own question type, so the stored item keeps the one it already
			// has.
			testItem = new WordItem(item);//生成找一个新的item 不影响它
			if(index.size()==0){
				testItem.setQuestionType(RandomNum(-1,getTypeList()));
			}else{
				// The new type is drawn to differ from the stored entry's type, so the same word
				// is not asked the same way twice.
				testItem.setQuestionType(RandomNum(tempWordItems.get(index.get(0)).getQuestionType(),getTypeList()));
			}
		}
		return testItem;
	}
	
	
	/**
	 * 随机获取一个不等于 i 的题型
	 * @param i
	 * @return
	 */
	public int RandomNum(int i , ArrayList<Integer> list){
		// Draws a random entry; if it equals i, one entry is removed and the draw is repeated on
		// the shorter list.
		int r =list.get(new Random().nextInt(list.size()));
		if(r==i){
			list.remove(r);
			r =RandomNum(i,list);
		}
		return r;
	}
	/**
	 * 返回所有类型
	 * @return
	 */
	public ArrayList<Integer> getTypeList(){
		// Builds 0 up to getTypeNum minus 1; for example 3 types give [0, 1, 2].
		ArrayList<Integer> r = new ArrayList<Integer>();
		for (int j = 0; j < getTypeNum(); j++) {
			r.add(j);
		}
		return r;
	}
	/**
	 * 设置当前点的单词集合
	 * 
	 * @param questionWordItems
	 *            the questionWordItems to set
	 */
	public void setQuestionWordItems(List<WordItem> questionWordItems) {
		this.questionWordItems = questionWordItems;
	}

	/**
	 * 获取所有单词集合
	 * 
	 * @return the wordItems
	 */
	public List<WordItem> getWordItems() {
		return wordItems;
	}

	/**
	 * 设置所有单词集合
	 * 
	 * @param wordItems
	 *            the wordItems to set
	 */
	public void setWordItems(List<WordItem> wordItems) {
		this.wordItems = wordItems;
	}

	/**
	 * 获取当前题目的备选单词
	 * 
	 * @param currentItem
	 *            VP的当前页数
	 * 
	 */
	public List<WordItem> getQuestionList(int currentItem, int pageNum) {
		// Returns up to pageNum minus 1 distractors for the item at currentItem, with no Chinese
		// text or translation repeated among them or matching the item.
		List<WordItem> tempItems = new ArrayList<WordItem>();
		tempItems.addAll(getQuestionWordItems());
		List<WordItem> list;
		List<String> Strs = new ArrayList<String>();
		// Needs more than pageNum items: with pageNum 4, a list of 4 items gives null and a list
		// of 10 gives a result.
		if (tempItems != null && tempItems.size() > pageNum) {
			list = new ArrayList<WordItem>();
			WordItem item = tempItems.get(currentItem);
			Strs.add(item.getTranslation().getChinese());
			Strs.add(item.getChinese());
			tempItems.remove(currentItem);
			Collections.shuffle(tempItems);
			for (WordItem wordItem : tempItems) {
				// The list stops at pageNum minus 1 because the correct item fills the last slot.
				if (list.size() == pageNum - 1) {
					return list;
				}
				String chinese = wordItem.getChinese();
				String tran = wordItem.getTranslation().getChinese();
				// A word is skipped if either of its strings was already used, so fewer than
				// pageNum minus 1 can come back when many words share meanings.
				if (!Strs.contains(chinese) && !Strs.contains(tran)) {
					Strs.add(chinese);
					Strs.add(tran);
					list.add(wordItem);
				}
			}
			return list;
		}
		return null;
	}


	/**
	 * 获取单词类型
	 * @return the currentCategory
	 */
	public int getCurrentCategory() {
		return currentCategory;
	}

	/**
	 * 设置单词类型
	 * @param currentCategory the currentCategory to set
	 */
	public void setCurrentCategory(int currentCategory) {
		this.currentCategory = currentCategory;
	}

	/**
	 * 获取题型数量
	 * @return the typeNum
	 */
	public int getTypeNum() {
		// Loads lazily through the activity returned by MyApplication's pollAty, so the first call
		// needs that activity to be available.
		if(-1 == typeNum){
			typeNum = MyApplication.getInstance().pollAty().getResources().getInteger(R.integer.item_fragment_word_test_category);
		}
		return typeNum;
	}

	/**
	 * 设置题型数量
	 * @param typeNum the typeNum to set
	 */
	public void setTypeNum(int typeNum) {
		this.typeNum = typeNum;
	}

	public int getCorrent() {
		return corrent;
	}

	public void setCorrent(int corrent) {
		this.corrent = corrent;
	}

	public int getIncorrent() {
		return incorrent;
	}

	public void setIncorrent(int incorrent) {
		this.incorrent = incorrent;
	}

	/**
	 * 是否是下一页
	 * 
	 * @return
	 */
	public int getIsNext() {
		return isNext;
	}

	public void setIsNext(int isNext) {
		this.isNext = isNext;
	}

	public String getCurrentDestination() {
		return currentDestination;
	}

	public void setCurrentDestination(String currentDestination) {
		this.currentDestination = currentDestination;
	}
	public boolean isNewWordAlter() {
		return isNewWordAlter;
	}

	public void setNewWordAlter(boolean isNewWordAlter) {
		this.isNewWordAlter = isNewWordAlter;
	}
	/*
	 * 用于记录登录时的用户和联系在一起新的cpid
	 */
	public String getCpid() {
		return cpid;
	}

	public void setCpid(String cpid) {
		this.cpid = cpid;
	}
	/*
	 * 用于记录跳转到学习单词列表的序号 ， ￥锁住的序号 其他为0
	 */
	public int getWordShow() {
		return wordShow;
	}

	public void setWordShow(int wordShow) {
		this.wordShow = wordShow;
	}
	
	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}
}
