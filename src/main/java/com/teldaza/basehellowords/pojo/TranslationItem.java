/*
 * Holds a language name with its text and an optional property, and is Serializable with a fixed
 * serialVersionUID so that stored copies stay readable.
 */
package com.teldaza.basehellowords.pojo;

import java.io.Serializable;

/**
 * @ClassName: TranslationItem
 */

public class TranslationItem implements Serializable{

    private String Language;
    private String Chinese;
    private String Property;

    
    /**
     * The no-argument constructor leaves all three fields null.
     */
    public TranslationItem(){
        
    }
    
    /**
     * Leaves Property null; callers that need it must call setProperty afterwards.
     */
    public TranslationItem(String Language, String Chinese){
        this.Language = Language;
        this.Chinese = Chinese;
    }
    
    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        Language = language;
    }

    public String getChinese() {
        return Chinese;
    }

    public void setChinese(String chinese) {
        Chinese = chinese;
    }

    public String getProperty() {
        return Property;
    }

    public void setProperty(String property) {
        Property = property;
    }

	private static final long serialVersionUID = 6576855306891056724L;
}
