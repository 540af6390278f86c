/*
 * Extends WordItem with its own copies of six quiz fields and overrides their getters and setters
 * to use them. Through either a WordShowItem or a WordItem reference, the values live in these
 * fields. The base class's fields of the same names stay at their defaults: 0, or -1 for
 * questionType.
 */
package com.teldaza.basehellowords.pojo;

import java.io.Serializable;

/**
 * @ClassName: WordShowItem
 * @Description: showword
 */

public class WordShowItem extends WordItem implements Serializable {
    /**
     * Uses the same serialVersionUID as WordItem; a serialized instance stores both the base
     * fields and these shadowing ones.
     */
    private static final long serialVersionUID = -2732855528443588679L;
    private int status;
    private int rights;// right number
    private int wrongs;// wrong number
    private int statusPlace;
    /**
     * Initialized to -1 as in WordItem, so a new instance reports questionType -1 until it is set.
     */
    private int questionType = -1;

    private int isCorrect;//是否是答对

    @Override
    public int getStatus()
    {
        return status;
    }
    @Override
    public void setStatus(int status)
    {
        this.status = status;
    }
    @Override
    public int getRights()
    {
        return rights;
    }
    @Override
    public void setRights(int rights)
    {
        this.rights = rights;
    }
    @Override
    public int getWrongs()
    {
        return wrongs;
    }
    @Override
    public void setWrongs(int wrongs)
    {
        this.wrongs = wrongs;
    }
    @Override
    public int getStatusPlace()
    {
        return statusPlace;
    }
    @Override
    public void setStatusPlace(int statusPlace)
    {
        this.statusPlace = statusPlace;
    }
    @Override
    public int getQuestionType()
    {
        return questionType;
    }
    @Override
    public void setQuestionType(int questionType)
    {
        this.questionType = questionType;
    }
    @Override
    public int getIsCorrect()
    {
        return isCorrect;
    }
    @Override
    public void setIsCorrect(int isCorrect)
    {
        this.isCorrect = isCorrect;
    }
}
