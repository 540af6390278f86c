/*
 * Holds shared constants: preference and data keys, language codes, message ids, size and time
 * limits, endpoint bases and text separators. The String and primitive fields are compile-time
 * constants, so javac copies their values into every class that uses them, and changing one
 * requires recompiling those classes.
 */
package com.teldaza.basehellowords.utils;

public class Constants {
	public static final String USER_LATER_PROGRESS = "user_later_progress";
	public static final String BOOK_CATEGORY = "book_category";
	public static final String COURSE_CATEGORY = "course_category";
	public static final String CHECK_POINT = "check_point";
	public static final String CHECK_POINT_PRO = "check_point_progress";
	public static final String WORD_CHECK_POINT = "word_check_point";
	public static final String WORD = "word";
	public static final String NEW_WORD = "new_word";
	public static final String SENTENCE = "sentence";
	public static final String WORD_SENTENCE = "word_sentence";
	public static final String PICTURE = "picture";

	public static final String BOOK_TRANSLATION = "book_translation";
	public static final String BOOK_CATEGORY_TRANSLATION = "book_category_translation";
	public static final String COURSE_CATEGORY_TRANSLATION = "course_category_translation";
	public static final String CHECK_POINT_TRANSLATION = "check_point_translation";
	
	public static final String WORD_BOOK = "word_book"; 
	public static final String WORD_LEARNT_INFO = "word_learnt_info";
	public static final String WORD_TRANSLATION = "word_translation";
	public static final String SENTENCE_TRANSLATION = "sentence_translation";
	public static final String USER_COURSE_RECORD = "user_course_record";
	
	public static final String CURRENT_BOOK_CATEGORY = "current_book_category";
	public static final String CURRENT_SELECT_COURSE = "current_course_select";
	public static final String CURRENT_SELECT_COURSE_NAME = "current_course_select_name";
	public static final String CURRENT_SELECT_COURSE_SHOW = "current_course_select_show";
    
	public static final String SP_BASIC = "sp_basic";
	
	public static final int MSG_ID_AD = 100;
	public static final int MSG_ID_AD_FAILED = 101;
	public static final String PRODUCT_ID="PRODUCT_ID";
	public static final String REG_PRODUCTID = "Word_Android_Naver";
	public static final String TOPIC_INDEX = "____";
	/**
	 * ISGUEST, UID, EMAIL, NIKENAME and SIGN_IN_STATUS, together with PICTURE above, are the keys
	 * UserInfoUtil reads and writes in its user_info preferences, so renaming a value orphans data
	 * already stored on devices.
	 */
	public static final String ISGUEST = "isguest";
	public static final String UID="uid";
	
	public static final String EMAIL = "email";
	public static final String NIKENAME = "nikeName";
	public static final String FIRST_ENTRY = "firstEntry";
	public static final String SIGN_IN_STATUS = "signStatus";
	public static final String TOURISTID="touristId";
	
	/**
	 * DownLoadUtils inserts this folder name between the destination root and the course id when
	 * it builds download paths.
	 */
	public static final String TEMP="temp";
	public static final String WEB_SITE = "http://api.vocabapp.example/wordpass/";
	public static final String LABEL_WEB_SITE = "http://api.vocabapp.example/hpns/";
	public static final String LIFE_WEB_SITE = "http://api.vocabapp.example/life/text/content";
	
	public static final String AUDIO_FILE_NAME = "AUDIO_FILE_NAME";
	public static final String ACTION_PLAY_COMPLETE = "ACTION_PLAY_COMPLETE";
	/**
	 * Boxed Long rather than long, so unlike the other fields it is not a compile-time constant
	 * and is read at run time.
	 */
	public static final Long PAUSE_TIME_MEDIUM = 1000l;
	public static final int SHORTEST_PWD_LENGTH = 6;
	public static final int LONGEST_PWD_LENGTH = 24;
	
	public static final int REQUEST_TIMEOUT_SHORT=3000; 
	public static final int REQUEST_TIMEOUT=10000;
	public static final int SO_TIMEOUT=10000;
	
	public static final int SO_TIMEOUT_SHORT=3000;
	
	public static final int CP_PER_GROUP = 10;

	/**
	 * final fixes only the array reference; any caller can still overwrite its elements, and the
	 * change is visible everywhere.
	 */
	public static final String[] FEEDBACK_EMAIL_TO = { "feedback@vocabapp.example" };
	public static final String[] RATEUS_EMAIL_TO = { "service@vocabapp.example" };

	public static final String VERSION_CODE = "version_code";

	public static final int CATEGORY_ZERO = 0;
	public static final int CATEGORY_ONE = 1;
	public static final int CATEGORY_TWO = 2;
	public static final int CATEGORY_THREE = 3;
	
	public static final String PLACE_NUM = "PLACE_NUM";
	public static final String PLACE_PRO = "PLACE_PRO";

	public static final String HEADER_TEXT = "HEADER_TEXT";
	public static final String PINYINVIEW_SPACE = "^";
	public static final int PERIOD_DOUBLE_CLICK_BACK = 2000;

	public static final String AUTO_PLAYER_TIMER = "AUTO_PLAYER_TIMER";

	public static final String AUTO_CHANGE_PAGE_TIMER = "AUTO_CHANGE_PAGE_TIMER";

	public static final String TASK_DELAY = "TASK_DELAY";
	
	
	public static final int DEFAULT_FONT_SIZE_SP = 16;

	/**
	 * Regular expression for a literal '|', meant for String.split; the backslash escape is needed
	 * because a bare '|' is the alternation operator and would split between every character.
	 */
	public static final String STRING_CONCAT_CHAR = "\\|";
	public static final String TEXT_SIZE = "text_size";
	public static final String ONE_LINE_NORMAL = "\n";

	public static final String TWO_LINE_NORMAL = "\n\n";

	/**
	 * ISO 639-1 codes in the form Locale.getLanguage() returns; LaguageUtils compares device and
	 * stored languages against them and stores them under SYSTEM_LANGUAGE.
	 */
	public static final String LANGUAGE_CHINESE = "zh";
	public static final String LANGUAGE_ENGLISH = "en";

	public static final String LANGUAGE_KOREAN = "ko";

	public static final String LANGUAGE_JAPANESE = "ja";


	public static final String SYSTEM_LANGUAGE = "SYSTEM_LANGUAGE";

	public static final String RELATIVE_EXTERNAL_DATA_PATH = "/teldaZa/wordpass/";

	public static final int FOUR = 4;

	public static final int FIVE = 5;

	public static final int SIX = 6;

	public static final int SEVEN = 7;
 
	/**
	 * Shared two-slot array whose elements start as null; the array itself is mutable, so it acts
	 * as global state that any class can write.
	 */
	public static final String[] CP_POSITION = new String[2];
}
