/*
 * Holds one word with its media, translation, example sentences and quiz counters, and is
 * Serializable with a fixed serialVersionUID. The copy constructor reads every source value
 * through getters. When the source is a WordShowItem or WordTestItem, whose overridden getters
 * read their own fields, the copy receives those subclass values into its own base fields. Quiz
 * state such as status, rights, wrongs and questionType travels with the copy, while oldIndex and
 * the CheckPoint array are not copied.
 */
package com.teldaza.basehellowords.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * @ClassName: WordItem
 */

public class WordItem implements Serializable {
	private static final long serialVersionUID = -2732855528443588679L;
	private String Wid;
	private String Chinese;
	private String Pinyin;
	private String Property;
	private String Picture;
	private String Audio;
	private String bid;
	private String Cpid;  //所属CheckPoint的id
	private TranslationItem Translation;
	private List<SentenceItem> Sentence;


    private int isCorrect;//是否是答对

	private boolean addStatus;
	private String Created;

    private int rights;// right number
    private int wrongs;// wrong number
    private int statusPlace;
    
    /**
     * Starts at -1 through this initializer, including in the int constructor; only the copy
     * constructor replaces it, with the source's value.
     */
    private int questionType = -1;
    /**
     * The copy constructor does not copy this field, so a copy starts with oldIndex 0 and must be
     * given its index again before sorting.
     */
    private int oldIndex;// 排序时使用到
    private int status;
    /**
     * Held as a raw array reference; setCheckPoint and getCheckPoint neither copy nor check it.
     */
    private int[] CheckPoint;// 单词所属的课程(可能是书本,子目录,目录,库)
	public WordItem() {

	}

    /**
     * Sets the base status field directly; every other field keeps its default, including
     * questionType at -1.
     */
    public WordItem(int status){
        this.status = status;
    }
    
	public WordItem(WordItem wordItem) {
		this.Wid = wordItem.getWid();
		this.Chinese = wordItem.getChinese();
		this.Pinyin = wordItem.getPinyin();
		this.Property = wordItem.getProperty();
		this.Picture = wordItem.getPicture();
		this.Audio = wordItem.getAudio();
		this.bid = wordItem.getBid();
		this.Cpid = wordItem.getCpid();
		this.addStatus = wordItem.isAddStatus();
		// Sentence and Translation are assigned by reference, so the copy and the source share one
		// list and one TranslationItem, and a change through either is seen by both.
		this.Sentence = wordItem.getSentence();
		this.Translation = wordItem.getTranslation();
		this.Created = wordItem.getCreated();
        // These six reads go through overridable getters, so copying a subclass instance picks up
        // the subclass's own values; for example, a WordTestItem with rights 3 yields a copy whose
        // rights is 3.
        this.status = wordItem.getStatus();
        this.rights = wordItem.getRights();
        this.wrongs = wordItem.getWrongs();
        this.statusPlace = wordItem.getStatusPlace();
        this.questionType = wordItem.getQuestionType();
        this.isCorrect = wordItem.getIsCorrect();
	}


	public String getWid() {
		return Wid;
	}

	public void setWid(String wid) {
		Wid = wid;
	}

	public String getChinese() {
		return Chinese;
	}

	public void setChinese(String chinese) {
		Chinese = chinese;
	}

	public String getPinyin() {
		return Pinyin;
	}

	public void setPinyin(String pinyin) {
		Pinyin = pinyin;
	}

	public String getProperty() {
		return Property;
	}

	public void setProperty(String property) {
		Property = property;
	}

	public String getPicture() {
		return Picture;
	}

	public void setPicture(String picture) {
		Picture = picture;
	}

	public String getAudio() {
		return Audio;
	}

	public void setAudio(String audio) {
		Audio = audio;
	}

	public List<SentenceItem> getSentence() {
		return Sentence;
	}

	public void setSentence(List<SentenceItem> sentence) {
		Sentence = sentence;
	}

	public TranslationItem getTranslation() {
		return Translation;
	}

	public void setTranslation(TranslationItem translation) {
		Translation = translation;
	}

	public boolean isAddStatus() {
		return addStatus;
	}

	public void setAddStatus(boolean addStatus) {
		this.addStatus = addStatus;
	}

	public int getStatus() {
        return status;
    }


    public void setStatus(int status) {
        this.status = status;
    }


    public String getCreated() {
		return Created;
	}

	public void setCreated(String created) {
		Created = created;
	}

    public int getRights() {
        return rights;
    }


    public void setRights(int rights) {
        this.rights = rights;
    }


    public int getWrongs() {
        return wrongs;
    }


    public void setWrongs(int wrongs) {
        this.wrongs = wrongs;
    }

    public int getStatusPlace() {
        return statusPlace;
    }


    public void setStatusPlace(int statusPlace) {
        this.statusPlace = statusPlace;
    }


    public int getQuestionType()
    {
        return questionType;
    }


    public void setQuestionType(int questionType)
    {
        this.questionType = questionType;
    }


    public String getBid() {
        return bid;
    }


    public void setBid(String bid) {
        this.bid = bid;
    }

    /**
     * @return the isCorrect
     */
    public int getIsCorrect() {
        return isCorrect;
    }


    /**
     * @param isCorrect the isCorrect to set
     */
    public void setIsCorrect(int isCorrect) {
        this.isCorrect = isCorrect;
    }


    /**
     * @return the cpid
     */
    public String getCpid() {
        return Cpid;
    }


    /**
     * @param cpid the cpid to set
     */
    public void setCpid(String cpid) {
        Cpid = cpid;
    }


    /**
     * @return the oldIndex
     */
    public int getOldIndex() {
        return oldIndex;
    }


    /**
     * @param oldIndex the oldIndex to set
     */
    public void setOldIndex(int oldIndex) {
        this.oldIndex = oldIndex;
    }


    /**
     * @return the checkPoint
     */
    public int[] getCheckPoint() {
        // Returns the stored array itself, so writing into it changes this item's data.
        return CheckPoint;
    }


    /**
     * @param checkPoint the checkPoint to set
     */
    public void setCheckPoint(int[] checkPoint) {
        CheckPoint = checkPoint;
    }
}
