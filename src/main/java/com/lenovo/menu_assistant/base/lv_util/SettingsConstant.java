/*
 * Holds shared settings constants: the settings file name and its directory on external storage,
 * card tag strings, configuration key names, NLU mode codes, confirmation words, default values,
 * timeouts and a length limit. It also holds private mutable statics that start unset, and two
 * Properties holders. The directory name ".lasf" is the same one OSBuild reads its log.config
 * from.
 */
package com.lenovo.menu_assistant.base.lv_util;

import java.util.Properties;

public class SettingsConstant {
	private static final String TAG = "Settings";
	public static final String SETTING_DIR_IN_SD = ".lasf";
	public static final String SETTING_NAME = "settings.config";
	/**
	 * An inner, non-static class used only as a namespace; its compile-time String constants can
	 * be referenced without an instance.
	 */
	public class CARD_TAG {
		public static final String WEATHER = "card_Weather";
		public static final String JOKE = "card_Joke";
		public static final String CONTACT = "card_Contact";
		public static final String APP = "card_App";
		public static final String NEWS = "card_News";
	}

	private static final String KEY_NLUENG = "setting.nlu_eng";
	private static final String KEY_ASRENG = "setting.asr_eng";
	private static final String KEY_ASRENG_ST = "setting.asr_eng_st";
	private static final String KEY_ASRENG_ET = "setting.asr_eng_et";
	private static final String KEY_BDTRADEID = "setting.bd_id";
	private static final String KEY_ENABLESIMI = "setting.enable_simi";
	private static final String KEY_NEWS_FEED_URL = "setting.news_feed";
	
	/**
	 * Integer codes 0 to 6 that select one NLU engine or an ordered pair of engines.
	 */
	public class NLUMODE {
		public static final int NLU_SOGOU = 0;
		public static final int NLU_BAIDU = 1;
		public static final int NLU_SOGOU_BAIDU = 2;
		public static final int NLU_BAIDU_SOGOU = 3;
		public static final int NLU_DUER = 4;
		public static final int NLU_SOGOU_DUER = 5;  //NLU_SOGOU first, 
		public static final int NLU_DUER_SOGOU = 6; // NLU_DUER first

	}

	public static enum SimCardName {
		SIMCARD_NO, SIMCARD_1, SIMCARD_2
	};

	private static Properties propertiesTest = new Properties();
	private static Properties properties = new Properties();
	/**
	 * These start at -1, null or false.
	 */
	private static int mAsrEng = -1;
	private static int mAsrEngST = -1;
	private static int mAsrEngET = -1;
	private static String mBdTradeId = null;
    private static boolean mEnableSimi = false;
    private static String mNewsFeedUrl;

	private static final String LASF_TTS_PACKAGENAME = "com.lenovo.menu_assistant";
	public static final String TTS_ENGINE_NONE = "tts_engine_none";

	public static final String CONFIRM_WORD_YES = "确定";
	public static final String CONFIRM_WORD_NO = "取消";
	private static final String DEFAULT_NEWS_FEED_URL = "http://rss.sina.com.cn/news/china/focus15.xml";

	/**
	 * Both values are in milliseconds: 5 * 1000 is five seconds for init and 10 * 1000 is ten
	 * seconds for processing.
	 */
	public static final int SETTING_NLU_INIT_TIMEOUT_IN_MS = 5 * 1000;
	public static final int SETTING_NLU_PROC_TIMEOUT_IN_MS = 10 * 1000;

	public static final int SETTING_NLU_MAX_CHAT_LENGTH = 200;

	public static long lastLoadTime = 0;
	
}
