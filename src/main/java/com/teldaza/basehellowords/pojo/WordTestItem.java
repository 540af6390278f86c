/*
 * Extends WordItem with a separate set of six quiz fields, status, rights, wrongs, statusPlace,
 * questionType and isCorrect, and routes every overridden getter and setter to them. A test item's
 * quiz state therefore lives only in this subclass, while the inherited fields of the same names
 * keep their initial values. Passing it to WordItem's copy constructor carries these subclass
 * values into the new item.
 */
package com.teldaza.basehellowords.pojo;

import java.io.Serializable;

/**
 * @ClassName: WordTestItem
 * @Description: test word
 */

public class WordTestItem extends WordItem implements Serializable
{
    /**
     * Shares its serialVersionUID with WordItem and WordShowItem; serialization writes the
     * inherited quiz fields and these shadowing ones side by side.
     */
    private static final long serialVersionUID = -2732855528443588679L;
    private int status;
    private int rights;// right number
    private int wrongs;// wrong number
    private int statusPlace;
    /**
     * Starts at -1, matching WordItem, so getQuestionType returns -1 on a fresh instance until
     * setQuestionType is called.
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
